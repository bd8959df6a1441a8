package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/**
 * Switches the call to or from a Bluetooth headset as the Bluetooth button is checked. Turning it
 * on while the adapter is off leaves a pending request that onResume settles once the user has
 * answered the enable dialog.
 */
final class BluetoothCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final CallFrameGUIActivity activity;

    BluetoothCheckedListener(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked && !activity.bluetoothAdapter.isEnabled()) {
            activity.isBluetoothPending = true;
        }
        activity.setBluetoothEnabled(isChecked);
    }
}
