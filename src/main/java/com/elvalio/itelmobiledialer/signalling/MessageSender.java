package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.presence.ChatMessage;

/**
 * Sends instant messages to the switch as MESSAGE requests, off the caller's thread. A group
 * message goes to the group id and names it in a Group header.
 */
public final class MessageSender {

    final SIPProvider provider;

    MessageSender(SIPProvider provider) {
        this.provider = provider;
    }

    public void send(ChatMessage message) {
        boolean group = message.groupId != null && message.groupId.length() > 0;
        String target = group ? message.groupId : message.number;
        SipMessage m = SipMessage.request("MESSAGE", target)
                .set("To", target)
                .set("Call-ID", message.callId != null ? message.callId : SIPProvider.newId())
                .set("CSeq", "1 MESSAGE")
                .set("Timestamp", message.date)
                .set("Group", group ? message.groupId : null)
                .set("Content-Type", "text/plain");
        m.body = message.content;
        provider.post(() -> {
            if (SIPProvider.registered) {
                provider.send(m.set("From", provider.service.getUsername()));
            }
        });
    }
}
