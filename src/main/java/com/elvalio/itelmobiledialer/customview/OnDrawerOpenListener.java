package com.elvalio.itelmobiledialer.customview;

/**
 * Told when a {@link MultiDirectionSlidingDrawer} has finished opening.
 */
public interface OnDrawerOpenListener {
    void onDrawerOpened();
}
