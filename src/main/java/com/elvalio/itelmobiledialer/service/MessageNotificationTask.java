package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.util.ContactUtils;

/**
 * Shows the notification of the last incoming message on the service thread: the sender's
 * contact name (or number) as title, the text as content.
 */
final class MessageNotificationTask implements Runnable {

    final DialerService service;
    private String number;
    private String content;
    private String groupId;

    MessageNotificationTask(DialerService service) {
        this.service = service;
    }

    synchronized void setMessage(String number, String content, String groupId) {
        this.number = number;
        this.content = content;
        this.groupId = groupId;
    }

    @Override
    public synchronized void run() {
        String name = ContactUtils.getContactName(service, number);
        service.showNotification(name != null ? name : number, content, groupId);
    }
}
