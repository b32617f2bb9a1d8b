package com.oblezo.android.pico.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.standin.McastComponent;
import com.oblezo.android.engine.xmpp.standin.Prosody;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.fragments.PicoStartTabFragment.TabItem;
import com.oblezo.android.pico.fragments.XMPPRecentChatsFragment;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.preferences.Prefs2;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The chat screens as the app opens them after a login (main tabs, Robolectric), against Debian's prosody on
 * 127.0.0.1 with the groups' host stand-in and the content-sharing stand-in: the app is alice; bob and carol are
 * other phones (plain Smack clients).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {

    private static final String DOMAIN = "localhost";
    private static Prosody prosody;
    private static McastComponent mcast;

    private final List<XMPPTCPConnection> peers = new ArrayList<XMPPTCPConnection>();

    @Before
    public void hosts() throws Exception {
        if (prosody == null) {
            android.content.Context ctx = RuntimeEnvironment.getApplication();
            String mcastHost = ctx.getString(R.string.xmpp_mcast_host);
            prosody = new Prosody(DOMAIN, mcastHost, Integer.parseInt(ctx.getString(R.string.xmpp_port)), 15347);
            for (String user : new String[]{"alice", "bob", "carol"}) {
                prosody.register(user, DOMAIN, user + "-pw");
            }
            prosody.start();
            mcast = new McastComponent(mcastHost, prosody.componentPort, Prosody.SECRET);
        }
    }

    @AfterClass
    public static void stopHosts() throws Exception {
        if (prosody != null) {
            mcast.stop();
            prosody.stop();
        }
    }

    @After
    public void logout() {
        XMPPAdapter.getInstance().disconnect();
        for (XMPPTCPConnection peer : peers) {
            peer.disconnect();
        }
    }

    /** The login screen the app opens first, the login's result, then the main tabs it opens on the chat tab. */
    private PicoStartTab loginToChatTab() throws Exception {
        PhApp.appInit = false;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent loginIntent = shadowOf(splash).getNextStartedActivity();
        Activity login = Robolectric.buildActivity(
                Class.forName(loginIntent.getComponent().getClassName()).asSubclass(Activity.class), loginIntent).setup().get();
        Prefs2.setString(Prefs2.PF.SIP_USERNAME, "alice");
        Prefs2.setString(Prefs2.PF.SIP_USER_PASS, "alice-pw");
        LoginManager.startMainScreen(login);
        Intent main = shadowOf(login).getNextStartedActivity();
        PicoStartTab tabs = Robolectric.buildActivity(PicoStartTab.class, main).setup().get();
        await("the engine logged in", new Callable<Boolean>() {
            public Boolean call() {
                return XMPPAdapter.getInstance().isConnected();
            }
        });
        tabs.getTabsFragment().selectTab(TabItem.CHAT, null);
        idle();
        return tabs;
    }

    private XMPPTCPConnection peer(String user) throws Exception {
        ProviderManager.removeExtensionProvider("addresses", "http://jabber.org/protocol/address");
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setHost("127.0.0.1").setPort(prosody.c2sPort).setServiceName(DOMAIN)
                .setUsernameAndPassword(user, user + "-pw").setResource("phone")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        DeliveryReceiptManager.getInstanceFor(c).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        c.connect();
        c.login();
        peers.add(c);
        return c;
    }

    private static BlockingQueue<Message> inbox(XMPPTCPConnection c) {
        final BlockingQueue<Message> queue = new LinkedBlockingQueue<Message>();
        c.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) {
                queue.add((Message) stanza);
            }
        }, new StanzaTypeFilter(Message.class));
        return queue;
    }

    private static void send(XMPPTCPConnection from, String to, String body) throws Exception {
        Message m = new Message(to, Message.Type.chat);
        m.setBody(body);
        from.sendStanza(m);
    }

    private static Message nextWithBody(BlockingQueue<Message> inbox) throws InterruptedException {
        while (true) {
            Message m = inbox.poll(30, TimeUnit.SECONDS);
            assertNotNull("no message", m);
            if (m.getBody() != null) {
                return m;
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the engine's threads, running what they post to the screens meanwhile. */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what);
            }
            Thread.sleep(50);
        }
    }

    private static String texts(View row) {
        StringBuilder out = new StringBuilder();
        collect(row, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append('[').append(((TextView) view).getText()).append(']');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The row of a list as its adapter shows it. */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void engineStartsAfterLoginAndRecentChatsListAChatThatArrived() throws Exception {
        XMPPTCPConnection bob = peer("bob");
        PicoStartTab tabs = loginToChatTab();
        assertTrue(tabs.getTabsFragment().getCurrentFragment() instanceof XMPPRecentChatsFragment);
        final ListView list = (ListView) tabs.findViewById(R.id.messages_lv);

        send(bob, "alice@localhost", "hi alice");
        await("the chat listed", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 1 && list.getVisibility() == View.VISIBLE;
            }
        });
        String shown = texts(row(list, 0));
        assertTrue(shown, shown.contains("[bob (1)]") && shown.contains("[hi alice]"));
        assertEquals(View.GONE, tabs.findViewById(R.id.iv_no_list).getVisibility());

        // a tap opens the conversation
        row(list, 0).performClick();
        Intent open = shadowOf(tabs).getNextStartedActivity();
        assertEquals(XMPPConversationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("bob@localhost", open.getStringExtra("JID"));
    }

    /** What a login of alice on another phone left: bob and carol in her roster. */
    private void rosterOfAlice() throws Exception {
        XMPPTCPConnection alice = peer("alice");
        Roster.getInstanceFor(alice).createEntry("bob@localhost", "Bob", null);
        Roster.getInstanceFor(alice).createEntry("carol@localhost", "Carol", null);
        alice.disconnect();
    }

    /** The conversation with bob as the recent-chats row opens it, once bob wrote. */
    private XMPPConversationActivity openChatWithBob(XMPPTCPConnection bob, String text) throws Exception {
        PicoStartTab tabs = loginToChatTab();
        final ListView list = (ListView) tabs.findViewById(R.id.messages_lv);
        send(bob, "alice@localhost", text);
        await("the chat listed", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        row(list, 0).performClick();
        return Robolectric.buildActivity(XMPPConversationActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
    }

    private static ListView bubbles(Activity chat) {
        return (ListView) chat.findViewById(R.id.conversation_listview);
    }

    @Test
    public void conversationSendsAndReceivesWithReceiptAndTyping() throws Exception {
        rosterOfAlice();
        XMPPTCPConnection bob = peer("bob");
        BlockingQueue<Message> bobInbox = inbox(bob);
        final XMPPConversationActivity chat = openChatWithBob(bob, "hi alice");
        final ListView list = bubbles(chat);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(texts(row(list, 0)).contains("[hi alice]"));
        assertEquals(0, XMPPContactsTable.getInstance().getContact("bob@localhost").unread);
        final TextView status = (TextView) chat.getSupportActionBar().getCustomView().findViewById(R.id.status_tv);
        final TextView title = (TextView) chat.getSupportActionBar().getCustomView().findViewById(R.id.conversation_title);
        assertEquals("Bob", title.getText().toString());

        // typing in the field tells bob; the send button sends the text, and bob's receipt marks it delivered
        EditText field = (EditText) chat.findViewById(R.id.conversation_message_et);
        field.setText("hello bob");
        Message typing = bobInbox.poll(30, TimeUnit.SECONDS);
        assertEquals(ChatState.composing, ((ChatStateExtension) typing.getExtension(ChatStateExtension.NAMESPACE)).getChatState());
        chat.findViewById(R.id.conversation_send_btn).performClick();
        assertEquals("", field.getText().toString());
        assertEquals("hello bob", nextWithBody(bobInbox).getBody());
        await("shown delivered", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2
                        && row(list, 1).findViewById(R.id.recived_icon).getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(texts(row(list, 1)).contains("[hello bob]"));

        // bob types: the status line says so; then his text shows
        Message composing = new Message("alice@localhost", Message.Type.chat);
        composing.addExtension(new ChatStateExtension(ChatState.composing));
        bob.sendStanza(composing);
        final String typingText = chat.getString(R.string.typing);
        await("bob typing shown", new Callable<Boolean>() {
            public Boolean call() {
                return typingText.equals(status.getText().toString());
            }
        });
        send(bob, "alice@localhost", "how are you");
        await("reply shown", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 3 && !typingText.equals(status.getText().toString());
            }
        });
        assertTrue(texts(row(list, 2)).contains("[how are you]"));
        assertEquals(0, XMPPContactsTable.getInstance().getContact("bob@localhost").unread);
    }

    @Test
    public void conversationDeletesAndForwardsSelectedMessages() throws Exception {
        rosterOfAlice();
        XMPPTCPConnection bob = peer("bob");
        BlockingQueue<Message> carolInbox = inbox(peer("carol"));
        final XMPPConversationActivity chat = openChatWithBob(bob, "first");
        send(bob, "alice@localhost", "second");
        final ListView list = bubbles(chat);
        await("two messages", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });

        // a long press selects the first; delete removes it
        row(list, 0).performLongClick();
        shadowOf(chat).clickMenuItem(R.id.action_delete);
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(texts(row(list, 0)).contains("[second]"));
        assertEquals(1, XMPPAdapter.getInstance().getMessageList().getConversation("bob@localhost").size());

        // forward: the picker opens without bob; carol is picked and gets the text
        row(list, 0).performLongClick();
        shadowOf(chat).clickMenuItem(R.id.action_transfer);
        Intent pick = shadowOf(chat).getNextStartedActivity();
        assertEquals(XmppSearchContactsListActivity.class.getName(), pick.getComponent().getClassName());
        XmppSearchContactsListActivity picker = Robolectric.buildActivity(XmppSearchContactsListActivity.class, pick).setup().get();
        final ListView contacts = (ListView) picker.findViewById(R.id.listView1);
        View carol = awaitRow(contacts, "Carol");
        assertNull(findRow(contacts, "Bob"));
        carol.performClick();
        assertTrue(picker.isFinishing());
        shadowOf(chat).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("second", nextWithBody(carolInbox).getBody());
        await("the forward stored in carol's chat", new Callable<Boolean>() {
            public Boolean call() {
                return XMPPAdapter.getInstance().getMessageList().getConversation("carol@localhost").size() == 1;
            }
        });
    }

    private static View findRow(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            if (texts(row).contains("[" + text + "]")) {
                return row;
            }
        }
        return null;
    }

    private static View awaitRow(final ListView list, final String text) throws Exception {
        await("row " + text, new Callable<Boolean>() {
            public Boolean call() {
                return findRow(list, text) != null;
            }
        });
        return findRow(list, text);
    }
}
