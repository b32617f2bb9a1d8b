/*
 * Logs the app in as alice against a local Prosody server with a multicast component for groups,
 * then drives the main tabs and chat screens. Meanwhile bob and carol, connected as plain Smack
 * clients, send stanzas and read what the app sends through their inboxes. The server is started
 * once, with the three accounts registered, and kept in static fields for the following tests.
 * Each test closes the screens it opened in reverse order, clears the login result, and
 * disconnects the engine and its peers. The engine works on its own threads, so every wait idles
 * the main looper in a loop until a condition holds or 30 seconds pass.
 */
package com.oblezo.android.pico.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.data.CmmsPrefs;
import com.oblezo.android.engine.xmpp.ContentSharingMessage;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.standin.McastComponent;
import com.oblezo.android.engine.xmpp.standin.Prosody;
import com.oblezo.android.pico.Finger;
import com.oblezo.android.pico.LoginScreens;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.android.pico.contentsharing.standin.ContentSharingServer;
import com.oblezo.android.pico.fragments.PicoStartTabFragment.TabItem;
import com.oblezo.android.pico.fragments.XMPPRecentChatsFragment;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs2;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientAttribute;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

import mv.muc.MVMucManager;
import mv.muc.MVMucMessage;
import mv.muc.MVMucRoom;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The chat screens as the app opens them after a login (main tabs, Robolectric), against Debian's prosody on
 * 127.0.0.1 with the groups' host stand-in and the content-sharing stand-in: the app is alice; bob and carol are
 * other phones (plain Smack clients).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {

    /**
     * Server domain and the part after "@" of every address in the tests, as in alice@localhost.
     */
    private static final String DOMAIN = "localhost";
    /**
     * Created by the first test and kept for the rest. The test that stops the server sets it back
     * to null, so the next setup starts a fresh one.
     */
    private static Prosody prosody;
    private static McastComponent mcast;

    /**
     * Peer connections opened during one test, disconnected after it.
     */
    private final List<XMPPTCPConnection> peers = new ArrayList<XMPPTCPConnection>();

    @Before
    public void hosts() throws Exception {
        // Only the first test, or the first one after the server was stopped, builds and starts a
        // server.
        if (prosody == null) {
            android.content.Context ctx = RuntimeEnvironment.getApplication();
            String mcastHost = ctx.getString(R.string.xmpp_mcast_host);
            // The multicast host and the client port come from the app's resources, so the server
            // listens where the engine connects.
            prosody = new Prosody(DOMAIN, mcastHost, Integer.parseInt(ctx.getString(R.string.xmpp_port)), 15347);
            for (String user : new String[]{"alice", "bob", "carol"}) {
                // Passwords follow the user-name-plus-"-pw" form, which matches the password the
                // login saves for alice.
                prosody.register(user, DOMAIN, user + "-pw");
            }
            prosody.start();
            // The group component attaches through the server's component port with the shared
            // secret, so it is created only after the server has started.
            mcast = new McastComponent(mcastHost, prosody.componentPort, Prosody.SECRET);
        }
    }

    @AfterClass
    public static void stopHosts() throws Exception {
        // Guarded because a test may have stopped the server already and cleared the field.
        if (prosody != null) {
            mcast.stop();
            prosody.stop();
        }
    }

    /** The screens a test opened, closed after it so that they leave the engine's listeners. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();

    /**
     * Builds and starts a screen and records its controller, so tear-down can close it.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    @After
    public void logout() {
        // Closes the newest screen first, so a screen opened from another is closed before its
        // opener.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        // Clearing the login result keeps one test's content-sharing attributes out of the next.
        LoginManager.setClrw(null);
        XMPPAdapter.getInstance().disconnect();
        for (XMPPTCPConnection peer : peers) {
            peer.disconnect();
        }
    }

    /** The app started with alice's saved login: the launcher, then the main tabs it opens, on the chat tab. */
    private PicoStartTab loginToChatTab() throws Exception {
        PhApp.appInit = false;
        // The saved SIP name and password match the account registered on the server.
        Prefs2.setString(Prefs2.PF.SIP_USERNAME, "alice");
        Prefs2.setString(Prefs2.PF.SIP_USER_PASS, "alice-pw");
        LoginScreens.savedLoginOnThisDevice();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The launcher only starts the main tabs. Its started intent is built into them, tracked
        // for tear-down, and the test waits until the engine reports a connection.
        PicoStartTab tabs = open(PicoStartTab.class, shadowOf(splash).getNextStartedActivity());
        await("the engine logged in", new Callable<Boolean>() {
            public Boolean call() {
                return XMPPAdapter.getInstance().isConnected();
            }
        });
        // Selecting the chat tab and idling puts the recent-chats fragment on screen before the
        // caller looks up its views.
        tabs.getTabsFragment().selectTab(TabItem.CHAT, null);
        idle();
        return tabs;
    }

    private XMPPTCPConnection peer(String user) throws Exception {
        // Logs a plain client in as the given user; it is tracked so tear-down disconnects it.
        XMPPTCPConnection c = prosody.connect(user);
        peers.add(c);
        return c;
    }


    /**
     * Sends a plain chat message with a body, the way another phone would.
     */
    private static void send(XMPPTCPConnection from, String to, String body) throws Exception {
        Message m = new Message(to, Message.Type.chat);
        m.setBody(body);
        from.sendStanza(m);
    }

    /**
     * Skips bodyless stanzas such as chat states and returns the first message with text. It fails
     * after 30 seconds without any stanza at all.
     */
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
        // The 30-second limit covers login, delivery and receipts.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Main-thread work runs before each check, so whatever the engine posted to the
            // screens is already in place when the condition is read.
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

    /**
     * Flattens every visible text in a view tree into bracketed pieces such as "[Bob (1)]" and
     * "[hi alice]", so asserts can look for whole texts.
     */
    private static String texts(View row) {
        StringBuilder out = new StringBuilder();
        collect(row, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Views that are not visible, and everything under them, are skipped, so a hidden label
        // cannot satisfy an assert.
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
        // Builds a fresh row view from the adapter instead of reading a laid-out child, so rows
        // can be checked whether or not they are on screen.
        return list.getAdapter().getView(position, null, list);
    }

    /** What a control shows: its picture's kind. */
    private static Object look(Activity screen, int id) {
        // Drawables are compared through their constant state, so two controls showing the same
        // picture compare equal.
        return ((android.widget.ImageView) screen.findViewById(id)).getDrawable().getConstantState();
    }

    @Test
    @Config(qualifiers = Finger.SCREEN)
    public void engineStartsAfterLoginAndRecentChatsListAChatThatArrived() throws Exception {
        // Alice's roster has to exist on the server before the app logs in, so the row can show
        // bob's roster name.
        rosterOfAlice();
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
        // The row must show the roster name with a count and the message text.
        assertTrue(shown, shown.contains("[Bob (1)]") && shown.contains("[hi alice]"));
        assertEquals(View.GONE, tabs.findViewById(R.id.iv_no_list).getVisibility());

        // the row stands at the top, right under the search bar; a tap on it opens the conversation
        View search = tabs.findViewById(R.id.linearLayout_search);
        int[] bar = new int[2];
        int[] top = new int[2];
        search.getLocationOnScreen(bar);
        list.getChildAt(0).getLocationOnScreen(top);
        assertTrue(search.isShown());
        // The first row's top must sit exactly at the search bar's bottom edge; for example, a bar
        // at y 200 that is 56 high puts the row at 256.
        assertEquals(bar[1] + search.getHeight(), top[1]);
        Finger.tap(list.getChildAt(0));
        Intent open = shadowOf(tabs).getNextStartedActivity();
        assertEquals(XMPPConversationActivity.class.getName(), open.getComponent().getClassName());
        // The conversation is opened with bob's bare address.
        assertEquals("bob@localhost", open.getStringExtra("JID"));
    }

    /** What a login of alice on another phone left: bob and carol in her roster. */
    private void rosterOfAlice() throws Exception {
        // A plain client logged in as alice creates the two roster entries and disconnects before
        // the app logs in with the same account.
        XMPPTCPConnection alice = peer("alice");
        Roster.getInstanceFor(alice).createEntry("bob@localhost", "Bob", null);
        Roster.getInstanceFor(alice).createEntry("carol@localhost", "Carol", null);
        alice.disconnect();
    }

    /** The conversation with bob as the recent-chats row opens it, once bob wrote. */
    private XMPPConversationActivity openChatWithBob(XMPPTCPConnection bob, String text) throws Exception {
        PicoStartTab tabs = loginToChatTab();
        final ListView list = (ListView) tabs.findViewById(R.id.messages_lv);
        // Bob's message creates the recent-chats row, which is then used to open the chat the way
        // a user would.
        send(bob, "alice@localhost", text);
        await("the chat listed", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        // A click on a freshly built row starts the conversation; its intent is built into a
        // tracked screen.
        row(list, 0).performClick();
        return open(XMPPConversationActivity.class, shadowOf(tabs).getNextStartedActivity());
    }

    private static ListView bubbles(Activity chat) {
        return (ListView) chat.findViewById(R.id.conversation_listview);
    }

    @Test
    @Config(qualifiers = Finger.SCREEN)
    public void conversationSendsAndReceivesWithReceiptAndTyping() throws Exception {
        rosterOfAlice();
        XMPPTCPConnection bob = peer("bob");
        // Collects every message bob receives, bodyless ones included.
        BlockingQueue<Message> bobInbox = Prosody.inbox(bob);
        final XMPPConversationActivity chat = openChatWithBob(bob, "hi alice");
        final ListView list = bubbles(chat);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(texts(row(list, 0)).contains("[hi alice]"));
        // Having the conversation open leaves bob's unread count at zero.
        assertEquals(0, XMPPContactsTable.getInstance().getContact("bob@localhost").unread);
        final TextView status = (TextView) chat.getSupportActionBar().getCustomView().findViewById(R.id.status_tv);
        final TextView title = (TextView) chat.getSupportActionBar().getCustomView().findViewById(R.id.conversation_title);
        assertEquals("Bob", title.getText().toString());

        // no recording yet; the photo, attach and record controls, which show by the empty field, each look their own
        assertFalse(chat.findViewById(R.id.recording_tv).isShown());
        // Three pairwise differences mean each control shows its own picture.
        assertNotEquals(look(chat, R.id.conversation_send_camera_image_btn), look(chat, R.id.attach_btn));
        assertNotEquals(look(chat, R.id.conversation_send_camera_image_btn), look(chat, R.id.conversation_record_btn));
        assertNotEquals(look(chat, R.id.attach_btn), look(chat, R.id.conversation_record_btn));

        // typing in the field tells bob; a tap on send sends the text, and bob's receipt marks it delivered
        EditText field = (EditText) chat.findViewById(R.id.conversation_message_et);
        // Setting the text alone has to send bob a composing state, and it must be the first
        // stanza he receives.
        field.setText("hello bob");
        Message typing = bobInbox.poll(30, TimeUnit.SECONDS);
        assertEquals(ChatState.composing, ((ChatStateExtension) typing.getExtension(ChatStateExtension.NAMESPACE)).getChatState());
        Finger.tap(chat.findViewById(R.id.conversation_send_btn));
        // Send clears the field straight away, before delivery is known.
        assertEquals("", field.getText().toString());
        assertEquals("hello bob", nextWithBody(bobInbox).getBody());
        // The delivered icon on the second row shows only after bob's receipt comes back, so the
        // wait covers the whole round trip.
        await("shown delivered", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2
                        && row(list, 1).findViewById(R.id.recived_icon).getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(texts(row(list, 1)).contains("[hello bob]"));

        // bob types: the status line says so; then his text shows
        Message composing = new Message("alice@localhost", Message.Type.chat);
        // A bodyless chat-state stanza, as a phone sends while its user is typing.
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
                // The reply must also replace the typing status.
                return list.getAdapter().getCount() == 3 && !typingText.equals(status.getText().toString());
            }
        });
        assertTrue(texts(row(list, 2)).contains("[how are you]"));
        // A message arriving while the conversation is open must not raise the unread count.
        assertEquals(0, XMPPContactsTable.getInstance().getContact("bob@localhost").unread);
    }

    @Test
    public void conversationDeletesAndForwardsSelectedMessages() throws Exception {
        rosterOfAlice();
        XMPPTCPConnection bob = peer("bob");
        // Carol's inbox is opened before anything is forwarded, so the forwarded message cannot be
        // missed.
        BlockingQueue<Message> carolInbox = Prosody.inbox(peer("carol"));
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
        // Deleting the selected message removes it from the list and from the stored conversation
        // alike.
        shadowOf(chat).clickMenuItem(R.id.action_delete);
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(texts(row(list, 0)).contains("[second]"));
        assertEquals(1, XMPPAdapter.getInstance().getMessageList().getConversation("bob@localhost").size());

        // forward: the picker opens without bob; carol is picked and gets the text
        row(list, 0).performLongClick();
        // Forward starts the contact picker for the selected message.
        shadowOf(chat).clickMenuItem(R.id.action_transfer);
        Intent pick = shadowOf(chat).getNextStartedActivity();
        assertEquals(XmppSearchContactsListActivity.class.getName(), pick.getComponent().getClassName());
        XmppSearchContactsListActivity picker = open(XmppSearchContactsListActivity.class, pick);
        final ListView contacts = (ListView) picker.findViewById(R.id.listView1);
        View carol = awaitRow(contacts, "Carol");
        assertNull(findRow(contacts, "Bob"));
        // A click on carol's row picks her and finishes the picker.
        carol.performClick();
        assertTrue(picker.isFinishing());
        // Robolectric does not pass results between screens that are built separately, so the
        // picker's result is handed to the chat by hand.
        shadowOf(chat).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("second", nextWithBody(carolInbox).getBody());
        await("the forward stored in carol's chat", new Callable<Boolean>() {
            public Boolean call() {
                // The forwarded text must also be stored as the single message of carol's
                // conversation.
                return XMPPAdapter.getInstance().getMessageList().getConversation("carol@localhost").size() == 1;
            }
        });
    }

    private static View findRow(ListView list, String text) {
        // Checks each row through the adapter and returns null when the list has no adapter yet or
        // no row holds the text.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            if (texts(row).contains("[" + text + "]")) {
                return row;
            }
        }
        return null;
    }

    private static View awaitRow(final ListView list, final String text) throws Exception {
        // Waits until a matching row exists, then builds it again, so the view returned comes
        // straight from the adapter.
        await("row " + text, new Callable<Boolean>() {
            public Boolean call() {
                return findRow(list, text) != null;
            }
        });
        return findRow(list, text);
    }

    /**
     * What the login leaves for content sharing: the account at the CMMS client and the login result's
     * content-sharing attributes pointing at the stand-in server; the storage and camera permissions.
     */
    private ContentSharingServer contentSharing(String serversPasswordOfAlice) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // A content server at the app's endpoint path, started here and stopped by the calling
        // test.
        ContentSharingServer server = new ContentSharingServer(app.getString(R.string.content_sharing_end_point), 1 << 20);
        // The server's password for alice comes from the parameter. Any value other than the app's
        // "alice-pw" is meant to make the server refuse alice's uploads.
        server.addAccount("alice", serversPasswordOfAlice);
        new CmmsPrefs(app).putString("userName", "alice");
        new CmmsPrefs(app).putString("password", "alice-pw");
        // A login result with content sharing enabled and its primary address set to this server's
        // local port.
        BCombinedLoginResultWrapper clrw = new BCombinedLoginResultWrapper();
        clrw.setDa(new java.util.HashSet<BClientAttribute>(java.util.Arrays.asList(
                new BClientAttribute(CmsCmmsAttribute.CONTENT_SHARING_ENABLE.getKey(), "true"),
                new BClientAttribute(CmsCmmsAttribute.CONTENT_SHARING_PRIMARY_IP.getKey(), "127.0.0.1"),
                new BClientAttribute(CmsCmmsAttribute.CONTENT_SHARING_PRIMARY_PORT.getKey(), String.valueOf(server.port())))));
        // Stored as the current login result; tear-down clears it again.
        LoginManager.setClrw(clrw);
        Prefs2.setString(Prefs2.PF.SIP_PROXY_IP, "127.0.0.1");
        Prefs2.setString(Prefs2.PF.SIP_PROXY_PORT, "5060");
        // Storage, media and camera permissions are granted so the attaching screens can read the
        // files and take pictures.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO,
                android.Manifest.permission.READ_MEDIA_AUDIO);
        // the device's media player reads every clip as one second long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return server;
    }

    /** The attach button's menu item, the attaching screen it opens, the file the picker returns, then send. */
    private void attachAndSend(XMPPConversationActivity chat, int item, File file, String caption) throws Exception {
        // Opens the attach menu, checks that the item is offered, and calls its listener directly.
        chat.findViewById(R.id.attach_btn).performClick();
        android.widget.PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(menu.getMenu().findItem(item).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        Intent open = shadowOf(chat).getNextStartedActivity();
        final XmppAttachingActivity attaching = open(XmppAttachingActivity.class, open);
        // The attaching screen asks a picker for a file as soon as it opens; the file is returned
        // as that picker's result.
        Intent picker = shadowOf(attaching).getNextStartedActivityForResult().intent;
        shadowOf(attaching).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Counting first lets the end of the helper check that sending adds exactly one message.
        final int before = XMPPAdapter.getInstance().getMessageList().getConversation("bob@localhost").size();
        // the preview is made in the background
        await("the preview", () -> {
            if (item == R.id.attach_image) {
                return attaching.findViewById(R.id.attached_image).getBackground() != null;
            } else if (item == R.id.attach_audio) {
                // the player of the copied clip (one second long) set the seek bar's range
                return ((android.widget.SeekBar) attaching.findViewById(R.id.audio_seekbar)).getMax() == 1000;
            }
            // Anything other than an image or audio is treated as ready when the latest dialog is
            // no longer showing.
            return !ShadowDialog.getLatestDialog().isShowing();
        });
        ((EditText) attaching.findViewById(R.id.conversation_message_et)).setText(caption);
        attaching.findViewById(R.id.conversation_send_btn).performClick();
        // Send finishes the attaching screen and must already have added the message to the stored
        // conversation.
        assertTrue(attaching.isFinishing());
        assertEquals(before + 1, XMPPAdapter.getInstance().getMessageList().getConversation("bob@localhost").size());
    }

    /** The attachment bob got: its type, and the content fetched from the server with its token. */
    private static byte[] received(BlockingQueue<Message> inbox, ContentType type, String caption, int port) throws Exception {
        // The attachment comes as a message whose body is the caption, plus an out-of-band
        // extension carrying the content type, content id and access token.
        Message m = nextWithBody(inbox);
        assertEquals(caption, m.getBody());
        ContentSharingMessage oob = (ContentSharingMessage) m.getExtension("x", "urn:ixlator:xmpp:oob");
        assertEquals(type, oob.getDescription());
        // The download address is rebuilt from the endpoint path, the content id and the
        // URL-encoded token, the way a receiving phone fetches it.
        java.net.URL url = new java.net.URL("http://127.0.0.1:" + port + RuntimeEnvironment.getApplication().getString(R.string.content_sharing_end_point)
                + "/" + oob.getContentId() + "?accessToken=" + java.net.URLEncoder.encode(oob.getAccessToken(), "UTF-8"));
        // Reads the whole content; try-with-resources closes the stream even when the read fails.
        try (java.io.InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void imageVideoAndAudioGoUpFromTheAttachingScreenAndAPictureComesBack() throws Exception {
        ContentSharingServer server = contentSharing("alice-pw");
        try {
            rosterOfAlice();
            XMPPTCPConnection bob = peer("bob");
            BlockingQueue<Message> bobInbox = Prosody.inbox(bob);
            final XMPPConversationActivity chat = openChatWithBob(bob, "send me something");
            File dir = RuntimeEnvironment.getApplication().getCacheDir();

            File image = new File(dir, "picture.png");
            // A 64 by 48 image with one pixel set, written as PNG into the cache directory.
            java.awt.image.BufferedImage pixels = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
            pixels.setRGB(10, 10, 0xff0000);
            javax.imageio.ImageIO.write(pixels, "png", image);
            attachAndSend(chat, R.id.attach_image, image, "a picture");
            assertTrue(received(bobInbox, ContentType.IMAGE, "a picture", server.port()).length > 0);

            File audio = new File(dir, "note.wav");
            Files.write(audio.toPath(), wav());
            attachAndSend(chat, R.id.attach_audio, audio, "a note");
            // The audio fetched from the server must equal the attached bytes exactly.
            assertTrue(java.util.Arrays.equals(wav(), received(bobInbox, ContentType.AUDIO, "a note", server.port())));

            File video = new File(dir, "clip.mp4");
            // ffmpeg makes a one-second 160 by 120 test clip at 10 frames a second, with its
            // output discarded; an exit code other than zero fails the test.
            Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-y", "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=10",
                    "-pix_fmt", "yuv420p", video.getPath()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            assertEquals(0, ffmpeg.waitFor());
            // Robolectric's metadata retriever knows nothing about real files, so the rotation is
            // registered for this path.
            ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
            attachAndSend(chat, R.id.attach_video, video, "a clip");
            assertTrue(received(bobInbox, ContentType.VIDEO, "a clip", server.port()).length > 0);

            // the chat shows the three, sent; bob's picture comes back and is fetched for the chat
            final ListView list = bubbles(chat);
            // Four rows: bob's first message and the three attachments. Each attachment row must
            // show its thumbnail and an empty status.
            await("all shown", () -> list.getAdapter().getCount() == 4);
            for (int i = 1; i < 4; i++) {
                assertEquals(View.VISIBLE, row(list, i).findViewById(R.id.conversation_row_attached_iv).getVisibility());
                assertEquals("", ((TextView) row(list, i).findViewById(R.id.conversation_row_status)).getText().toString());
            }
            // The image is the second stored message; bob sends its content back, which makes the
            // app fetch it as a new incoming picture.
            XMPPMessage sent = XMPPAdapter.getInstance().getMessageList().getConversation("bob@localhost").get(1);
            Message back = new Message("alice@localhost", Message.Type.chat);
            back.setBody("yours");
            back.addExtension(new ContentSharingMessage(sent.getContent()));
            bob.sendStanza(back);
            await("the picture fetched", new Callable<Boolean>() {
                public Boolean call() {
                    List<XMPPMessage> conversation = XMPPAdapter.getInstance().getMessageList().getConversation("bob@localhost");
                    // Done once a fifth row exists and the stored attachment of that message has a
                    // local content address.
                    return list.getAdapter().getCount() == 5
                            && XMPPAttachedMessageTable.getInstance().getMessages(conversation.get(4).recordId).getContentURI() != null;
                }
            });
            // A click on the picture row opens it with an ACTION_VIEW intent that points at a
            // non-empty local file.
            row(list, 4).performClick();
            Intent view = shadowOf(chat).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(new File(view.getData().getPath()).length() > 0);
        } finally {
            // The content server is stopped even when an assertion fails.
            server.stop();
        }
    }

    /** A short WAV of silence. */
    private static byte[] wav() {
        // A 44-byte header and 1600 data bytes of zeros. Mono 16-bit samples at 8000 Hz make 16000
        // bytes a second, so this is 0.1 seconds. The RIFF size is 36 plus the data size.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + 1600).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 1600).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(1600);
        return b.array();
    }

    /**
     * A message of bob's phone to a group, until the app shows its effect: the group classes leave out their own
     * phone's JID (static) when the message is written out.
     */
    private static void bobToGroup(XMPPTCPConnection bob, MVMucRoom room, java.util.function.Function<MVMucRoom, MVMucMessage> make,
                                   String effect, Callable<Boolean> shown) throws Exception {
        // The group classes read a static local address, so it is set to bob's while his message
        // is built and sent, and set back to alice's afterwards, even on failure.
        MVMucManager.setLocalJid("bob@localhost");
        try {
            MVMucMessage m = make.apply(room);
            // Group messages are sent to the multicast host named in the app's resources.
            m.setTo(RuntimeEnvironment.getApplication().getString(R.string.xmpp_mcast_host));
            bob.sendStanza(m);
            await(effect, shown);
        } finally {
            MVMucManager.setLocalJid("alice@localhost");
        }
    }

    /**
     * Returns the next stanza of any kind as XML, for checks on group control messages that carry
     * no body; fails after 30 seconds of silence.
     */
    private static String raw(BlockingQueue<Message> inbox) throws InterruptedException {
        Message m = inbox.poll(30, TimeUnit.SECONDS);
        assertNotNull("no message", m);
        return m.toXML().toString();
    }

    @Test
    public void groupCreatedFromRecentChatsWithPickedRecipients() throws Exception {
        rosterOfAlice();
        XMPPTCPConnection bob = peer("bob");
        BlockingQueue<Message> bobInbox = Prosody.inbox(bob);
        BlockingQueue<Message> carolInbox = Prosody.inbox(peer("carol"));
        PicoStartTab tabs = loginToChatTab();

        // the chat tab's menu: create a group; its name; then the recipients
        shadowOf(tabs).clickMenuItem(1063);
        Intent create = shadowOf(tabs).getNextStartedActivity();
        // Opens the started screen where the group is named; next starts the contact picker.
        XMPPCreateRoomActivity name = open(XMPPCreateRoomActivity.class, create);
        ((EditText) name.findViewById(R.id.create_room_name_et)).setText("Team");
        name.findViewById(R.id.create_room_next_btn).performClick();
        Intent pick = shadowOf(name).getNextStartedActivity();
        XmppSearchContactsListActivity picker = open(XmppSearchContactsListActivity.class, pick);
        ListView contacts = (ListView) picker.findViewById(R.id.listView1);
        awaitRow(contacts, "Bob").performClick();
        findRow(contacts, "Carol").performClick();
        picker.getSupportActionBar().getCustomView().findViewById(R.id.xmpp_create_tv).performClick();
        // The first stanza each picked member receives must be an invite.
        assertTrue(raw(bobInbox).contains(MVMucMessage.INVITE));
        assertTrue(raw(carolInbox).contains(MVMucMessage.INVITE));

        // the group's conversation: a message out to both, bob's answer shown with his name
        Intent open = shadowOf(picker).getNextStartedActivity();
        // The group's address comes from the intent that opens its conversation.
        final String group = open.getStringExtra("JID");
        XMPPConversationActivity chat = open(XMPPConversationActivity.class, open);
        assertEquals("Team", ((TextView) chat.getSupportActionBar().getCustomView().findViewById(R.id.conversation_title)).getText().toString());
        ((EditText) chat.findViewById(R.id.conversation_message_et)).setText("hello team");
        chat.findViewById(R.id.conversation_send_btn).performClick();
        // A single send must reach both members.
        assertEquals("hello team", nextWithBody(bobInbox).getBody());
        assertEquals("hello team", nextWithBody(carolInbox).getBody());
        final ListView list = bubbles(chat);
        // Bob answers the group, whose member list names alice and carol; the answer's row must
        // show his roster name.
        bobToGroup(bob, new MVMucRoom(group, "Team", Arrays.asList("alice@localhost", "carol@localhost")), room -> room.message("hi all"),
                "bob's answer", () -> list.getAdapter().getCount() == 2);
        String answer = texts(row(list, 1));
        assertTrue(answer, answer.contains("[Bob]") && answer.contains("[hi all]"));

        // the title bar opens the participants
        chat.getSupportActionBar().getCustomView().performClick();
        Intent participants = shadowOf(chat).getNextStartedActivity();
        // The participants screen receives the group's address.
        assertEquals(group, participants.getStringExtra("GROUP"));
        XMPPMucParticipantsActivity members = open(XMPPMucParticipantsActivity.class, participants);
        ListView memberList = (ListView) members.findViewById(R.id.listView1);
        assertNotNull(findRow(memberList, "Bob"));
        assertNotNull(findRow(memberList, "Carol"));
    }

    @Test
    public void groupFromAnotherPhone_inviteRenameAndLeaveFromItsConversation() throws Exception {
        rosterOfAlice();
        XMPPTCPConnection bob = peer("bob");
        BlockingQueue<Message> bobInbox = Prosody.inbox(bob);
        BlockingQueue<Message> carolInbox = Prosody.inbox(peer("carol"));
        PicoStartTab tabs = loginToChatTab();
        // A group with an id and name chosen on bob's side, which the app has never seen.
        MVMucRoom room = new MVMucRoom("g7", "Friends");
        final ListView recent = (ListView) tabs.findViewById(R.id.messages_lv);
        // The invite alone has to make the app store the group as a contact, before any message
        // arrives.
        bobToGroup(bob, room, r -> r.invite(Arrays.asList("alice@localhost")), "the group known",
                () -> XMPPContactsTable.getInstance().getContact("g7") != null);
        // The first group message adds a recent-chats row with the group name and a count.
        bobToGroup(bob, room, r -> r.message("welcome"), "listed", () -> findRow(recent, "Friends (1)") != null);
        View row = findRow(recent, "Friends (1)");
        // The first stanza bob receives from the app must carry the delivery-receipts namespace.
        assertTrue(raw(bobInbox).contains("urn:xmpp:receipts"));
        row.performClick();
        final XMPPConversationActivity chat = open(XMPPConversationActivity.class, shadowOf(tabs).getNextStartedActivity());

        // invite carol through the menu's picker (the members are left out of it)
        shadowOf(chat).clickMenuItem(1042);
        Intent pick = shadowOf(chat).getNextStartedActivity();
        XmppSearchContactsListActivity picker = open(XmppSearchContactsListActivity.class, pick);
        ListView contacts = (ListView) picker.findViewById(R.id.listView1);
        awaitRow(contacts, "Carol").performClick();
        // Bob is already a member, so he must be missing from the picker.
        assertNull(findRow(contacts, "Bob"));
        picker.getSupportActionBar().getCustomView().findViewById(R.id.xmpp_create_tv).performClick();
        shadowOf(chat).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(raw(carolInbox).contains(MVMucMessage.INVITE));

        // bob renames it: the title follows
        bobToGroup(bob, room, r -> r.subject("Old friends"), "renamed", () -> "Old friends".equals(((TextView) chat.getSupportActionBar()
                .getCustomView().findViewById(R.id.conversation_title)).getText().toString()));

        // leave: bob hears it, the chat closes and the group is gone from the recent chats
        shadowOf(chat).clickMenuItem(1043);
        // Stanzas that come before the leaving notice are skipped; raw fails the test if 30
        // seconds pass without any stanza.
        String leaving = raw(bobInbox);
        while (!leaving.contains(MVMucMessage.LEAVING)) {
            leaving = raw(bobInbox);
        }
        assertTrue(chat.isFinishing());
        // Neither the new nor the old group name may still have a row.
        await("gone from recent chats", () -> findRow(recent, "Old friends") == null && findRow(recent, "Friends") == null);
    }

    @Test
    public void newMessagePicksTheRecipientAndOpensItsChat() throws Exception {
        rosterOfAlice();
        PicoStartTab tabs = loginToChatTab();

        // the chat tab's button: a conversation without a partner asks for one first
        tabs.findViewById(R.id.message_float_btn).performClick();
        XMPPConversationActivity chat = open(XMPPConversationActivity.class, shadowOf(tabs).getNextStartedActivity());
        // The conversation starts without a partner, so it asks for one through a picker started
        // for a result.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        XmppSearchContactsListActivity picker = open(XmppSearchContactsListActivity.class, pick);
        awaitRow((ListView) picker.findViewById(R.id.listView1), "Bob").performClick();
        shadowOf(chat).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The picked contact's roster name becomes the title.
        assertEquals("Bob", ((TextView) chat.getSupportActionBar().getCustomView().findViewById(R.id.conversation_title)).getText().toString());

        // the phone-style new message screen: the picked recipient's chat opens in its place
        XmppNewMessageActivity newMessage = open(XmppNewMessageActivity.class, new Intent(tabs, XmppNewMessageActivity.class));
        pick = shadowOf(newMessage).getNextStartedActivityForResult().intent;
        picker = open(XmppSearchContactsListActivity.class, pick);
        awaitRow((ListView) picker.findViewById(R.id.listView1), "Carol").performClick();
        shadowOf(newMessage).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Once the picked contact comes back, the new-message screen starts that contact's
        // conversation and finishes itself.
        Intent open = shadowOf(newMessage).getNextStartedActivity();
        assertEquals(XMPPConversationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("carol@localhost", open.getStringExtra("JID"));
        assertTrue(newMessage.isFinishing());
    }

    @Test
    public void chatNotificationTappedOpensItsConversation_noneWhileItIsOpen() throws Exception {
        rosterOfAlice();
        XMPPTCPConnection bob = peer("bob");
        final android.app.NotificationManager manager = (android.app.NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The tabs opened here stay open, so the notification is raised while the main screens
        // exist but no conversation is open.
        loginToChatTab();

        send(bob, "alice@localhost", "ping");
        await("notified", () -> chatNotification(manager) != null);
        android.app.Notification notification = chatNotification(manager);
        // The notification's title is bob's roster name and its text is the message body.
        assertEquals("Bob", notification.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        assertEquals("ping", notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());

        // tapped: the launcher hands it to the main tabs, which open the chat tab and the conversation; that takes it
        // away; what comes while it is open is not notified
        SplashActivity splash = open(SplashActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
        PicoStartTab main = open(PicoStartTab.class, shadowOf(splash).getNextStartedActivity());
        assertEquals(TabItem.CHAT, main.getTabsFragment().getCurrentTab());
        XMPPConversationActivity chat = open(XMPPConversationActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Bob", ((TextView) chat.getSupportActionBar().getCustomView().findViewById(R.id.conversation_title)).getText().toString());
        // Opening the conversation removes the notification.
        assertNull(chatNotification(manager));
        send(bob, "alice@localhost", "again");
        final ListView bubbles = bubbles(chat);
        await("shown", () -> bubbles.getAdapter().getCount() == 2);
        // A message that arrives while the conversation is open is listed but not notified.
        assertNull(chatNotification(manager));
    }

    /** The notification of a chat message from bob, if one is shown. */
    private static android.app.Notification chatNotification(android.app.NotificationManager manager) {
        // Matches on the title alone, so any notification titled with bob's roster name counts.
        for (android.app.Notification n : shadowOf(manager).getAllNotifications()) {
            if ("Bob".equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)))) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void emptyTextUploadRefusedAndServerGoneShowInTheConversation() throws Exception {
        // The server's password differs from the app's, so the server refuses the upload below.
        ContentSharingServer server = contentSharing("another password");
        try {
            rosterOfAlice();
            XMPPTCPConnection bob = peer("bob");
            BlockingQueue<Message> bobInbox = Prosody.inbox(bob);
            XMPPConversationActivity chat = openChatWithBob(bob, "hi");
            final ListView list = bubbles(chat);
            final String notSent = chat.getString(R.string.xmpp_status_failed);

            // an empty text is not sent
            EditText field = (EditText) chat.findViewById(R.id.conversation_message_et);
            // A field of spaces counts as empty. Nothing with a body reaches bob, and the stored
            // conversation keeps its one message.
            field.setText("   ");
            chat.findViewById(R.id.conversation_send_btn).performClick();
            assertNull(nextWithBodyOrNull(bobInbox));
            assertEquals(1, XMPPAdapter.getInstance().getMessageList().getConversation("bob@localhost").size());

            // the server refuses the upload: the picture stays, shown not sent, and nothing reaches bob
            File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "refused.png");
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", image);
            attachAndSend(chat, R.id.attach_image, image, "refused");
            // The refused picture stays in the list as a second row with the failed status.
            await("shown not sent", () -> list.getAdapter().getCount() == 2
                    && notSent.equals(((TextView) row(list, 1).findViewById(R.id.conversation_row_status)).getText().toString()));
            assertNull(nextWithBodyOrNull(bobInbox));

            // the chat server gone: a text stays, shown not sent
            mcast.stop();
            prosody.stop();
            prosody = null;
            await("the engine lost the server", () -> !XMPPAdapter.getInstance().isConnected());
            field.setText("lost");
            chat.findViewById(R.id.conversation_send_btn).performClick();
            // A text sent without a connection is still stored and listed, with the failed status.
            await("shown not sent", () -> list.getAdapter().getCount() == 3
                    && notSent.equals(((TextView) row(list, 2).findViewById(R.id.conversation_row_status)).getText().toString()));
        } finally {
            server.stop();
        }
    }

    private static Message nextWithBodyOrNull(BlockingQueue<Message> inbox) throws InterruptedException {
        // Reads until one second passes with no stanza at all and returns the first message with a
        // body, or null. Unlike nextWithBody, silence here is the expected outcome.
        for (Message m = inbox.poll(1, TimeUnit.SECONDS); m != null; m = inbox.poll(1, TimeUnit.SECONDS)) {
            if (m.getBody() != null) {
                return m;
            }
        }
        return null;
    }
}
