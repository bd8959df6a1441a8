/*
 * Pure unit tests of SipMessage and StunInfo that need no Android runtime. Messages are built,
 * turned into bytes and parsed back through wire. The text helpers for digest challenges and
 * session descriptions are checked as pairs that must agree.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class SipMessageTest {

    private static SipMessage wire(SipMessage m) {
        byte[] bytes = m.toBytes();
        // parse takes an explicit length, so a buffer bigger than the datagram can be passed along
        // with the count of bytes actually received.
        return SipMessage.parse(bytes, bytes.length);
    }

    @Test
    public void requestAndResponseSurviveTheWire() {
        SipMessage m = SipMessage.request("MESSAGE", "15550100001").set("From", "15550100000")
                .set("Call-ID", "c1").set("CSeq", "7 MESSAGE");
        // The body holds a non-ASCII character and a CRLF CRLF pair, the same sequence that ends
        // the headers, yet must come back unchanged.
        m.body = "h\u00e9llo\r\n\r\nworld";
        SipMessage back = wire(m);
        assertEquals("MESSAGE", back.method);
        assertEquals("15550100001", back.target);
        // Header lookup ignores case: set as From, read back as from.
        assertEquals("15550100000", back.header("from"));
        assertEquals(m.body, back.body);

        // A response built from the parsed request keeps its Call-ID, and cseqMethod returns the
        // method part of "7 MESSAGE".
        SipMessage answer = wire(SipMessage.response(back, 404, "Not Found"));
        assertFalse(answer.isRequest());
        assertEquals(404, answer.code);
        assertEquals("Not Found", answer.reason);
        assertEquals("c1", answer.header("Call-ID"));
        assertEquals("MESSAGE", answer.cseqMethod());
    }

    @Test
    public void malformedDatagramsAreRejected() {
        // Each text must throw IllegalArgumentException. The four cases are: no valid start line,
        // a header without a colon, a non-numeric status code, and a Content-Length of 10 with
        // only five body bytes.
        for (String text : new String[]{"hello", "INVITE 1 SIP/2.0\r\nno colon\r\n\r\n", "SIP/2.0 abc OK\r\n\r\n",
                "INVITE 1 SIP/2.0\r\nContent-Length: 10\r\n\r\nshort"}) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            assertThrows(text, IllegalArgumentException.class, () -> SipMessage.parse(bytes, bytes.length));
        }
    }

    @Test
    public void challengeAndSessionDescription() {
        String nonce = SipMessage.param("Digest nonce=\"n1\", x=\"y\"", "nonce");
        assertEquals("n1", nonce);
        // The digest must change when only the password changes or only the nonce changes.
        assertNotEquals(SipMessage.digest("u", nonce, "pw"), SipMessage.digest("u", nonce, "pw2"));
        assertNotEquals(SipMessage.digest("u", nonce, "pw"), SipMessage.digest("u", "n2", "pw"));

        // The session description must give back the host and port it was built from.
        String sdp = SipMessage.sdp("10.0.0.7", 40002);
        assertEquals("10.0.0.7", SipMessage.sdpHost(sdp));
        assertEquals(40002, SipMessage.sdpPort(sdp));
    }

    @Test
    public void operatorSettingsSurviveTheProvisioningReply() {
        StunInfo info = new StunInfo();
        info.IM = true;
        info.switchPort = 5060;
        info.country.add("Korea, Republic of");
        info.country.add("Chad");
        // An unknown key appended to the lines must be ignored. Fields never set keep their
        // defaults: VOIP false, no access numbers and an empty default language. A country name
        // containing a comma must still come back as one entry, in order.
        StunInfo back = StunInfo.fromLines(info.toLines() + "somethingNew=1\n");
        assertTrue(back.IM);
        assertFalse(back.VOIP);
        assertEquals(5060, back.switchPort);
        assertEquals(info.country, back.country);
        assertTrue(back.accessNumbers.isEmpty());
        assertEquals("", back.defaultLanguage);
    }
}
