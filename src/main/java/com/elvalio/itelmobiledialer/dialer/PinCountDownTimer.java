/*
 * Polls for PIN verification every 2 seconds for up to 20 seconds on behalf of a PinPollRunnable's
 * activity. While the activity's verifying flag is set, each tick sends a pinverification request.
 * Once the flag is cleared, a tick cancels the activity's pinTimer and, if verified is still
 * false, reports the PIN as rejected. When the full span ends, onFinish reports rejection the same
 * way unless verified has become true.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

final class PinCountDownTimer extends CountDownTimer {

    final PinPollRunnable runner;

    PinCountDownTimer(PinPollRunnable runner) {
        // A 20000 ms span with a 2000 ms interval gives about ten ticks before onFinish.
        super(20000, 2000);
        this.runner = runner;
    }

    @Override
    public final void onTick(long millisUntilFinished) {

        if (runner.activity.verifying) {
            runner.activity.sendRequest("requesttype", "pinverification");
            Log.d("Signup", "Sending intent mesage to Service for pinverification");
        } else {
            // Cancelling here keeps later ticks and onFinish from running.
            runner.activity.pinTimer.cancel();

            if (!runner.activity.verified) {
                Toast.makeText(
                    runner.activity,
                    R.string.invalid_password,
                    Toast.LENGTH_LONG).show();
                runner.activity.onPinRejected();
                runner.activity.stopWaiting();
                runner.activity.verified = false;
            }

        }
    }

    @Override
    public final void onFinish() {
        if (!runner.activity.verified) {

            Toast.makeText(
                runner.activity,
                R.string.invalid_password,
                Toast.LENGTH_LONG).show();
            runner.activity.onPinRejected();
            runner.activity.stopWaiting();
            runner.activity.verified = false;
        }

    }
}
