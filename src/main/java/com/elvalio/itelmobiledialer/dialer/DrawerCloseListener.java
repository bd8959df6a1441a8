package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.itelmobiledialer.customview.OnDrawerCloseListener;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

/**
 * Shows the "open pad" icon on the drawer handle once the DTMF pad is closed.
 */
final class DrawerCloseListener implements OnDrawerCloseListener {
    final CallFrameGUIActivity activity;

    DrawerCloseListener(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDrawerClosed() {
        activity.handleImage.setImageResource(R.drawable.ic_callframe_dtmfpad_open);
    }
}
