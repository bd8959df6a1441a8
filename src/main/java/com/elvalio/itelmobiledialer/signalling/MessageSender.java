package com.elvalio.itelmobiledialer.signalling;

import android.net.Uri;
import android.text.TextUtils;

import com.elvalio.itelmobiledialer.presence.CallLogManager;
import com.elvalio.itelmobiledialer.presence.ChatMessage;

import java.io.File;

/**
 * Sends instant messages to the switch as MESSAGE requests, off the caller's thread. A group
 * message goes to the group id and names it in a Group header, with its name and members. A
 * local file ("[file]:" and its path) is first put in the operator's file store; the message then
 * names it there.
 */
public final class MessageSender {

    final SIPProvider provider;

    MessageSender(SIPProvider provider) {
        this.provider = provider;
    }

    public void send(ChatMessage message) {
        boolean group = message.groupId != null && message.groupId.length() > 0;
        String target = group ? message.groupId : message.number;
        CallLogManager database = CallLogManager.getInstance(provider.service);
        SipMessage m = SipMessage.request("MESSAGE", target)
                .set("To", target)
                .set("Call-ID", message.callId != null ? message.callId : SIPProvider.newId())
                .set("CSeq", "1 MESSAGE")
                .set("Timestamp", message.date)
                .set("Group", group ? message.groupId : null)
                .set("Group-Name", group ? database.getGroupName(message.groupId) : null)
                .set("Group-Members", group ? TextUtils.join(";", database.getGroupMembers(message.groupId)) : null)
                .set("Content-Type", "text/plain");
        m.body = message.content;
        Runnable send = () -> {
            if (SIPProvider.registered) {
                provider.send(m.set("From", provider.service.getUsername()));
            }
        };
        if (!message.content.startsWith("[file]:/")) {
            provider.post(send);
            return;
        }
        new Thread(() -> {
            File file = new File(message.content.substring(7));
            String url = SIPProvider.getStunInfo().fileServerUrl + Uri.encode(m.header("Call-ID")) + "/"
                    + Uri.encode(file.getName());
            byte[] data = FileTransfer.read(file);
            if (data != null && FileTransfer.upload(url, provider.service.getUsername(),
                    provider.service.getPassword(), data)) {
                m.body = "[file]:" + url;
                provider.post(send);
            } else {
                database.updateDeliveryStatus(m.header("Call-ID"), 404);
            }
        }, "file-upload").start();
    }
}
