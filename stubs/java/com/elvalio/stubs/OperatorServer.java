package com.elvalio.stubs;

import com.elvalio.itelmobiledialer.signalling.SipMessage;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * STAND-IN for the operator's servers, which can't be had. Not part of the app: a small working
 * replacement for runs and tests, bound to the loopback address only. It keeps its own operators,
 * accounts and calls and answers only what the app sends, in the app's own wire format
 * (signalling.SipMessage over UDP, signalling.StunInfo lines over HTTP):
 * <ul>
 * <li>provisioning: HTTP GET /provision?code=CODE gives the operator's settings (its switch is this
 * server) for OPERATOR_CODE_PLACEHOLDER, 404 for any other code;</li>
 * <li>SIP registrar: REGISTER is challenged (401, nonce) and accepted only with
 * MD5(user:nonce:password) of a known account, else 403. Accounts: 15550100000 / PASSWORD_PLACEHOLDER,
 * 15550100001 / PASSWORD_PLACEHOLDER_2 and 15550100002 / PASSWORD_PLACEHOLDER_3;</li>
 * <li>BALANCE gives the account's balance;</li>
 * <li>calls: INVITE/ACK/BYE/CANCEL/INFO are relayed between registered accounts; an unknown number is
 * refused with 404, an account not registered with 480, one in a call with 486;</li>
 * <li>the switch routes an INVITE {@value #ROUTING_MILLIS} ms after its 100 Trying; the echo test
 * line {@value #ECHO_LINE} rings {@value #RING_MILLIS} ms, answers and sends back every RTP packet it
 * receives; DTMF (INFO) sent to it is logged;</li>
 * <li>video: the echo line answers a video offer with the first offered codec it knows (H.264 or
 * H.263-1998) and sends the video RTP it receives (dynamic payload types) to the video address of the
 * call's session description; {@link #ring(String, boolean)} (console: "ringvideo NUMBER") calls
 * with a video offer;</li>
 * <li>MESSAGE is relayed to a registered account, whose answer goes back as its delivery report;
 * an account not registered gets 480;</li>
 * <li>mobile money: {@link MobileMoneyServer} on its own TCP port, for the same accounts;</li>
 * <li>SMS: {@link SmsServer} on a free TCP port, provisioned as smsServerPort; {@link #getSms()}.</li>
 * <li>sign-up (SIGNUP, taken from unregistered addresses; both operators have auto-provisioning, and
 * provisioning also knows {@value #SMS_SIGNUP_CODE}, the first operator with the sign-up number
 * {@value #SIGNUP_NUMBER}): "signup" for a number makes a pending
 * account with a PIN of its own, sent by SMS to that number ({@link #smsToPhone}); a phone whose
 * identity SMS ("IMEI:...", {@link #smsFromPhone}) came to a sign-up number is answered with its
 * number and PIN instead; with neither number nor known identity, 404; "voicecall" is acknowledged; "pinverification"
 * with the right PIN makes the account with the PIN as password, else 403.</li>
 * <li>presence: PUBLISH keeps the account's Status and note; SUBSCRIBE (Event: presence) makes the
 * account a watcher and answers the list of app users, then a NOTIFY of each one's presence; every
 * watcher is told (NOTIFY) when an account publishes, registers, unregisters or puts a picture;</li>
 * <li>groups: GROUP (Action create, rename, add, remove, leave) changes a group of its members,
 * who are all told (NOTIFY, Event: group); MESSAGE to a group is relayed to its other members;
 * SUBSCRIBE (Event: group) answers the group's name and members;</li>
 * <li>an HTTP store: PUT (basic authentication of an account) and GET of /pictures/NUMBER.jpg,
 * whose hash goes to the watchers, and of chat files under /files/;</li>
 * <li>call-through: operator code {@value #CALL_THROUGH_CODE} (same switch and accounts) has
 * call-through with two access numbers and two IVR languages, authentication type 2 (PIN and
 * password), and its billing address on this server: GET /billing/CODE/privacy-policy.html gives
 * the operator's privacy page;</li>
 * <li>{@link #cancel(String)} (a line "cancel CALL-ID") makes the echo line give up a call it rang,
 * which the account then has missed.</li>
 * </ul>
 * Start: {@code java -cp <classes> com.elvalio.stubs.OperatorServer [httpPort [sipPort [moneyPort]]]}
 * (defaults 5080, 5060 and 5090; the app's provisioning_server setting defaults to
 * http://localhost:5080, its money_server setting to localhost:5090). A line
 * "ring NUMBER" on standard input makes the echo line call that account. Tests start it in-process:
 * {@code new OperatorServer(0, 0).start()} (mobile money on a free port too) and read the ports from
 * the getters.
 */
public final class OperatorServer {

    public static final String OPERATOR_CODE = "OPERATOR_CODE_PLACEHOLDER";
    public static final String ECHO_LINE = "15550109999";
    public static final String SMS_SIGNUP_CODE = "SMS_SIGNUP_CODE";
    public static final String SIGNUP_NUMBER = "15550100888";
    public static final String CALL_THROUGH_CODE = "CALLTHROUGH_CODE";
    static final int MAX_EXPIRES = 300;
    static final int ROUTING_MILLIS = 500;
    static final int RING_MILLIS = 1000;

    /** An account of the switch. */
    static final class Account {
        final String password;
        final String balance;

        Account(String password, String balance) {
            this.password = password;
            this.balance = balance;
        }
    }

    /** A chat group: its name and members. */
    static final class Group {
        String name;
        final List<String> members = new ArrayList<String>();
    }

    /** A call or message in transit: the two sides, or one side and the echo line's socket. */
    static final class Route {
        final InetSocketAddress caller;
        final InetSocketAddress callee;
        final DatagramSocket echo;

        Route(InetSocketAddress caller, InetSocketAddress callee, DatagramSocket echo) {
            this.caller = caller;
            this.callee = callee;
            this.echo = echo;
        }

        InetSocketAddress other(SocketAddress side) {
            return side.equals(caller) ? callee : caller;
        }
    }

    private final InetAddress host = InetAddress.getLoopbackAddress();
    private final int httpPort;
    private final int sipPort;
    private final Map<String, StunInfo> operators = new HashMap<String, StunInfo>();
    // Accounts: the money and SMS servers' threads read them too.
    private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    private final Map<String, InetSocketAddress> bindings = new HashMap<String, InetSocketAddress>();
    private final Map<String, Long> bindingEnds = new HashMap<String, Long>();
    private final Map<String, String> nonces = new HashMap<String, String>();
    private final Map<String, Route> routes = new HashMap<String, Route>();
    // Sign-up: PINs of pending accounts, numbers of the identities that came by SMS, SMS to phones.
    private final Map<String, String> pins = new HashMap<String, String>();
    private final Map<String, String> identities = new HashMap<String, String>();
    private final Map<String, String> phoneSms = new HashMap<String, String>();
    private final SecureRandom random = new SecureRandom();
    /** Where an echo socket sends the video it receives, for a call with video. */
    private final Map<DatagramSocket, InetSocketAddress> videoTargets = new ConcurrentHashMap<>();
    // Presence: each account's {Status, note} as published, the accounts watching, picture hashes.
    private final Map<String, String[]> presence = new HashMap<String, String[]>();
    private final Set<String> watchers = new HashSet<String>();
    private final Map<String, String> pictures = new HashMap<String, String>();
    private final Map<String, Group> groups = new HashMap<String, Group>();
    // The HTTP store: the bytes put at each path.
    private final Map<String, byte[]> store = new HashMap<String, byte[]>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "operator-timer");
        t.setDaemon(true);
        return t;
    });
    private HttpServer http;
    private DatagramSocket sip;
    private final MobileMoneyServer money;
    private final SmsServer sms;

    public OperatorServer(int httpPort, int sipPort) {
        this(httpPort, sipPort, 0);
    }

    public OperatorServer(int httpPort, int sipPort, int moneyPort) {
        this.httpPort = httpPort;
        this.sipPort = sipPort;
        accounts.put("15550100000", new Account("PASSWORD_PLACEHOLDER", "5.00 USD"));
        accounts.put("15550100001", new Account("PASSWORD_PLACEHOLDER_2", "12.50 USD"));
        accounts.put("15550100002", new Account("PASSWORD_PLACEHOLDER_3", "0.00 USD"));
        Function<String, String> passwords = number -> {
            Account account = accounts.get(number);
            return account == null ? null : account.password;
        };
        money = new MobileMoneyServer(moneyPort, passwords);
        sms = new SmsServer(passwords);
    }

    public synchronized OperatorServer start() throws IOException {
        sip = new DatagramSocket(new InetSocketAddress(host, sipPort));
        http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        http.createContext("/provision", this::provision);
        http.createContext("/pictures/", this::store);
        http.createContext("/files/", this::store);
        http.createContext("/billing", this::billing);
        http.start();
        money.start();
        sms.start();

        StunInfo settings = new StunInfo();
        settings.operatorName = "Stand-in Operator";
        settings.infoText = "Test line " + ECHO_LINE + " answers and echoes your voice.";
        settings.IM = settings.VOIP = settings.AUTO_PROVISION = settings.FILE_TRANSFER = true;
        settings.VIDEO = true;
        settings.switchIp = host.getHostAddress();
        settings.switchPort = getSipPort();
        settings.smsServerPort = sms.getPort();
        settings.profilePictureBaseUrl = "http://" + host.getHostAddress() + ":" + getHttpPort() + "/pictures/";
        settings.fileServerUrl = "http://" + host.getHostAddress() + ":" + getHttpPort() + "/files/";
        settings.country.add("United States");
        settings.accessNumbers.add("15550100999");
        settings.defaultAccessNumber = "15550100999";
        settings.language.add("English");
        settings.languageId.add("en");
        settings.defaultLanguage = "en";
        operators.put(OPERATOR_CODE, settings);
        StunInfo smsSignup = StunInfo.fromLines(settings.toLines());
        smsSignup.signupNumbers.add(SIGNUP_NUMBER);
        operators.put(SMS_SIGNUP_CODE, smsSignup);
        operators.put(CALL_THROUGH_CODE, callThroughOperator());

        Thread loop = new Thread(this::receive, "operator-sip");
        loop.setDaemon(true);
        loop.start();
        log("provisioning on http://" + host.getHostAddress() + ":" + getHttpPort() + ", switch on udp "
                + getSipPort());
        return this;
    }

    public synchronized void stop() {
        timer.shutdownNow();
        http.stop(0);
        money.stop();
        sms.stop();
        sip.close();
        for (Route r : routes.values()) {
            if (r.echo != null) {
                r.echo.close();
            }
        }
        routes.clear();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getSipPort() {
        return sip.getLocalPort();
    }

    public int getMoneyPort() {
        return money.getPort();
    }

    /** Each SMS the SMS server took, in order: "sender to recipient: text". */
    public List<String> getSms() {
        return sms.kept();
    }

    // ----- provisioning

    private void provision(HttpExchange exchange) throws IOException {
        String code = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("code=")) {
                code = URLDecoder.decode(pair.substring(5), "UTF-8");
            }
        }
        StunInfo settings;
        synchronized (this) {
            settings = operators.get(code);
        }
        byte[] body = (settings != null ? settings.toLines() : "unknown operator code\n").getBytes(StandardCharsets.UTF_8);
        log("provisioning " + code + ": " + (settings != null ? "sent" : "unknown"));
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(settings != null ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The call-through operator: its access numbers, IVR languages (keyed by digit) and billing site. */
    private StunInfo callThroughOperator() {
        StunInfo settings = new StunInfo();
        settings.operatorName = "Stand-in Call-through";
        settings.VOIP = settings.CALLTHROUGH = true;
        settings.DID_AUTHENTICATION_TYPE = 2;
        settings.switchIp = host.getHostAddress();
        settings.switchPort = getSipPort();
        settings.country.add("United States");
        settings.accessNumbers.add("15550100990");
        settings.country.add("Canada");
        settings.accessNumbers.add("15550100991");
        settings.defaultAccessNumber = "15550100991";
        settings.language.add("English");
        settings.languageId.add("1");
        settings.language.add("French");
        settings.languageId.add("2");
        settings.defaultLanguage = "1";
        settings.billingUrl = "http://" + host.getHostAddress() + ":" + getHttpPort() + "/billing";
        return settings;
    }

    /** GET /billing/CODE/privacy-policy.html: the privacy page of a known operator, else 404. */
    private void billing(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        StunInfo settings;
        synchronized (this) {
            settings = parts.length == 4 && parts[3].equals("privacy-policy.html") ? operators.get(parts[2]) : null;
        }
        byte[] body = (settings != null ? "<html><body><h1>" + settings.operatorName
                + " privacy policy</h1><p>Your account data stays with " + settings.operatorName
                + ".</p></body></html>\n" : "not found\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(settings != null ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ----- switch

    private void receive() {
        byte[] buffer = new byte[8192];
        while (!sip.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                sip.receive(packet);
                onPacket(SipMessage.parse(packet.getData(), packet.getLength()),
                        (InetSocketAddress) packet.getSocketAddress());
            } catch (IllegalArgumentException e) {
                log("dropped: " + e.getMessage());
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void send(SipMessage m, InetSocketAddress to) {
        byte[] data = m.toBytes();
        try {
            sip.send(new DatagramPacket(data, data.length, to));
        } catch (IOException e) {
            log("send failed: " + e);
        }
    }

    private void reply(SipMessage request, int code, String reason, InetSocketAddress to) {
        send(SipMessage.response(request, code, reason), to);
    }

    /** Where the account is registered, null when it is not. */
    private InetSocketAddress addressOf(String number) {
        Long end = bindingEnds.get(number);
        return end != null && end > System.currentTimeMillis() ? bindings.get(number) : null;
    }

    /** The account registered from this address, null when none is. */
    private String userAt(InetSocketAddress address) {
        for (Map.Entry<String, InetSocketAddress> e : bindings.entrySet()) {
            if (e.getValue().equals(address) && addressOf(e.getKey()) != null) {
                return e.getKey();
            }
        }
        return null;
    }

    private boolean inCall(InetSocketAddress address) {
        for (Route r : routes.values()) {
            if (address.equals(r.caller) || address.equals(r.callee)) {
                return true;
            }
        }
        return false;
    }

    synchronized void onPacket(SipMessage m, InetSocketAddress from) {
        String id = m.header("Call-ID", "");
        Route route = routes.get(id);
        if (!m.isRequest()) {
            onResponse(m, from, id, route);
            return;
        }
        if (m.method.equals("REGISTER")) {
            register(m, from);
            return;
        }
        if (m.method.equals("SIGNUP")) {
            signup(m, from);
            return;
        }
        String user = userAt(from);
        if (user == null) {
            reply(m, 403, "Forbidden", from);
            return;
        }
        switch (m.method) {
            case "BALANCE":
                SipMessage balance = SipMessage.response(m, 200, "OK");
                balance.body = accounts.get(user).balance;
                send(balance, from);
                break;
            case "INVITE":
                if (route == null) {
                    // The switch routes a call after a moment, as a real one does.
                    reply(m, 100, "Trying", from);
                    later(() -> invite(m.set("From", user), from, id), ROUTING_MILLIS);
                }
                break;
            case "MESSAGE":
                InetSocketAddress to = addressOf(m.target);
                if (groups.containsKey(m.target)) {
                    toGroup(m, user, groups.get(m.target), from);
                } else if (!accounts.containsKey(m.target)) {
                    reply(m, 404, "Not Found", from);
                } else if (to == null) {
                    reply(m, 480, "Temporarily Unavailable", from);
                } else {
                    routes.put(id, new Route(from, to, null));
                    send(m.set("From", user), to);
                }
                break;
            case "PUBLISH":
                presence.put(user, new String[]{m.header("Status", "available"), m.body});
                reply(m, 200, "OK", from);
                tellWatchers(user);
                break;
            case "SUBSCRIBE":
                subscribe(m, user, from);
                break;
            case "GROUP":
                group(m, user, from);
                break;
            case "ACK":
            case "BYE":
            case "CANCEL":
            case "INFO":
                if (route == null) {
                    if (!m.method.equals("ACK")) {
                        reply(m, 481, "Call Does Not Exist", from);
                    }
                } else if (route.echo != null) {
                    toEchoLine(m, from, id, route);
                } else {
                    send(m, route.other(from));
                }
                break;
            default:
                reply(m, 501, "Not Implemented", from);
        }
    }

    private void register(SipMessage m, InetSocketAddress from) {
        String user = m.header("From", "");
        Account account = accounts.get(user);
        int expires = Math.min(Integer.parseInt(m.header("Expires", String.valueOf(MAX_EXPIRES))), MAX_EXPIRES);
        String answer = SipMessage.param(m.header("Authorization"), "response");
        String nonce = nonces.remove(user);
        if (expires == 0 && from.equals(addressOf(user))) {
            // Unregistering from the registered address needs no new challenge.
            bindings.remove(user);
            send(SipMessage.response(m, 200, "OK").set("Expires", 0), from);
            log(user + " unregistered");
            tellWatchers(user);
        } else if (answer == null) {
            nonce = UUID.randomUUID().toString();
            nonces.put(user, nonce);
            send(SipMessage.response(m, 401, "Unauthorized").set("WWW-Authenticate", "Digest nonce=\"" + nonce + "\""), from);
        } else if (account == null || nonce == null || !SipMessage.digest(user, nonce, account.password).equals(answer)) {
            reply(m, 403, "Forbidden", from);
            log(user + " refused");
        } else {
            boolean fresh = addressOf(user) == null;
            bindings.put(user, from);
            bindingEnds.put(user, System.currentTimeMillis() + expires * 1000L);
            send(SipMessage.response(m, 200, "OK").set("Expires", expires), from);
            log(user + " registered at " + from);
            if (fresh) {
                tellWatchers(user);
            }
        }
    }

    private void signup(SipMessage m, InetSocketAddress from) {
        String type = m.header("Type", "");
        String number = m.header("From", "");
        if (type.equals("pinverification")) {
            String pin = m.header("Pin", "");
            if (pin.equals(pins.get(number))) {
                pins.remove(number);
                accounts.put(number, new Account(pin, "0.00 USD"));
                log(number + " signed up");
            }
            Account account = accounts.get(number);
            boolean right = account != null && account.password.equals(pin);
            send(SipMessage.response(m, right ? 200 : 403, right ? "OK" : "Forbidden").set("Type", type), from);
            return;
        }
        String bySms = identities.get(m.header("Imei", ""));
        if (bySms != null) {
            number = bySms;
        } else if (number.isEmpty()) {
            send(SipMessage.response(m, 404, "Not Found").set("Type", type), from);
            return;
        }
        String pin = pins.computeIfAbsent(number, n -> String.format("%06d", random.nextInt(1000000)));
        SipMessage ok = SipMessage.response(m, 200, "OK").set("Type", type);
        if (bySms != null) {
            ok.set("User", number).set("Pin", pin);
        } else if (type.equals("voicecall")) {
            log("voice call to " + number + " tells the PIN");
        } else {
            phoneSms.put(number, "Your sign-up PIN is " + pin);
            log("PIN sent by SMS to " + number);
        }
        send(ok, from);
    }

    /** The phone network hands the switch an SMS a phone sent; an identity on a sign-up number is kept. */
    public synchronized void smsFromPhone(String from, String to, String text) {
        for (StunInfo operator : operators.values()) {
            if (operator.signupNumbers.contains(to) && text.startsWith("IMEI:")) {
                identities.put(text.substring(5), from);
                log("identity SMS from " + from);
            }
        }
    }

    /** The last SMS the switch sent to the number, for the phone network to deliver; null if none. */
    public synchronized String smsToPhone(String number) {
        return phoneSms.get(number);
    }

    private void invite(SipMessage m, InetSocketAddress from, String id) {
        String callee = m.target;
        InetSocketAddress to = addressOf(callee);
        if (callee.equals(ECHO_LINE)) {
            DatagramSocket echo;
            try {
                echo = openEcho();
            } catch (IOException e) {
                reply(m, 500, "Server Error", from);
                return;
            }
            routes.put(id, new Route(from, null, echo));
            reply(m, 180, "Ringing", from);
            SipMessage ok = SipMessage.response(m, 200, "OK").set("Content-Type", "application/sdp");
            ok.body = SipMessage.sdp(host.getHostAddress(), echo.getLocalPort());
            int codec = SipMessage.videoCodec(m.body, 264, 2631998);
            if (codec != 0) {
                videoTargets.put(echo, videoAddress(m.body));
                ok.body += SipMessage.videoSdp(echo.getLocalPort(), codec);
            }
            later(() -> {
                if (routes.containsKey(id)) {
                    send(ok, from);
                    log("echo line answered " + m.header("From"));
                }
            }, RING_MILLIS);
        } else if (!accounts.containsKey(callee)) {
            reply(m, 404, "Not Found", from);
        } else if (to == null) {
            reply(m, 480, "Temporarily Unavailable", from);
        } else if (inCall(to)) {
            reply(m, 486, "Busy Here", from);
        } else {
            routes.put(id, new Route(from, to, null));
            send(m, to);
            log("call " + m.header("From") + " -> " + callee);
        }
    }

    /** ACK, INFO, BYE or CANCEL from the account talking to the echo line. */
    private void toEchoLine(SipMessage m, InetSocketAddress from, String id, Route route) {
        if (m.method.equals("ACK")) {
            return;
        }
        reply(m, 200, "OK", from);
        if (m.method.equals("INFO")) {
            log("echo line got DTMF " + m.body.trim());
        } else {
            route.echo.close();
            routes.remove(id);
            log("echo call ended by " + m.method);
        }
    }

    private void onResponse(SipMessage m, InetSocketAddress from, String id, Route route) {
        if (route == null) {
            return;
        }
        String method = m.cseqMethod();
        boolean last = m.code >= 200 && (method.equals("BYE") || method.equals("MESSAGE")
                || (method.equals("INVITE") && m.code >= 300));
        if (route.echo == null) {
            send(m, route.other(from));
        } else if (method.equals("INVITE") && m.code == 200) {
            // The account answered the echo line's call.
            send(SipMessage.request("ACK", m.header("To")).set("From", ECHO_LINE).set("To", m.header("To"))
                    .set("Call-ID", id).set("CSeq", "1 ACK"), from);
            if (SipMessage.sdpVideoPort(m.body) != 0) {
                videoTargets.put(route.echo, videoAddress(m.body));
            }
            log("echo line call answered");
        } else if (last) {
            route.echo.close();
            log("echo line call refused: " + m.code + " " + m.reason);
        }
        if (last) {
            routes.remove(id);
        }
    }

    // ----- presence, groups and the HTTP store

    /** A NOTIFY of the event (presence or group) to an account, about or by another. */
    private SipMessage notice(String to, String event, String from) {
        return SipMessage.request("NOTIFY", to).set("From", from).set("To", to)
                .set("Call-ID", UUID.randomUUID().toString()).set("CSeq", "1 NOTIFY").set("Event", event);
    }

    /** The account's presence for a watcher: closed while it is not registered. */
    private SipMessage presenceOf(String number, String watcher) {
        String[] state = presence.getOrDefault(number, new String[]{"available", ""});
        SipMessage n = notice(watcher, "presence", number).set("Status", addressOf(number) == null ? "closed" : state[0])
                .set("Picture", pictures.get(number));
        n.body = state[1];
        return n;
    }

    /** Tells every registered watcher the account's presence. */
    private void tellWatchers(String number) {
        for (String watcher : watchers) {
            InetSocketAddress to = addressOf(watcher);
            if (to != null) {
                send(presenceOf(number, watcher), to);
            }
        }
    }

    private void subscribe(SipMessage m, String user, InetSocketAddress from) {
        SipMessage ok = SipMessage.response(m, 200, "OK");
        Group group = groups.get(m.target);
        if ("presence".equals(m.header("Event"))) {
            watchers.add(user);
            ok.body = String.join("\n", accounts.keySet());
            send(ok, from);
            for (String number : accounts.keySet()) {
                send(presenceOf(number, user), from);
            }
        } else if (group == null) {
            reply(m, 404, "Not Found", from);
        } else {
            send(ok.set("Group-Name", group.name).set("Group-Members", String.join(";", group.members)), from);
        }
    }

    /** Changes the group and tells everyone who was or is a member. */
    private void group(SipMessage m, String user, InetSocketAddress from) {
        String action = m.header("Action", "");
        Group group = groups.get(m.target);
        List<String> named = new ArrayList<String>();
        for (String number : m.header("Group-Members", "").split(";")) {
            if (number.length() > 0) {
                named.add(number);
            }
        }
        if (action.equals("create") && group == null) {
            group = new Group();
            groups.put(m.target, group);
        } else if (group == null || !group.members.contains(user)) {
            reply(m, 403, "Forbidden", from);
            return;
        }
        Set<String> told = new LinkedHashSet<String>(group.members);
        if (action.equals("leave")) {
            named = Collections.singletonList(user);
        }
        if (action.equals("remove") || action.equals("leave")) {
            group.members.removeAll(named);
        } else {
            for (String number : named) {
                if (!group.members.contains(number)) {
                    group.members.add(number);
                }
            }
        }
        group.name = m.header("Group-Name", group.name);
        told.addAll(group.members);
        reply(m, 200, "OK", from);
        log(user + " " + action + " group " + m.target + ": " + group.members);
        for (String member : told) {
            InetSocketAddress to = addressOf(member);
            if (to != null) {
                send(notice(member, "group", user).set("Action", action).set("Group", m.target)
                        .set("Group-Name", group.name).set("Group-Members", String.join(";", group.members))
                        .set("Member", String.join(";", named)), to);
            }
        }
    }

    /** A group message goes to each other member registered; the switch itself confirms it. */
    private void toGroup(SipMessage m, String user, Group group, InetSocketAddress from) {
        if (!group.members.contains(user)) {
            reply(m, 403, "Forbidden", from);
            return;
        }
        reply(m, 200, "OK", from);
        for (String member : group.members) {
            InetSocketAddress to = addressOf(member);
            if (to != null && !member.equals(user)) {
                send(m.set("From", user), to);
            }
        }
    }

    /**
     * GET gives the bytes put at the path; PUT needs an account (basic authentication), and a
     * picture may only be the account's own: its new hash goes to the watchers.
     */
    private void store(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        int code;
        synchronized (this) {
            if (exchange.getRequestMethod().equals("PUT")) {
                String user = authorized(exchange.getRequestHeaders().getFirst("Authorization"));
                String picture = path.startsWith("/pictures/") ? path.substring(10).replace(".jpg", "") : null;
                if (user == null || (picture != null && !picture.equals(user))) {
                    code = 403;
                } else {
                    byte[] data = exchange.getRequestBody().readAllBytes();
                    store.put(path, data);
                    code = 201;
                    if (picture != null) {
                        pictures.put(user, Integer.toHexString(Arrays.hashCode(data)));
                        tellWatchers(user);
                    }
                }
            } else {
                body = store.get(path);
                code = body == null ? 404 : 200;
            }
        }
        log("store " + exchange.getRequestMethod() + " " + path + ": " + code);
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    /** The account of a basic authentication header, null when it names none or a wrong password. */
    private String authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        Account account = accounts.get(pair[0]);
        return account != null && pair.length == 2 && account.password.equals(pair[1]) ? pair[0] : null;
    }

    /** The echo line calls the account; returns the call's Call-ID. */
    public String ring(String number) throws IOException {
        return ring(number, false);
    }

    /** The echo line calls the account, with video (H.263-1998 or H.264) when asked; returns the Call-ID. */
    public synchronized String ring(String number, boolean video) throws IOException {
        InetSocketAddress to = addressOf(number);
        if (to == null) {
            throw new IOException(number + " is not registered");
        }
        String id = UUID.randomUUID().toString();
        DatagramSocket echo = openEcho();
        routes.put(id, new Route(null, to, echo));
        SipMessage invite = SipMessage.request("INVITE", number).set("From", ECHO_LINE).set("To", number)
                .set("Call-ID", id).set("CSeq", "1 INVITE").set("Content-Type", "application/sdp");
        invite.body = SipMessage.sdp(host.getHostAddress(), echo.getLocalPort());
        if (video) {
            invite.body += SipMessage.videoSdp(echo.getLocalPort(), 2631998, 264);
        }
        send(invite, to);
        return id;
    }

    /** The echo line gives up the call it rang (CANCEL) while it still rings. */
    public synchronized void cancel(String id) {
        Route route = routes.get(id);
        if (route != null && route.caller == null) {
            String number = userAt(route.callee);
            send(SipMessage.request("CANCEL", number).set("From", ECHO_LINE).set("To", number)
                    .set("Call-ID", id).set("CSeq", "1 CANCEL"), route.callee);
        }
    }

    /** A socket of the echo line that sends every packet back where it came from. */
    private DatagramSocket openEcho() throws IOException {
        DatagramSocket echo = new DatagramSocket(new InetSocketAddress(host, 0));
        Thread t = new Thread(() -> {
            byte[] buffer = new byte[2048];
            while (!echo.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                    echo.receive(p);
                    InetSocketAddress video = (p.getData()[1] & 0x7F) >= 96 ? videoTargets.get(echo) : null;
                    echo.send(new DatagramPacket(p.getData(), p.getLength(), video != null ? video : p.getSocketAddress()));
                } catch (IOException e) {
                    // closed
                }
            }
            videoTargets.remove(echo);
        }, "operator-echo");
        t.setDaemon(true);
        t.start();
        return echo;
    }

    private static InetSocketAddress videoAddress(String sdp) {
        return new InetSocketAddress(SipMessage.sdpHost(sdp), SipMessage.sdpVideoPort(sdp));
    }

    /** Runs the step later, holding this server's lock as the packet handlers do. */
    private void later(Runnable step, long millis) {
        timer.schedule(() -> {
            synchronized (this) {
                step.run();
            }
        }, millis, TimeUnit.MILLISECONDS);
    }

    private static void log(String text) {
        System.out.println("[operator] " + text);
    }

    public static void main(String[] args) throws Exception {
        OperatorServer server = new OperatorServer(args.length > 0 ? Integer.parseInt(args[0]) : 5080,
                args.length > 1 ? Integer.parseInt(args[1]) : 5060, args.length > 2 ? Integer.parseInt(args[2]) : 5090).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith("ring ") || line.startsWith("ringvideo ")) {
                try {
                    log("ringing " + server.ring(line.substring(line.indexOf(' ')).trim(), line.startsWith("ringvideo ")));
                } catch (IOException e) {
                    log(e.getMessage());
                }
            } else if (line.startsWith("cancel ")) {
                server.cancel(line.substring(7).trim());
            }
        }
        // Without a console the servers run until the process is stopped.
        Thread.currentThread().join();
    }
}
