package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.itelmobiledialer.customview.OnDrawerOpenListener;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

/**
 * Shows the "close pad" icon on the drawer handle once the DTMF pad is open.
 */
final class DrawerOpenListener implements OnDrawerOpenListener {
    final CallFrameGUIActivity activity;

    DrawerOpenListener(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDrawerOpened() {
        activity.handleImage.setImageResource(R.drawable.ic_callframe_dtmfpad_close);
    }
}
