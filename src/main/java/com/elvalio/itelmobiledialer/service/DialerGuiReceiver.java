package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.text.TextUtils;

import com.elvalio.itelmobiledialer.presence.ChatMessage;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.sms.NewSMSActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every command the screens send on "com.elvalio.itelmobiledialer.dialerguiintent", one extra
 * key each. Work that talks to the switch runs in order on the service thread; screens and
 * toasts are opened here, on the main thread.
 */
final class DialerGuiReceiver extends BroadcastReceiver {

    final DialerService service;

    DialerGuiReceiver(DialerService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("restart_sip_provider")) {
            service.handler.post(() -> {
                unregister();
                service.registerIfReady();
            });
        } else if (intent.hasExtra("start_registration")) {
            service.handler.post(service::registerIfReady);
        } else if (intent.hasExtra("send_unregister")) {
            service.handler.post(this::unregister);
        } else if (intent.hasExtra("pauseRegistrationAndSendStunRequest")) {
            // Registration with the old operator ends; registering again provisions the new code.
            service.handler.post(() -> {
                unregister();
                service.registerIfReady();
            });
        } else if (intent.hasExtra("requesttype")) {
            // signup, pinverification or voicecall: a request to the switch, whose answer comes
            // back through savePin, onSmsAck, onSignupSuccess or onSignupFailed.
            if (service.sipProvider != null) {
                service.sipProvider.requestSignup(intent.getStringExtra("requesttype"));
            }
        } else if (intent.hasExtra("startcall")) {
            service.placeCall(intent.getStringExtra("startcall"), 0);
        } else if (intent.hasExtra("startvideocall")) {
            service.placeCall(intent.getStringExtra("startvideocall"), 1);
        } else if (intent.hasExtra("startsms")) {
            service.openSmsScreen(intent.getStringExtra("startsms"));
        } else if (intent.hasExtra("startims")) {
            service.openMessageScreen(intent.getStringExtra("startims"));
        } else if (intent.hasExtra("sendsms")) {
            String[] to = intent.getStringArrayExtra("to1");
            Intent sms = new Intent(service, NewSMSActivity.class);
            sms.putExtra("to1", to == null ? intent.getStringExtra("to1") : TextUtils.join(";", to));
            sms.putExtra("compose", intent.getStringExtra("compose"));
            sms.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(sms);
        } else if (intent.hasExtra("send_dtmf")) {
            String digit = intent.getStringExtra("send_dtmf");
            if (digit != null && digit.length() > 0 && service.sipProvider != null) {
                service.handler.post(() -> service.sipProvider.sendDtmf(digit.charAt(0)));
            }
        } else if (intent.hasExtra("from_call")) {
            onCallCommand(intent.getStringExtra("from_call"));
        } else if (intent.hasExtra("changestatus")) {
            // The new presence (prefs presence_status, presence_note) is published with the next
            // registration.
            SIPProvider.published = false;
            service.handler.post(service::registerIfReady);
        } else if (intent.hasExtra("outgoingmessage")) {
            String[] values = intent.getStringArrayExtra("outgoingmessage");
            send(values[0], "", values[1]);
        } else if (intent.hasExtra("outgoinggroupmessage")) {
            String[] values = intent.getStringArrayExtra("outgoinggroupmessage");
            send("", values[0], values[1]);
        } else if (intent.hasExtra("outgoingfile")) {
            String[] values = intent.getStringArrayExtra("outgoingfile");
            send(values[0], "", "[file]:" + values[1]);
        } else if (intent.hasExtra("creategroup")) {
            String[] values = intent.getStringArrayExtra("creategroup");
            createGroup(values[0], values[1]);
        } else if (intent.hasExtra("changegroupname")) {
            String[] values = intent.getStringArrayExtra("changegroupname");
            updateGroup(values[0], values[1], members(values[0]), 13);
            service.notifyGroupName(values[0]);
        } else if (intent.hasExtra("addgroupmember")) {
            String[] values = intent.getStringArrayExtra("addgroupmember");
            List<String> members = members(values[0]);
            for (String number : values[1].split(";")) {
                if (number.length() > 0 && !members.contains(number)) {
                    members.add(number);
                }
            }
            updateGroup(values[0], null, members, 15);
            service.notifyMembersUpdated(values[0]);
        } else if (intent.hasExtra("removegroupmember")) {
            String[] values = intent.getStringArrayExtra("removegroupmember");
            List<String> members = members(values[0]);
            members.removeAll(Arrays.asList(values[1].split(";")));
            updateGroup(values[0], null, members, 19);
            service.notifyMembersUpdated(values[0]);
        }
    }

    /** accept/reject go to the SIP provider; the rest set the call's audio. */
    private void onCallCommand(String command) {
        AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        if ("accept".equals(command)) {
            if (service.sipProvider != null) {
                service.handler.post(() -> service.sipProvider.acceptCall());
            }
        } else if ("reject".equals(command)) {
            if (service.sipProvider != null) {
                service.handler.post(() -> service.sipProvider.rejectCall());
            }
        } else if ("start_mute".equals(command) || "stop_mute".equals(command)) {
            service.setMediaMuted("start_mute".equals(command));
        } else if ("start_speaker".equals(command) || "stop_speaker".equals(command)) {
            audio.setSpeakerphoneOn("start_speaker".equals(command));
        } else if ("start_bluetooth".equals(command)) {
            audio.startBluetoothSco();
            audio.setBluetoothScoOn(true);
        } else if ("stop_bluetooth".equals(command)) {
            audio.setBluetoothScoOn(false);
            audio.stopBluetoothSco();
        } else if ("start_sound".equals(command) || "stop_sound".equals(command)) {
            audio.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    "start_sound".equals(command) ? AudioManager.ADJUST_UNMUTE : AudioManager.ADJUST_MUTE, 0);
        }
    }

    /**
     * Ends the registration and shows the unregistered state (the service keeps running). As in
     * pauseRegistration, the static flags are cleared only once the provider has closed.
     */
    private void unregister() {
        if (service.sipProvider != null) {
            service.sipProvider.stopRegistration();
            service.sipProvider.setRegistrationState(0);
            service.sipProvider.closeConnection();
        }
        service.sendRegistrationImage(false);
        service.sendDisplayStatus(service.getStatusText(2));
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        SIPProvider.registered = false;
        SIPProvider.published = false;
    }

    /**
     * An outgoing message (one-to-one when groupId is empty) is stored as pending (status -1)
     * and handed to the SIP provider's message sender, which reports its delivery.
     */
    private void send(String number, String groupId, String content) {
        ChatMessage message = new ChatMessage();
        message.number = groupId.length() == 0 ? number : service.getUsername();
        message.groupId = groupId;
        message.content = content;
        message.date = System.currentTimeMillis();
        message.type = 0;
        message.read = 1;
        message.status = -1;
        message.callId = service.getUsername() + "-" + message.date;
        if (groupId.length() == 0) {
            service.dbHelper.insertMessage(message);
        } else {
            service.dbHelper.insertGroupMessage(message);
        }
        if (service.sipProvider != null) {
            service.handler.post(() -> service.sipProvider.messageSender.send(message));
        }
    }

    /**
     * A new group made by the user: stored and announced as created, then subscribed on the
     * switch. Its name and members travel with its messages.
     */
    private void createGroup(String members, String name) {
        String groupId = service.getUsername() + "_" + System.currentTimeMillis();
        service.onGroupCreated(service.getUsername(), String.valueOf(System.currentTimeMillis()), groupId, name,
                members, 1);
        if (service.sipProvider != null) {
            service.handler.post(() -> service.sipProvider.subscribeGroup(groupId));
        }
    }

    private List<String> members(String groupId) {
        return new ArrayList<String>(Arrays.asList(service.dbHelper.getGroupMembers(groupId)));
    }

    /** Rewrites the group (name null keeps it) and records the event's text (status code). */
    private void updateGroup(String groupId, String name, List<String> members, int statusCode) {
        service.onGroupUpdated(groupId, name != null ? name : service.dbHelper.getGroupName(groupId),
                TextUtils.join(";", members), service.dbHelper.getGroupStatus(groupId),
                service.dbHelper.getMemberStatus(groupId));
        service.dbHelper.insertGroupNotification(String.valueOf(System.currentTimeMillis()), groupId,
                service.getStatusText(statusCode));
    }
}
