/*
 * Shows one chat conversation, either one-to-one or group, loads its messages through a cursor
 * loader into a list adapter, and sends text, files, audio and group commands as local broadcasts
 * on the dialer GUI intent action. Most outgoing commands go through broadcastDialerMessage, which
 * puts a two-element string array under a command key. onCreate must run first: it fills the
 * static conversation fields from the Intent extras, creates the handler used by setTitleOnUi and
 * setActiveIndicator, starts loader 0 and registers the message receiver, which onDestroy
 * unregisters. Attachments are collected by starting other activities with request codes;
 * onActivityResult resolves each result to a file path and passes it to sendFile.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.afilechooser.FileChooserActivity;
import com.elvalio.itelmobiledialer.afilechooser.UriPathResolver;
import com.elvalio.itelmobiledialer.asyncloading.AsyncImageLoader;
import com.elvalio.itelmobiledialer.asyncloading.DimensionUtils;
import com.elvalio.itelmobiledialer.asyncloading.ImageCacheConfig;
import com.elvalio.itelmobiledialer.asyncloading.StorageUtils;
import com.elvalio.itelmobiledialer.presence.CallLogManager;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppVisibilityTracker;
import com.elvalio.itelmobiledialer.util.ContactUriResolver;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.DurationFormatter;
import com.elvalio.itelmobiledialer.util.EmoticonEntry;
import com.elvalio.itelmobiledialer.util.TextFormatter;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TimeZone;

/**
 * Besides the loader callbacks and onDismiss, the interface methods overridden here are
 * insertEmoticon, openAttachmentOption and onAudioRecorded. The many static fields are shared by
 * every instance of this activity in the process, so a second chat opened over this one overwrites
 * them.
 */
public class SendMessageActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, PopupWindow.OnDismissListener, AudioRecordListener, OnEmoClickListener, OnOptionClickedListener {
    /**
     * Set to true by sendTypedMessage just before an outgoing message is broadcast. onLoadFinished
     * reads it to choose the scroll branch and clears it after each non-null cursor.
     */
    public static boolean messagePending = false;
    public static Long conversationId;
    /**
     * True between onResume and onPause. onDestroy checks it so that it does not clear phoneNumber
     * while another instance is in front.
     */
    public static boolean isResumed = false;
    /**
     * Normalized number of the current one-to-one chat, or an empty string for a group. Because it
     * is static, whichever instance wrote it last wins.
     */
    public static String phoneNumber = "";
    public static boolean isGroup = false;
    /**
     * Forwarded as the "compose" extra when a chat is opened from a picked contact.
     */
    public static String composeText = "";
    /**
     * Null for one-to-one chats and for a group that has no id yet. sendTypedMessage sends a group
     * message only when this is non-null.
     */
    public static String groupId;
    public static String shareText = "";
    /**
     * Path of the file the camera is told to write, or of the returned video. It is static, so it
     * outlives this instance within the process while the camera app is in front.
     */
    private static String capturedMediaPath = null;

    /**
     * onDismiss checks and clears this flag when the attachment popup closes. If the flag was set,
     * onDismiss starts the contacts picker with request code 100.
     */
    public static boolean pendingContactPick = false;
    /**
     * Subtracted from the screen width to get maxBubbleWidth. For example, if dpToPx multiplies by
     * a density of 3.0, a 1080 px wide screen gives 1080 − 450 = 630 px.
     */
    private static float previewWidthDp = 150.0F;
    ImageView menuButton;
    String groupName;
    ChatAdapter messageAdapter;
    private Handler handler;
    View optionsPanel;
    int contentPadding;
    /**
     * Maps each participant number either to its contact name or, when no name is found, to the
     * number itself. It is filled in onCreate and in updateParticipantNames.
     */
    HashMap nameCache;
    HashSet pendingNumbers;
    Rect anchorRect;
    Rect popupRect;
    int popupYOffset;
    int popupXOffset;
    int popupMargin;
    int popupGap;
    FrameLayout emoPadContainer;
    private int screenWidth;
    int screenHeight;
    int maxBubbleWidth;
    Bitmap placeholderMedium;
    Bitmap placeholderVideo;
    Bitmap fileIconBig;
    private Bitmap audioIconBig;
    int thumbnailSize;
    AsyncImageLoader asyncImageLoader;
    ImageButton fileTransferButton;
    /**
     * Id of the bottom button whose panel was opened last. toggleBottomPanel compares against it
     * to tell a second click on the same button from a switch to another button.
     */
    int lastClickedViewId;
    CallLogManager contactDatabase;
    public MessageOptionsPopup attachmentPopup;
    /**
     * Page size of 50. onLoadFinished compares loadedPosition with it to decide whether the whole
     * history has been reached.
     */
    final int pageSize = 50;
    /**
     * Cursor row count recorded after the last reload that scrolled or refreshed. onLoadFinished
     * compares loadedPosition with it.
     */
    private int lastCount;
    int loadedPosition;
    /**
     * onLoadFinished copies this into previousVersion after every non-null load, so the two differ
     * only when something changed the version since the previous load.
     */
    int currentVersion;
    private int previousVersion;
    boolean atEnd;
    EditText messageInput;
    ListView messageList;
    private LinearLayout optionsLayout;
    private ImageView avatarImage;
    ImageView presenceIcon;
    TextView nameView;
    private TextView numberView;
    private LinearLayout contactInfoBar;
    ImageButton sendButton;
    private ImageButton emoticonButton;
    ImageButton soundButton;
    private boolean isLoading;

    private volatile boolean isActive;
    String[] selectedNumbers;
    /**
     * Both permission flags start out true and are recomputed only when groupId is known. A status
     * value of 1 grants the permission; any other value hides the matching controls.
     */
    private boolean canAddMembers;
    private boolean canLeaveGroup;
    private final int maxMessages = 100;
    /**
     * Text from the "compose" extra. When it is not empty, the send button stays visible even in a
     * chat that supports file transfer.
     */
    private String composeDraft;
    Map participantsMap;
    CountDownTimer countdownTimer;
    int currentPosition;
    /**
     * onLoadFinished runs its scroll and refresh branches only while this flag is true.
     * markPendingReload is the only place in this class that sets it.
     */
    boolean pendingReload;
    private BroadcastReceiver messageReceiver;

    /**
     * Fills in the defaults used before onCreate. The receiver is built here, bound to this
     * instance, but it is only registered in onCreate.
     */
    public SendMessageActivity() {
        lastCount = 0;
        loadedPosition = 0;
        currentVersion = 1;
        previousVersion = 1;
        atEnd = false;
        messageInput = null;
        messageList = null;
        optionsLayout = null;
        avatarImage = null;
        presenceIcon = null;
        nameView = null;
        numberView = null;
        contactInfoBar = null;
        sendButton = null;
        emoticonButton = null;
        soundButton = null;
        isLoading = false;
        isActive = true;
        selectedNumbers = null;
        canAddMembers = true;
        canLeaveGroup = true;
        composeDraft = "";
        participantsMap = new HashMap();
        countdownTimer = null;
        currentPosition = 0;
        pendingReload = false;
        messageReceiver = new MessageReceiver(this);
    }

    /**
     * Undoes the hiding that onCreate applies when canLeaveGroup is false.
     */
    static void showMenuAndSendingLayout(SendMessageActivity activity) {
        activity.menuButton.setVisibility(View.VISIBLE);
        activity.findViewById(R.id.message_sending_layout).setVisibility(View.VISIBLE);
    }

    // Shows the panel for the clicked button, or hides it when the same button is clicked again
    static void toggleBottomPanel(SendMessageActivity activity, View view) {
        // The panel closes only when the same button is clicked while the panel is showing.
        // Clicking a different button keeps the panel visible and swaps in a new fragment.
        if (activity.lastClickedViewId == view.getId() && activity.emoPadContainer.getVisibility() == View.VISIBLE) {
            activity.emoPadContainer.setVisibility(View.GONE);
        } else {
            activity.lastClickedViewId = view.getId();
            activity.emoPadContainer.setVisibility(View.VISIBLE);
            if (view.getId() == R.id.button_emoticon) {
                // Every open replaces the container's content with a fresh fragment instance, so
                // no state is kept from a previous opening.
                activity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.emo_pad_container, new EmoPadFragment(), "emopadfragment")
                        .commit();
            } else if (view.getId() == R.id.button_filetransfer) {
                activity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.emo_pad_container, new MultimediaShareFragment(),
                        "filetransferfragment").commit();
            } else if (view.getId() == R.id.button_sound) {
                activity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.emo_pad_container, new AudioRecorderFragment(),
                        "soundrecorderfragment").commit();
            }
        }
    }

    /**
     * The broadcast uses the static groupId. The local title changes at once, without waiting for
     * any reply.
     */
    static void changeGroupName(SendMessageActivity activity, String newName) {
        activity.broadcastDialerMessage("changegroupname", groupId, newName);
        activity.groupName = newName;
        activity.nameView.setText(newName);
    }

    /**
     * Unlike broadcastDialerMessage, this sends a single string value under the given key.
     */
    static void sendDialerExtra(SendMessageActivity activity, String key, String value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Removes any fragment already tagged "dialog" so that only one members dialog is shown. The
     * transaction is added to the back stack, so Back pops it.
     */
    static void showMembersDialog(SendMessageActivity activity, String[] numbers) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        Fragment previous = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (previous != null) {
            transaction.remove(previous);
        }
        transaction.addToBackStack(null);
        GroupMembersFragment.newInstance(numbers, activity.groupName, groupId).show(transaction, "dialog");
    }

    /**
     * The member numbers are joined with ";" by DurationFormatter.join. The result and the group
     * name travel as one two-element array under the "creategroup" key.
     */
    static void requestCreateGroup(SendMessageActivity activity, String[] numbers, String newGroupName) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("creategroup", new String[]{DurationFormatter.join(";", numbers), newGroupName});
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    // Sends the typed text as a file, a single message or a group message
    static void sendTypedMessage(SendMessageActivity activity) {
        // The text is trimmed, so input made only of whitespace sends nothing and leaves the field
        // untouched.
        String text = activity.messageInput.getText().toString().trim();
        if (SIPProvider.registered) {
            if (!text.equals("")) {
                // The "[file]:" prefix is seven characters long, so substring(7) leaves the path.
                // For example, "[file]:/sdcard/a.jpg" becomes "/sdcard/a.jpg".
                if (text.startsWith("[file]:")) {
                    activity.sendFile(text.substring(7));
                } else {
                    // Set before the broadcast, so the next finished load takes the
                    // scroll-to-bottom branch.
                    messagePending = true;
                    if (groupId == null) {
                        activity.broadcastDialerMessage("outgoingmessage",
                                activity.contactDatabase.normalizeNumber(phoneNumber), text);
                    } else {
                        activity.broadcastDialerMessage("outgoinggroupmessage", groupId, text);
                    }
                }
                // The field is cleared only after a non-empty send attempt. When the dialer is not
                // registered, the typed text stays in the field.
                activity.messageInput.setText("");
            }
        } else {
            Toast.makeText(activity, R.string.dialer_not_registered, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Always returns true, after marking that the next finished load should scroll or refresh.
     */
    static boolean markPendingReload(SendMessageActivity activity) {
        activity.pendingReload = true;
        return true;
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor != null) {
            messageAdapter.swapCursor(cursor);
            if (loadedPosition < pageSize) {
                currentPosition = loadedPosition;
                atEnd = true;
            } else {
                currentPosition = pageSize;
                atEnd = false;
            }

            Log.d("Position", "" + currentPosition);

            if(pendingReload) {
                if (messagePending) {
                    messageList.post(new ScrollToBottomRunnable(this));
                    lastCount = cursor.getCount();
                } else if (currentVersion != previousVersion && loadedPosition != lastCount) {
                    messageList.post(new RefreshMessagesRunnable(this));
                    lastCount = cursor.getCount();
                } else if (currentVersion != previousVersion
                        && loadedPosition == lastCount) {
                    atEnd = true;

                    messageList.post(new FinishLoadRunnable(this));
                } else if (currentVersion == previousVersion
                        && loadedPosition == lastCount) {
                    atEnd = true;
                }
            }

            // Reset after every non-null load, whichever branch was taken, so each send affects
            // only one load.
            messagePending = false;
            previousVersion = currentVersion;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ims_message);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        handler = new Handler();
        contactDatabase = CallLogManager.getInstance(this);
        // Null for a one-to-one chat, and also for a group that is still being created.
        groupId = getIntent().getStringExtra("groupid");
        groupName = getIntent().getStringExtra("groupname");

        if (groupName == null || groupName.length() == 0) {
            groupName = "Group";
        }

        phoneNumber = getIntent().getStringExtra("number");

        phoneNumber = contactDatabase.normalizeNumber(phoneNumber);
        boolean createGroup = getIntent().getBooleanExtra("create_group",
                false);
        // applyDimension multiplies dp by the display density. At a density of 2.0, the offsets
        // become −80 px and −380 px and the margin becomes 10 px.
        popupYOffset = -(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40F,
                getResources().getDisplayMetrics());
        popupXOffset = -(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 190F,
                getResources().getDisplayMetrics());
        popupMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5F,
                getResources().getDisplayMetrics());
        attachmentPopup = new MessageOptionsPopup(this);
        attachmentPopup.setOnDismissListener(this);
        nameCache = new HashMap();

        // With no "number" extra, the chat is a group whose members come from "selectednumbers",
        // each one normalized. With a "number" extra, it is a one-to-one chat with that number
        // normalized.
        if ((phoneNumber = getIntent().getStringExtra("number")) == null) {
            phoneNumber = "";
            String[] extraNumbers = getIntent().getStringArrayExtra(
                    "selectednumbers");
            if (extraNumbers != null) {
                isGroup = true;

                selectedNumbers = new String[extraNumbers.length];
                Log.d("MobileDialer", "Group members ");

                for (int index = 0; index < extraNumbers.length; index++) {
                    selectedNumbers[index] = contactDatabase
                            .normalizeNumber(extraNumbers[index]);
                    Log.d("MobileDialer", ""
                            + selectedNumbers[index]);
                }
            }
        } else {
            isGroup = false;
            phoneNumber = contactDatabase
                    .normalizeNumber(phoneNumber);
        }

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        // Display.getSize is only available from HONEYCOMB_MR2 onward, so older releases fall back
        // to getWidth.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            screenWidth = display.getWidth();
        } else {
            Point point = new Point();
            display.getSize(point);
            screenWidth = point.x;
        }

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display1 = windowManager.getDefaultDisplay();

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            screenHeight = display1.getHeight();
        } else {
            Point point1 = new Point();
            display1.getSize(point1);

            screenHeight = point1.y;
        }

        // The widest a message bubble may be: the screen width minus the preview width.
        maxBubbleWidth = screenWidth - DimensionUtils.dpToPx(previewWidthDp, this);
        optionsLayout = (LinearLayout) findViewById(R.id.show_options_layout);
        optionsLayout.setVisibility(View.GONE);

        View v = findViewById(R.id.emo_pad_container);
        v.setVisibility(View.GONE);

        messageInput = (EditText) findViewById(R.id.message_out);

        messageInput.setOnEditorActionListener(new EditorActionHandler(this));

        // The compose watcher is attached only to one-to-one chats with file transfer enabled.
        if (SIPProvider.getStunInfo().FILE_TRANSFER && !isGroup) {
            messageInput.addTextChangedListener(new ComposeTextWatcher(this));
        }
        messageList = (ListView) findViewById(R.id.message_list);
        messageList.requestFocus();
        messageAdapter = new ChatAdapter(this);
        messageList.setAdapter(messageAdapter);
        // Loader 0 is built by onCreateLoader, and its cursors arrive in onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
        sendButton = (ImageButton) findViewById(R.id.button_send);
        sendButton.setOnClickListener(new ComposeClickListener(this));

        emoPadContainer = (FrameLayout) findViewById(R.id.emo_pad_container);

        fileTransferButton = (ImageButton) findViewById(R.id.button_filetransfer);
        fileTransferButton.setOnClickListener(new FileTransferClickListener(
                this));

        emoticonButton = (ImageButton) findViewById(R.id.button_emoticon);
        emoticonButton.setOnClickListener(new EmojiClickListener(this));

        soundButton = (ImageButton) findViewById(R.id.button_sound);
        soundButton.setOnClickListener(new AudioRecordClickListener(this));

        presenceIcon = (ImageView) findViewById(R.id.state);

        nameView = (TextView) findViewById(R.id.name);
        numberView = (TextView) findViewById(R.id.number);
        if (isGroup)
            presenceIcon.setVisibility(View.GONE);

        if (contactDatabase.getPresenceStatus(phoneNumber) == 1) {
            presenceIcon.setImageResource(android.R.drawable.presence_online);
        } else {
            presenceIcon.setImageResource(android.R.drawable.presence_offline);
        }

        if (!isGroup) {
            String contactName = ContactUtils.getContactName(
                    this, phoneNumber);
            // When a contact name is found, the title shows the name and the subtitle shows the
            // number. Otherwise the title shows the number and the subtitle says unknown. Either
            // way, nameCache gets an entry for the number.
            if (contactName != null && !contactName.equals("")) {
                nameView.setText(contactName);
                numberView.setText(phoneNumber);
                nameCache.put(phoneNumber, contactName);
            } else {
                nameView.setText(phoneNumber);
                numberView.setText(R.string.unknown);
                nameCache.put(phoneNumber, phoneNumber);
            }
        } else {
            updateParticipantNames();

            // A group without an id cannot take input yet, so the field is disabled and shows a
            // wait hint.
            if (groupId == null) {
                nameView.setText(groupName);
                messageInput.setEnabled(false);
                messageInput.setHint("Please wait...");
            } else {
                // For an existing group, the name stored in the database replaces the one from the
                // extras.
                groupName = CallLogManager.getInstance(this).getGroupName(groupId);
                nameView.setText(groupName);
            }
        }

        // Refines the presence icon set above: 1 is online, 4 offline, 2 busy and 3 away. Any
        // other value keeps the icon already set.
        int presenceState = contactDatabase
                .getPresenceStatus(phoneNumber);
        if (presenceState == 1) {
            presenceIcon.setImageResource(android.R.drawable.presence_online);
        } else if (presenceState == 4) {
            presenceIcon.setImageResource(android.R.drawable.presence_offline);
        } else if (presenceState == 2) {
            presenceIcon.setImageResource(android.R.drawable.presence_busy);
        } else if (presenceState == 3) {
            presenceIcon.setImageResource(android.R.drawable.presence_away);
        }

        contactInfoBar = (LinearLayout) findViewById(R.id.contact_info_bar);
        contactInfoBar.setOnClickListener(new ContactInfoClickListener(this));
        menuButton = (ImageView) findViewById(R.id.imageViewMenu);
        menuButton.setOnClickListener(new MenuClickListener(this));
        optionsPanel = findViewById(R.id.include_options_layout);
        TextView addPeopleView = (TextView) findViewById(R.id.textViewAddPeople);
        TextView leaveChatView = (TextView) findViewById(R.id.textViewLeaveChat);
        TextView removePeopleView = (TextView) findViewById(R.id.textViewRemovePeople);
        TextView changeNameView = (TextView) findViewById(R.id.textViewChangeGroupName);

        // One-to-one chats keep only the add-people entry. Adding people there goes through
        // request 1001, which starts a new group chat.
        if (!isGroup) {
            leaveChatView.setVisibility(View.GONE);
            removePeopleView.setVisibility(View.GONE);
            changeNameView.setVisibility(View.GONE);
        }

        if (groupId != null) {
            canAddMembers = CallLogManager.getInstance(this).getGroupStatus(groupId) == 1;
            canLeaveGroup = CallLogManager.getInstance(this).getMemberStatus(groupId) == 1;
        }

        if (!canLeaveGroup) {
            menuButton.setVisibility(View.GONE);
            findViewById(R.id.message_sending_layout).setVisibility(View.GONE);
        }

        if (!canAddMembers) {
            removePeopleView.setVisibility(View.GONE);
        }

        optionsPanel = findViewById(R.id.include_options_layout);
        addPeopleView.setOnClickListener(new AddPeopleClickListener(this));
        removePeopleView.setOnClickListener(new RemovePeopleClickListener(this));
        leaveChatView.setOnClickListener(new LeaveChatClickListener(this));
        changeNameView.setOnClickListener(new ChangeGroupNameClickListener(this));
        // The placeholder and icon bitmaps are decoded once per activity instance.
        placeholderMedium = BitmapFactory.decodeResource(getResources(),
                R.drawable.placeholder_medium);
        placeholderVideo = BitmapFactory.decodeResource(getResources(),
                R.drawable.video_placeholder);
        fileIconBig = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_file_icon_big);
        audioIconBig = BitmapFactory
                .decodeResource(getResources(),
                        R.drawable.ic_audio_file_icon);
        Display display2 = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        int thumbWidth;

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            thumbWidth = display2.getWidth();
        } else {
            Point point2 = new Point();
            display2.getSize(point2);
            thumbWidth = point2.x;
        }

        // Thumbnails are a quarter of the screen width, so a 1080 px wide screen gives 270 px.
        thumbnailSize = thumbWidth / 4;
        messageList.setOnScrollListener(new MessageScrollListener(this));
        ImageCacheConfig cacheConfig = new ImageCacheConfig(this,
                "thumbs");
        // Cache size in KB: a tenth of the available heap
        cacheConfig.cacheSize = Math.round(0.1F * Runtime.getRuntime()
                .maxMemory() / 1024F);
        // With a 256 MB heap, the cache size above is round(0.1 × 268435456 / 1024) = 26214 KB.
        asyncImageLoader = new AsyncImageLoader(this,
                thumbnailSize);
        asyncImageLoader.setPlaceholder(placeholderMedium);
        asyncImageLoader.init(getSupportFragmentManager(), cacheConfig);
        asyncImageLoader.start();

        if (getIntent().hasExtra("compose")) {
            composeDraft = getIntent().getStringExtra("compose");
            messageInput.setText(composeDraft);
        }
        // Registered here and unregistered in onDestroy, so incoming message intents reach this
        // instance only while it exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                messageReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
        // The receiver registered just above listens on the same action, so this instance's
        // receiver also gets the "changestatus" broadcast.
        Intent statusIntent = new Intent(
                "com.elvalio.itelmobiledialer.messageintent");
        statusIntent.putExtra("changestatus", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(statusIntent);
        // Both the title and the indicator are posted through the handler created earlier in this
        // method.
        setTitleOnUi(ITelMobileDialerGUI.TITLE);
        setActiveIndicator(SIPProvider.registered);
        contentPadding = DurationFormatter
                .getContentPadding(this);

        // Opened as a freshly created group, so this step waits 100 ms after creation.
        if (createGroup) {
            handler.postDelayed(new DelayedFocusRunnable(this), 100L);
        }

        pendingNumbers = new HashSet();

        // This is the same condition as the text watcher above, so keep the two in step.
        // One-to-one chats with file transfer hide the send button and show the file and sound
        // buttons. All other chats show only the send button.
        // A forwarded draft is typed text: it shows the send button.
        if (SIPProvider.getStunInfo().FILE_TRANSFER && !isGroup && composeDraft.length() == 0) {
            sendButton.setVisibility(View.GONE);
        } else {
            fileTransferButton.setVisibility(View.GONE);
            soundButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        // Set before super.onResume, so the flag is already true during the rest of the resume.
        isResumed = true;
        super.onResume();
        optionsLayout.setVisibility(View.GONE);
        AppVisibilityTracker.activityResumed();
        asyncImageLoader.setPaused(false);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A chat opened over this one (a forward) took the shared conversation: it is this chat's again.
        isGroup = !getIntent().hasExtra("number");
        phoneNumber = isGroup ? "" : contactDatabase.normalizeNumber(getIntent().getStringExtra("number"));
        groupId = getIntent().getStringExtra("groupid");
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
        // Loading is disabled, the loader is paused and pending requests are cancelled. onResume
        // only unpauses the loader.
        asyncImageLoader.setLoadingEnabled(false);
        asyncImageLoader.setPaused(true);
        asyncImageLoader.cancelPending();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        AppVisibilityTracker.activityPaused();
    }

    @Override
    protected void onDestroy() {
        // Paired with the registration made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                messageReceiver);
        // phoneNumber is static: it is cleared unless a chat shown again has taken it back.
        if (!isResumed) {
            phoneNumber = "";
        }
        super.onDestroy();
        // The image loader is shut down only after super.onDestroy has returned.
        asyncImageLoader.shutdown();
    }

    /**
     * Requires selectedNumbers to be non-null, which is only the case for groups. Each number is
     * cached with its contact name, or with itself when no name is found. The subtitle shows the
     * count, for example "3 participants". With zero members, the input field is hidden.
     */
    final void updateParticipantNames() {
        String names = "";

        for (int index = 0; index < selectedNumbers.length; index++) {
            String contactName = ContactUtils.getContactName(
                    this, selectedNumbers[index]);
            String separator = index < selectedNumbers.length - 1 ?
                    ", " : "";

            if (contactName != null && !contactName.equals("")) {
                names = names + contactName + separator;
                nameCache.put(selectedNumbers[index], contactName);
            } else {
                names = names + selectedNumbers[index] + separator;
                nameCache.put(selectedNumbers[index],
                        selectedNumbers[index]);
            }
        }

        numberView.setText(selectedNumbers.length + " participants");

        if (selectedNumbers.length <= 0) {
            messageInput.setVisibility(View.GONE);
        } else {
            messageInput.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        View emoPadLayout = findViewById(R.id.emo_pad_container);

        if (emoPadLayout.getVisibility() == View.VISIBLE) {
            findViewById(R.id.emo_pad_container).setVisibility(
                    View.GONE);
        } else if (optionsLayout.getVisibility() == View.VISIBLE) {
            optionsLayout.setVisibility(View.GONE);
        } else {

            super.onBackPressed();
        }
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        return new MessageLoader(this, this);
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        messageAdapter.swapCursor(null);
    }

    /**
     * Always addressed to the normalized one-to-one number; groupId plays no part. When the dialer
     * is not registered, the user gets a toast and nothing is sent.
     */
    private void sendFile(String filePath) {
        if (SIPProvider.registered) {
            broadcastDialerMessage(
                    "outgoingfile",
                    contactDatabase.normalizeNumber(phoneNumber),
                    filePath);
        } else {
            Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void insertEmoticon(int emoticonIndex) {
        EmoticonEntry smiley = (EmoticonEntry) TextFormatter.emoticons
                .get(emoticonIndex);
        messageInput.setTextKeepState(messageInput.getText()
                + smiley.text);
    }

    // 0: take photo, 1: record video, 2: pick image, 3: choose file, 4: nothing
    @Override
    public final void openAttachmentOption(int optionType) {
        if (optionType == 0) {
            Intent takePictureIntent = new Intent(
                    "android.media.action.IMAGE_CAPTURE");

            // The camera is started only when some activity can handle the capture intent.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                File photoFile = null;

                try {
                    // The file name is "JPEG_", then the GMT time in the form yyyyMMdd_HHmmss,
                    // then "_". createTempFile adds random digits and ".jpg" to make the name
                    // unique.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                            "yyyyMMdd_HHmmss");
                    simpleDateFormat.setTimeZone(TimeZone
                            .getTimeZone("GMT"));
                    String timeStamp = simpleDateFormat.format(new Date());
                    String imageFile = "JPEG_" + timeStamp + "_";
                    File storageDir = null;
                    // Uses the public pictures directory when it is available. Otherwise it uses a
                    // "Pictures" folder on external storage. Either folder is created if it is
                    // missing.
                    if (StorageUtils.hasPublicPicturesDirectory()) {
                        storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

                        if (!storageDir.exists()) {
                            storageDir.mkdir();
                        }
                    } else {
                        storageDir = new File(Environment.getExternalStorageDirectory(), "Pictures");

                        if (!storageDir.exists()) {
                            storageDir.mkdir();
                        }
                    }

                    photoFile = File.createTempFile(imageFile, ".jpg",
                            storageDir);
                    // The path is stored before the camera starts, so both the success handler and
                    // the cancel clean-up for request 101 can find the file.
                    capturedMediaPath = photoFile.getAbsolutePath();
                } catch (IOException exception) {
                    Log.e("MobileDialer",
                            String.valueOf(exception));
                }

                // "output" is the extra name of the media store's output location. If creating the
                // file failed, the camera is not started.
                if (photoFile != null) {
                    takePictureIntent.putExtra("output",
                            Uri.fromFile(photoFile));
                    startActivityForResult(takePictureIntent, 101);
                }
            }
        } else if (optionType == 1) {
            Intent takeVideoIntent = new Intent(
                    "android.media.action.VIDEO_CAPTURE");

            if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
                // No output file is given for video. The path comes from the returned URI in the
                // 103 result, so an earlier photo's path is cleared first.
                capturedMediaPath = null;
                startActivityForResult(takeVideoIntent, 103);
            }
        } else if (optionType == 4) {

        } else if (optionType == 3) {
            // The chosen file comes back as a URI in the result for request 102.
            Intent fileChooserIntent = new Intent(this,
                    FileChooserActivity.class);
            startActivityForResult(fileChooserIntent, 102);
        } else if (optionType == 2) {
            Intent pickImageIntent = new Intent("android.intent.action.PICK",
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            // A missing gallery app only prints a stack trace; no result arrives in that case.
            try {
                startActivityForResult(pickImageIntent, 104);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    @Override
    public final void onAudioRecorded(String filePath) {
        // A null path is ignored. Otherwise the recorder panel closes before the file is sent.
        if (filePath != null) {
            Log.d("MobileDialer", "Audio file path "
                    + filePath);
            emoPadContainer.setVisibility(View.GONE);
            sendFile(filePath);
        }
    }

    /**
     * Sends one extra named by the first argument, holding {message, details}. For example,
     * ("outgoingmessage", number, text) puts the array {number, text} under "outgoingmessage".
     */
    final void broadcastDialerMessage(String receiver, String message,
                                      String details) {
        Intent broadcastIntent = new Intent(
                "com.elvalio.itelmobiledialer.dialerguiintent");
        broadcastIntent.putExtra(receiver,
                new String[]{message, details});
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                broadcastIntent);
    }

    /**
     * Posts to the handler created in onCreate, so it cannot be called before onCreate.
     */
    public final void setTitleOnUi(String title) {
        handler.post(new SetTitleRunnable(this, title));
    }

    /**
     * Picks the active or inactive drawable and applies it on the handler's thread.
     */
    public final void setActiveIndicator(boolean isActive) {
        int drawableRes = isActive ? R.drawable.active : R.drawable.inactive;
        handler.post(new SetActiveRunnable(this, drawableRes));
    }

    final void toggleOptionsPanel() {
        if (optionsPanel.getVisibility() == View.GONE) {
            optionsPanel.setVisibility(View.VISIBLE);
        } else {
            optionsPanel.setVisibility(View.GONE);
        }
    }

    // 1001/1002: add/remove group members, 100: contact pick, 101: photo, 102: file, 103: video, 104: gallery image
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // In a group, the picked numbers are added as members, joined with ";". In a one-to-one
        // chat, this activity finishes and a new group chat starts with the picked numbers plus
        // this chat's number, with create_group set.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                final ArrayList selectedList = data
                        .getStringArrayListExtra("selectednumbers");
                String groupTitle = data.getStringExtra("groupname");

                if (isGroup) {
                    broadcastDialerMessage(
                            "addgroupmember",
                            groupId,
                            DurationFormatter.join(";",
                                    (String[]) selectedList
                                            .toArray(new String[selectedList
                                                    .size()])));
                } else {
                    finish();
                    selectedList.add(phoneNumber);
                    Log.d("MobileDialer", "Selected numbers "
                            + selectedList);
                    Intent sendMessageIntent = new Intent(this,
                            SendMessageActivity.class);
                    sendMessageIntent.putExtra(
                            "selectednumbers",
                            (String[]) selectedList
                                    .toArray(new String[selectedList
                                            .size()]));
                    sendMessageIntent.putExtra("groupname", groupTitle);
                    sendMessageIntent.putExtra("create_group",
                            true);
                    startActivity(sendMessageIntent);
                }
            }
        } else if (requestCode == 1002) {
            // The removed numbers are joined with ";" and sent to the dialer as removegroupmember
            // for the current groupId.
            if (resultCode == RESULT_OK) {
                ArrayList removedList = data
                        .getStringArrayListExtra("selectednumbers");
                broadcastDialerMessage(
                        "removegroupmember",
                        groupId,
                        DurationFormatter.join(";",
                                (String[]) removedList
                                        .toArray(new String[removedList
                                                .size()])));
            }
        } else if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                // Opens a chat with the picked contact's number, with all non-digits removed, so
                // "+12 34-56" becomes "123456". The current composeText is carried along as the
                // draft.
                String contactNumber = ContactUriResolver.getInstance()
                        .resolveNumber(getApplicationContext(),
                                data.getData());

                if (contactNumber != null) {
                    Intent sendMessageIntent = new Intent(this,
                            SendMessageActivity.class);
                    sendMessageIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    sendMessageIntent.putExtra("number",
                            contactNumber.replaceAll("\\D", ""));
                    sendMessageIntent.putExtra("compose",
                            composeText);
                    startActivity(sendMessageIntent);
                } else {
                    Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, R.string.no_contacts_selected,
                        Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                // The photo is announced to the media scanner so it shows up in the gallery, then
                // sent. A missing path produces an error toast instead.
                if (capturedMediaPath != null) {
                    String photoPath = capturedMediaPath;
                    Intent mediaScanIntent = new Intent(
                            "android.intent.action.MEDIA_SCANNER_SCAN_FILE");

                    try {
                        Uri contentUri = Uri.fromFile(new File(
                                photoPath));
                        mediaScanIntent.setData(contentUri);
                        sendBroadcast(mediaScanIntent);
                    } catch (Exception exception) {
                        Log.e("MobileDialer",
                                "Eexption in adding Image or video to gallery");
                        exception.printStackTrace();
                    }
                    Log.d("MobileDialer",
                            "On activity result ok for image capture");
                    Log.d("MobileDialer",
                            "Current photo path : "
                                    + capturedMediaPath);
                    sendFile(capturedMediaPath);
                } else {
                    Toast.makeText(this,
                            R.string.something_went_wrong,
                            Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(),
                        R.string.image_capture_cancelled,
                        Toast.LENGTH_SHORT).show();
                // Removes the empty temporary file that was created for the cancelled photo.
                deleteFileQuietly(capturedMediaPath);
                Log.d("MobileDialer", "Image capture canceled");
            }
        } else if (requestCode == 102) {
            // The chooser's URI is resolved to a path, sent, and shown in a toast.
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                String filePath = UriPathResolver.getPath(
                        this, uri);
                sendFile(filePath);
                Toast.makeText(this, filePath, Toast.LENGTH_SHORT).show();
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this,
                        R.string.file_selection_cancelled,
                        Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 103) {
            if (resultCode == RESULT_OK) {
                Log.d("MobileDialer",
                        "On activity result ok for Video capture");
                // The video path is read from the returned URI's data column and kept in
                // capturedMediaPath.
                capturedMediaPath = getRealPathFromUri(this,
                        data.getData());
                Log.d("MobileDialer", "Current video path "
                        + capturedMediaPath);
                sendFile(capturedMediaPath);
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(),
                        R.string.video_capture_cancelled,
                        Toast.LENGTH_SHORT).show();
                deleteFileQuietly(capturedMediaPath);
                Log.d("MobileDialer", "Video capture canceled");
            }
        } else if (requestCode == 104) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                Log.d("MobileDialer", "Uri " + uri);
                String filePath = UriPathResolver.getPath(
                        this, uri);
                Log.d("MobileDialer", "File path " + filePath);

                // An empty path, or one that is not stored locally, is rejected with a toast and
                // nothing is sent.
                if (filePath == null || filePath.length() == 0
                        || !UriPathResolver.isLocallyStored(filePath)) {
                    Toast.makeText(
                            this,
                            R.string.selected_file_is_not_locally_stored,
                            Toast.LENGTH_LONG).show();
                } else {
                    sendFile(filePath);
                }
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this,
                        R.string.image_selection_cancelled,
                        Toast.LENGTH_SHORT).show();
            }
        }

        // Checked after every result, whatever the request code. When a result asks to text a
        // picked number, a chat with that number's digits is opened, carrying composeText as the
        // draft.
        if ((data != null) && data.hasExtra("Return Action")
                && data.getStringExtra("Return Action").equals(
                "PickFromMultipleContactsForText")) {
            String pickedNumber = data.getStringExtra("NumberPicked");
            Intent sendMessageIntent = new Intent(this,
                    SendMessageActivity.class);
            sendMessageIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            sendMessageIntent.putExtra("number",
                    pickedNumber.replaceAll("\\D", ""));
            sendMessageIntent.putExtra("compose", composeText);
            startActivity(sendMessageIntent);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        toggleOptionsPanel();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDismiss() {
        if (pendingContactPick) {
            pendingContactPick = false;
            Intent contactPickIntent = new Intent("android.intent.action.PICK",
                    ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(contactPickIntent, 100);
        }
    }

    /**
     * Returns null for a null view, and also when reading the on-screen location throws a
     * NullPointerException. Otherwise it returns the view's on-screen bounds: at (10, 200) with
     * size 100×50 the result is (10, 200, 110, 250).
     */
    public static Rect getViewScreenRect(View v) {
        Rect rect = null;
        int[] location = new int[2];
        if (v != null) {
            try {
                v.getLocationOnScreen(location);
            } catch (NullPointerException e) {
                return rect;
            }
            rect = new Rect();
            rect.left = location[0];
            rect.top = location[1];
            rect.right = rect.left + v.getWidth();
            rect.bottom = rect.top + v.getHeight();
        }
        return rect;
    }


    /**
     * A null path is ignored. The result of delete is not checked, and exceptions are printed
     * rather than thrown.
     */
    private static void deleteFileQuietly(String path) {
        if (path != null) {
            try {
                File file = new File(path);
                file.delete();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Queries the first row's "_data" column of the URI. getColumnIndexOrThrow throws if that
     * column is missing, and the finally block closes the cursor in every case.
     */
    private static String getRealPathFromUri(Context context, Uri uri) {
        Cursor cursor = null;

        try {
            String[] projection = new String[]{"_data"};
            cursor = context.getContentResolver().query(uri,
                    projection, null, null, null);
            int columnIndex = cursor.getColumnIndexOrThrow("_data");
            cursor.moveToFirst();
            String path = cursor.getString(columnIndex);
            return path;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
