/*
 * Runs as a long-lived Android service that keeps the SIP registration alive and links the
 * signalling layer to the app's screens. onCreate starts a background HandlerThread, loads the
 * "MobileDialer" preferences, registers receivers and observers, takes CPU and Wi-Fi locks and
 * tries to register, and onDestroy undoes those registrations. Other components call the public
 * methods, which post work to the handler, write through the call-log manager (dbHelper), or send
 * LocalBroadcastManager intents on a few actions that the open screens listen to. State is shared
 * through static fields (instance, signupShown, statusText) and the preferences, which hold
 * credentials, operator code and switch settings. Outgoing calls go through placeCall, and
 * callInfo follows the current call from noteCall to saveCallLog.
 */
package com.elvalio.itelmobiledialer.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signup.SignupActivity;
import com.elvalio.itelmobiledialer.signup.SignupActivityWithSMS;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.presence.ChatMessage;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.sms.NewSMSActivity;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.DialerUtil;
import com.elvalio.itelmobiledialer.video.IncomingVideoCallAcitivity;
import com.elvalio.itelmobiledialer.video.OutgoingVideoCallerAcitivity;
import com.elvalio.itelmobiledialer.video.VideoCallSupport;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.util.ArrayList;
import java.util.List;

public class DialerService extends Service {

    /**
     * Cleared in onDestroy. registerIfReady checks network availability only while this is false.
     */
    public static volatile boolean serviceRunning = false;

    /**
     * Set in onCreate and cleared in onDestroy. onCallFinished stops the service through it.
     */
    public static DialerService instance = null;

    public static volatile boolean enabled = true;
    public static volatile boolean paused = false;

    public static Object stateLock = new Object();
    /**
     * Reset in onCreate and set by checkProvisioning, so the signup screen is launched at most
     * once per service instance.
     */
    public static boolean signupShown = false;

    public static boolean pushPending = false;

    static boolean stopping = false;

    /**
     * Set by startCallThrough when a call-through call starts.
     */
    public static boolean callThroughActive = false;

    public static Object listLock = new Object();

    public static volatile List messageList = new ArrayList();

    /**
     * Cleared by startCallThrough.
     */
    public static boolean dialerReady = true;

    /**
     * Filled in onCreate from the package's versionName. It stays null if the package info lookup
     * fails.
     */
    public static String appVersion;

    /** The status text last sent to the dialpad, which a dialpad opened later shows first. */
    public static volatile String statusText = "";

    /** The application context, set when the service starts (ServiceSetup). */
    public static Context context;

    /** The build's kind; the platinum kinds have a fixed operator. Null: the operator code is asked. */
    public static DialerType dialerType;

    public enum DialerType {
        EXPRESS_PLATINUM, PLUS_PLATINUM
    }

    public static volatile com.elvalio.itelmobiledialer.util.UtilHelper utilHelper;

    /**
     * CallLogManager singleton fetched in onCreate. It stores call logs, one-to-one and group
     * messages, groups, presence, contact numbers and picture hashes.
     */
    com.elvalio.itelmobiledialer.presence.CallLogManager dbHelper;

    public com.elvalio.itelmobiledialer.media.MediaHelper mediaHelper;

    /**
     * Both locks are acquired in onCreate and released in onDestroy only if held. Either one stays
     * null when its creation throws.
     */
    private PowerManager.WakeLock cpuWakeLock;
    private WifiManager.WifiLock wifiLock;

    /**
     * May be null. Most callers check it before use, but startTopUp, checkProvisioning and
     * handleIncomingMessage call it directly.
     */
    SIPProvider sipProvider;

    /**
     * Runs on the background thread created in onCreate, so every posted runnable runs there in
     * the order posted. It is null until onCreate, which newMessage, sendMessage and every
     * handler.post rely on.
     */
    ServiceHandler handler = null;

    /**
     * Hands this service instance to local clients that bind in the same process.
     */
    private final IBinder binder = new LocalBinder(this);

    private CallStateListener phoneListener;
    private RegisterTask registerTask;

    private ArrayList pendingList = null;
    AlarmManager alarmManager = null;

    /**
     * Restarts this service with the "stop_registration_and_unpublish" extra.
     * schedulePauseRegistration arms it on the alarm manager.
     */
    PendingIntent pauseIntent = null;

    /**
     * Listens for this app's own outgoing-call action, which startCallThrough sends before
     * dialing.
     */
    BroadcastReceiver dialerOutgoingReceiver = new OutgoingCallIntentReceiver(this);

    private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);
    Runnable startupTask = new StartupTask(this);
    Runnable checkTask = new CheckTask(this);
    Runnable reconnectTask = new ReconnectTask(this);

    Runnable retryTask = new RetryTask(this);

    SharedPreferences prefs;

    private BroadcastReceiver screenReceiver = new ScreenReceiver(this);

    private BroadcastReceiver dialerGuiReceiver = new DialerGuiReceiver(this);

    /**
     * A single record reused for every call. It is also passed to the CallLogObserver registered
     * in onCreate, which sees whichever call was noted last.
     */
    private com.elvalio.itelmobiledialer.presence.CallInfo callInfo = new com.elvalio.itelmobiledialer.presence.CallInfo();
    long elapsedMark = 0;
    long sinceMark = 0;
    long intervalMillis = 2000;

    /**
     * Registered on the Contacts URI in onCreate and unregistered in onDestroy.
     */
    private final ContentObserver contactsObserver = new ContactsObserver(this);

    private BroadcastReceiver newOutgoingCallReceiver = new NewOutgoingCallReceiver(this);

    private BroadcastReceiver shutdownReceiver = new ShutdownReceiver(this);

    /**
     * Set only by checkProvisioning. openMessageScreen, startCallThrough and startTopUp read its
     * flags and ports, so they need checkProvisioning to have run first.
     */
    StunInfo stunInfo;

    /**
     * One runnable reused for every incoming message. handleIncomingMessage loads the sender and
     * text into it just before each post.
     */
    MessageNotificationTask messageTask = new MessageNotificationTask(this);

    /**
     * Becomes true at the end of checkProvisioning.
     */
    boolean stunProcessed = false;

    private ContentResolver resolver;
    private com.elvalio.itelmobiledialer.calllog.CallLogObserver callLogObserver;
    private com.elvalio.itelmobiledialer.util.NotificationHelper notifier;
    /**
     * Set through setOperatorName and sent to the splash screen by checkProvisioning.
     */
    private String operatorName;
    private String operatorWebsite;

    /**
     * These two helpers are built here, and the other receivers and tasks are built as field
     * initializers. Each one keeps a reference to this service.
     */
    public DialerService() {
        phoneListener = new CallStateListener(this);
        registerTask = new RegisterTask(this);
    }

    // Unregisters, tells the open screens to exit and stops the service.
    final void pauseRegistration() {
        // Does nothing when there is no provider or a call is in progress, so a pause alarm that
        // fires mid-call leaves the registration alone.
        if (sipProvider != null && !SIPProvider.callInProgress) {
            Log.d("DialerService", "Pausing registration...");
            sipProvider.stopRegistration();
            sipProvider.setRegistrationState(0);
            sipProvider.closeConnection();
            // Puts the dialpad in its unregistered look: the registration image is off, the status
            // text is code 2 ("unregistered") and the balance is empty.
            sendRegistrationImage(false);
            sendDisplayStatus(getStatusText(2));
            sendBalanceUpdate("");
            try {
                // The 500 ms and 250 ms sleeps block whichever thread runs this method.
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The static flags are cleared after the connection is closed, so code that reads them
            // afterwards sees the dialer as unregistered and unpublished.
            SIPProvider.registered = false;
            SIPProvider.published = false;
            Intent splashIntent = new Intent("splash_intent");
            splashIntent.putExtra("exit", "exit");
            // Tells the splash screen and the message screen to exit, since the service is about
            // to stop.
            LocalBroadcastManager.getInstance(this).sendBroadcast(splashIntent);
            Intent messageIntent = new Intent("com.elvalio.itelmobiledialer.messageintent");
            messageIntent.putExtra("exit", "exit");
            LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
            try {
                Thread.sleep(250);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // stopSelf leads to onDestroy, which unregisters the receivers and releases the locks.
            stopSelf();
        }
    }

    /**
     * The IM feature flag is checked first, then registration. Only when both pass is the chat
     * screen opened, with the number formatted relative to the user's own username.
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a Service context.
     */
    final void openMessageScreen(String number) {
        if (!stunInfo.IM) {
            Toast.makeText(this, R.string.im_not_available, Toast.LENGTH_LONG).show();
            return;
        }
        if (!SIPProvider.registered) {
            Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, SendMessageActivity.class);
            intent.putExtra("number", DialerUtil.formatNumber(number, getUsername()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    final void startRefreshThread() {
        new RefreshThread(this).start();
    }

    /**
     * Empties the dialpad balance before asking the provider for a new one, so an old value is not
     * shown while the request is pending.
     */
    final void refreshBalance() {
        sendBalanceUpdate("");
        if (sipProvider != null) {
            sipProvider.requestBalance();
        }
    }

    @Override
    public void onCreate() {
        mediaHelper = new com.elvalio.itelmobiledialer.media.MediaHelper(this);
        // A new service instance may show the signup screen again.
        signupShown = false;
        notifier = com.elvalio.itelmobiledialer.util.NotificationHelper.getInstance(this);
        notifier.init(this);
        // The instance is published before ServiceSetup.apply and
        // CallLogManager.getInstance(instance), which receives it.
        instance = this;
        new ServiceSetup(this).apply();

        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        dbHelper = com.elvalio.itelmobiledialer.presence.CallLogManager.getInstance(instance);

        // Handler work runs on this background-priority thread instead of the main thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new ServiceHandler(thread.getLooper());

        // Must be loaded before registerIfReady, which reads op_code, and before the video
        // settings are loaded from it.
        prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);

        new InitTask(this).execute();

        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, DialerService.class);
        intent.putExtra("stop_registration_and_unpublish", "");
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 9478, so the
        // alarm always targets this intent. FLAG_IMMUTABLE keeps the extra from being changed by
        // the sender.
        pauseIntent = PendingIntent.getService(this, 9478, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Delivers the device's phone call state changes to CallStateListener until onDestroy sets
        // LISTEN_NONE.
        manager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        LocalBroadcastManager.getInstance(this).registerReceiver(dialerGuiReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        // The system's outgoing-call broadcast, unregistered in onDestroy.
        registerReceiver(newOutgoingCallReceiver, new IntentFilter("android.intent.action.NEW_OUTGOING_CALL"));
        // From Android 13 an app-defined broadcast needs the receiver's export flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(dialerOutgoingReceiver, new IntentFilter("com.elvalio.itelmobiledialer.outgoingcall"),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(dialerOutgoingReceiver, new IntentFilter("com.elvalio.itelmobiledialer.outgoingcall"));
        }

        registerReceiver(shutdownReceiver, new IntentFilter("android.intent.action.ACTION_SHUTDOWN"));

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen on/off events can only be received by a receiver registered at runtime, so they
        // are registered here rather than in the manifest.
        registerReceiver(screenReceiver, filter);

        // The second argument is true, so changes anywhere under the Contacts URI are reported
        // too.
        getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                true, contactsObserver);

        // Runs after prefs is loaded. Depending on network and op code, it reports no network to
        // the splash screen, asks for an operator, or starts registration on a new thread.
        registerIfReady();
        resolver = getContentResolver();
        // new Handler() is bound to the main looper because onCreate runs on the main thread, so
        // the observer's callbacks arrive there.
        callLogObserver = new com.elvalio.itelmobiledialer.calllog.CallLogObserver(new Handler(), this, callInfo);
        resolver.registerContentObserver(Uri.parse("content://call_log/calls"), true, callLogObserver);

        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectivityReceiver, connectivityFilter);

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        try {
            // A partial wake lock keeps the CPU running while the screen is off. A failure here is
            // only logged, and the service runs without it.
            cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MobileDialer");
            cpuWakeLock.acquire();
        } catch (Exception e) {
            Log.e("MobileDialer", "CpuLock: ", e);
        }

        try {

            WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // WIFI_MODE_FULL keeps the Wi-Fi radio active while the lock is held.
            wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
            wifiLock.acquire();
        } catch (Exception e) {
            Log.e("MobileDialer", "WifiLock: ", e);
        }

        new Thread(new InitRunnable(this)).start();
        // Video support is decided each time the service is created. When it is unsupported, a
        // toast appears on every creation.
        if (VideoCallSupport.isSupported()) {
            VideoCallSupport.enabled = true;
            VideoCallSupport.loadSettings(this.prefs);
        } else {
            VideoCallSupport.enabled = false;

            Toast.makeText(this, R.string.video_calling_is_not_supported, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a START_STICKY restart the intent is null, so the extras are read only when both
        // the intent and its extras exist.
        if (intent != null && intent.getExtras() != null) {
            if (intent.hasExtra("stop_registration_and_unpublish")) {
                // The pause alarm's intent arrives here. The stop work runs on the handler thread
                // rather than the main thread.
                handler.post(new StopRegistrationRunnable(this));
            }
            if (intent.hasExtra("got_push")) {
                // PushRunnable is only queued to the handler thread, while handlePush runs at once
                // on the calling thread.
                handler.post(new PushRunnable(this));
                GCMMessageReceiver.handlePush(intent);
            }
        }
        boolean screenOn = false;

        // From API 20 the screen counts as on if any display is not STATE_OFF. Older versions ask
        // PowerManager.isScreenOn instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);

            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    screenOn = true;
                    break;
                }
            }
        } else {
            PowerManager pM = (PowerManager) getSystemService(Context.POWER_SERVICE);
            screenOn = pM.isScreenOn();
        }

        // Each start with the screen off re-arms the three-minute pause. A start with the screen
        // on does not cancel an alarm armed earlier.
        if (!screenOn) {
            Log.d("DialerService", "Screen is off. scheduling PauseRegistration");
            schedulePauseRegistration();
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Undoes each registration made in onCreate, so it relies on onCreate having completed.
        RootActivity.dialerServiceStopped = true;

        serviceRunning = false;

        stopForeground(true);

        resolver.unregisterContentObserver(callLogObserver);

        instance = null;

        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        manager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialerGuiReceiver);

        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(newOutgoingCallReceiver);
        unregisterReceiver(shutdownReceiver);
        unregisterReceiver(dialerOutgoingReceiver);
        unregisterReceiver(screenReceiver);
        getApplicationContext().getContentResolver().unregisterContentObserver(contactsObserver);
        if (wifiLock != null && wifiLock.isHeld())
            wifiLock.release();
        if (cpuWakeLock != null && cpuWakeLock.isHeld())
            cpuWakeLock.release();
        // Releases the call-log manager and starts the ReleaseThread after the receivers and locks
        // are gone.
        releaseResources();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        System.out.println("onTaskRemoved called");
        super.onTaskRemoved(rootIntent);
        // Runs when the app's task is removed. stopSelf then leads to onDestroy.
        releaseResources();
        this.stopSelf();
    }

    /**
     * Takes a Message from the handler's pool, so it needs onCreate to have created the handler.
     */
    public final Message newMessage() {
        return handler.obtainMessage();
    }

    /**
     * A null message is ignored. Any other message is handled by ServiceHandler on the background
     * thread.
     */
    public final void sendMessage(Message message) {
        if (message != null) {
            handler.sendMessage(message);
        }
    }

    /**
     * Synchronized, so concurrent callers run one after another. Example: an op_code of "" has
     * length 0, which is below 2, so requestOperator asks the splash screen for one. An op_code of
     * "12" starts registerTask on a new thread.
     */
    final synchronized void registerIfReady() {
        if (!serviceRunning && !DialerUtil.isNetworkAvailable(this)) {
            broadcastSplash("newtork_unavialble", "");
        } else if (this.getOpCode().length() < 2) {
            requestOperator();
        } else {
            new Thread(registerTask).start();
        }
    }

    /**
     * Cancels any pending pause and arms a new one 180000 ms (three minutes) of elapsed realtime
     * ahead, waking the device. Only the latest request stays pending.
     */
    public final void schedulePauseRegistration() {
        if (alarmManager != null) {
            alarmManager.cancel(pauseIntent);
            Log.d("AlarmManager", "Registration cancelled");
        }

        if (alarmManager != null) {
            // Before KitKat, set() is already exact. From KitKat it may be deferred, so setExact
            // is used instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 180000,
                        pauseIntent);
            } else {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 180000,
                        pauseIntent);
            }
            Log.d("DialerService", "PauseRegistration scheduled");
        }
    }

    /**
     * Records the call as outgoing (type 0) and starts the signalling thread, then opens the audio
     * call screen when callType is 0 and the video screen otherwise. With no provider, the thread
     * still starts but no screen is opened.
     */
    final void startVoipCall(String number) {
        noteCall(number, 0);

        Log.i("MobileDialer", number);
        Thread t = new OutgoingCallThread(this, number);
        t.start();
        if (sipProvider != null) {
            if (sipProvider.callType == 0) {
                startCallFrame("outgoing", number.toString());
            } else {
                startVideoCall("outgoing", number.toString(), "" + SIPProvider.getVideoCodec());
            }
        }


    }

    /**
     * An incoming video call is noted as type 2 here and its codec is passed on. The outgoing path
     * records nothing here because startVoipCall has already done so, and it clears "homekeyexit"
     * before launching.
     */
    public final void startVideoCall(String from_dialer, String number, String codec) {
        if ("incoming".equals(from_dialer)) {
            noteCall(number, 2);
            Intent callFrameIntent = new Intent(this, IncomingVideoCallAcitivity.class);
            callFrameIntent.putExtra("from_dialer", from_dialer);
            callFrameIntent.putExtra("number", number);
            callFrameIntent.putExtra("codec_type", codec);
            callFrameIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            callFrameIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(callFrameIntent);
        } else {
            Intent callFrameIntent = new Intent(this, OutgoingVideoCallerAcitivity.class);
            callFrameIntent.putExtra("from_dialer", from_dialer);
            callFrameIntent.putExtra("number", number);
            callFrameIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            callFrameIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            prefs.edit().putBoolean("homekeyexit", false).commit();
            this.startActivity(callFrameIntent);
        }
    }

    /**
     * Does nothing unless the CALLTHROUGH feature is on. The call is recorded as type 3, which
     * saveCallLog skips.
     */
    final void startCallThrough(String number) {
        if (stunInfo.CALLTHROUGH) {

            callInfo.number = number;
            callInfo.time = System.currentTimeMillis();
            callInfo.type = 3;
            callThroughActive = true;

            dialerReady = false;

            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // The dialed number is rewritten for call-through from the stored preferences before
            // it becomes the tel: URI.
            String cleanNumber = com.elvalio.itelmobiledialer.util.NumberUtil.toCallThroughNumber(number, prefs);
            Uri uri = Uri.parse("tel:" + cleanNumber);
            sendBroadcast(new Intent("com.elvalio.itelmobiledialer.outgoingcall"));
            callIntent.setData(uri);
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // ACTION_CALL is started 300 ms later from the handler thread, after the outgoing-call
            // broadcast has been sent.
            handler.postDelayed(new StartCallRunnable(this, callIntent), 300);

        }
    }

    /**
     * A VoIP call begins: callInfo holds its number, start time and type (0 outgoing; 2 incoming,
     * missed until answered).
     */
    private void noteCall(String number, int type) {
        synchronized (callInfo) {
            callInfo.number = number;
            callInfo.time = System.currentTimeMillis();
            callInfo.type = type;
        }
    }

    /**
     * A VoIP call ended: callInfo goes to the app's call log, once, with the seconds it was
     * connected. An incoming call answered or declined is logged as incoming (1), one that was
     * not as missed (2). A call-through call (3) is left to the call-log observer.
     */
    public final void saveCallLog(boolean answered, int seconds) {
        synchronized (callInfo) {
            // A null number means nothing is pending or the call was already logged. Clearing it
            // at the end turns any repeat call into a no-op.
            if (callInfo.number == null || callInfo.type == 3) {
                return;
            }
            if (answered && callInfo.type == 2) {
                callInfo.type = 1;
            }
            dbHelper.insertCallLog(callInfo, seconds);
            callInfo.number = null;
        }
    }

    /**
     * Needs sipProvider, its topUpServerAddress and stunInfo to be set. The stored credentials and
     * the server's numeric host address are passed to the top-up client.
     */
    public final void startTopUp() {
        com.elvalio.itelmobiledialer.topup.TopUpClient.start(getUsername(), getPassword(), sipProvider.topUpServerAddress.getAddress()
                .getHostAddress(), stunInfo.mobileTopUpServerPort);
    }

    /**
     * Releases and closes the call-log manager singleton, then finishes the rest of the cleanup on
     * a new ReleaseThread.
     */
    final void releaseResources() {

        com.elvalio.itelmobiledialer.presence.CallLogManager.getInstance(this).release();
        com.elvalio.itelmobiledialer.presence.CallLogManager.getInstance(this).close();

        new ReleaseThread(this).start();

    }

    public final void startCallFrame(String from_dialer, String number) {
        // Only an incoming call is noted here (type 2, missed until answered). Outgoing calls were
        // noted by startVoipCall.
        if ("incoming".equals(from_dialer)) {
            noteCall(number, 2);
        }

        Intent callFrameIntent = new Intent(this, CallFrameGUIActivity.class);
        callFrameIntent.putExtra("from_dialer", from_dialer);
        callFrameIntent.putExtra("number", number);
        callFrameIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        callFrameIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The preference is committed before the screen starts, so the call screen reads the
        // cleared value.
        prefs.edit().putBoolean("homekeyexit", false).commit();
        this.startActivity(callFrameIntent);
    }

    public final void handleIncomingMessage(String calleeNumber, com.elvalio.itelmobiledialer.newMessaging.Message message) {
        // A message for an unknown group first creates the group with status 0 and subscribes to
        // it, so later group messages find it.
        if (message.getGroupId().length() != 0 && !dbHelper.groupExists(message.getGroupId())) {
            dbHelper.insertGroup(message.getGroupId(), message.getGroupName(), message.getGroupMembers(),
                    0);

            sipProvider.subscribeGroup(message.getGroupId());
        }
        // Set on every incoming message, whether or not the chat screen is open.
        SendMessageActivity.messagePending = true;
        ChatMessage chatmessage = new ChatMessage();
        chatmessage.content = message.getMsgContent().toString();
        chatmessage.number = message.getFromUser().toString();
        chatmessage.status = 200;
        chatmessage.date = message.getTimeStamp();
        chatmessage.type = 1;
        chatmessage.groupId = message.getGroupId();
        // The message counts as read when the chat screen is resumed and either it is a one-to-one
        // message from the screen's number, or its group id equals the screen's group id, ignoring
        // case.
        if (SendMessageActivity.isResumed && ((chatmessage.groupId.length() == 0 && chatmessage.number.equalsIgnoreCase(SendMessageActivity.phoneNumber))
                || chatmessage.groupId.equalsIgnoreCase(SendMessageActivity.groupId)))
            chatmessage.read = 1;

        else
            chatmessage.read = 0;

        // The callee number is kept as the stored message's call id.
        chatmessage.callId = calleeNumber;
        // An empty group id selects the one-to-one table, and any other value selects the group
        // table.
        if (message.getGroupId().length() == 0) {
            dbHelper.insertMessage(chatmessage);

        } else {
            dbHelper.insertGroupMessage(chatmessage);

        }

        broadcastSplash("show_tab_notification", "");

        messageTask.setMessage(chatmessage.number, chatmessage.content, chatmessage.groupId);
        // The notification decision runs later on the handler thread, through the reused
        // messageTask.
        handler.post(messageTask);
    }

    /**
     * Stores a message the user sent: type 0, already read, status -1. The table is chosen by
     * group id, as for incoming messages.
     */
    public final void saveOutgoingMessage(com.elvalio.itelmobiledialer.newMessaging.Message imMessage, String message) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.content = message;
        chatMessage.number = imMessage.getUser();
        chatMessage.date = imMessage.getTimeStamp();
        chatMessage.type = 0;
        chatMessage.read = 1;
        chatMessage.status = -1;

        chatMessage.callId = imMessage.getCallID();
        chatMessage.groupId = imMessage.getGroupId();
        if (imMessage.getGroupId().length() != 0) {
            dbHelper.insertGroupMessage(chatMessage);
        } else {
            dbHelper.insertMessage(chatMessage);

        }
    }

    /**
     * The status is handled later on the handler thread by StatusRunnable.
     */
    public final void handleStatus(String status) {
        handler.post(new StatusRunnable(this, status));
    }

    public final void sendUpdateInfo(String text) {
        broadcastDialpad("com.elvalio.itelmobiledialer.message.update_info", text);
    }

    public final void sendDisplayStatus(String text) {
        statusText = text;
        broadcastDialpad("com.elvalio.itelmobiledialer.message.update_display_status", text);
    }

    /**
     * Built by hand because the extra is a boolean and broadcastDialpad only carries strings.
     */
    public final void sendRegistrationImage(boolean registered) {
        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        intent.putExtra("com.elvalio.itelmobiledialer.message.update_registration_image", registered);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Uses the same key as sendNumber, with an empty value.
     */
    public final void sendNumberUpdate() {
        broadcastDialpad("com.elvalio.itelmobiledialer.message.update_number", "");
    }

    public final void stopMedia() {
        mediaHelper.stop();
    }

    public final void setMediaMuted(boolean muted) {
        mediaHelper.setMuted(muted);
    }

    /**
     * An empty text leaves the dialpad balance blank, as refreshBalance and pauseRegistration use
     * it.
     */
    public final void sendBalanceUpdate(String text) {
        broadcastDialpad("com.elvalio.itelmobiledialer.message.update_balance", text);
        Log.d("DialerService", "called update blance: " + text);
    }

    public final void sendNumber(String text) {
        broadcastDialpad("com.elvalio.itelmobiledialer.message.update_number", text);

    }

    public final void setOperatorName(String text) {
        this.operatorName = text;
    }

    public final void sendOperatorWebsite() {
        broadcastDialpad("com.elvalio.itelmobiledialer.message.update_operator_website", "");
    }

    public final void sendResetText() {
        broadcastDialpad("com.elvalio.itelmobiledialer.message.reset_text", "");
    }

    public final void requestOperator() {
        broadcastSplash("get_operator", "");
    }

    /**
     * Each dialpad update is one local intent with one extra, whose key names the update and whose
     * value is the text.
     */
    private void broadcastDialpad(String messageType, String value) {
        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        intent.putExtra(messageType, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Carries the in-call updates (status, duration, call end, video accept, stun processed) on
     * the dialer action.
     */
    private void broadcastDialer(String messageType, String value) {
        Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
        intent.putExtra(messageType, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public final void saveNumber(String text) {
        // Empty input and the user's own username are not stored as contact numbers.
        if (text.length() > 0 && !text.equals(this.getUsername())) {
            dbHelper.addContactNumber(text);
        }
    }

    /**
     * Saves the contact's presence, then always sends a "changestatus" refresh. The
     * "status_changed" extra is sent first only when the open chat screen's number equals the
     * contact, so SendMessageActivity.phoneNumber must not be null.
     */
    public final void updateStatus(String contact, int status, String statusText) {
        dbHelper.updatePresence(contact, status, statusText);
        if (SendMessageActivity.phoneNumber.equals(contact)) {
            Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
            intent.putExtra("status_changed", status);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra("changestatus", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastMessage(String messageType, String value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra(messageType, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Moves the TEMP_PIN saved by savePin into "password". Without an earlier savePin the password
     * becomes an empty string.
     */
    public final void onSignupSuccess() {
        String pin = prefs.getString("TEMP_PIN", "");
        prefs.edit().putString("password", pin).commit();
        broadcastSignup("requesttype", "success");
    }

    public final void onSignupFailed() {
        broadcastSignup("requesttype", "failed");
    }

    public final void onSmsAck() {
        broadcastSignup("requesttype", "sms_ack");
    }

    /**
     * Signup results go to the signup screens as a "requesttype" extra with values such as
     * success, failed, sms_ack or pin_received.
     */
    private void broadcastSignup(String messageType, String value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.signupintent");
        intent.putExtra(messageType, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The splash screen gets operator requests, network status, tab notifications and exit on this
     * local action.
     */
    private void broadcastSplash(String messageType, String value) {
        Intent intent = new Intent("splash_intent");
        intent.putExtra(messageType, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public final void stopDialogue() {
        broadcastDialer("stop_dialogue", "");
    }

    /**
     * A service started by a push stops itself after the call ends, and the flag is cleared so
     * this happens only once per push.
     */
    public final void onCallFinished() {
        broadcastDialer("call_finish", "Call End");
        if (GCMMessageReceiver.startedByPush) {
            GCMMessageReceiver.startedByPush = false;
            instance.stopSelf();
        }
    }

    public final void displayDuration(String text) {
        broadcastDialer("display_duration", text);
    }

    public final void displayStatus(String text) {
        broadcastDialer("display_status", text);
    }

    public final String getSwitchIp() {
        return prefs.getString("switch_ip", "0.0.0.0");
    }

    public final byte[] getIvr() {
        // The stored string is turned into bytes with the platform's default charset, and is empty
        // when unset.
        return prefs.getString("ivr", "").getBytes();
    }

    public final int getSwitchPort() {
        // The stored text is parsed as an int. The default "0" gives port 0, and non-numeric text
        // throws NumberFormatException.
        return Integer.parseInt(prefs.getString("switch_port", "0"));
    }

    public final String getUsername() {
        // An empty username or password is what checkProvisioning treats as not provisioned.
        return prefs.getString("username", "");
    }

    public final String getPassword() {
        return prefs.getString("password", "");
    }

    public final String getPhone() {
        return prefs.getString("phone", "");
    }

    private String getAccess() {
        return prefs.getString("access", "");
    }

    public final String getOpCode() {
        return prefs.getString("op_code", "");
    }

    /**
     * Refreshes stunInfo and decides whether signup is needed. Example: with signupShown false and
     * an empty password, show becomes true. If auto-provisioning and VoIP are both on, a signup
     * screen opens, and signupShown is set true either way before registration stops. A second
     * call then gives show false.
     */
    public final void checkProvisioning() {
        boolean show = false;
        String username = this.getUsername();
        String password = this.getPassword();
        String access = this.getAccess();
        stunInfo = SIPProvider.getStunInfo();
        if (stunInfo.CALLTHROUGH) {
            // With call-through on, the server's default access number is saved, but only if no
            // access number is stored yet.
            saveAccess(stunInfo.defaultAccessNumber);
        }

        show = !signupShown;
        show = show & (username == null || username.length() == 0 || password == null || password.length() == 0);
        if (show) {
            if (stunInfo.AUTO_PROVISION && stunInfo.VOIP) {
                Intent intent;
                // The SMS-based signup screen is used when the server lists signup numbers.
                if (stunInfo.signupNumbers.size() > 0) {
                    intent = new Intent(this, SignupActivityWithSMS.class);
                } else {
                    intent = new Intent(this, SignupActivity.class);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            show = true;
            signupShown = show;
        } else {
            show = false;
        }
        if (show) {
            sipProvider.stopRegistration();
        }
        {
            // This block runs on every call, even after signup, and always reports the operator
            // details and that the server info was processed.
            Intent mIntent = new Intent("splash_intent");
            mIntent.putExtra("operator_name", this.operatorName);
            mIntent.putExtra("operator_website", this.operatorWebsite);

            LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent);

            broadcastDialer("broadcast_message_stun_processed", "");
            stunProcessed = true;
        }
    }

    public final void showNotification(String senderName, String displayNumber, String groupIid) {
        // Skips the notification when the chat screen is resumed and showing that conversation,
        // using the same test as handleIncomingMessage.
        if (!SendMessageActivity.isResumed || !((groupIid.length() == 0 && senderName.equalsIgnoreCase(SendMessageActivity.phoneNumber))
                || groupIid.equalsIgnoreCase(SendMessageActivity.groupId))) {
            notifier = com.elvalio.itelmobiledialer.util.NotificationHelper.getInstance(this);
            notifier.showMessageNotification(senderName, displayNumber);
        }
    }

    public final void handleSipUpdate(String url) {
        // Runs only when SIP updates are enabled, and then on the handler thread.
        if (SIPProvider.sipUpdateEnabled)
            handler.post(new SipUpdateRunnable(this, url));
    }

    public final void sendRateDuration(String text) {
        broadcastDialpad("rate_duration", text);
    }


    public final String getGcmRegistrationId() {
        return prefs.getString("gcm_registration_id", "");
    }

    public final String getLoginName() {
        // Reads the same "username" key as getUsername.
        return prefs.getString("username", "");
    }

    public final void saveAccess(String text) {
        // The first access number saved wins. Example: a stored "" is replaced by the text, and
        // later calls with other numbers change nothing.
        String access = getAccess();
        if (access.length() == 0) {
            prefs.edit().putString("access", text).commit();
        }
    }

    public final void updateProPic(String hash) {
        String myHash = prefs.getString("mypichash", "");
        // The new hash is stored as soon as the download is posted, not when it finishes, so
        // repeated calls with the same hash post only one download.
        if (!hash.equals(myHash)) {
            Log.i("MobileDialer", "in downloaing pro pic");
            handler.post(new OwnPictureDownloadRunnable(this));
            prefs.edit().putString("mypichash", hash).commit();
        }
    }

    public final void downloadProPic(String number, String hash) {
        // A download is posted only when the hash differs from the one stored for that number. No
        // hash is stored here.
        String userHash = dbHelper.getProfilePictureHash(number);
        if (!hash.equals(userHash)) {
            Log.i("MobileDialer", "in downloaing pro pic");
            handler.post(new PictureDownloadRunnable(this, number, hash));
        }
    }

    /**
     * Announces the group, stores it, and adds a notification row. Text for the user's own new
     * group differs from text saying another member added the user, which uses the contact name or
     * else the raw sender number.
     */
    public final void onGroupCreated(String sender, String date, String groupId, String groupName, String members,
                                     int status) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra("com.elvalio.itelmobiledialer.message.group_created", groupId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        dbHelper.insertGroup(groupId, groupName, members, status);

        if (sender.equals(this.getUsername())) {
            dbHelper.insertGroupNotification(date, groupId, getString(R.string.a_group_has_been_created));
            showNotification(sender, getString(R.string.a_group_has_been_created), groupId);

        } else {
            String userName = ContactUtils.getContactName(this, sender);
            String senderName = "";
            if (userName != null) {
                senderName = userName;

            } else {
                senderName = sender;

            }
            String notificationText = String.format(getString(R.string.someone_has_added_you_to_this_group), senderName);
            dbHelper.insertGroupNotification(date, groupId, notificationText);
            showNotification(senderName, String.format(
                    getString(R.string.someone_has_added_you_to_the_group), senderName, groupName), groupId);
        }
    }

    /**
     * Tells the message screens which group changed, then stores the new name, members and
     * statuses.
     */
    public final void onGroupUpdated(String groupId, String groupName, String members, int status, int memberStatus) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra("update_group_info", groupId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        dbHelper.updateGroup(groupId, groupName, members, status, memberStatus);

    }

    public final void notifyMembersUpdated(String groupId) {
        broadcastMessage("update_group_members", groupId);
    }

    public final void notifyGroupLeft(String groupId) {
        broadcastMessage("group_left", groupId);
    }

    public final void notifyGroupJoined(String groupId) {
        broadcastMessage("group_joined", groupId);
    }

    public final void notifyGroupName(String groupId) {
        broadcastMessage("update_group_name", groupId);
    }

    /**
     * Adds an account only when both username and password are stored. Its type is the package
     * name and the password is kept by AccountManager. addAccountExplicitly returns false if the
     * account already exists.
     */
    public final void addAccount() {
        if (!this.getUsername().equals("") && !this.getPassword().equals("")) {
            final Account account = new Account(this.getUsername(), this.getPackageName());
            final AccountManager accountManager = AccountManager.get(this);
            accountManager.addAccountExplicitly(account, this.getPassword(), null);
        }
    }

    /**
     * The username is overwritten only by a non-empty value. The pin stays in TEMP_PIN until
     * onSignupSuccess makes it the password.
     */
    public final void savePin(String user, String pin) {
        if (user != null && user.length() != 0) {
            prefs.edit().putString("username", user).commit();
        }
        prefs.edit().putString("TEMP_PIN", pin).commit();

        broadcastSignup("requesttype", "pin_received");
    }

    /**
     * The update, refresh and call-status work all run on the handler thread.
     */
    public final void requestUpdate() {
        handler.post(new UpdateRunnable(this));
    }

    public final void requestRefresh() {
        handler.post(new RefreshRunnable(this));
    }

    public final void postCallStatus(String status) {
        handler.post(new CallStatusRunnable(this, status));
    }

    /**
     * The codec number is sent as text because broadcastDialer carries strings.
     */
    public final void notifyVideoAccept(int codec) {
        broadcastDialer("video_accept", String.valueOf(codec));
    }

    /**
     * Each failed row for the number is rebuilt as an outgoing one-to-one message (empty group,
     * status -1) and sent again. An exception on one row is printed and the loop goes on, rows are
     * not sent when there is no provider, and the cursor is closed afterwards.
     */
    public final void resendFailedMessages(String number) {
        Cursor c = dbHelper.getFailedMessages(number);
        if (c != null) {
            Log.d("DialerService", "Failed File Count for " + number + " is : " + c.getCount());
            if (c.moveToFirst())
                do {
                    try {
                        ChatMessage chatMessage = new ChatMessage();
                        chatMessage.date = c.getLong(c.getColumnIndex("date"));
                        chatMessage.number = number;
                        chatMessage.groupId = "";
                        chatMessage.read = 1;
                        chatMessage.content = c.getString(c.getColumnIndex("messagecontent"));
                        chatMessage.type = 0;
                        chatMessage.callId = c.getString(c.getColumnIndex("callerid"));
                        chatMessage.status = -1;
                        if (sipProvider != null) {
                            sipProvider.messageSender.send(chatMessage);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (c.moveToNext());
            c.close();
        }
    }

    /**
     * Maps status codes 1 to 26 to string resources, and any other code gives "". Example:
     * pauseRegistration passes 2 and gets the "unregistered" text.
     */
    public final String getStatusText(int status) {
        String codedText = "";
        switch (status) {
            case 1:
                codedText = getString(R.string.registering);
                break;

            case 2:
                codedText = getString(R.string.unregistered);
                break;

            case 3:
                codedText = getString(R.string.registered);
                break;

            case 4:
                codedText = getString(R.string.connected);
                break;

            case 5:
                codedText = getString(R.string.invalid_code);
                break;

            case 6:
                codedText = getString(R.string.incoming_call);
                break;

            case 7:
                codedText = getString(R.string.invalid_login);
                break;

            case 8:
                codedText = getString(R.string.call_progressing);
                break;

            case 9:
                codedText = getString(R.string.group_has_been_created);
                break;

            case 10:
                codedText = getString(R.string.someone_has_added_you_to_this_group);
                break;

            case 11:
                codedText = getString(R.string.you_have_left_the_group);
                break;

            case 12:
                codedText = getString(R.string.someone_has_added_someone_to_group);
                break;

            case 13:
                codedText = getString(R.string.you_have_changed_group_name);
                break;

            case 14:
                codedText = getString(R.string.someone_has_changed_group_name);
                break;

            case 15:
                codedText = getString(R.string.you_have_added_someone_to_this_group);
                break;

            case 16:
                codedText = getString(R.string.someone_has_removed_you_from_the_group);
                break;

            case 17:
                codedText = getString(R.string.you_left_the_group);
                break;

            case 18:
                codedText = getString(R.string.someone_left_group);
                break;

            case 19:
                codedText = getString(R.string.you_have_removed_someone_from_group);
                break;

            case 20:
                codedText = getString(R.string.someone_has_removed_someone_from_the_group);
                break;

            case 21:
                codedText = getString(R.string.balance_colon);
                break;

            case 22:
                codedText = getString(R.string.opcode);
                break;

            case 23:
                codedText = getString(R.string.someone_has_added_someone_to_group_notification);
                break;
            case 24:
                codedText = getString(R.string.someone_has_removed_you_from_the_group_notification);
                break;
            case 25:
                codedText = getString(R.string.someone_left_group_notification);
                break;
            case 26:
                codedText = getString(R.string.someone_has_removed_someone_from_the_group_notification);
                break;
        }
        return codedText;
    }

    // Chooses VoIP or call-through for an outgoing call from the network type and the user's settings.
    final void placeCall(String number, int callType) {
        // Stays 0 when there is no provider, so the idle branch is taken.
        int callState = 0;
        try {
            if (sipProvider != null) {
                callState = sipProvider.getCallState();
                // callType is stored before dispatch, because startVoipCall reads it to choose the
                // audio or video screen.
                sipProvider.callType = callType;
            }
            switch (callState) {
                case 0:
                    // VoIP is used directly when the network is up, call-through is off and VoIP
                    // is on.
                    if (DialerUtil.isNetworkAvailable(this) && !SIPProvider.getStunInfo().CALLTHROUGH
                            && SIPProvider.getStunInfo().VOIP) {
                        startVoipCall(number);
                        break;
                    }
                    if (SIPProvider.getStunInfo().CALLTHROUGH) {
                        // Parsed as (provider present and not registered) or no network, and
                        // either case falls back to call-through. Example: provider null with the
                        // network up gives false, so the Wi-Fi and mobile-data settings decide.
                        if (sipProvider != null && !SIPProvider.registered || !DialerUtil.isNetworkAvailable(this)) {
                            startCallThrough(number);
                            break;
                        }
                        // The "wifion" and "gon" preferences hold selected radio-button ids and
                        // default to VoIP. If no check matches, no call is started.
                        if (DialerUtil.isWifiConnected(this) && prefs.getInt("wifion", R.id.wifi_on_voip)
                                == R.id.wifi_on_voip) {
                            startVoipCall(number);
                            break;
                        }
                        if (DialerUtil.isWifiConnected(this) && prefs.getInt("wifion", R.id.wifi_on_voip)
                                == R.id.wifi_on_call_through) {
                            startCallThrough(number);
                            break;
                        }
                        if (DialerUtil.isMobileDataConnected(this) && prefs.getInt("gon", R.id.g_on_voip)
                                == R.id.g_on_voip) {
                            startVoipCall(number);
                            break;
                        }
                        if (DialerUtil.isMobileDataConnected(this) && prefs.getInt("gon", R.id.g_on_voip)
                                == R.id.g_on_call_through) {
                            startCallThrough(number);
                        }
                    }
                    break;
                // State 1 hands over to CallStateThread, and other states are ignored.
                case 1:
                    new CallStateThread(this).start();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed, so a failure starts no call and the caller
            // gets no error.
            e.printStackTrace();
        }
    }

    final void openSmsScreen(String number) {
        // An unregistered dialer gets a toast. Without a provider or SMS server address nothing
        // happens, a port of 0 shows the missing-SMS prompt, and otherwise the SMS screen opens
        // with the number as "to1".
        if (!SIPProvider.registered) {
            Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
        } else if (sipProvider != null && sipProvider.smsServerAddress != null) {
            if (sipProvider.smsServerAddress.getPort() == 0) {
                Toast.makeText(this, getText(R.string.sms_missing_prompt), Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, NewSMSActivity.class);
                intent.putExtra("to1", number);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

}
