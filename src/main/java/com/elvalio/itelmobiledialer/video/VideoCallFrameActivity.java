/*
 * Runs the video call screen. It sizes the remote video view from the screen and from the encode
 * resolution picked by the saved bitrate, and it hooks the camera and remote surfaces to callbacks
 * that build the encoder and the player. It talks to the dialer only through local broadcasts for
 * speaker, mute and hang-up. For the length of the call it holds a Wi-Fi lock, a proximity
 * listener, broadcast receivers and a possible music pause, and onDestroy gives them back.
 * Controls are hidden by timer tasks scheduled five seconds out and come back on tap; several
 * fields are static so other classes in this package reach them without an instance.
 */
package com.elvalio.itelmobiledialer.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.customview.CameraHelper;
import com.elvalio.itelmobiledialer.customview.DragTouchListener;
import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppVisibilityTracker;
import com.elvalio.itelmobiledialer.util.BitrateOptions;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.video.encoding.Encoder;
import com.elvalio.itelmobiledialer.video.encoding.H263Encoder;
import com.elvalio.itelmobiledialer.video.encoding.H264Encoder;
import com.elvalio.itelmobiledialer.video.encoding.H264ParameterSets;
import com.elvalio.itelmobiledialer.video.player.HardwareVideoPlayer;
import com.elvalio.itelmobiledialer.video.player.RenderingSurface;
import com.elvalio.itelmobiledialer.video.player.SoftwareVideoPlayer;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;
import com.elvalio.itelmobiledialer.video.receiving.H2631998VideoReceiver;
import com.elvalio.itelmobiledialer.video.receiving.H263VideoReceiver;
import com.elvalio.itelmobiledialer.video.receiving.H264VideoReceiver;
import com.elvalio.itelmobiledialer.video.receiving.VideoReceiver;
import com.elvalio.itelmobiledialer.video.utility.ColorFormatAndRotationHandler;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class VideoCallFrameActivity extends Activity implements SensorEventListener {

	/**
	 * Static so the surface callbacks can reach the preview view; it holds the view found by the
	 * most recent onCreate.
	 */
	public static SurfaceView cameraPreview;
	public static final String VIDEO_QUALITY_MEDIUM = "MEDIUM";
	public static final String VIDEO_QUALITY_SMALL = "SMALL";
	/**
	 * Starts as front; CameraSurfaceCallback overwrites it with front or back each time it opens
	 * the camera.
	 */
	public static int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;

	/**
	 * Refreshed from the resource configuration in onCreate and passed along when opening or
	 * switching the camera.
	 */
	public static int orientation = Configuration.ORIENTATION_PORTRAIT;
	public static boolean encoderStarted = false;
	static String TAG = "VideoCallFrameActivity";
	public String videoQuality = VIDEO_QUALITY_MEDIUM;
	SurfaceView remoteVideoView;

	public static boolean holdOn = false;
	/**
	 * Replaced by real pixel sizes in onCreate before the aspect-ratio division uses them.
	 */
	public static double screenWidth = 1;
	public static double screenHeight = 1;
	/**
	 * Replaced in onCreate by the size computed from the screen and the encode resolution.
	 */
	public static double videoViewWidth = 240;
	public static double videoViewHeight = 320;
	
	//for ui hiding and display
	private static final long UI_HIDE_DELAY_MILLIS = 5000;

	float density;
	
	Timer hideTimer;
	TimerTask hideTimerTask;
	
	GestureDetectorCompat gestureDetector;
	Animation buttonsSlideDown, buttonsSlideUp, durationSlideUp, durationSlideDown;
	long lastTapTime;
	
	SurfaceHolder.Callback remoteSurfaceCallback, cameraSurfaceCallback;

	LinearLayout buttonsLayout = null, durationLayout = null;
	/**
	 * Started in onCreate and cancelled in onDestroy.
	 */
	DurationThread durationThread = new DurationThread(this);
	private ImageView speakerButton;
	ImageView keypadButton;

	TextView timerTextView;
	TextView nameTextView;
	SharedPreferences preferences;
	/**
	 * Index 2 is also the fallback when no bitrate is saved, which leads to the 320x240 encode
	 * size.
	 */
	String bitrateName = BitrateOptions.NAMES[2];
	CameraHelper cameraHelper;
	VideoPlayer videoPlayer = null;
	private H264ParameterSets parameterSets = null;
	Encoder encoder = null;
	/**
	 * Set once in onCreate from the bitrate name; the encoder, the camera preview size and the
	 * player all use these values.
	 */
	int encodeWidth, encodeHeight;
	volatile boolean videoReady = false;

	/**
	 * Replaced in onCreate from the intent; compared against the H263 and H264 constants and
	 * against the literal 263.
	 */
	int codecType =  H264;
	/**
	 * Codec ids: 264 selects H.264, and 2631998 selects the H.263 variant that startPlaying gives
	 * its own receiver.
	 */
	public static final int H263 = 2631998, H264 = 264;
	Handler uiHandler = null;
	VideoReceiver videoController;
	private String dialedNumber;
	
	private ImageView holdButton;
	private ImageView muteButton;
	private MultiDirectionSlidingDrawer dialpadDrawer;
	ImageView dialpadHandle;
	DragTouchListener previewTouchListener;
	
	/**
	 * Saved before the volume stream is switched to voice call and put back in onDestroy.
	 */
	private int originalVolumeStream;
	private WifiManager.WifiLock wifiLock;
	
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("VideoCallFrameActivity", "onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.video_main);
		
		// Bound to the main looper so work posted from timer or other threads runs on the UI
		// thread.
		uiHandler = new Handler(getMainLooper());
		// These window flags let the call screen appear over the lock screen, wake the display and
		// keep it lit while it shows.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		try{
			WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// A full-mode Wi-Fi lock held for the call and released in onDestroy; if it can't be
			// obtained, the error is only logged and the call goes on.
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
			wifiLock.acquire();
		}catch(Exception e){
			Log.e("MobileDialer", "WifiLock: ", e);
		}

		// to finish this activity if video crashes previously
		LocalBroadcastManager.getInstance(this).registerReceiver(killReceiver, new IntentFilter("kill_video_activity"));
		// Both the kill and decoder receivers are unregistered in onDestroy; sendKillVideoActivity
		// and sendOpenFfmpegDecoder broadcast to them.
		LocalBroadcastManager.getInstance(this).registerReceiver(decoderReceiver, new IntentFilter("open_ffmpeg_decoder"));

		preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		// The stored index picks the bitrate name. The first two names both give 640x480, and any
		// other gives 320x240.
		bitrateName = BitrateOptions.NAMES[preferences.getInt("video_bitrate", 2)];

		// Set encoding resolution
		if (bitrateName.equalsIgnoreCase(BitrateOptions.NAMES[0])) {
			encodeWidth = 640;
			encodeHeight = 480;
		} else if (bitrateName.equalsIgnoreCase(BitrateOptions.NAMES[1])) {
			encodeWidth = 640;
			encodeHeight = 480;
		} else {
			encodeWidth = 320;
			encodeHeight = 240;
		}

		// screen dimensions for custom layout
		WindowManager windowManager = getWindowManager();
		// getSize is used from HONEYCOMB_MR2 on; older releases read the display's width and
		// height instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			windowManager.getDefaultDisplay().getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		} else {
			Display display = windowManager.getDefaultDisplay();
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();

		}

		orientation = getResources().getConfiguration().orientation;

		density = getResources().getDisplayMetrics().density;
		remoteVideoView = (SurfaceView) findViewById(R.id.videoPlayer);
		cameraPreview = (SurfaceView) findViewById(R.id.cameraPreview);
		buttonsLayout = (LinearLayout) findViewById(R.id.view);
		durationLayout = (LinearLayout) findViewById(R.id.durationView);

		
		nameTextView = (TextView) findViewById(R.id.nametview);
		timerTextView = (TextView) findViewById(R.id.timertview);
		speakerButton = (ImageView) findViewById(R.id.speaker_button);
		keypadButton = (ImageView) findViewById(R.id.keypad_button);
		
		muteButton = (ImageView) findViewById(R.id.mute_button);
		holdButton = (ImageView) findViewById(R.id.hold_button);
		
		dialpadDrawer = (MultiDirectionSlidingDrawer) findViewById(R.id.dialpad_drawer);
		dialpadHandle = (ImageView) findViewById(R.id.handle);

		dialpadDrawer.setOnDrawerOpenListener(new DialpadCloseListener(this));
		dialpadDrawer.setOnDrawerCloseListener(new DialpadOpenListener(this));

		remoteVideoView.getParent();
		// The view is laid out portrait, its height scaled by encodeWidth. A 720x1280 screen with
		// 320x240 encoding gives 1280/720 = 1.78 > 1.33, so the view is 720 wide and 720*320/240 =
		// 960 high. A 1280x720 screen gives 0.56, so it is 720 high and 720*240/320 = 540 wide.
		ViewGroup.LayoutParams params = remoteVideoView.getLayoutParams();

		// maintain aspect ratio
		if ((screenHeight / screenWidth) > ((double) encodeWidth / encodeHeight)) {
			videoViewWidth = screenWidth;
			videoViewHeight = (screenWidth * encodeWidth) / encodeHeight;
		} else {
			videoViewHeight = screenHeight;
			videoViewWidth = (screenHeight * encodeHeight) / encodeWidth;
		}

		
		
		// setting video player heights
		params.width = (int) videoViewWidth;
		params.height = (int) videoViewHeight;

		remoteVideoView.setLayoutParams(params);
		
		// Puts the camera preview at the remote view's x and at half its y; failures are only
		// logged.
		try {
			float viewX = remoteVideoView.getX();
			float viewY = remoteVideoView.getY();
			cameraPreview.setY(viewY / 2);
			cameraPreview.setX(viewX);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The codec type arrives as a string extra and must hold decimal text such as 264, since
		// parseInt throws on anything else.
		codecType = Integer.parseInt(this.getIntent().getExtras().getString("codec_type"));

		dialedNumber = getIntent().getExtras().getString("number");
		// The number is shown first, then replaced by the contact name when a lookup finds one.
		nameTextView.setText(dialedNumber);
		String name = ContactUtils.getContactName(this, dialedNumber);
		if (name == null) {
			name = dialedNumber;
		}
		nameTextView.setText(name);
		durationThread.start();

		cameraSurfaceCallback = new CameraSurfaceCallback(this);
		remoteSurfaceCallback = new RemoteSurfaceCallback(this);

		// The camera and remote pipelines start from these callbacks once each surface exists, not
		// from onCreate itself.
		cameraPreview.getHolder().addCallback(cameraSurfaceCallback);
		remoteVideoView.getHolder().addCallback(remoteSurfaceCallback);

		hideAnimationListener = new HideAnimationListener(this);
		showAnimationListener = new ShowAnimationListener(this);

		// The show animations (buttons up, duration down) share one listener, and the hide
		// animations share the other.
		buttonsSlideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.buttons_slide_down);
		buttonsSlideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.buttons_slide_up);
		buttonsSlideDown.setAnimationListener(hideAnimationListener);
		buttonsSlideUp.setAnimationListener(showAnimationListener);

		durationSlideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.duration_slide_up);
		durationSlideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.duration_slide_down);
		durationSlideUp.setAnimationListener(hideAnimationListener);
		durationSlideDown.setAnimationListener(showAnimationListener);

		lastTapTime = 0;
		// A daemon timer, so it doesn't keep the process alive; the first hide is scheduled five
		// seconds after creation.
		hideTimer = new Timer(true);
		hideTimerTask = new HideTimerTask(this);
		hideTimer.schedule(hideTimerTask, UI_HIDE_DELAY_MILLIS);

		// Receive broadcasts from the dialer
		LocalBroadcastManager.getInstance(this).registerReceiver(dialerReceiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));

		Intent intent = getIntent();

		intent.getStringExtra("from_dialer");
		intent.getStringExtra("number");
		
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainRelativeLayout);
		
		// Lets the user drag the camera preview around inside the main layout.
		previewTouchListener = new DragTouchListener(this, this, cameraPreview, mainLayout);
		cameraPreview.setOnTouchListener(previewTouchListener);
		
		gestureDetector = new GestureDetectorCompat(this, new GestureListener(this));
		SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Proximity readings drive onSensorChanged, which hides the content while something is
		// near.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);

		// for setting initially to loudspeaker
		this.originalVolumeStream = this.getVolumeControlStream();
		this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		// speaker on whenever the activity starts
		setSpeakerOn(true);

		AudioManager amanager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		
		// Playing music is paused through the music service broadcast, and a stored flag records
		// it, so onDestroy resumes only what this screen paused.
		if (amanager.isMusicActive()) {
			Intent i = new Intent("com.android.music.musicservicecommand");
			i.putExtra("command", "pause");
			sendBroadcast(i);
			setMusicPauseFlag(preferences, true);
				
		}
		
		// The speaker was already forced on above; a plugged-in wired headset turns it off again,
		// so the final state follows the headset.
		if (amanager.isWiredHeadsetOn()) {
			setSpeakerOn(false);
        } else {
	        setSpeakerOn(true);
        }
		
	}

	private static void setMusicPauseFlag(SharedPreferences prefs, boolean value) {
		// commit writes synchronously, so the flag is stored before onCreate goes on.
		prefs.edit().putBoolean("music_pause_request_flag", value).commit();

	}
	Animation.AnimationListener hideAnimationListener;
	Animation.AnimationListener showAnimationListener;

	/**
	 * Closes the call screen from any context: the action matches the kill receiver registered in
	 * onCreate, and msg travels as the video_crashed extra.
	 */
	public static void sendKillVideoActivity(Context context, String msg) {
		Intent intent = new Intent("kill_video_activity");
		intent.putExtra("video_crashed", msg);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Reaches the decoder receiver registered in onCreate; the broadcast carries no extras.
	 */
	public static void sendOpenFfmpegDecoder(Context context) {
		Intent intent = new Intent("open_ffmpeg_decoder");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch goes to the gesture detector and then on to the default handling.
		gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	protected void onResume() {
		Log.i("VideoCallFrameActivity", "onResume");
		super.onResume();
		AppVisibilityTracker.activityResumed();

		// If the SIP call state is already READY when the screen comes back, the screen closes
		// instead of showing.
		if (SIPProvider.callState == CallState.READY) {
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		// A rotation change re-sets the camera's rotation with the same encode size.
		cameraHelper.updateRotation(display.getRotation(), encodeWidth, encodeHeight);

		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		Log.i("VideoCallFrameActivity", "onPause");
		AppVisibilityTracker.activityPaused();
		super.onPause();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		Log.i("VideoCallFrameActivity", "onDestroy");

		// Stops the duration thread and removes the receivers, sensor listener and Wi-Fi lock set
		// up in onCreate.
		durationThread.cancel();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(killReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(decoderReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dialerReceiver);
		((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
		releaseWifiLock();
		// The call is over: the camera kept across its screens goes back to the system.
		CameraHelper.release();
		setSpeakerOn(false);
		
		// Puts back the volume stream saved in onCreate.
		this.setVolumeControlStream(this.originalVolumeStream);
		
		// Music resumes only if this screen paused it, and the flag is cleared so later calls
		// start clean.
		if(preferences.getBoolean("music_pause_request_flag", false)){
			Log.i("VideoCallFrameActivity", "On sendBroadcastPlayMusic");
			Intent i = new Intent("com.android.music.musicservicecommand");
			i.putExtra("command", "play");					
			sendBroadcast(i);
			setMusicPauseFlag(preferences, false);
		}
		super.onDestroy();

	}
	private BroadcastReceiver killReceiver = new KillReceiver(this);
	

	private BroadcastReceiver decoderReceiver = new DecoderReceiver(this);

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Builds and starts the encoder for codecType at the encode size, with a start time taken from
	 * System.nanoTime in microseconds; the color handler receives height before width. Any other
	 * codec type returns null, and an exception finishes the activity and also returns null, which
	 * CameraSurfaceCallback treats as failure.
	 */
	protected final Encoder createEncoder() {
		Encoder encoder = null;

		try {

			if (codecType == H264) {
				Log.i("VideoCallFrameActivity","VIDEO_SELECTED_CODEC_LIBRARY_FOR_NEXT_RUN_FOR_H264 : "+preferences.getString("video_selected_codec_for_next_run_for_h264", "video_codec_library_undefined"));
				encoder = new H264Encoder(encodeWidth, encodeHeight, this);
				ColorFormatAndRotationHandler.setColorFormatAndRotation(encodeHeight, encodeWidth);
				encoder.setStartTimeUs(System.nanoTime() / 1000);
				encoder.start();
			} else if (codecType == H263) {
				encoder = new H263Encoder(encodeWidth, encodeHeight, this);
				ColorFormatAndRotationHandler.setColorFormatAndRotation(encodeHeight, encodeWidth);
				encoder.setStartTimeUs(System.nanoTime() / 1000);
				encoder.start();
			} else {
				encoder = null;
			}

			VideoCallFrameActivity.encoderStarted = true;

		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}

		return encoder;
	}


	/**
	 * Tells the dialer to switch the speaker and mirrors the new state in speakerOn and the
	 * button's background; the speaker button toggles through here.
	 */
	private void setSpeakerOn(boolean on) {
		if (on) {
			sendDialerBroadcast("from_call", "start_speaker");
			speakerOn = true;
			speakerButton.setBackgroundResource(R.drawable.btn_rec_pressed);
		} else {
			sendDialerBroadcast("from_call", "stop_speaker");

			speakerOn = false;
			speakerButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		}
	}

	final void scheduleUiTask() {
		// UiTask runs on the main thread through uiHandler, whatever thread calls this.
		uiHandler.post(new UiTask(this));
	}

	BroadcastReceiver dialerReceiver = new DialerReceiver(this);

	//flag to check mute is clicked or not
	private boolean muted = false;
	private boolean speakerOn = false;

	private void sendDialerBroadcast(String key, String value) {
		// Every call command goes to the dialer as this one local broadcast, with from_call as the
		// key.
		Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		i.putExtra(key, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	/**
	 * Handles the control buttons by view id. Mute and speaker each flip a flag and send the
	 * matching start or stop command, while hold only flips the static holdOn flag.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.endcall_button:
				rejectCall();
				break;

			case R.id.mute_button:
				if (!muted) {
					Toast.makeText(this, getString(R.string.mute_on), Toast.LENGTH_SHORT).show();
					sendDialerBroadcast("from_call", "start_mute");
					muted =true;
					muteButton.setBackgroundResource(R.drawable.btn_rec_pressed);
				} else {
					Toast.makeText(this, getString(R.string.mute_off), Toast.LENGTH_SHORT).show();
					sendDialerBroadcast("from_call", "stop_mute");
					muted = false;
					muteButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				}
				break;
	
			case R.id.speaker_button:
				if (!speakerOn) {
					setSpeakerOn(true);
				} else {
					setSpeakerOn(false);
				}
				break;

			case R.id.keypad_button:
				if (!dialpadDrawer.isOpened()) {
					// The keypad highlight is set right away here; the drawer's open listener sets
					// it as well once opening completes.
					dialpadDrawer.animateOpen();
					keypadButton.setBackgroundResource(R.drawable.btn_rec_pressed);

				} else {
					dialpadDrawer.animateClose();
					keypadButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				}
				break;
				
			case R.id.hold_button:
				holdOn = !holdOn;
				break;
			
			case R.id.cameraSwitchButton:
				Toast.makeText(getApplicationContext(), "Switching Camera", Toast.LENGTH_SHORT).show();
				// Switching reuses the current encode size and orientation, so the new camera
				// feeds the same encoder dimensions.
				cameraHelper.switchCamera(encodeWidth, encodeHeight, orientation);
				break;

		}
	}

	public final void enlargeCameraPreview() {

		// The parent's position is the edge the preview is pushed back from when it sits at or
		// before that edge.
		View resizingView = (View) cameraPreview.getParent();
		ViewGroup.LayoutParams params = cameraPreview.getLayoutParams();

		// Converts dp to pixels with +0.5 rounding: at density 2, 120x160 dp becomes 240x320 px.
		params.width = (int) (120 * density + 0.5f);
		params.height = (int) (160 * density + 0.5f);

		cameraPreview.setLayoutParams(params);

		try {

			float pX = resizingView.getX();
			float pY = resizingView.getY();

			float x = cameraPreview.getX();
			float y = cameraPreview.getY();

			if (x <= pX) {
				// Moves the preview to 45 dp right of the parent's x, and the check below moves it
				// to 60 dp below the parent's y.
				x = pX + (45 * density + 0.5f);
				cameraPreview.setX(x);
			}
			if (y <= pY) {
				y = pY + (60 * density + 0.5f);
				cameraPreview.setY(y);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// videoQuality records which of the two preview sizes is showing.
		videoQuality = VIDEO_QUALITY_MEDIUM;

	}

	public final void shrinkCameraPreview() {

		ViewGroup.LayoutParams params = cameraPreview.getLayoutParams();

		// At density 2 this gives 150x200 px.
		params.width = (int) (75 * density + 0.5f);
		params.height = (int) (100 * density + 0.5f);

		cameraPreview.setLayoutParams(params);
		videoQuality = VIDEO_QUALITY_SMALL;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Maps the key code to the character it types as a number on that device's keyboard.
		KeyCharacterMap keyCharacterMap = KeyCharacterMap.load(event.getDeviceId());
		char c = keyCharacterMap.getNumber(keyCode);

		// Returns true for 0-9, #, * and delete, marking them handled; every other key returns
		// false without going through the default handling.
		return (c >= '0' && c <= '9') || c == '#' || c == '*' || keyCode == KeyEvent.KEYCODE_DEL;

	}

	final void rejectCall() {
		// The dialer is told to reject first, then the UI task is posted and the video receiver
		// stops.
		sendDialerBroadcast("from_call", "reject");
		
		scheduleUiTask();
		videoController.stopReceiving();
		

	}
	
	public final void releaseWifiLock(){
		// The lock is released only while held, so a lock that was never created or acquired is
		// left alone.
		if(this.wifiLock!=null){
			if(this.wifiLock.isHeld()){
				this.wifiLock.release();
			}
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		Window window = getWindow();
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		ViewGroup contentView = ((ViewGroup) window.getDecorView().findViewById(android.R.id.content));
		View layoutRoot = contentView.getChildAt(0);

		// A reading of 0 hides the content and sets fullscreen; any positive reading shows it
		// again and clears fullscreen.
		if (event.values[0] > 0) {
			layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			layoutRoot.setVisibility(View.VISIBLE);
		} else {
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			layoutRoot.setVisibility(View.INVISIBLE);
		}

		window.setAttributes(layoutParams);
	}
	
	public final void resetHideTimer(Timer hideTimer, TimerTask hideTimerTask){
		if(hideTimer!=null){
			hideTimer.cancel();
		}
		// A cancelled Timer can't schedule new tasks, so a new daemon timer replaces it, and the
		// field is updated as well.
		this.hideTimer = hideTimer = new Timer(true);
		if(hideTimerTask!=null){
			hideTimerTask.cancel();
		}
		
		// The new hide task is stored in the field so the next reset can cancel it; it fires five
		// seconds out.
		hideTimer.schedule(this.hideTimerTask = new ScheduledHideTask(this), UI_HIDE_DELAY_MILLIS);
	}
	
	public final void toggleControls(){
		// Each tap updates the time of the last tap, whichever branch runs.
		lastTapTime = System.currentTimeMillis();

		Log.w("SingleTap", "visilibility : "+buttonsLayout.getVisibility());
		
		// Hidden controls slide back in; visible ones stay up and their hide countdown restarts;
		// any other visibility leaves them as they are.
		if(buttonsLayout.getVisibility()==View.INVISIBLE){
			buttonsLayout.setVisibility(View.VISIBLE);
			buttonsLayout.startAnimation(buttonsSlideUp);

			durationLayout.setVisibility(View.VISIBLE);
			durationLayout.startAnimation(durationSlideDown);
		}else{
			if(buttonsLayout.getVisibility()==View.VISIBLE){
				resetHideTimer(hideTimer,hideTimerTask);
			}
		}
	}

	// Replaces any running player and starts receiving the remote video into the given surface
	final void startPlaying(RenderingSurface surface, boolean useHardwareDecoder) {
		Log.d("VideoCallFrameActivity", "startPlaying() function called");
		try {
			try {
				// The old player is stopped and released first; errors there are only logged, so a
				// new player is still built.
				if (videoPlayer != null) {
					videoPlayer.stop();
					videoPlayer.release();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (codecType == H264) {
				Log.d(TAG, "H.264");
				if (useHardwareDecoder) {
					// The player gets the codec as 264 or 263; the H.263 variant is told apart
					// only when the receiver is chosen below.
					videoPlayer = new HardwareVideoPlayer(264, this);
				} else {
					videoPlayer = new SoftwareVideoPlayer(264, this);
				}
				videoPlayer.setVideoSize(encodeWidth, encodeHeight);
				videoPlayer.setSurface(surface);
				videoController = new H264VideoReceiver(videoPlayer);
			} else {
				Log.d(TAG, "H.263");
				if (useHardwareDecoder) {
					videoPlayer = new HardwareVideoPlayer(263, this);
				} else {
					videoPlayer = new SoftwareVideoPlayer(263, this);
				}
				videoPlayer.setVideoSize(encodeWidth, encodeHeight);
				videoPlayer.setSurface(surface);
				// A codecType of 263 picks the plain H.263 receiver, and the H263 constant 2631998
				// picks the H2631998 receiver.
				if (codecType == 263) {
					videoController = new H263VideoReceiver(videoPlayer);
				} else if (codecType == H263) {
					videoController = new H2631998VideoReceiver(videoPlayer);
				}
			}
			// Parse and socket errors from starting the receiver are caught below and only logged.
			videoController.start();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}
	
}
