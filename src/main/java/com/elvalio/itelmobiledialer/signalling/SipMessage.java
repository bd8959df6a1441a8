package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One message of the app's SIP-style signalling, one per UDP datagram: a request line
 * ("INVITE 15550100001 SIP/2.0") or a status line ("SIP/2.0 200 OK"), "Name: value" header lines,
 * an empty line and the body. The app and the operator stand-in both read and write it here.
 */
public final class SipMessage {

    static final String VERSION = "SIP/2.0";

    /** Request method, null for a response. */
    public final String method;
    /** Request target: a number, or the own number for REGISTER. */
    public final String target;
    /** Status code and reason of a response, 0 and null for a request. */
    public final int code;
    public final String reason;
    public String body = "";
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    private SipMessage(String method, String target, int code, String reason) {
        this.method = method;
        this.target = target;
        this.code = code;
        this.reason = reason;
    }

    public static SipMessage request(String method, String target) {
        return new SipMessage(method, target, 0, null);
    }

    /**
     * A response to the request: it carries the request's From, To, Call-ID, CSeq and Event.
     */
    public static SipMessage response(SipMessage request, int code, String reason) {
        SipMessage m = new SipMessage(null, null, code, reason);
        for (String name : new String[]{"From", "To", "Call-ID", "CSeq", "Event"}) {
            m.set(name, request.header(name));
        }
        return m;
    }

    public boolean isRequest() {
        return method != null;
    }

    /** Sets a header; a null value leaves it out. */
    public SipMessage set(String name, Object value) {
        if (value != null) {
            headers.put(name.toLowerCase(), name + ": " + value);
        }
        return this;
    }

    /** The header's value, or null when the message has none. */
    public String header(String name) {
        String line = headers.get(name.toLowerCase());
        return line == null ? null : line.substring(line.indexOf(':') + 1).trim();
    }

    public String header(String name, String fallback) {
        String value = header(name);
        return value == null ? fallback : value;
    }

    /** The method named in CSeq ("1 INVITE" gives INVITE): what a response answers. */
    public String cseqMethod() {
        String cseq = header("CSeq", "");
        return cseq.substring(cseq.indexOf(' ') + 1).trim();
    }

    public byte[] toBytes() {
        StringBuilder sb = new StringBuilder();
        sb.append(isRequest() ? method + " " + target + " " + VERSION : VERSION + " " + code + " " + reason).append("\r\n");
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        headers.remove("content-length");
        for (String line : headers.values()) {
            sb.append(line).append("\r\n");
        }
        sb.append("Content-Length: ").append(content.length).append("\r\n\r\n");
        byte[] head = sb.toString().getBytes(StandardCharsets.UTF_8);
        byte[] all = new byte[head.length + content.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(content, 0, all, head.length, content.length);
        return all;
    }

    /**
     * Reads a datagram. Throws IllegalArgumentException when it is not a message of this form.
     */
    public static SipMessage parse(byte[] data, int length) {
        String text = new String(data, 0, length, StandardCharsets.UTF_8);
        int end = text.indexOf("\r\n\r\n");
        if (end < 0) {
            throw new IllegalArgumentException("no end of headers");
        }
        String[] lines = text.substring(0, end).split("\r\n");
        String[] first = lines[0].split(" ", 3);
        if (first.length < 3) {
            throw new IllegalArgumentException("bad first line: " + lines[0]);
        }
        SipMessage m;
        if (first[0].equals(VERSION)) {
            try {
                m = new SipMessage(null, null, Integer.parseInt(first[1]), first[2]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad status: " + lines[0]);
            }
        } else if (first[2].equals(VERSION)) {
            m = new SipMessage(first[0], first[1], 0, null);
        } else {
            throw new IllegalArgumentException("bad first line: " + lines[0]);
        }
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon <= 0) {
                throw new IllegalArgumentException("bad header: " + lines[i]);
            }
            m.set(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
        }
        byte[] raw = text.substring(end + 4).getBytes(StandardCharsets.UTF_8);
        int size = Integer.parseInt(m.header("Content-Length", "0"));
        if (size > raw.length) {
            throw new IllegalArgumentException("body shorter than Content-Length");
        }
        m.body = new String(raw, 0, size, StandardCharsets.UTF_8);
        return m;
    }

    /** A parameter of a header such as: Digest nonce="abc", response="..." */
    public static String param(String header, String name) {
        if (header == null) {
            return null;
        }
        Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    /**
     * The answer to a REGISTER challenge: hex MD5 of "user:nonce:password". The password itself
     * never goes over the wire.
     */
    public static String digest(String user, String nonce, String password) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5")
                    .digest((user + ":" + nonce + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The session description of a call: where its G.711 RTP is received. */
    public static String sdp(String host, int port) {
        return "v=0\r\nc=IN IP4 " + host + "\r\nm=audio " + port + " RTP/AVP 0 8\r\n";
    }

    /** The host of a session description, null when it has none. */
    public static String sdpHost(String sdp) {
        Matcher m = Pattern.compile("(?m)^c=IN IP4 (\\S+)").matcher(sdp);
        return m.find() ? m.group(1) : null;
    }

    /** The audio port of a session description, 0 when it has none. */
    public static int sdpPort(String sdp) {
        Matcher m = Pattern.compile("(?m)^m=audio (\\d+)").matcher(sdp);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /**
     * The video part of a session description: where its RTP is received, and the codecs offered,
     * first preferred, or the one answered (264 H.264 or 2631998 H.263-1998).
     */
    public static String videoSdp(int port, int... codecs) {
        StringBuilder media = new StringBuilder("m=video " + port + " RTP/AVP"), maps = new StringBuilder();
        for (int codec : codecs) {
            int type = codec == VideoCallFrameActivity.H264 ? 96 : 97;
            media.append(' ').append(type);
            maps.append("a=rtpmap:").append(type).append(' ').append(codec == VideoCallFrameActivity.H264 ? "H264" : "H263-1998").append("/90000\r\n");
        }
        return media + "\r\n" + maps;
    }

    /** The video port of a session description, 0 when it has none. */
    public static int sdpVideoPort(String sdp) {
        Matcher m = Pattern.compile("(?m)^m=video (\\d+)").matcher(sdp);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /**
     * The codec of a session description's video that is used: the first it lists that is one of
     * the known ones (as videoSdp names them), 0 when none is or it has no video.
     */
    public static int videoCodec(String sdp, int... known) {
        Matcher m = Pattern.compile("(?m)^m=video \\d+ RTP/AVP([ \\d]*)").matcher(sdp);
        for (String type : m.find() ? m.group(1).trim().split(" ") : new String[0]) {
            Matcher map = Pattern.compile("(?m)^a=rtpmap:" + type + " ([^/\\s]+)").matcher(sdp);
            String name = map.find() ? map.group(1) : "";
            for (int codec : known) {
                if (name.equalsIgnoreCase(codec == VideoCallFrameActivity.H264 ? "H264" : "H263-1998")) {
                    return codec;
                }
            }
        }
        return 0;
    }
}
