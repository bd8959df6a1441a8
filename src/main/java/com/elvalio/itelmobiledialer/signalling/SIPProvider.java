package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.presence.CallLogManager;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.SimSlotUtil;
import com.elvalio.itelmobiledialer.util.AppUtils;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;
import com.elvalio.itelmobiledialer.video.receiving.VideoReceiver;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The app's SIP user agent, created by DialerService. It provisions the operator's settings for
 * the stored operator code, registers the stored account with the switch and keeps it registered,
 * places and answers calls and carries instant messages (with their delivery), presence and group
 * changes, reporting through the service. All its network work runs on its own threads: one
 * worker runs every step in order, one receiver reads the SIP socket.
 */
public class SIPProvider {

    private static final String TAG = "SIPProvider";
    // Registration lifetime asked for, seconds; the switch may grant less.
    static final int EXPIRES = 300;
    static final int ANSWER_TIMEOUT = 5000;
    static final int RETRY_DELAY = 30000;

    public static volatile boolean registered = false;
    public static volatile boolean published = false;
    public static volatile boolean callInProgress = false;
    public static boolean autoRegister = true;
    public static boolean sipUpdateEnabled = false;
    public static boolean freeCallEnabled = false;
    public static boolean signupRequested = false;
    public static boolean useImeiSignup = false;
    public static volatile CallState callState = CallState.READY;
    public static String infoText = "";
    public static volatile DatagramSocket sipSocket;

    private static volatile StunInfo stunInfo = new StunInfo();
    /** The video codecs the video screens handle, first preferred. */
    static final int[] VIDEO_CODECS = {VideoCallFrameActivity.H264, VideoCallFrameActivity.H263};
    private static volatile int videoCodec = VIDEO_CODECS[0];
    private static SIPProvider instance;

    /** 0 audio, otherwise video; set by the service before it places a call. */
    public int callType = 0;
    public final MessageSender messageSender = new MessageSender(this);
    public InetSocketAddress smsServerAddress;
    public InetSocketAddress topUpServerAddress;

    final DialerService service;
    private ScheduledExecutorService worker;
    // Registration is wanted: from startRegistration until stopRegistration or a refusal.
    private volatile boolean active;
    // 0 none, 1 registering, 2 unreachable, 3 registered, 5 invalid code, 7 invalid login.
    private volatile int registrationState;
    private final String registerCallId = newId();
    private int registerSeq;
    private int requestedExpires;
    private ScheduledFuture<?> registerTimer;

    // The current call: its INVITE (sent or received), Call-ID and the other party's number.
    private SipMessage invite;
    private String callId;
    private String peer;
    private boolean outgoing;
    private int callSeq;
    private int seconds;
    private ScheduledFuture<?> durationTimer;

    public SIPProvider(DialerService service) {
        this.service = service;
        instance = this;
    }

    /**
     * The provider the service made; before there is one, a provider without a service, which
     * only holds the shared state reset() clears.
     */
    public static synchronized SIPProvider getInstance() {
        if (instance == null) {
            instance = new SIPProvider(null);
        }
        return instance;
    }

    /** The operator's settings: defaults until provisioning has run. */
    public static StunInfo getStunInfo() {
        return stunInfo;
    }

    /**
     * The video codec id the video screens are given: the one the last video offer or answer chose
     * (264 H.264 or 2631998 H.263-1998), before any the first the app offers.
     */
    public static int getVideoCodec() {
        return videoCodec;
    }

    /** Where the video encoder sends: the other side's video address in its session description. */
    private static void videoPeer(String sdp) {
        VideoReceiver.remoteHost = SipMessage.sdpHost(sdp);
        VideoReceiver.remotePort = String.valueOf(SipMessage.sdpVideoPort(sdp));
    }

    /** The port the video screen's receiver binds for the call: one free now. */
    private static int videoPort() {
        try (DatagramSocket probe = new DatagramSocket()) {
            VideoReceiver.localPort = String.valueOf(probe.getLocalPort());
        } catch (SocketException e) {
            Log.w(TAG, "no port for video: " + e);
        }
        return Integer.parseInt(VideoReceiver.localPort);
    }

    /** Name of the file the settings of an operator code are kept in (slot 0: no suffix). */
    static String stunFileName(String opCode, int simSlot) {
        return "STUN_INFO_" + opCode + (simSlot == 0 ? "" : "_" + simSlot);
    }

    static String newId() {
        return UUID.randomUUID().toString();
    }

    // ----- threads

    synchronized void post(Runnable task) {
        worker().execute(guard(task));
    }

    private synchronized ScheduledExecutorService worker() {
        if (worker == null || worker.isShutdown()) {
            ScheduledThreadPoolExecutor w = new ScheduledThreadPoolExecutor(1, r -> {
                Thread t = new Thread(r, TAG);
                t.setDaemon(true);
                return t;
            });
            w.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
            worker = w;
        }
        return worker;
    }

    private ScheduledFuture<?> schedule(Runnable task, long millis) {
        return worker().schedule(guard(task), millis, TimeUnit.MILLISECONDS);
    }

    private static void cancel(ScheduledFuture<?> timer) {
        if (timer != null) {
            timer.cancel(false);
        }
    }

    private static Runnable guard(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                Log.e(TAG, "SIP task failed", e);
            }
        };
    }

    private void receive(DatagramSocket socket) {
        byte[] buffer = new byte[8192];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                SipMessage m = SipMessage.parse(packet.getData(), packet.getLength());
                post(() -> handle(m));
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "dropped a malformed message: " + e.getMessage());
            } catch (IOException e) {
                // Closed, or the switch's port was unreachable: the timers deal with the latter.
            }
        }
    }

    void send(SipMessage m) {
        DatagramSocket socket = sipSocket;
        if (socket != null) {
            byte[] data = m.toBytes();
            try {
                socket.send(new DatagramPacket(data, data.length));
            } catch (IOException e) {
                Log.w(TAG, "send failed: " + e);
            }
        }
    }

    private void openSocket() throws IOException {
        InetSocketAddress switchAddress = new InetSocketAddress(service.getSwitchIp(), service.getSwitchPort());
        DatagramSocket old = sipSocket;
        if (old != null && !old.isClosed() && switchAddress.equals(old.getRemoteSocketAddress())) {
            return;
        }
        if (old != null) {
            old.close();
        }
        DatagramSocket socket = new DatagramSocket();
        socket.connect(switchAddress);
        sipSocket = socket;
        Thread receiver = new Thread(() -> receive(socket), TAG + "-receiver");
        receiver.setDaemon(true);
        receiver.start();
    }

    private String localHost() {
        return sipSocket.getLocalAddress().getHostAddress();
    }

    private SharedPreferences prefs() {
        return service.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    // ----- provisioning and registration

    /** Starts registering unless a registration is already under way: one runs at a time. */
    public synchronized void startRegistration() {
        if (active && registrationState == 1) {
            return;
        }
        active = true;
        registrationState = 1;
        post(this::register);
    }

    private void register() {
        if (!active) {
            return;
        }
        cancel(registerTimer);
        registrationState = 1;
        service.sendDisplayStatus(service.getStatusText(1));
        if (!provision(service.getOpCode())) {
            return;
        }
        service.setOperatorName(stunInfo.operatorName);
        service.checkProvisioning();
        // checkProvisioning stops registration when there is no account to register.
        if (!active) {
            return;
        }
        try {
            openSocket();
        } catch (IOException e) {
            Log.w(TAG, "no route to the switch: " + e);
            retryLater();
            return;
        }
        sendRegister(EXPIRES, null);
        registerTimer = schedule(this::retryLater, ANSWER_TIMEOUT);
    }

    /**
     * Loads the settings of the operator code, from its file or else from the provisioning server
     * (then saved to the file), and stores the switch address they give.
     */
    private boolean provision(String opCode) {
        String fileName = stunFileName(opCode, SimSlotUtil.getSimSlot(service));
        StunInfo info = null;
        try (ObjectInputStream in = new ObjectInputStream(service.openFileInput(fileName))) {
            info = (StunInfo) in.readObject();
        } catch (Exception e) {
            // Not provisioned yet, or written by another version: ask the server.
        }
        if (info == null) {
            String server = prefs().getString("provisioning_server", service.getString(R.string.provisioning_server));
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(server + "/provision?code="
                        + URLEncoder.encode(opCode, "UTF-8")).openConnection();
                c.setConnectTimeout(ANSWER_TIMEOUT);
                c.setReadTimeout(ANSWER_TIMEOUT);
                int status = c.getResponseCode();
                if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                    // The server has no operator of this code.
                    c.disconnect();
                    refuse(5);
                    return false;
                } else if (status != HttpURLConnection.HTTP_OK) {
                    c.disconnect();
                    throw new IOException("provisioning answered " + status);
                }
                StringBuilder body = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
                    for (String line; (line = reader.readLine()) != null; ) {
                        body.append(line).append('\n');
                    }
                }
                info = StunInfo.fromLines(body.toString());
            } catch (IOException e) {
                Log.w(TAG, "provisioning failed: " + e);
                retryLater();
                return false;
            }
            try (ObjectOutputStream out = new ObjectOutputStream(service.openFileOutput(fileName, Context.MODE_PRIVATE))) {
                out.writeObject(info);
            } catch (IOException e) {
                Log.e(TAG, "cannot save " + fileName, e);
            }
        }
        stunInfo = info;
        infoText = info.infoText;
        useImeiSignup = info.IMEI_SIGNUP;
        // Calls between the operator's app users are free where it offers VoIP.
        freeCallEnabled = info.VOIP;
        prefs().edit().putString("switch_ip", info.switchIp)
                .putString("switch_port", String.valueOf(info.switchPort)).commit();
        smsServerAddress = new InetSocketAddress(info.switchIp, info.smsServerPort);
        topUpServerAddress = new InetSocketAddress(info.switchIp, info.mobileTopUpServerPort);
        return true;
    }

    private void sendRegister(int expires, String nonce) {
        String user = service.getUsername();
        requestedExpires = expires;
        SipMessage m = SipMessage.request("REGISTER", user).set("From", user).set("To", user)
                .set("Call-ID", registerCallId).set("CSeq", ++registerSeq + " REGISTER").set("Expires", expires);
        if (nonce != null) {
            m.set("Authorization", "Digest username=\"" + user + "\", nonce=\"" + nonce + "\", response=\""
                    + SipMessage.digest(user, nonce, service.getPassword()) + "\"");
        }
        send(m);
    }

    private void onRegisterResponse(SipMessage r) {
        if (r.code == 401 && active) {
            sendRegister(requestedExpires, SipMessage.param(r.header("WWW-Authenticate"), "nonce"));
        } else if (r.code == 200 && requestedExpires > 0) {
            cancel(registerTimer);
            boolean changed = registrationState != 3;
            registrationState = 3;
            registered = true;
            if (changed) {
                service.sendRegistrationImage(true);
                service.sendDisplayStatus(service.getStatusText(3));
                requestBalance();
                publish();
                // Watches the operator's app users: their list, then their presence as it changes.
                send(outOfCall("SUBSCRIBE", service.getUsername()).set("Event", "presence"));
            }
            // Registered again halfway through the granted time.
            int granted = Integer.parseInt(r.header("Expires", String.valueOf(requestedExpires)));
            registerTimer = schedule(this::refresh, granted * 500L);
        } else if (r.code == 200) {
            registered = false;
            registrationState = 0;
        } else if (r.code == 403) {
            refuse(7);
        } else if (r.code >= 300) {
            retryLater();
        }
    }

    private void refresh() {
        sendRegister(EXPIRES, null);
        registerTimer = schedule(this::retryLater, ANSWER_TIMEOUT);
    }

    /** No answer or no network: shown as unregistered, tried again later. */
    private void retryLater() {
        cancel(registerTimer);
        registered = false;
        registrationState = 2;
        service.sendRegistrationImage(false);
        service.sendDisplayStatus(service.getStatusText(2));
        if (active) {
            registerTimer = schedule(this::register, RETRY_DELAY);
        }
    }

    /** A refusal (5 invalid code, 7 invalid login) stands until registration is started again. */
    private void refuse(int status) {
        cancel(registerTimer);
        active = false;
        registered = false;
        registrationState = status;
        service.sendRegistrationImage(false);
        service.sendDisplayStatus(service.getStatusText(status));
    }

    public void stopRegistration() {
        active = false;
        post(() -> {
            cancel(registerTimer);
            if (registered) {
                sendRegister(0, null);
            }
        });
    }

    public void setRegistrationState(int state) {
        registrationState = state;
    }

    /** Ends any call and closes the SIP socket and the worker; startRegistration opens them again. */
    public void closeConnection() {
        post(() -> {
            cancel(registerTimer);
            if (callState != CallState.READY) {
                endCall();
            }
            registrationState = 0;
            DatagramSocket socket = sipSocket;
            sipSocket = null;
            if (socket != null) {
                socket.close();
            }
            synchronized (this) {
                worker.shutdown();
            }
        });
    }

    /** Forgets the operator's settings, so the next registration provisions again. */
    public void reset() {
        stunInfo = new StunInfo();
    }

    public void requestBalance() {
        post(() -> {
            if (registered) {
                String user = service.getUsername();
                send(SipMessage.request("BALANCE", user).set("From", user).set("To", user)
                        .set("Call-ID", newId()).set("CSeq", "1 BALANCE"));
            }
        });
    }

    public void subscribeGroup(String groupId) {
        post(() -> {
            if (registered) {
                send(SipMessage.request("SUBSCRIBE", groupId).set("From", service.getUsername()).set("To", groupId)
                        .set("Call-ID", newId()).set("CSeq", "1 SUBSCRIBE").set("Event", "group"));
            }
        });
    }

    /**
     * A request of the sign-up screens (signup, pinverification or voicecall) with what they stored:
     * the number, the PIN under TEMP_PIN and the phone's identity, as they are when the screen asks.
     * It goes before any registration, so it opens the socket to the switch that provisioning named;
     * the switch takes it from an unregistered address.
     */
    public void requestSignup(String type) {
        SipMessage request = outOfCall("SIGNUP", service.getUsername()).set("Type", type)
                .set("Pin", prefs().getString("TEMP_PIN", "")).set("Imei", AppUtils.getImei(service));
        post(() -> {
            try {
                openSocket();
            } catch (IOException e) {
                Log.w(TAG, "no route to the switch: " + e);
                return;
            }
            send(request);
        });
    }

    /** Publishes the presence chosen on the Status page (prefs presence_status, presence_note). */
    public void publish() {
        post(() -> {
            if (registered) {
                SipMessage m = outOfCall("PUBLISH", service.getUsername()).set("Event", "presence")
                        .set("Status", prefs().getString("presence_status", "available"));
                m.body = prefs().getString("presence_note", "");
                send(m);
            }
        });
    }

    /**
     * The switch's answer reaches the screens through the service: a verified PIN is success, a
     * refused one failure; an accepted signup or voicecall is the acknowledgement, with the user
     * and PIN when the switch knew the phone by its identity SMS. No answer yet (404) tells nothing.
     */
    private void onSignupResponse(SipMessage r) {
        if (r.header("Type", "").equals("pinverification")) {
            if (r.code == 200) {
                service.onSignupSuccess();
            } else if (r.code == 403) {
                service.onSignupFailed();
            }
        } else if (r.code == 200) {
            service.onSmsAck();
            if (r.header("Pin") != null) {
                service.savePin(r.header("User"), r.header("Pin"));
            }
        }
    }

    /**
     * Asks the switch to change a group: create (name, all members), rename (name), add or remove
     * (the members concerned, ";"-separated) or leave. The switch tells every member, this account too.
     */
    public void updateGroup(String groupId, String action, String name, String members) {
        post(() -> {
            if (registered) {
                send(outOfCall("GROUP", groupId).set("Action", action).set("Group-Name", name)
                        .set("Group-Members", members));
            }
        });
    }

    /** A request of its own transaction from this account. */
    private SipMessage outOfCall(String method, String target) {
        return SipMessage.request(method, target).set("From", service.getUsername()).set("To", target)
                .set("Call-ID", newId()).set("CSeq", "1 " + method);
    }

    // ----- incoming messages

    private void handle(SipMessage m) {
        if (!m.isRequest()) {
            String method = m.cseqMethod();
            if (method.equals("REGISTER")) {
                onRegisterResponse(m);
            } else if (method.equals("SIGNUP")) {
                onSignupResponse(m);
            } else if (method.equals("BALANCE") && m.code == 200) {
                service.sendBalanceUpdate(m.body);
            } else if (method.equals("MESSAGE") && m.code >= 200) {
                // The other side's 200 marks the message delivered, an error reply failed.
                CallLogManager.getInstance(service).updateDeliveryStatus(m.header("Call-ID", ""),
                        m.code == 200 ? 200 : 404);
            } else if (method.equals("PUBLISH") && m.code == 200) {
                published = true;
            } else if (method.equals("SUBSCRIBE") && m.code == 200) {
                onSubscribed(m);
            } else if (method.equals("INVITE") && outgoing && callState == CallState.CALLING
                    && m.header("Call-ID", "").equals(callId)) {
                onInviteResponse(m);
            }
            return;
        }
        String id = m.header("Call-ID", "");
        boolean thisCall = id.equals(callId);
        switch (m.method) {
            case "INVITE":
                if (callState != CallState.READY) {
                    send(SipMessage.response(m, 486, "Busy Here"));
                    return;
                }
                invite = m;
                callId = id;
                peer = m.header("From", "");
                outgoing = false;
                callSeq = 0;
                // A video offer with a codec the video screens handle is a video call.
                int codec = SipMessage.videoCodec(m.body, VIDEO_CODECS);
                callType = codec == 0 ? 0 : 1;
                callState = CallState.INCOMING;
                callInProgress = true;
                send(SipMessage.response(m, 180, "Ringing"));
                if (callType == 0) {
                    service.startCallFrame("incoming", peer);
                } else {
                    // Its ports are known before the screen, whose receiver binds the local one, opens.
                    videoCodec = codec;
                    videoPeer(m.body);
                    videoPort();
                    service.startVideoCall("incoming", peer, String.valueOf(codec));
                }
                service.displayStatus(service.getStatusText(6));
                break;
            case "ACK":
                break;
            case "BYE":
            case "CANCEL":
                // A CANCEL ends only a call not yet answered.
                boolean ends = thisCall && (m.method.equals("BYE") || callState == CallState.INCOMING);
                send(SipMessage.response(m, ends ? 200 : 481, ends ? "OK" : "Call Does Not Exist"));
                if (ends) {
                    if (m.method.equals("CANCEL")) {
                        send(SipMessage.response(invite, 487, "Request Terminated"));
                    }
                    endCall();
                }
                break;
            case "INFO":
                send(SipMessage.response(m, thisCall ? 200 : 481, thisCall ? "OK" : "Call Does Not Exist"));
                break;
            case "MESSAGE":
                send(SipMessage.response(m, 200, "OK"));
                // A file is kept in this phone's storage, fetched from the operator's file store.
                String url = m.body.startsWith("[file]:http") ? m.body.substring(7) : null;
                File file = url == null ? null
                        : new File(service.getExternalFilesDir(null), Uri.decode(url.substring(url.lastIndexOf('/') + 1)));
                service.handleIncomingMessage(id, new Message(m.header("To", ""), m.header("From", ""),
                        file == null ? m.body : "[file]:" + file.getPath(),
                        m.header("Group", ""), m.header("Group-Name", ""), m.header("Group-Members", ""),
                        Long.parseLong(m.header("Timestamp", String.valueOf(System.currentTimeMillis()))), id));
                if (file != null) {
                    CallLogManager database = CallLogManager.getInstance(service);
                    database.updateDeliveryStatus(id, 1000);
                    new Thread(() -> database.updateDeliveryStatus(id, FileTransfer.download(url, file) ? 200 : 404),
                            "file-download").start();
                }
                break;
            case "NOTIFY":
                send(SipMessage.response(m, 200, "OK"));
                if ("presence".equals(m.header("Event"))) {
                    onPresence(m);
                } else if ("group".equals(m.header("Event"))) {
                    onGroupEvent(m);
                }
                break;
            default:
                send(SipMessage.response(m, 501, "Not Implemented"));
        }
    }

    /** The app users (the presence subscription), or a group's details (a group's). */
    private void onSubscribed(SipMessage r) {
        if ("presence".equals(r.header("Event"))) {
            for (String number : r.body.split("\n")) {
                service.saveNumber(number.trim());
            }
        } else {
            String members = r.header("Group-Members", "");
            service.onGroupUpdated(r.header("To", ""), r.header("Group-Name", ""), members, 1,
                    Arrays.asList(members.split(";")).contains(service.getUsername()) ? 1 : 0);
        }
    }

    /**
     * An app user's presence: available, busy, away or closed (1 to 4) with a note, and the hash of
     * their picture. Once seen online, the messages that failed to reach them are sent again.
     */
    private void onPresence(SipMessage m) {
        String number = m.header("From", "");
        String picture = m.header("Picture");
        if (number.equals(service.getUsername())) {
            if (picture != null) {
                service.updateProPic(picture);
            }
            return;
        }
        int state = Arrays.asList("available", "busy", "away").indexOf(m.header("Status", "")) + 1;
        service.updateStatus(number, state == 0 ? 4 : state, m.body);
        if (picture != null) {
            service.downloadProPic(number, picture);
        }
        if (state != 0) {
            service.resendFailedMessages(number);
        }
    }

    /**
     * A group's change (Action) by a member (From): the group is stored as it now is, the screens
     * are told, and a notice goes into the group's chat. Being added to an unknown group, or
     * removed, or leaving, is this account joining or leaving it.
     */
    private void onGroupEvent(SipMessage m) {
        String me = service.getUsername();
        String by = m.header("From", "");
        String id = m.header("Group", "");
        String name = m.header("Group-Name", "");
        String members = m.header("Group-Members", "");
        String action = m.header("Action", "");
        String concerned = m.header("Member", "");
        CallLogManager database = CallLogManager.getInstance(service);
        String now = String.valueOf(System.currentTimeMillis());
        boolean self = by.equals(me);
        boolean mine = Arrays.asList(concerned.split(";")).contains(me);
        if (action.equals("create") || (action.equals("add") && mine && !database.groupExists(id))) {
            service.onGroupCreated(by, now, id, name, members, 1);
            service.notifyMembersUpdated(id);
            return;
        }
        boolean out = mine && !action.equals("add");
        service.onGroupUpdated(id, name, members, 1, out ? 0 : 1);
        if (action.equals("rename")) {
            service.notifyGroupName(id);
        } else if (out) {
            service.notifyGroupLeft(id);
        } else if (mine) {
            service.notifyGroupJoined(id);
        } else {
            service.notifyMembersUpdated(id);
        }
        int text = action.equals("rename") ? (self ? 13 : 14)
                : action.equals("add") ? (self ? 15 : mine ? 10 : 12)
                : action.equals("remove") ? (self ? 19 : mine ? 16 : 20)
                : (self ? 17 : 18);
        database.insertGroupNotification(now, id, String.format(service.getStatusText(text), by, concerned));
    }

    // ----- calls

    /** 0 when there is no call, 1 while one is being set up or talked. */
    public int getCallState() {
        return callState == CallState.READY ? 0 : 1;
    }

    public void makeCall(String number) {
        synchronized (this) {
            if (callState != CallState.READY) {
                return;
            }
            callState = CallState.CALLING;
            callInProgress = true;
        }
        post(() -> {
            if (!registered || sipSocket == null) {
                service.displayStatus(service.getStatusText(2));
                endCall();
                return;
            }
            int port = service.mediaHelper.open();
            if (port < 0) {
                endCall();
                return;
            }
            String user = service.getUsername();
            outgoing = true;
            peer = number;
            callId = newId();
            callSeq = 1;
            invite = SipMessage.request("INVITE", number).set("From", user).set("To", number)
                    .set("Call-ID", callId).set("CSeq", "1 INVITE").set("Content-Type", "application/sdp");
            invite.body = SipMessage.sdp(localHost(), port);
            if (callType != 0) {
                invite.body += SipMessage.videoSdp(videoPort(), VIDEO_CODECS);
            }
            send(invite);
            service.displayStatus(service.getStatusText(8));
        });
    }

    private void onInviteResponse(SipMessage r) {
        if (r.code < 200) {
            if (r.code == 180) {
                service.displayStatus(r.reason);
            }
        } else if (r.code >= 300) {
            // Refused: the switch's reason is what the call screen shows.
            service.displayStatus(r.reason);
            endCall();
        } else {
            SipMessage ack = SipMessage.request("ACK", peer).set("From", service.getUsername()).set("To", peer)
                    .set("Call-ID", callId).set("CSeq", "1 ACK");
            send(ack);
            service.mediaHelper.start(SipMessage.sdpHost(r.body), SipMessage.sdpPort(r.body));
            // The answer's video codec is the call's; the screens learn it from the service.
            int codec = callType == 0 ? 0 : SipMessage.videoCodec(r.body, VIDEO_CODECS);
            if (codec != 0) {
                videoCodec = codec;
                videoPeer(r.body);
                service.notifyVideoAccept(codec);
            }
            connected();
        }
    }

    public void acceptCall() {
        post(() -> {
            if (callState != CallState.INCOMING) {
                return;
            }
            int port = service.mediaHelper.open();
            if (port < 0) {
                send(SipMessage.response(invite, 500, "Media Unavailable"));
                endCall();
                return;
            }
            SipMessage ok = SipMessage.response(invite, 200, "OK").set("Content-Type", "application/sdp");
            ok.body = SipMessage.sdp(localHost(), port);
            if (callType != 0) {
                ok.body += SipMessage.videoSdp(Integer.parseInt(VideoReceiver.localPort), videoCodec);
            }
            send(ok);
            service.mediaHelper.start(SipMessage.sdpHost(invite.body), SipMessage.sdpPort(invite.body));
            connected();
        });
    }

    /** Declines a ringing call, cancels one being set up, hangs up one connected. */
    public void rejectCall() {
        post(() -> {
            if (callState == CallState.INCOMING) {
                send(SipMessage.response(invite, 603, "Decline"));
                // Declined by the user: logged as an incoming call of no length.
                service.saveCallLog(true, 0);
            } else if (callState == CallState.CALLING && invite != null) {
                send(inCall("CANCEL"));
            } else if (callState == CallState.CONNECTED) {
                send(inCall("BYE"));
            } else {
                return;
            }
            endCall();
        });
    }

    /** A key pressed during the call goes to the other side as an INFO request. */
    public void sendDtmf(char key) {
        post(() -> {
            if (callState == CallState.CONNECTED) {
                SipMessage info = inCall("INFO").set("Content-Type", "application/dtmf-relay");
                info.body = "Signal=" + key + "\r\nDuration=160\r\n";
                send(info);
            }
        });
    }

    private SipMessage inCall(String method) {
        return SipMessage.request(method, peer).set("From", service.getUsername()).set("To", peer)
                .set("Call-ID", callId).set("CSeq", ++callSeq + " " + method);
    }

    private void connected() {
        callState = CallState.CONNECTED;
        service.displayStatus(service.getStatusText(4));
        seconds = 0;
        durationTimer = worker().scheduleAtFixedRate(guard(() -> {
            seconds++;
            service.displayDuration(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
        }), 1, 1, TimeUnit.SECONDS);
    }

    private void endCall() {
        cancel(durationTimer);
        boolean answered = callState == CallState.CONNECTED;
        service.stopMedia();
        invite = null;
        callId = null;
        peer = null;
        outgoing = false;
        callState = CallState.READY;
        callInProgress = false;
        service.saveCallLog(answered, answered ? seconds : 0);
        service.stopDialogue();
        service.onCallFinished();
    }
}
