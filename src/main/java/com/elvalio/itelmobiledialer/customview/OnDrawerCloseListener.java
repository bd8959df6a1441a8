package com.elvalio.itelmobiledialer.customview;

/**
 * Told when a {@link MultiDirectionSlidingDrawer} has finished closing.
 */
public interface OnDrawerCloseListener {
    void onDrawerClosed();
}
