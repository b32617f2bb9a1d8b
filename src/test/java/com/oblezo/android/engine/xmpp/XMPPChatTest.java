/*
 * Runs XMPPAdapter, the app's chat engine, against a real chat server and McastComponent. Both are
 * started once per class at the host and ports named in the app's resources. Before each test the
 * saved login is set to alice; startApp then goes through SplashActivity and waits until the
 * adapter is connected. Other accounts are plain Smack clients made by peer(), read through
 * blocking inbox polls. Effects inside the app are checked with await, which polls a condition
 * every 50 ms for up to 30 s.
 */
package com.oblezo.android.engine.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.engine.xmpp.messages.XMPPMessageList;
import com.oblezo.android.engine.xmpp.standin.McastComponent;
import com.oblezo.android.engine.xmpp.standin.Prosody;
import com.ixlator.android.cmmsclient.data.CmmsPrefs;
import com.oblezo.android.pico.LoginScreens;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.ShadowSettingsResources;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.contentsharing.CSHandler;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.android.pico.contentsharing.standin.ContentSharingServer;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.xmpp.XMPPPhoneUtils;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import mv.muc.MVMucManager;
import mv.muc.MVMucMessage;
import mv.muc.MVMucRoom;

/**
 * The chat engine from the app's login settings against Debian's prosody on 127.0.0.1 (the chat
 * server, at the app's xmpp_* settings) with the groups' host stand-in: the app logs in as alice; bob
 * and carol are other phones (plain Smack clients).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSettingsResources.class)
public class XMPPChatTest {

    /**
     * The domain every account is registered under; JIDs such as bob@localhost are built on it.
     */
    private static final String DOMAIN = "localhost";
    private static Prosody prosody;
    private static McastComponent mcast;

    /**
     * Every connection peer() opens, so logout can close each one.
     */
    private final List<XMPPTCPConnection> peers = new ArrayList<XMPPTCPConnection>();
    private XMPPAdapter app;

    /** Started by the first test, at the app's settings. */
    private static void startHosts() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // The groups' host name from the app's settings. The chat server is configured with it,
        // and McastComponent connects under it at the server's component port with the shared
        // secret.
        String mcastHost = ctx.getString(R.string.xmpp_mcast_host);
        // The client port comes from R.string.xmpp_port, the same resource the app connects with.
        prosody = new Prosody(DOMAIN, mcastHost, Integer.parseInt(ctx.getString(R.string.xmpp_port)), 15347);
        for (String user : new String[]{"alice", "bob", "carol"}) {
            // Each account's password is its name plus "-pw"; login() saves alice-pw for the app.
            prosody.register(user, DOMAIN, user + "-pw");
        }
        prosody.start();
        mcast = new McastComponent(mcastHost, prosody.componentPort, Prosody.SECRET);
    }

    @AfterClass
    public static void stopHosts() throws Exception {
        // Nothing is stopped if no test ever reached startHosts.
        if (prosody != null) {
            mcast.stop();
            prosody.stop();
        }
    }

    @Before
    public void login() throws Exception {
        // The hosts are started here rather than in a @BeforeClass because they read resources
        // through the application that Robolectric sets up for each test.
        if (prosody == null) {
            startHosts();
        }
        // what the login leaves: the account's user and password
        Prefs2.setString(Prefs2.PF.SIP_USERNAME, "alice");
        Prefs2.setString(Prefs2.PF.SIP_USER_PASS, "alice-pw");
        app = XMPPAdapter.getInstance();
    }

    @After
    public void logout() {
        // The app disconnects before the peers, so the peers are still online while it leaves.
        app.disconnect();
        for (XMPPTCPConnection peer : peers) {
            peer.disconnect();
        }
    }

    /** The other phones are plain Smack clients; they read the group messages' addresses as text. */
    private XMPPTCPConnection peer(String user) throws Exception {
        XMPPTCPConnection c = prosody.connect(user);
        // Kept in the list so logout disconnects it even when the test fails.
        peers.add(c);
        return c;
    }


    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 30 s. The condition is checked before any sleep, so one that is already
        // true returns at once, and an exception it throws ends the wait.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what);
            }
            Thread.sleep(50);
        }
    }

    private static Message nextWithBody(BlockingQueue<Message> inbox) throws InterruptedException {
        while (true) {
            // Stanzas with no body, such as chat states, are skipped by polling again. Each poll
            // waits up to 30 s, and a poll that gets nothing fails the test.
            Message m = inbox.poll(30, TimeUnit.SECONDS);
            assertNotNull("no message", m);
            if (m.getBody() != null) {
                return m;
            }
        }
    }

    /** The app started with the saved login: the launcher's start starts the engine. */
    private void startApp() throws Exception {
        // appInit is reset so each test's splash screen goes through the start-up again.
        PhApp.appInit = false;
        LoginScreens.savedLoginOnThisDevice();
        Robolectric.buildActivity(SplashActivity.class).setup();
        await("login", new Callable<Boolean>() {
            public Boolean call() {
                return app.isConnected();
            }
        });
    }

    @Test
    public void engineStartsAfterLoginAndFillsTheRoster() throws Exception {
        // bob is put on alice's roster from a separate alice connection first, which is closed
        // before the app logs in as alice.
        XMPPTCPConnection other = peer("alice");
        Roster.getInstanceFor(other).createEntry("bob@localhost", "Bob", null);
        other.disconnect();

        startApp();

        assertEquals("alice@localhost", app.getLocalJid());
        // The roster reaches the contacts table only after login, so the test waits for it.
        await("bob in the contacts table", new Callable<Boolean>() {
            public Boolean call() {
                return XMPPContactsTable.getInstance().getContact("bob@localhost") != null;
            }
        });
        assertEquals("Bob", app.getContactRoster().getContact("bob@localhost").getName());
    }

    @Test
    public void textGoesBothWaysWithReceiptAndUnreadCount() throws Exception {
        XMPPTCPConnection bob = peer("bob");
        BlockingQueue<Message> bobInbox = Prosody.inbox(bob);
        startApp();
        final List<String> changed = new ArrayList<String>();
        app.getMessageList().registerMessageListChangedListener(new XMPPMessageList.MessageListChangedListener() {
            @Override
            public void messageListChanged(String jid, boolean added) {
                changed.add(jid);
            }
        });

        // sendMessage returns true when sent. bob must get the body, and the stored message's
        // status must then reach STATUS_DELIVERED.
        assertTrue(app.sendMessage("bob@localhost", "hello bob", false));
        assertEquals("hello bob", nextWithBody(bobInbox).getBody());
        await("delivered", new Callable<Boolean>() {
            public Boolean call() {
                return app.getMessageList().getConversation("bob@localhost").get(0).status == XMPPMessage.STATUS_DELIVERED;
            }
        });

        // bob's client builds a chat-type message to alice's bare JID with Smack.
        Message reply = new Message("alice@localhost", Message.Type.chat);
        reply.setBody("hi alice");
        bob.sendStanza(reply);
        await("reply stored", new Callable<Boolean>() {
            public Boolean call() {
                return app.getMessageList().getConversation("bob@localhost").size() == 2;
            }
        });
        XMPPMessage in = app.getMessageList().getConversation("bob@localhost").get(1);
        assertEquals("hi alice", in.body);
        assertFalse(in.outgoing);
        // Only the incoming message counts as unread, so bob's count is exactly 1.
        assertEquals(1, XMPPContactsTable.getInstance().getContact("bob@localhost").unread);
        assertTrue(XMPPContactsTable.getInstance().getUnreadMessagesCount() >= 1);
        assertTrue(changed.contains("bob@localhost"));
        // bob heads the list ordered by last message, since he has the most recent one.
        assertEquals("bob@localhost", app.getContactRoster().getContactsByLastMessage(null).get(0).getJID());
    }

    @Test
    public void attachmentGoesUpToTheOtherPhoneAndComesBackStoredWithItsContent() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        String endPoint = ctx.getString(R.string.content_sharing_end_point);
        ContentSharingServer server = new ContentSharingServer(endPoint, 64 * 1024);
        try {
            server.addAccount("alice", "alice-pw");
            // the account the CMMS signup left; the content-sharing server where the app's settings point
            new CmmsPrefs(ctx).putString("userName", "alice");
            new CmmsPrefs(ctx).putString("password", "alice-pw");
            ShadowSettingsResources.set(R.string.content_sharing_port, String.valueOf(server.port()));
            XMPPTCPConnection bob = peer("bob");
            BlockingQueue<Message> bobInbox = Prosody.inbox(bob);
            startApp();
            File image = new File(ctx.getCacheDir(), "photo.jpg");
            // Fills 3000 bytes with i*7 wrapped to a byte, e.g. index 40 gives 280, which wraps to
            // 24, so the round-trip check compares varied content.
            byte[] data = new byte[3000];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) (i * 7);
            }
            Files.write(image.toPath(), data);

            // out: the stored message is uploaded, then sent with the content's ids
            long msgId = app.getMessageList().addOutgoingCSTmpMessage("bob@localhost", "look", false, Uri.fromFile(image), ContentType.IMAGE);
            CSHandler.getInstanec().uploadContent(image.getPath(), "bob@localhost", false, "look", msgId, ContentType.IMAGE);
            Message out = nextWithBody(bobInbox);
            assertEquals("look", out.getBody());
            // Reads the extension named "x" in the urn:ixlator:xmpp:oob namespace; its description
            // must be IMAGE and its content id the one stored for msgId.
            ContentSharingMessage oob = (ContentSharingMessage) out.getExtension("x", "urn:ixlator:xmpp:oob");
            assertEquals(ContentType.IMAGE, oob.getDescription());
            assertEquals(XMPPAttachedMessageTable.getInstance().getMessages((int) msgId).contentId, oob.getContentId());

            // in: bob sends the same content back; it is stored as an attached message and fetched
            Message back = new Message("alice@localhost", Message.Type.chat);
            back.setBody("yours");
            // bob sends back the same details, so alice receives a content id the server already
            // holds.
            back.addExtension(new ContentSharingMessage(oob.getContentSharingMessageDetails()));
            bob.sendStanza(back);
            await("attachment fetched", new Callable<Boolean>() {
                public Boolean call() {
                    List<XMPPMessage> chat = app.getMessageList().getConversation("bob@localhost");
                    // Done once the conversation has two messages and the second one's attached
                    // record has a content URI, meaning the fetch is finished.
                    return chat.size() == 2 && XMPPAttachedMessageTable.getInstance().getMessages(chat.get(1).recordId).contentUri != null;
                }
            });
            XMPPMessage in = app.getMessageList().getConversation("bob@localhost").get(1);
            assertTrue(in.isAttached);
            assertEquals(oob.getContentId(), in.getContent().getContentId());
            assertEquals(ContentType.IMAGE, in.getContent().getDescription());
            Uri stored = XMPPAttachedMessageTable.getInstance().getMessages(in.recordId).getContentURI();
            // The fetched file's bytes must equal the uploaded ones.
            assertTrue(java.util.Arrays.equals(data, Files.readAllBytes(new File(stored.getPath()).toPath())));
        } finally {
            server.stop();
        }
    }

    @Test
    public void typingShowsBothWays() throws Exception {
        XMPPTCPConnection bob = peer("bob");
        BlockingQueue<Message> bobInbox = Prosody.inbox(bob);
        startApp();

        app.sendTypingMessage("bob@localhost", true);
        // A plain poll rather than nextWithBody, since a chat-state stanza has no body.
        Message typing = bobInbox.poll(30, TimeUnit.SECONDS);
        assertEquals(ChatState.composing, ((ChatStateExtension) typing.getExtension(ChatStateExtension.NAMESPACE)).getChatState());

        Message composing = new Message("alice@localhost", Message.Type.chat);
        composing.addExtension(new ChatStateExtension(ChatState.composing));
        bob.sendStanza(composing);
        await("bob typing", new Callable<Boolean>() {
            public Boolean call() {
                return app.getContactRoster().isContactTyping("bob@localhost");
            }
        });
        Message paused = new Message("alice@localhost", Message.Type.chat);
        paused.addExtension(new ChatStateExtension(ChatState.paused));
        bob.sendStanza(paused);
        // A paused state from bob must clear the typing flag again.
        await("bob stopped typing", new Callable<Boolean>() {
            public Boolean call() {
                return !app.getContactRoster().isContactTyping("bob@localhost");
            }
        });
    }

    @Test
    public void addedContactAndItsLastSeen() throws Exception {
        final XMPPTCPConnection bob = peer("bob");
        startApp();
        // alice asks for bob's presence; bob's phone accepts
        assertTrue(app.addUser("bob@localhost", "Bob"));
        await("bob's presence seen", new Callable<Boolean>() {
            public Boolean call() {
                // Becomes available once bob's client approves the subscription.
                return Roster.getInstanceFor(app.getConnection()).getPresence("bob@localhost").isAvailable();
            }
        });
        bob.disconnect();
        // After bob disconnects, the app must record a last-seen time above 0 for him.
        await("bob's last seen", new Callable<Boolean>() {
            public Boolean call() {
                return XMPPContactsTable.getInstance().getLastSeen("bob@localhost") > 0;
            }
        });
        LastActivity last = app.getLastActivity("bob@localhost");
        assertNotNull(last);
        assertTrue(last.getIdleTime() >= 0);
    }

    @Test
    public void deleteMessagesAndConversation() throws Exception {
        peer("bob");
        startApp();
        app.sendMessage("bob@localhost", "one", false);
        app.sendMessage("bob@localhost", "two", false);
        // Read straight after the sends with no wait, so both messages must already be stored, in
        // send order.
        List<XMPPMessage> conversation = app.getMessageList().getConversation("bob@localhost");

        // Deleting the first message leaves "two" at index 0.
        app.getMessageList().deleteMessage("bob@localhost", Arrays.asList(conversation.get(0)));
        assertEquals("two", app.getMessageList().getConversation("bob@localhost").get(0).body);

        app.getMessageList().deleteConversation("bob@localhost", false);
        assertTrue(app.getMessageList().getConversation("bob@localhost").isEmpty());
        // The contact must also leave the list ordered by last message.
        for (XMPPContact chat : app.getContactRoster().getContactsByLastMessage(null)) {
            assertFalse(chat.getJID().equals("bob@localhost"));
        }
    }

    @Test
    public void groupCreateInviteMessageAndLeave() throws Exception {
        BlockingQueue<Message> bobInbox = Prosody.inbox(peer("bob"));
        BlockingQueue<Message> carolInbox = Prosody.inbox(peer("carol"));
        startApp();

        // as the recipients' screen does it: create, invite, keep the room
        String group = app.mvMucCreateRoom("Team", null);
        // The invite mixes a bare JID with a bare name; the stored members keep both forms exactly
        // as given.
        assertTrue(app.mvMucInvite(group, Arrays.asList("bob@localhost", "carol")));
        app.putRoom(group, "Team", Arrays.asList("bob@localhost", "carol"));
        // bob's raw stanza carries the MVMucMessage.INVITE marker, and carol's carries the
        // group-invite namespace.
        assertTrue(nextRaw(bobInbox).contains(MVMucMessage.INVITE));
        assertTrue(nextRaw(carolInbox).contains("urn:ixlator:xmpp:mcast:invite"));
        assertEquals(Arrays.asList("bob@localhost", "carol"), XMPPMucsTable.getInstance().getContactsByMuc(group));

        // true as the third argument sends to the group; each member must receive the body.
        assertTrue(app.sendMessage(group, "hello team", true));
        assertEquals("hello team", nextWithBody(bobInbox).getBody());
        assertEquals("hello team", nextWithBody(carolInbox).getBody());

        assertTrue(app.mvMucleaveRoom(group));
        assertTrue(nextRaw(bobInbox).contains(MVMucMessage.LEAVING));

        // phone style: the same participants in any order make the same group
        assertEquals(XMPPPhoneUtils.makeGroup(Arrays.asList("bob@localhost", "carol@localhost")).groupId,
                XMPPPhoneUtils.makeGroup(Arrays.asList("carol", "bob@localhost/phone")).groupId);
    }

    @Test
    public void groupFromAnotherPhone_messageReceiptSubjectLeave() throws Exception {
        XMPPTCPConnection bob = peer("bob");
        BlockingQueue<Message> bobInbox = Prosody.inbox(bob);
        startApp();

        // bob's phone creates a group with alice and carol and writes to it (the group classes leave
        // out their own phone's JID, which is static)
        MVMucManager.setLocalJid("bob@localhost");
        MVMucRoom room = new MVMucRoom("g1", "Friends");
        MVMucMessage invite = room.invite(Arrays.asList("alice@localhost", "carol@localhost"));
        // Group stanzas are addressed to mcast.localhost, the groups' host, rather than to each
        // member.
        invite.setTo("mcast.localhost");
        bob.sendStanza(invite);
        MVMucMessage text = room.message("hi group");
        text.setTo("mcast.localhost");
        bob.sendStanza(text);

        await("group message stored", new Callable<Boolean>() {
            public Boolean call() {
                return app.getMessageList().getConversation("g1").size() == 1;
            }
        });
        XMPPContact group = app.getContactRoster().getContact("g1");
        assertTrue(group.isGroup);
        assertEquals("Friends", group.getName());
        XMPPMessage in = app.getMessageList().getConversation("g1").get(0);
        assertEquals("hi group", in.body);
        assertEquals("bob@localhost", in.contact);
        assertTrue(XMPPMucsTable.getInstance().getContactsByMuc("g1").containsAll(Arrays.asList("bob@localhost", "carol@localhost")));
        // the receipt reaches bob through the groups' host
        String receipt = nextRaw(bobInbox);
        // The receipt must name receipts and carry the id of bob's group message.
        assertTrue(receipt, receipt.contains("urn:xmpp:receipts") && receipt.contains(text.getStanzaId()));

        // bob renames the group, then leaves it (the app's notification of the message set the JID back)
        MVMucManager.setLocalJid("bob@localhost");
        MVMucMessage subject = room.subject("Old friends");
        subject.setTo("mcast.localhost");
        bob.sendStanza(subject);
        MVMucMessage leaving = room.leaving();
        leaving.setTo("mcast.localhost");
        bob.sendStanza(leaving);
        await("bob left", new Callable<Boolean>() {
            public Boolean call() {
                return !XMPPMucsTable.getInstance().getContactsByMuc("g1").contains("bob@localhost");
            }
        });
        // Puts the app's own JID back into the static group setting before the group name is read.
        MVMucManager.setLocalJid(app.getLocalJid());
        assertEquals("Old friends", app.getContactRoster().getContact("g1").getName());
    }

    @Test
    public void nothingIsSentWhenEmptyOrWithoutServer() throws Exception {
        BlockingQueue<Message> bobInbox = Prosody.inbox(peer("bob"));
        startApp();

        // an empty message is not sent
        assertFalse(app.sendMessage("bob@localhost", "   ", false));
        assertTrue(app.getMessageList().getConversation("bob@localhost").isEmpty());
        assertNull(bobInbox.poll(500, TimeUnit.MILLISECONDS));

        // server gone: the message stays, marked failed
        app.disconnect();
        // With the connection gone the send fails, but the message is still stored, at index 0,
        // marked STATUS_FAILED.
        assertFalse(app.sendMessage("bob@localhost", "lost", false));
        assertEquals(XMPPMessage.STATUS_FAILED, app.getMessageList().getConversation("bob@localhost").get(0).status);

        // a wrong password is refused
        Prefs2.setString(Prefs2.PF.SIP_USER_PASS, "wrong");
        // connect uses the password saved in Prefs2 and returns false when the server refuses it.
        assertFalse(app.connect());
    }

    private static String nextRaw(BlockingQueue<Message> inbox) throws InterruptedException {
        Message m = inbox.poll(30, TimeUnit.SECONDS);
        assertNotNull("no message", m);
        // Returns the stanza's XML so tests can look for element names and namespaces that the
        // Smack client doesn't parse into extensions.
        return m.toXML().toString();
    }
}
