package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;

import com.elvalio.itelmobiledialer.presence.CallInfo;
import com.elvalio.itelmobiledialer.presence.CallLogManager;

/**
 * Watches the phone's call log. After a call-through call (the shared CallInfo holds its
 * destination with type 3), the phone's row for it gives the duration, and the call is
 * recorded once in the app's call log under the destination number. When the phone's log
 * cannot be read, the call is recorded with no duration on the first change.
 */
public class CallLogObserver extends ContentObserver {

    final Context context;
    final CallInfo callInfo;

    public CallLogObserver(Handler handler, Context context, CallInfo callInfo) {
        super(handler);
        this.context = context;
        this.callInfo = callInfo;
    }

    @Override
    public void onChange(boolean selfChange) {
        synchronized (callInfo) {
            if (callInfo.type != 3 || callInfo.number == null) {
                return;
            }
            long duration = 0;
            try (Cursor c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls.DURATION}, CallLog.Calls.DATE + " >= ?",
                    new String[]{String.valueOf(callInfo.time - 5000)}, CallLog.Calls.DATE + " DESC")) {
                if (c != null) {
                    if (!c.moveToFirst()) {
                        return;
                    }
                    duration = c.getLong(0);
                }
            } catch (SecurityException e) {
                // no access to the phone's call log: recorded without a duration
            }
            CallLogManager.getInstance(context).insertCallLog(callInfo, duration);
            callInfo.number = null;
        }
    }
}
