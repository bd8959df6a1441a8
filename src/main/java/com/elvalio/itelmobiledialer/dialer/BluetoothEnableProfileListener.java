package com.elvalio.itelmobiledialer.dialer;

import android.bluetooth.BluetoothProfile;

/**
 * Used when the Bluetooth button is checked with the adapter already on: with a headset connected
 * the call's audio goes to it, otherwise the button is unchecked.
 */
final class BluetoothEnableProfileListener implements BluetoothProfile.ServiceListener {
    final CallFrameGUIActivity activity;

    BluetoothEnableProfileListener(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        BluetoothProfileListener.useHeadset(activity, profile, proxy);
    }

    @Override
    public void onServiceDisconnected(int profile) {
        activity.bluetoothHeadset = null;
    }
}
