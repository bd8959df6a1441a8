/*
 * Runs the in-call screen for one incoming or outgoing call. It never talks to the call engine
 * directly: every user action becomes a local broadcast command through sendDialerIntent, and a
 * registered receiver brings call-state updates back. onCreate builds the views and picks which
 * toggles to show for the platform version. It also takes a wake lock, a Wi-Fi lock and the
 * proximity sensor, and pauses music; onDestroy undoes each of these and stops any speaker, mute
 * or Bluetooth mode the toggles still show. Bluetooth may need a system enable dialog or a headset
 * profile proxy first, so setBluetoothEnabled, onActivityResult and onResume share the pending
 * flag to finish that request.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.itelmobiledialer.media.MediaFlags;
import com.elvalio.itelmobiledialer.media.MediaState;
import com.elvalio.itelmobiledialer.media.MediaStats;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppVisibilityTracker;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.DtmfPlayer;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

/**
 * This class represents the in-call window when connected with another endpoint either
 * by incoming call or by outgoing call.
 *
 * The Android user will see this window during a call. This has options for
 * Ending the call/call actions (e.g. Volume, Bluetooth, Mute etc.) while a call is
 * in progress or available actions (Accept/Decline) for the incoming call.
 */

@SuppressLint("NewApi")
public class CallFrameGUIActivity extends Activity implements SensorEventListener {
    /**
     * Created on the main thread in onCreate; it delivers proximity-sensor callbacks and runs the
     * delayed hang-up posted by closeAfterDelay.
     */
    private Handler handler;
    private final boolean isCallAnswered = false;

    private ToggleButton muteButton;
    private ToggleButton speakerButton;
    ToggleButton bluetoothButton;
    private ToggleButton soundButton;
    private LinearLayout muteButtonBack;
    private LinearLayout speakerButtonBack;
    private LinearLayout bluetoothButtonBack;
    private LinearLayout soundButtonBack;
    private ImageView soundControlButton;
    private ViewGroup soundControlPanel;
    private ImageView contactImage;
    private MultiDirectionSlidingDrawer dialpadDrawer;
    TextView statusText;
    TextView linkQualityText;
    TextView timerText;
    private TextView nameText;
    private TextView numberText;
    private TextView enterNumberText;
    private LinearLayout acceptDeclineButtonSpace;
    private LinearLayout endCallButtonSpace;
    LinearLayout qualityBar;
    ImageView linkQualityImage;
    PowerManager.WakeLock wakeLock;
    DtmfPlayer dtmfPlayer;
    BluetoothAdapter bluetoothAdapter = null;
    private BluetoothProfile.ServiceListener profileListener;
    BluetoothHeadset bluetoothHeadset;
    /**
     * Read and cleared in onResume, which either connects the headset profile or unchecks the
     * Bluetooth toggle if the adapter is still off.
     */
    boolean isBluetoothPending = false;
    int bluetoothState = BluetoothProfile.STATE_DISCONNECTED;
    private BluetoothDevice bluetoothDevice = null;
    /**
     * Static so it outlives this activity; onCreate resets it to false and only setSpeaker changes
     * it afterwards.
     */
    public static volatile boolean isSpeakerOn = false;
    private boolean isSoundPanelVisible = false;
    private SeekBar inControlSeekBar;
    private SeekBar outControlSeekBar;
    /**
     * Names of the volume label views now shown as selected, looked up with getIdentifier; both
     * start at level 1.
     */
    String inControlId = "in_control_1";
    String outControlId = "out_control_1";
    int volumeStep = 0;
    private final int maxVolumeStep = 5;
    int inControlValue;
    int outControlValue;
    /**
     * Holds the stream the volume keys controlled before this screen, so onDestroy can give it
     * back.
     */
    private int savedVolumeStream;
    private int soundPanelState = 1;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    ImageView handleImage;
    private WifiManager.WifiLock wifiLock;
    SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These flags are static and survive a previous call, so each new screen starts from
        // speaker off, step zero and cleared media state.
        isSpeakerOn = false;
        volumeStep = 0;
        MediaState.state = 0;
        MediaFlags.flags = 0;

        // Read before onCreate switches the stream to ring or voice call, so the value restored
        // later is the one from before the call.
        savedVolumeStream = getVolumeControlStream();
        setContentView(R.layout.callframe);

        handler = new Handler();

        qualityBar = (LinearLayout) findViewById(R.id.quality_bar);
        // Stays hidden until the call is connected; closeAfterDelay hides it again on hang-up.
        qualityBar.setVisibility(View.INVISIBLE);

        linkQualityText = (TextView) findViewById(R.id.link_quality);
        linkQualityImage = (ImageView) findViewById(R.id.link_quality_image);

        soundControlButton = (ImageView) findViewById(R.id.sound_control_button);
        soundControlPanel = (LinearLayout) findViewById(R.id.sound_control_panel);

        dialpadDrawer = (MultiDirectionSlidingDrawer) findViewById(R.id.dialpad_drawer);
        handleImage = (ImageView) findViewById(R.id.handle);
        // Each listener gets this activity so it can update the handle and other views when the
        // dialpad opens or closes.
        dialpadDrawer.setOnDrawerOpenListener(new DrawerOpenListener(this));
        dialpadDrawer.setOnDrawerCloseListener(new DrawerCloseListener(this));

        endCallButtonSpace = (LinearLayout) findViewById(R.id.endcall_button_space);
        acceptDeclineButtonSpace = (LinearLayout) findViewById(R.id.accept_decline_button_space);

        statusText = (TextView) findViewById(R.id.statustview);
        timerText = (TextView) findViewById(R.id.timertview);
        numberText = (TextView) findViewById(R.id.numtview);
        nameText = (TextView) findViewById(R.id.nametview);
        enterNumberText = (TextView) findViewById(R.id.enternumber);
        contactImage = (ImageView) findViewById(R.id.contact_image);

        muteButton = (ToggleButton) findViewById(R.id.mute_button);
        muteButton.setOnCheckedChangeListener(new MuteCheckedListener(this));
        bluetoothButton = (ToggleButton) findViewById(R.id.bluetooth_button);
        bluetoothButton
                .setOnCheckedChangeListener(new BluetoothCheckedListener(this));
        speakerButton = (ToggleButton) findViewById(R.id.speaker_button);
        speakerButton
                .setOnCheckedChangeListener(new SpeakerCheckedListener(this));
        soundButton = (ToggleButton) findViewById(R.id.sound_button);
        soundButton.setOnCheckedChangeListener(new SoundCheckedListener(this));

        muteButtonBack = (LinearLayout) findViewById(R.id.mute_button_back);
        bluetoothButtonBack = (LinearLayout) findViewById(R.id.bluetooth_button_back);
        speakerButtonBack = (LinearLayout) findViewById(R.id.speaker_button_back);
        soundButtonBack = (LinearLayout) findViewById(R.id.sound_button_back);

        inControlSeekBar = (SeekBar) findViewById(R.id.in_control);
        inControlSeekBar.setOnSeekBarChangeListener(new InControlSeekBarListener(
                this));

        outControlSeekBar = (SeekBar) findViewById(R.id.out_control);
        outControlSeekBar
                .setOnSeekBarChangeListener(new OutControlSeekBarListener(this));

        linkQualityText.setVisibility(View.GONE);
        linkQualityImage.setVisibility(View.GONE);

        // The version picks the toggles: below Gingerbread mute and sound, on Gingerbread mute and
        // Bluetooth, from Honeycomb on mute, speaker and Bluetooth. Each button's back layout is
        // kept in step with it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            muteButtonBack.setVisibility(View.VISIBLE);
            soundButtonBack.setVisibility(View.VISIBLE);
            speakerButtonBack.setVisibility(View.GONE);
            bluetoothButtonBack.setVisibility(View.GONE);
            muteButton.setVisibility(View.VISIBLE);
            soundButton.setVisibility(View.VISIBLE);
            speakerButton.setVisibility(View.GONE);
            bluetoothButton.setVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            muteButton.setVisibility(View.VISIBLE);
            speakerButton.setVisibility(View.GONE);
            bluetoothButton.setVisibility(View.VISIBLE);
            soundButton.setVisibility(View.GONE);
            muteButtonBack.setVisibility(View.VISIBLE);
            speakerButtonBack.setVisibility(View.GONE);
            bluetoothButtonBack.setVisibility(View.VISIBLE);
            soundButtonBack.setVisibility(View.GONE);
        } else {
            muteButton.setVisibility(View.VISIBLE);
            speakerButton.setVisibility(View.VISIBLE);
            bluetoothButton.setVisibility(View.VISIBLE);
            soundButton.setVisibility(View.GONE);
            muteButtonBack.setVisibility(View.VISIBLE);
            speakerButtonBack.setVisibility(View.VISIBLE);
            bluetoothButtonBack.setVisibility(View.VISIBLE);
            soundButtonBack.setVisibility(View.GONE);
        }

        dtmfPlayer = new DtmfPlayer();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A phone without Bluetooth has no adapter, so its toggle can't be used.
        if (bluetoothAdapter == null) {
            bluetoothButton.setEnabled(false);
        }

        // Accept and decline are the default; the extras and call state read below may swap in the
        // end-call button.
        acceptDeclineButtonSpace.setVisibility(View.VISIBLE);
        endCallButtonSpace.setVisibility(View.GONE);
        // Registered before any command is sent so no update is missed; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(dialerReceiver,
                        new IntentFilter(
                                "com.elvalio.dialer.broadcastfromdialer"));
        // "incoming" uses the ring stream and keeps accept and decline; "outgoing" switches to the
        // end-call layout; a missing or other value keeps the defaults.
        String comesFrom = getIntent().getStringExtra("from_dialer");
        if (comesFrom != null) {
            if (comesFrom.compareTo("incoming") == 0) {

                statusText.setText(getString(R.string.incoming_call));
                setVolumeControlStream(AudioManager.STREAM_RING);
                findViewById(R.id.endcall_button_space).setVisibility(View.INVISIBLE);
                findViewById(R.id.accept_decline_button_space).setVisibility(View.VISIBLE);
            } else if (comesFrom.compareTo("outgoing") == 0) {
                statusText.setText(getString(R.string.calling));
                showOutgoingCall();
            }
        }
        // A screen opened after the answer starts connected, as the receiver would show it.
        if (SIPProvider.callState == CallState.CONNECTED) {
            statusText.setText(getString(R.string.connected));
            showOutgoingCall();
            qualityBar.setVisibility(View.VISIBLE);
        }

        // The number is shown as given; when the contact lookup returns null the name falls back
        // to the unknown label.
        final String number = getIntent().getStringExtra("number");
        numberText.setText(number);
        String name = ContactUtils.getContactName(this, number);
        if (name == null) {
            name = getString(R.string.unknown);
        }
        nameText.setText(name);

        // A stored bitmap comes first, then a photo URI; with neither, the image keeps whatever
        // the layout sets.
        final Bitmap bmp = ContactUtils.getContactPhoto(this, number);
        if (bmp == null) {
            final Uri uri = ContactUtils.getContactPhotoUri(this, number);
            if (uri != null) {
                contactImage.setImageURI(uri);
            }
        } else {
            contactImage.setImageBitmap(bmp);
        }

        final PowerManager pm = (PowerManager) this
                .getSystemService(Context.POWER_SERVICE);
        // If creating the lock fails, the exception is swallowed and wakeLock stays null; the null
        // checks at acquire and release depend on this.
        try {
            wakeLock = pm.newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "MobileDialer");
        } catch (final Exception e) {
        }
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // Set when the screen is opened from a dialog that has already chosen to answer, so the
        // accept command goes out at once.
        if (getIntent().getBooleanExtra("fromDialogue", false)) {
            acceptCall();
        }

        // Passing the handler makes sensor events arrive on the main thread, where onSensorChanged
        // may touch views.
        sensorManager.registerListener(this, proximitySensor,
                SensorManager.SENSOR_DELAY_NORMAL, handler);
        if (wakeLock != null) {
            wakeLock.acquire();
        }
        // Together these let the call screen appear over the lock screen, turn the display on and
        // keep it on for the call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Keeps Wi-Fi fully active for the call's media; any failure is only logged, and onDestroy
        // releases the lock only if it is held.
        try {
            int wifiMode = WifiManager.WIFI_MODE_FULL;
            WifiManager manager = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            wifiLock = manager.createWifiLock(wifiMode, "MobileDialer");
            wifiLock.acquire();
        } catch (Exception e) {
            Log.e("MobileDialer", "WifiLock: ", e);
        }

        preferences = this.getSharedPreferences("MobileDialer",
                MODE_PRIVATE);
        AudioManager audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);

        // Music is paused by broadcast, and a flag is saved so onDestroy resumes playback only
        // when this screen paused it.
        final boolean isPlayingMusic = audioManager.isMusicActive();
        if (isPlayingMusic == true) {
            final Intent i = new Intent("com.android.music.musicservicecommand");
            i.putExtra("command", "pause");
            this.sendBroadcast(i);
            setMusicPauseFlag(preferences, true);
        }
    }

    /**
     * commit writes the flag synchronously, so onDestroy reads the value just set.
     */
    private static void setMusicPauseFlag(SharedPreferences preferences,
            boolean val) {
        preferences.edit().putBoolean("music_pause_request_flag", val).commit();
    }

    /**
     * Dispatches clicks by view id. Keypad keys send the digit as a DTMF command, append it to the
     * on-screen digits and play a local tone.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            // Both the sound button and the panel's close button flip the same visibility flag, so
            // either one opens or closes the panel.
            case R.id.sound_control_button:
            case R.id.close_button: {
                if (!isSoundPanelVisible) {
                    soundControlButton.setImageResource(R.drawable.gain_on);
                    soundControlPanel.setVisibility(View.VISIBLE);
                } else {
                    soundControlButton.setImageResource(R.drawable.gain_off);
                    soundControlPanel.setVisibility(View.GONE);
                }
                isSoundPanelVisible = !isSoundPanelVisible;
                break;
            }

            case R.id.accept_button: {
                acceptCall();
                break;
            }
            case R.id.endcall_button:
            case R.id.decline_button: {
                rejectCall();
                break;
            }
            case R.id.cp_one: {
                sendDialerIntent("send_dtmf", "1");
                enterNumberText.setText(enterNumberText.getText().toString()
                        + "1");
                dtmfPlayer.playTone(1);
                break;
            }
            case R.id.cp_two: {
                sendDialerIntent("send_dtmf", "2");
                enterNumberText.setText(enterNumberText.getText().toString()
                        + "2");
                dtmfPlayer.playTone(2);
                break;
            }
            case R.id.cp_three: {
                sendDialerIntent("send_dtmf", "3");
                enterNumberText.setText(enterNumberText.getText().toString()
                        + "3");
                dtmfPlayer.playTone(3);
                break;
            }
            case R.id.cp_four: {
                sendDialerIntent("send_dtmf", "4");
                enterNumberText.setText(enterNumberText.getText().toString()
                        + "4");
                dtmfPlayer.playTone(4);
                break;
            }
            case R.id.cp_five: {
                sendDialerIntent("send_dtmf", "5");
                enterNumberText.setText(enterNumberText.getText().toString()
                        + "5");
                dtmfPlayer.playTone(5);
                break;
            }
            case R.id.cp_six: {
                sendDialerIntent("send_dtmf", "6");
                enterNumberText.setText(enterNumberText.getText().toString()
                        + "6");
                dtmfPlayer.playTone(6);
                break;
            }
            case R.id.cp_seven: {
                sendDialerIntent("send_dtmf", "7");
                enterNumberText.setText(enterNumberText.getText().toString()
                        + "7");
                dtmfPlayer.playTone(7);
                break;
            }
            case R.id.cp_eight: {
                sendDialerIntent("send_dtmf", "8");
                enterNumberText.setText(enterNumberText.getText().toString()
                        + "8");
                dtmfPlayer.playTone(8);
                break;
            }
            case R.id.cp_nine: {
                sendDialerIntent("send_dtmf", "9");
                enterNumberText.setText(enterNumberText.getText().toString()
                        + "9");
                dtmfPlayer.playTone(9);
                break;
            }
            // Star and hash have no digit value, so they use tone indexes 10 and 11; zero to nine
            // use their own value.
            case R.id.cp_star: {
                sendDialerIntent("send_dtmf", "*");
                enterNumberText.setText(enterNumberText.getText().toString()
                        + "*");
                dtmfPlayer.playTone(10);
                break;
            }
            case R.id.cp_zero: {
                sendDialerIntent("send_dtmf", "0");
                enterNumberText.setText(enterNumberText.getText().toString()
                        + "0");
                dtmfPlayer.playTone(0);
                break;
            }
            case R.id.cp_hash: {
                sendDialerIntent("send_dtmf", "#");
                enterNumberText.setText(enterNumberText.getText().toString()
                        + "#");
                dtmfPlayer.playTone(11);
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppVisibilityTracker.activityResumed();
        // READY means no call is active, so a screen resumed after the call has ended closes at
        // once.
        if ((SIPProvider.callState) == CallState.READY) {
            finish();
        } else {
            // The adapter is read only when a request is pending. On Honeycomb and later with the
            // adapter now on, the headset proxy is requested; if the adapter is still off, the
            // toggle is unchecked. The flag is cleared either way so the request is handled once.
            if (isBluetoothPending && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                    && bluetoothAdapter.isEnabled()) {
                profileListener = new BluetoothProfileListener(this);
                bluetoothAdapter.getProfileProxy(this, profileListener,
                        BluetoothProfile.HEADSET);
            } else if (isBluetoothPending && !bluetoothAdapter.isEnabled()) {
                bluetoothButton.setChecked(false);
            }
            isBluetoothPending = false;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        AppVisibilityTracker.activityPaused();
    }

    /**
     * Built with this activity so incoming dialer broadcasts can update its views and state.
     */
    private BroadcastReceiver dialerReceiver = new DialerBroadcastReceiver(
            CallFrameGUIActivity.this);

    @Override
    protected void onDestroy() {

        // Restored first, so the volume keys control the earlier stream again once this screen is
        // gone.
        setVolumeControlStream(savedVolumeStream);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialerReceiver);
        // Each mode still shown as on is switched off on the dialer side, so no speaker, mute or
        // Bluetooth routing outlives the call screen.
        if (speakerButton.isChecked()) {
            sendDialerIntent("from_call", "stop_speaker");
        }
        if (muteButton.isChecked()) {
            sendDialerIntent("from_call", "stop_mute");
        }
        if (bluetoothButton.isChecked()) {
            sendDialerIntent("from_call", "stop_bluetooth");
        }

        // The sensor listener, wake lock and Wi-Fi lock are all released here; the isHeld checks
        // avoid releasing a lock that is not held.
        sensorManager.unregisterListener(this);
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }

        // Resumes only the music that onCreate paused, then clears the flag so a later screen does
        // not restart it.
        if (preferences.getBoolean("music_pause_request_flag", false)) {
            Log.i("VideoCallFrameActivity", "On sendBroadcastPlayMusic");
            final Intent i = new Intent("com.android.music.musicservicecommand");
            i.putExtra("command", "play");
            this.sendBroadcast(i);
            setMusicPauseFlag(preferences, false);
        }

        super.onDestroy();
    }

    /**
     * The quality bar is hidden at once, while the hang-up runs 200 ms later on the main handler.
     */
    final void closeAfterDelay()
    {
        qualityBar.setVisibility(View.INVISIBLE);
        handler.postDelayed(new HangupRunnable(this), 200);
    }

    /**
     * Every command to the dialer goes out as one local broadcast with one extra, for example key
     * "from_call" with value "accept", or "send_dtmf" with "5".
     */
    void sendDialerIntent(String key, String value) {
        final Intent intent = new Intent(
                "com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Keypad digits, star, hash and delete are consumed and do nothing here; the call key answers,
     * the end-call key hangs up, and any other key returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        char digit = KeyCharacterMap.load(event.getDeviceId()).getNumber(keyCode);
        if ((digit >= '0' && digit <= '9') || digit == '#' || digit == '*' || keyCode == KeyEvent.KEYCODE_DEL) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_CALL) {
            acceptCall();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_ENDCALL) {
            rejectCall();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only sends the accept command; the screen itself is not changed here.
     */
    private void acceptCall() {
        sendDialerIntent("from_call", "accept");
    }

    /**
     * The reject command goes out first, and the screen then closes after the short delay.
     */
    private void rejectCall() {
        sendDialerIntent("from_call", "reject");
        closeAfterDelay();
    }

    /**
     * Used for outgoing and connected calls: the volume keys move to the voice-call stream and the
     * end-call button replaces accept and decline.
     */
    final void showOutgoingCall() {
        this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        findViewById(R.id.accept_decline_button_space).setVisibility(View.INVISIBLE);
        findViewById(R.id.endcall_button_space).setVisibility(View.VISIBLE);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * A proximity reading above zero shows the content and clears fullscreen, while zero hides it
     * and sets fullscreen; for example 5.0 shows the screen and 0.0 blanks it. Only the first
     * child of the content view is hidden, and the new flags take effect when the attributes are
     * set again.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        Window mywindow = this.getWindow();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        ViewGroup root = (ViewGroup) mywindow.getDecorView().findViewById(
                android.R.id.content);
        View view = root.getChildAt(0);
        // Hide the content while the proximity sensor reports something near
        if (event.values[0] > 0) {
            lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            view.setVisibility(View.VISIBLE);
        } else {
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            view.setVisibility(View.INVISIBLE);
        }

        mywindow.setAttributes(lp);

    }

    /**
     * If the adapter is off, the system enable dialog opens with request code 100 and
     * onActivityResult calls back here. If it is on, Honeycomb and later connect through the
     * headset profile listener, while older versions show a toast and start Bluetooth directly.
     * Turning it off always shows a toast and sends the stop command.
     */
    final void setBluetoothEnabled(boolean isEnabled) {
        if (isEnabled) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 100);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    profileListener = new BluetoothEnableProfileListener(this);
                    bluetoothAdapter.getProfileProxy(this, profileListener,
                            BluetoothProfile.HEADSET);
                } else {
                    Toast.makeText(this,
                            getString(R.string.bluetooth_on),
                            Toast.LENGTH_LONG).show();
                    sendDialerIntent("from_call", "start_bluetooth");
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.bluetooth_off),
                    Toast.LENGTH_SHORT).show();
            sendDialerIntent("from_call", "stop_bluetooth");
        }
    }

    /**
     * Only request 100 is handled: on success the enable is tried again, now with the adapter on;
     * on any other result the toggle is unchecked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                setBluetoothEnabled(true);
            } else {
                bluetoothButton.setChecked(false);
            }
        }
    }

    // Resets the color of the currently selected volume label of the given seek bar
    void resetVolumeLabel(SeekBar seekBar) {
        // The label for the matching seek bar is turned white by looking up its resource name; for
        // example "in_control_3" reverts from green.
        String labelId;
        if (seekBar.getId() == R.id.in_control) {
            labelId = inControlId;
        } else {
            labelId = outControlId;
        }
        if (labelId != null) {
            ((TextView) findViewById(getResources().getIdentifier(labelId, "id", getPackageName())))
                    .setTextColor(Color.WHITE);
        }
    }

    // Marks the volume label for the given level of the seek bar as selected
    void highlightVolumeLabel(SeekBar seekBar, int level) {
        // The level becomes the label name and is remembered, so a later reset whitens the same
        // view; for example level 4 on the in-control bar turns "in_control_4" green. Reset is
        // expected before highlight, or two labels stay green.
        String labelId;
        if (seekBar.getId() == R.id.in_control) {
            labelId = "in_control_" + level;
            inControlId = labelId;
        } else {
            labelId = "out_control_" + level;
            outControlId = labelId;
        }
        ((TextView) findViewById(getResources().getIdentifier(labelId, "id", getPackageName())))
                .setTextColor(Color.GREEN);
    }

    /**
     * Sends the mute command only; the toggle already shows the new state.
     */
    void setMute(boolean isMuted) {
        if (isMuted) {
            sendDialerIntent("from_call", "start_mute");
        } else {
            sendDialerIntent("from_call", "stop_mute");
        }
    }

    /**
     * Besides sending the command, it updates the static flag so other code can read the speaker
     * state.
     */
    void setSpeaker(boolean isOn) {
        if (isOn) {
            sendDialerIntent("from_call", "start_speaker");
            isSpeakerOn = true;
        } else {
            sendDialerIntent("from_call", "stop_speaker");
            isSpeakerOn = false;
        }
    }

    /**
     * The meaning is inverted: true stops the sound and false starts it.
     */
    void setSoundOff(boolean isOff) {
        if (isOff) {
            sendDialerIntent("from_call", "stop_sound");
        } else {
            sendDialerIntent("from_call", "start_sound");
        }
    }

    /**
     * With no packets received since the last check, the network error label is shown and the
     * counters are left as they are.
     */
    void updateLinkQuality() {
        if (MediaStats.getReceivedPacketCount() == 0) {
            linkQualityText.setText(getString(R.string.quality_network_error));
            linkQualityImage.setBackgroundResource(android.R.drawable.presence_busy);
        } else {
            // The missing count divided by 5 is compared with 20 and 40, for example 100 missing
            // gives 20 and good, 150 gives 30 and medium, and 250 gives 50 and poor. Both counters
            // are reset, so each call measures only the packets since the previous one.
            int missingPercent = MediaStats.getMissingPacketCount() / 5;
            MediaStats.resetMissingPacketCount();
            MediaStats.resetReceivedPacketCount();
            Log.i("norvin", "missing % is " + missingPercent);
            if (missingPercent <= 20) {
                linkQualityText.setText(getString(R.string.quality_good));
                linkQualityImage.setBackgroundResource(android.R.drawable.presence_online);
            } else if (missingPercent <= 40) {
                linkQualityText.setText(getString(R.string.quality_medium));
                linkQualityImage.setBackgroundResource(android.R.drawable.presence_away);
            } else {
                linkQualityText.setText(getString(R.string.quality_poor));
                linkQualityImage.setBackgroundResource(android.R.drawable.presence_busy);
            }
            linkQualityText.setVisibility(View.GONE);
            linkQualityImage.setVisibility(View.GONE);
        }
    }
}
