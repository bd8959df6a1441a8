package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.text.TextUtils;

import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.presence.ChatMessage;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.sms.NewSMSActivity;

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
            // The new presence (prefs presence_status, presence_note) goes to the switch now, or
            // with the next registration.
            SIPProvider.published = false;
            if (service.sipProvider != null) {
                service.sipProvider.publish();
            }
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
            // The creator is one of the members; the switch tells each of them.
            String[] values = intent.getStringArrayExtra("creategroup");
            group(service.getUsername() + "_" + System.currentTimeMillis(), "create", values[1],
                    values[0] + ";" + service.getUsername());
        } else if (intent.hasExtra("changegroupname")) {
            String[] values = intent.getStringArrayExtra("changegroupname");
            group(values[0], "rename", values[1], null);
        } else if (intent.hasExtra("addgroupmember")) {
            String[] values = intent.getStringArrayExtra("addgroupmember");
            group(values[0], "add", null, values[1]);
        } else if (intent.hasExtra("removegroupmember")) {
            String[] values = intent.getStringArrayExtra("removegroupmember");
            group(values[0], "remove", null, values[1]);
        } else if (intent.hasExtra("leavegroup")) {
            group(intent.getStringExtra("leavegroup"), "leave", null, null);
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
     * and handed to the SIP provider's message sender, whose answer marks its delivery.
     */
    private void send(String number, String groupId, String content) {
        ChatMessage message = new ChatMessage();
        message.number = groupId.length() == 0 ? number : service.getUsername();
        message.groupId = groupId;
        message.content = content;
        message.date = System.currentTimeMillis();
        message.callId = service.getUsername() + "-" + message.date;
        service.saveOutgoingMessage(new Message(message.number, service.getUsername(), content, groupId, "", "",
                message.date, message.callId), content);
        if (service.sipProvider != null) {
            service.handler.post(() -> service.sipProvider.messageSender.send(message));
        }
    }

    /** A change of the group for the switch, which tells the members (see SIPProvider.updateGroup). */
    private void group(String groupId, String action, String name, String members) {
        if (service.sipProvider != null) {
            service.sipProvider.updateGroup(groupId, action, name, members);
        }
    }
}
