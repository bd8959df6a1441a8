/*
 * Drives the app through its screens under Robolectric against an OperatorServer, with a UDP Peer
 * playing the second account. Each test gets a fresh server, Peer and launcher Host from start,
 * and end tears them down in a fixed order. Tests click real views, then either wait on app state
 * through host.runUntil (waitFor) or wait for a SIP message the Peer received (await). Because the
 * Peer answers every request with 200 and keeps everything, assertions can read exactly what the
 * app sent. launch must run after the Peer's registration in tests that need the peer online when
 * the app starts.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.afilechooser.FileChooserActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.ShadowChildActivity;
import com.elvalio.itelmobiledialer.dialer.ShadowSdkSandboxActivityAuthority;
import com.elvalio.itelmobiledialer.phonebook.ContactsFragment;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookContainerActivity;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookTest;
import com.elvalio.itelmobiledialer.phonebook.SubscribedNumbersFragment;
import com.elvalio.itelmobiledialer.presence.CallLogManager;
import com.elvalio.itelmobiledialer.signalling.FileTransfer;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.SipMessage;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.launcher.Host;
import com.elvalio.mobiledialer.z_phone.ninefone.R;
import com.elvalio.stubs.OperatorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Messaging as a user does it, from the launcher against the operator stand-in, with the second
 * account (15550100001) played here through the project's own SipMessage over UDP.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxActivityAuthority.class, ShadowChildActivity.class,
        ShadowChildActivity.Group.class})
public class MessagingTest {

    // ME is the account the app registers as. launch waits until THIRD's stored presence status is
    // 4.
    private static final String ME = "15550100000";
    private static final String PEER = "15550100001";
    private static final String THIRD = "15550100002";
    // Used by the Peer for its REGISTER digest and for its uploads to the file and picture
    // servers.
    private static final String PEER_PASSWORD = "PASSWORD_PLACEHOLDER_2";

    private OperatorServer server;
    private Host host;
    private Peer peer;

    /** The second account: it answers every request with 200, as an app would, and keeps all it gets. */
    final class Peer {
        /**
         * Created without an address; the constructor connects it to the server so send can build
         * packets without one.
         */
        final DatagramSocket socket = new DatagramSocket();
        /**
         * Copy-on-write because the receiver thread appends while the test thread iterates in find
         * and stream.
         */
        final List<SipMessage> received = new CopyOnWriteArrayList<>();

        Peer(int port) throws IOException {
            // Connecting fixes the remote end, which send relies on, since its packets carry no
            // address.
            socket.connect(new InetSocketAddress("127.0.0.1", port));
            Thread t = new Thread(() -> {
                // One buffer is reused for every packet; parse is given the packet length so bytes
                // left over from a longer earlier packet are not read.
                byte[] buffer = new byte[8192];
                // The loop ends after end closes the socket: the blocked receive then throws, the
                // catch swallows it, and isClosed is checked again.
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                        socket.receive(p);
                        SipMessage m = SipMessage.parse(p.getData(), p.getLength());
                        // Requests get a 200 before they are stored; responses are only stored,
                        // for ask to find.
                        if (m.isRequest()) {
                            send(SipMessage.response(m, 200, "OK"));
                        }
                        received.add(m);
                    } catch (IOException e) {
                        // closed
                    }
                }
            });
            // Daemon, so a thread still blocked in receive does not keep the JVM alive.
            t.setDaemon(true);
            t.start();
        }

        /**
         * Each request gets a fresh Call-ID and CSeq 1, the pair ask uses to match its answer.
         */
        SipMessage request(String method, String target) {
            return SipMessage.request(method, target).set("From", PEER).set("To", target)
                    .set("Call-ID", UUID.randomUUID().toString()).set("CSeq", "1 " + method);
        }

        void send(SipMessage m) {
            byte[] data = m.toBytes();
            try {
                socket.send(new DatagramPacket(data, data.length));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }

        /** Sends the request and waits for the switch's final answer. */
        SipMessage ask(SipMessage request) {
            send(request);
            // Only final answers (code 200 or more) count, matched on both Call-ID and CSeq. The
            // authenticated REGISTER reuses the Call-ID but carries CSeq "2 REGISTER", so the
            // stored 401 for "1 REGISTER" does not match its wait.
            return await(m -> m.code >= 200 && request.header("Call-ID").equals(m.header("Call-ID"))
                    && request.header("CSeq").equals(m.header("CSeq")));
        }

        /** Registers (or with 0 unregisters) and watches the app users' presence. */
        void register(int expires) {
            SipMessage r = request("REGISTER", PEER).set("Expires", expires);
            SipMessage answer = ask(r);
            // A 401 carries the nonce in WWW-Authenticate; the retry answers it with
            // SipMessage.digest over the account, nonce and password.
            if (answer.code == 401) {
                String nonce = SipMessage.param(answer.header("WWW-Authenticate"), "nonce");
                answer = ask(r.set("CSeq", "2 REGISTER").set("Authorization", "Digest username=\"" + PEER
                        + "\", nonce=\"" + nonce + "\", response=\"" + SipMessage.digest(PEER, nonce, PEER_PASSWORD) + "\""));
            }
            assertEquals(200, answer.code);
            // Expires 0 unregisters and skips the presence SUBSCRIBE.
            if (expires > 0) {
                assertEquals(200, ask(request("SUBSCRIBE", PEER).set("Event", "presence")).code);
            }
        }

        /**
         * Scans in arrival order and returns the first match, or null when none has arrived.
         */
        SipMessage find(Predicate<SipMessage> condition) {
            for (SipMessage m : received) {
                if (condition.test(m)) {
                    return m;
                }
            }
            return null;
        }
    }

    @Before
    public void start() throws Exception {
        // Ports are read back through getSipPort and getHttpPort instead of being fixed here.
        server = new OperatorServer(0, 0).start();
        peer = new Peer(server.getSipPort());
        host = new Host(null);
        // Contact lookups in the app go to the test's provider registered under the contacts
        // authority.
        Robolectric.setupContentProvider(PhoneBookTest.Contacts.class, ContactsContract.AUTHORITY);
    }

    @After
    public void end() throws InterruptedException {
        // The host stops first; the sleep lets the service's release thread finish before the
        // socket and server go away.
        host.stopAll();
        // The service's release thread clears the provider's static state half a second later.
        Thread.sleep(1000);
        peer.socket.close();
        server.stop();
        // callState is static and outlives the test, so it is put back to READY for the next one.
        SIPProvider.callState = CallState.READY;
    }

    /** Starts the app from the launcher until it is registered and knows the app users. */
    private void launch() {
        // commit writes synchronously, so the provisioning URL is stored before host.launch reads
        // it.
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("provisioning_server", "http://localhost:" + server.getHttpPort()).commit();
        host.launch();
        // Launch is done only when the root screen shows, SIPProvider.registered is set and
        // THIRD's presence status is 4.
        waitFor(() -> host.shown() instanceof RootActivity && SIPProvider.registered
                && database().getPresenceStatus(THIRD) == 4);
    }

    // ----- messaging as a user does it

    @Test
    public void textShowsDeliveredAndOneToAnOfflineAccountFailsUntilItRegistersAgain() {
        // The peer is not registered yet, so the first text must show as failed.
        launch();
        SendMessageActivity chat = chatWith(PEER);
        type(chat, "are you there");
        waitFor(() -> info(chat, "are you there").endsWith(chat.getString(R.string.message_failed)));

        // Registering the peer makes the app resend the failed text, with From set to ME.
        peer.register(300);
        SipMessage resent = await(m -> "MESSAGE".equals(m.method) && m.body.equals("are you there"));
        assertEquals(ME, resent.header("From"));
        waitFor(() -> info(chat, "are you there").endsWith(chat.getString(R.string.message_delivered)));
        type(chat, "hello");
        await(m -> "MESSAGE".equals(m.method) && m.body.equals("hello"));
        waitFor(() -> info(chat, "hello").endsWith(chat.getString(R.string.message_delivered)));
    }

    @Test
    public void statusAndNoteReachTheOtherAccountWhosePresenceShowsInContactsSubscribedNumbersAndChat() {
        // The peer registers before launch so its presence is known when the app starts.
        peer.register(300);
        launch();
        // Tab index 3 is the IM screen, as the cast here shows.
        IMSFragmentActivity ims = (IMSFragmentActivity) tab(3);
        ims.findViewById(R.id.status).performClick();
        host.run(100);
        // The note dialog's view is the EditText itself; its text is saved by the positive button.
        ims.findViewById(R.id.ims_status_layout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("in a meeting");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Picking busy sends a NOTIFY with Status busy and the saved note as its body.
        ims.findViewById(R.id.ims_status_busy_chek).performClick();
        await(m -> "NOTIFY".equals(m.method) && ME.equals(m.header("From")) && "busy".equals(m.header("Status"))
                && m.body.equals("in a meeting"));

        // Tab index 2 is the phone book; both fragments are found anywhere in its fragment tree.
        PhoneBookContainerActivity book = (PhoneBookContainerActivity) tab(2);
        SubscribedNumbersFragment subscribed = fragment(book.getSupportFragmentManager(), SubscribedNumbersFragment.class);
        // The peer's PUBLISH note shows as the second line of its row in the subscribed numbers
        // list.
        publish("away", "at lunch");
        waitFor(() -> rowText(subscribed.getListView(), PEER).equals("at lunch"));
        ContactsFragment contacts = fragment(book.getSupportFragmentManager(), ContactsFragment.class);
        ListView list = (ListView) contacts.getView().findViewById(android.R.id.list);
        // The single contact's callfree icon switches to the in-app drawable.
        waitFor(() -> list.getChildCount() == 1
                && resource((ImageView) list.getChildAt(0).findViewById(R.id.callfree)) == R.drawable.ic_phonebook_inaani);

        SendMessageActivity chat = chatWith(PEER);
        // The chat's state icon follows the peer's last published status, away at this point.
        assertEquals(android.R.drawable.presence_away, resource((ImageView) chat.findViewById(R.id.state)));
        publish("busy", "back soon");
        waitFor(() -> resource((ImageView) chat.findViewById(R.id.state)) == android.R.drawable.presence_busy
                && rowText(subscribed.getListView(), PEER).equals("back soon"));
    }

    @Test
    public void peoplePickerListsTheAppUsersAndMakesAGroupWhoseMembersGetItsMessages() {
        // The group must hold three participants: ME plus PEER and THIRD picked in createGroup.
        peer.register(300);
        launch();
        SendMessageActivity chat = createGroup();
        SipMessage created = await(m -> "NOTIFY".equals(m.method) && "create".equals(m.header("Action")));
        assertEquals("Team", created.header("Group-Name"));
        waitFor(() -> ((TextView) chat.findViewById(R.id.number)).getText().toString().equals("3 participants"));

        type(chat, "hi team");
        SipMessage sent = await(m -> "MESSAGE".equals(m.method) && m.body.equals("hi team"));
        // A group message carries the group id from the create NOTIFY in its Group header.
        assertEquals(created.header("Group"), sent.header("Group"));
        // The reply targets the group id and carries it in Group; the peer waits for the switch's
        // 200.
        SipMessage reply = peer.request("MESSAGE", created.header("Group")).set("Group", created.header("Group"));
        reply.body = "hello all";
        assertEquals(200, peer.ask(reply).code);
        waitFor(() -> info(chat, "hello all").length() > 0);
    }

    @Test
    public void aPickerRowReusedForAnotherContactKeepsTheFirstOnePicked() {
        launch();
        // Tab 3 is the IM screen; its create button opens the people picker.
        tab(3).findViewById(R.id.create_new_button).performClick();
        waitFor(() -> host.shown() instanceof IMSPeopleSelectionActivity);
        IMSPeopleSelectionActivity picker = (IMSPeopleSelectionActivity) host.shown();
        ListView people = (ListView) picker.findViewById(R.id.people_list);
        waitFor(() -> people.getAdapter().getCount() > 1);
        // PEER is checked in a row bound fresh for PEER's position.
        View row = rowOf(people, PEER);
        row.findViewById(R.id.checkBoxSelection).performClick();
        // Scrolling hands the row to another contact.
        people.getAdapter().getView(position(people, THIRD), row, people);
        // Rebinding the same row view for THIRD must leave only PEER selected.
        assertEquals(Arrays.asList(PEER), picker.adapter.getSelectedNumbers());
    }

    @Test
    public void renameRemoveAddAndLeaveReachTheMember() {
        peer.register(300);
        launch();
        SendMessageActivity chat = createGroup();
        String group = await(m -> "create".equals(m.header("Action"))).header("Group");
        // The activity's static groupId must be this group before the group menu actions act on
        // it.
        waitFor(() -> group.equals(SendMessageActivity.groupId));

        chat.findViewById(R.id.textViewChangeGroupName).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Crew");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The rename NOTIFY carries the new name in Group-Name.
        assertEquals("Crew", await(m -> "rename".equals(m.header("Action"))).header("Group-Name"));

        // Removing THIRD sends the remaining members as "PEER;ME" in Group-Members.
        chat.findViewById(R.id.textViewRemovePeople).performClick();
        pick(chat, THIRD);
        assertEquals(PEER + ";" + ME, await(m -> "remove".equals(m.header("Action"))).header("Group-Members"));
        chat.findViewById(R.id.textViewAddPeople).performClick();
        pick(chat, THIRD);
        // Adding THIRD back names only the added member in Member, and the count returns to three.
        assertEquals(THIRD, await(m -> "add".equals(m.header("Action"))).header("Member"));
        waitFor(() -> ((TextView) chat.findViewById(R.id.number)).getText().toString().equals("3 participants"));

        chat.findViewById(R.id.textViewLeaveChat).performClick();
        // Leaving sends ME as Member, sets the stored member status to 0 and closes the chat.
        assertEquals(ME, await(m -> "leave".equals(m.header("Action"))).header("Member"));
        waitFor(() -> database().getMemberStatus(group) == 0 && !(host.shown() instanceof SendMessageActivity));
    }

    @Test
    public void fileAndVoiceNoteGoWithTheirBytesAndAReceivedFileOpens() throws Exception {
        peer.register(300);
        launch();
        SendMessageActivity chat = chatWith(PEER);
        File notes = write(new File(Environment.getExternalStorageDirectory(), "notes.txt"), "minutes");
        // Attachment option 3 opens the file chooser, as the wait below requires.
        chat.openAttachmentOption(3);
        waitFor(() -> host.shown() instanceof FileChooserActivity);
        FileChooserActivity chooser = (FileChooserActivity) host.shown();
        ListView files = chooser.getListView();
        // Clicks every row whose item is "notes.txt"; the chooser's result then goes back to the
        // chat.
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (files.getAdapter().getItem(i).equals("notes.txt")) {
                files.performItemClick(null, i, i);
            }
        }
        returnResult(chooser, chat);
        assertFileSent(chat, "notes.txt", "minutes");

        chat.findViewById(R.id.button_sound).performClick();
        host.run(100);
        AudioRecorderFragment recorder = (AudioRecorderFragment) chat.getSupportFragmentManager()
                .findFragmentByTag("soundrecorderfragment");
        // The touch starts recording; the output file is then overwritten with known bytes, and
        // the release after 1100 ms sends that file.
        touch(recorder.recordButton, MotionEvent.ACTION_DOWN);
        write(recorder.outputFile, "voice");
        host.run(1100);
        touch(recorder.recordButton, MotionEvent.ACTION_UP);
        assertFileSent(chat, recorder.outputFile.getName(), "voice");

        // The peer uploads under its own credentials, then sends the URL in a MESSAGE with the
        // "[file]:" prefix, as the app's own file messages do.
        String url = SIPProvider.getStunInfo().fileServerUrl + "x1/photo.jpg";
        assertTrue(FileTransfer.upload(url, PEER, PEER_PASSWORD, "picture".getBytes(StandardCharsets.UTF_8)));
        SipMessage file = peer.request("MESSAGE", ME);
        file.body = "[file]:" + url;
        peer.send(file);
        waitFor(() -> info(chat, "photo.jpg").endsWith(chat.getString(R.string.ft_receiving_sucessful)));
        // Clicking the attachment starts an external ACTION_VIEW intent whose data path is the
        // downloaded file.
        row(chat, "photo.jpg").findViewById(R.id.chat_attachment).performClick();
        waitFor(() -> !host.external.isEmpty() && Intent.ACTION_VIEW.equals(last(host.external).getAction()));
        assertEquals("picture", read(new File(last(host.external).getData().getPath())));

        // Nothing was uploaded under x2, so the download fails and the bubble shows receiving
        // failed.
        SipMessage lost = peer.request("MESSAGE", ME);
        lost.body = "[file]:" + SIPProvider.getStunInfo().fileServerUrl + "x2/lost.pdf";
        peer.send(lost);
        waitFor(() -> info(chat, "lost.pdf").endsWith(chat.getString(R.string.ft_receiving_failed)));
    }

    @Test
    public void pictureUploadedOnTheStatusPageReachesTheOtherAccountAndTheirsIsDownloaded() throws Exception {
        // The peer's picture, uploaded under profilePictureBaseUrl plus its number and ".jpg",
        // must be downloaded into the file ProfileImageHelper names for PEER.
        peer.register(300);
        launch();
        byte[] theirs = "their picture".getBytes(StandardCharsets.UTF_8);
        assertTrue(FileTransfer.upload(SIPProvider.getStunInfo().profilePictureBaseUrl + PEER + ".jpg", PEER,
                PEER_PASSWORD, theirs));
        File downloaded = ProfileImageHelper.getProfileImageFile(RuntimeEnvironment.getApplication(), PEER);
        // A stored hash marks the download as finished before the file is read.
        waitFor(() -> database().getProfilePictureHash(PEER) != null);
        assertArrayEquals(theirs, FileTransfer.read(downloaded));

        IMSFragmentActivity ims = (IMSFragmentActivity) tab(3);
        ims.findViewById(R.id.status).performClick();
        host.run(100);
        // The upload button starts an external picker; its result is handed back with a file Uri.
        ims.findViewById(R.id.upload_image).performClick();
        waitFor(() -> !host.external.isEmpty());
        File photo = write(new File(Environment.getExternalStorageDirectory(), "me.png"), "my face");
        shadowOf(ims).receiveResult(last(host.external), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // After the upload a NOTIFY from ME carries a Picture header.
        await(m -> "NOTIFY".equals(m.method) && ME.equals(m.header("From")) && m.header("Picture") != null);
        File mine = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mine.jpg");
        assertTrue(FileTransfer.download(SIPProvider.getStunInfo().profilePictureBaseUrl + ME + ".jpg", mine));
        // getProfileImageFile with null gives the app's own picture file, which must match what
        // the server now holds for ME.
        assertArrayEquals(FileTransfer.read(ProfileImageHelper.getProfileImageFile(ims, null)), FileTransfer.read(mine));
    }

    @Test
    public void forwardThenBackLeavesTheFirstChatWithItsOwnConversation() {
        peer.register(300);
        launch();
        SendMessageActivity group = createGroup();
        String id = await(m -> "create".equals(m.header("Action"))).header("Group");
        waitFor(() -> id.equals(SendMessageActivity.groupId));
        type(group, "for the crew");
        waitFor(() -> info(group, "for the crew").endsWith(group.getString(R.string.message_delivered)));
        forwardToPeerAndBack(group, "for the crew");
        waitFor(() -> info(group, "for the crew").length() > 0);
        type(group, "back in the group");
        SipMessage m = await(x -> "back in the group".equals(x.body));
        // After the forward, the group message still carries the group id and a member list with
        // THIRD.
        assertEquals(id, m.header("Group"));
        assertTrue(m.header("Group-Members").contains(THIRD));
        waitFor(() -> info(group, "back in the group").endsWith(group.getString(R.string.message_delivered)));
        group.onBackPressed();
        waitFor(() -> host.shown() instanceof RootActivity);

        SendMessageActivity chat = chatWith(PEER);
        type(chat, "pass it on");
        waitFor(() -> info(chat, "pass it on").endsWith(chat.getString(R.string.message_delivered)));
        forwardToPeerAndBack(chat, "pass it on");
        type(chat, "still here");
        // After returning, plain messages still go to PEER.
        assertEquals(PEER, await(x -> "still here".equals(x.body)).target);
    }

    // ----- rules the messaging rests on

    @Test
    public void groupFirstSeenThroughAMessageTakesItsStatusFromTheSwitchAndRemovalEndsSending() {
        // The peer creates the group at the switch before the app starts, so the app first learns
        // of it through a message.
        peer.register(300);
        SipMessage create = peer.request("GROUP", "g-peer").set("Action", "create").set("Group-Name", "Peers")
                .set("Group-Members", PEER + ";" + ME);
        assertEquals(200, peer.ask(create).code);
        launch();
        SipMessage hello = peer.request("MESSAGE", "g-peer").set("Group", "g-peer");
        hello.body = "welcome";
        peer.send(hello);
        // The first message makes the app store the group with status 1 and the name from the
        // switch, and mark ME as a member.
        waitFor(() -> database().getGroupStatus("g-peer") == 1 && "Peers".equals(database().getGroupName("g-peer")));
        assertEquals(1, database().getMemberStatus("g-peer"));

        // Removing ME at the switch sets the stored member status to 0.
        assertEquals(200, peer.ask(peer.request("GROUP", "g-peer").set("Action", "remove").set("Group-Members", ME)).code);
        waitFor(() -> database().getMemberStatus("g-peer") == 0);
        IMSFragmentActivity ims = (IMSFragmentActivity) tab(3);
        ListView groups = ims.groupMessagesFragment.historyList;
        waitFor(() -> groups.getAdapter() != null && groups.getAdapter().getCount() == 1);
        groups.getAdapter().getView(0, null, groups).findViewById(R.id.pcl_content).performClick();
        waitFor(() -> host.shown() instanceof SendMessageActivity);
        SendMessageActivity chat = (SendMessageActivity) host.shown();
        // For a removed member the chat hides its sending layout and shows the removal notice.
        assertEquals(View.GONE, chat.findViewById(R.id.message_sending_layout).getVisibility());
        waitFor(() -> info(chat, PEER + " has removed you from the group").length() > 0);
    }

    // ----- helpers

    private CallLogManager database() {
        // The same database instance the app writes to, reached through the application context.
        return CallLogManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private void waitFor(BooleanSupplier condition) {
        // Fails the test when host.runUntil reports the condition was not met.
        assertTrue(host.runUntil(condition));
    }

    private SipMessage await(Predicate<SipMessage> condition) {
        // Returns the earliest matching message, so a condition must be narrow enough not to match
        // an older one.
        waitFor(() -> peer.find(condition) != null);
        return peer.find(condition);
    }

    private void publish(String status, String note) {
        // A presence PUBLISH from the peer: status in the Status header, note as the body,
        // answered 200.
        SipMessage m = peer.request("PUBLISH", PEER).set("Event", "presence").set("Status", status);
        m.body = note;
        assertEquals(200, peer.ask(m).code);
    }

    /** Opens a main-screen tab and gives its screen. */
    private Activity tab(int index) {
        // Clicks the child of root_tabs at that index, runs the host 100 ms, and returns the
        // screen the local activity manager now holds.
        RootActivity root = (RootActivity) host.shown();
        ((ViewGroup) root.findViewById(R.id.root_tabs)).getChildAt(index).performClick();
        host.run(100);
        return root.getLocalActivityManager().getCurrentActivity();
    }

    /** The chat the contact details' IM button opens. */
    private SendMessageActivity chatWith(String number) {
        // The same local broadcast the contact screen sends, with the number in the startims
        // extra.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("startims", number));
        waitFor(() -> host.shown() instanceof SendMessageActivity);
        return (SendMessageActivity) host.shown();
    }

    /** "New" on the messages tab: both other app users picked, the group named "Team". */
    private SendMessageActivity createGroup() {
        // The group name is typed before picking, since picking finishes the picker.
        IMSFragmentActivity ims = (IMSFragmentActivity) tab(3);
        ims.findViewById(R.id.create_new_button).performClick();
        waitFor(() -> host.shown() instanceof IMSPeopleSelectionActivity);
        ((EditText) host.shown().findViewById(R.id.group_name_input)).setText("Team");
        pick(ims, PEER, THIRD);
        waitFor(() -> host.shown() instanceof SendMessageActivity);
        return (SendMessageActivity) host.shown();
    }

    /** Checks the numbers in the people picker, done, and hands its result to the screen that asked. */
    private void pick(Activity asker, String... numbers) {
        // Rows are bound fresh for each number's position and their checkboxes clicked; onDone
        // then finishes the picker.
        waitFor(() -> host.shown() instanceof IMSPeopleSelectionActivity);
        IMSPeopleSelectionActivity picker = (IMSPeopleSelectionActivity) host.shown();
        ListView people = (ListView) picker.findViewById(R.id.people_list);
        waitFor(() -> people.getAdapter().getCount() > 0);
        for (String number : numbers) {
            rowOf(people, number).findViewById(R.id.checkBoxSelection).performClick();
        }
        picker.onDone(null);
        returnResult(picker, asker);
    }

    /** The system's part: once the screen is closed, its result goes to the screen that asked. */
    private void returnResult(Activity finished, Activity asker) {
        // Waits until the finished screen is no longer shown, then delivers its launch intent,
        // result code and result intent to the asker.
        waitFor(() -> host.shown() != finished);
        shadowOf(asker).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** Forwards the chat's newest bubble to the picked contact (PEER), sends it there, then Back. */
    private void forwardToPeerAndBack(SendMessageActivity chat, String text) {
        // Long-presses the bubble in the last visible row, which the caller has just sent or seen,
        // and picks Forward in the popup.
        ListView list = (ListView) chat.findViewById(R.id.message_list);
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.chat_bubble).performLongClick();
        chat.attachmentPopup.getContentView().findViewById(R.id.im_popup_me_forward_textview).performClick();
        waitFor(() -> !host.external.isEmpty());
        // The contact picker's result is a Contacts URI from the test provider; the asserts below
        // require the forward to go to PEER.
        shadowOf(chat).receiveResult(last(host.external), Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        waitFor(() -> host.shown() instanceof SendMessageActivity && host.shown() != chat);
        SendMessageActivity forward = (SendMessageActivity) host.shown();
        assertEquals(View.VISIBLE, forward.findViewById(R.id.button_send).getVisibility());
        // Counts earlier copies of the text so the wait expects exactly one more; with "pass it
        // on" already delivered once, it waits for 2.
        long sent = peer.received.stream().filter(m -> text.equals(m.body)).count();
        forward.findViewById(R.id.button_send).performClick();
        waitFor(() -> peer.received.stream().filter(m -> text.equals(m.body)).count() == sent + 1);
        // reduce keeps the last match, the forwarded copy.
        SipMessage one = peer.received.stream().filter(m -> text.equals(m.body)).reduce((a, b) -> b).get();
        assertEquals(PEER, one.target);
        // A forward from a group still goes one-to-one, without a Group header.
        assertEquals(null, one.header("Group"));
        forward.onBackPressed();
        waitFor(() -> host.shown() == chat);
    }

    private void type(SendMessageActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.message_out)).setText(text);
        chat.findViewById(R.id.button_send).performClick();
    }

    private void assertFileSent(SendMessageActivity chat, String name, String content) throws IOException {
        // File messages carry "[file]:" followed by an http URL ending in the file name.
        SipMessage m = await(x -> "MESSAGE".equals(x.method) && x.body.startsWith("[file]:http") && x.body.endsWith(name));
        File copy = File.createTempFile("received", null);
        // substring(7) drops the seven characters of "[file]:", leaving the URL to download.
        assertTrue(FileTransfer.download(m.body.substring(7), copy));
        assertEquals(content, read(copy));
        waitFor(() -> info(chat, name).endsWith(chat.getString(R.string.ft_sending_successful)));
    }

    /** The chat's bubble of that text, bound afresh; null when there is none. */
    private static View row(SendMessageActivity chat, String text) {
        // Each position is bound afresh with no recycled view, so bubbles scrolled out of sight
        // are found too; the first exact chat_text match wins.
        ListView list = (ListView) chat.findViewById(R.id.message_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.chat_text)).getText().toString().equals(text)) {
                return row;
            }
        }
        return null;
    }

    /** The time and state under the bubble, "" when there is no such bubble. */
    private static String info(SendMessageActivity chat, String text) {
        View row = row(chat, text);
        return row == null ? "" : ((TextView) row.findViewById(R.id.chat_info)).getText().toString();
    }

    private static View rowOf(ListView list, String number) {
        // Throws through position when the number is not listed.
        return list.getAdapter().getView(position(list, number), null, list);
    }

    private static int position(ListView list, String number) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter items are cursors; the row is matched on the "number" column, and a
            // missing number fails the test.
            android.database.Cursor c = (android.database.Cursor) list.getAdapter().getItem(i);
            if (c.getString(c.getColumnIndex("number")).equals(number)) {
                return i;
            }
        }
        throw new AssertionError(number + " not listed");
    }

    /** The second line of the list's row of that number, "" when it has none. */
    private static String rowText(ListView list, String number) {
        // Matches the number against text1 and returns text2 from the same row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(android.R.id.text1)).getText().toString().equals(number)) {
                return ((TextView) row.findViewById(android.R.id.text2)).getText().toString();
            }
        }
        return "";
    }

    private static <T> T fragment(FragmentManager manager, Class<T> type) {
        // Searches depth first through each fragment's child manager and returns the first
        // instance of the type, or null.
        for (Fragment f : manager.getFragments()) {
            T found = type.isInstance(f) ? type.cast(f) : fragment(f.getChildFragmentManager(), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static int resource(ImageView view) {
        // The drawable's resource id as recorded by its Robolectric shadow.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // A single event at the current uptime, with down time equal to event time, at 0,0 and no
        // meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
    }

    private static Intent last(List<Intent> intents) {
        // Callers wait for a non-empty list first; an empty one throws.
        return intents.get(intents.size() - 1);
    }

    private static File write(File file, String text) throws IOException {
        // Creates missing parent folders and overwrites the file with the text's UTF-8 bytes.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private static String read(File file) {
        // Decodes the bytes FileTransfer.read returns as UTF-8.
        return new String(FileTransfer.read(file), StandardCharsets.UTF_8);
    }
}
