package com.elvalio.itelmobiledialer.newMessaging;

/**
 * One instant message as it goes over the switch. user is the conversation's number (the
 * recipient of an outgoing message), fromUser the sender; the group fields are empty for a
 * one-to-one message.
 */
public class Message {

    private final String user;
    private final String fromUser;
    private final String msgContent;
    private final String groupId;
    private final String groupName;
    private final String groupMembers;
    private final long timeStamp;
    private final String callID;

    public Message(String user, String fromUser, String msgContent, String groupId, String groupName,
                   String groupMembers, long timeStamp, String callID) {
        this.user = user;
        this.fromUser = fromUser;
        this.msgContent = msgContent;
        this.groupId = groupId;
        this.groupName = groupName;
        this.groupMembers = groupMembers;
        this.timeStamp = timeStamp;
        this.callID = callID;
    }

    public String getUser() {
        return user;
    }

    public String getFromUser() {
        return fromUser;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupMembers() {
        return groupMembers;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public String getCallID() {
        return callID;
    }
}
