package com.elvalio.itelmobiledialer.dialer;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.widget.Toast;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

/**
 * Settles a Bluetooth request left pending while the user enabled the adapter: with a headset
 * connected the call's audio goes to it, otherwise the Bluetooth button is unchecked.
 */
final class BluetoothProfileListener implements BluetoothProfile.ServiceListener {
    final CallFrameGUIActivity activity;

    BluetoothProfileListener(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        useHeadset(activity, profile, proxy);
    }

    @Override
    public void onServiceDisconnected(int profile) {
        activity.bluetoothHeadset = null;
    }

    /** Starts Bluetooth audio when the headset proxy shows a connected headset. */
    static void useHeadset(CallFrameGUIActivity activity, int profile, BluetoothProfile proxy) {
        if (profile != BluetoothProfile.HEADSET) {
            return;
        }
        activity.bluetoothHeadset = (BluetoothHeadset) proxy;
        boolean connected = !activity.bluetoothHeadset.getConnectedDevices().isEmpty();
        activity.bluetoothState = connected ? BluetoothProfile.STATE_CONNECTED
                : BluetoothProfile.STATE_DISCONNECTED;
        if (connected) {
            Toast.makeText(activity, activity.getString(R.string.bluetooth_on),
                    Toast.LENGTH_LONG).show();
            activity.sendDialerIntent("from_call", "start_bluetooth");
        } else {
            activity.bluetoothButton.setChecked(false);
        }
        activity.bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
    }
}
