package com.oblezo.android.engine.xmpp.standin;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the groups' host (the product's server side of the urn:ixlator:xmpp:mcast group
 * messages): an external component (XEP-0114) of the local prosody. A group message names all its
 * participants (addresses, XEP-0033 style); the host delivers a copy to each of them but the sender,
 * from "groupId@host/senderJid" (as type chat: the server drops groupchat messages to a bare JID). A delivery receipt sent to "groupId@host/senderJid" goes on to that
 * sender, from "groupId@host/receiverJid".
 */
public class McastComponent {

    private final String domain;
    private final Socket socket;
    private final OutputStream out;
    private final Thread reader;

    public McastComponent(String domain, int port, String secret) throws Exception {
        this.domain = domain;
        socket = new Socket("127.0.0.1", port);
        out = socket.getOutputStream();
        write("<stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams' to='" + domain + "'>");
        final XmlPullParser parser = PacketParserUtils.newXmppParser(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        while (!(parser.next() == XmlPullParser.START_TAG && "stream".equals(parser.getName()))) {
            // up to the stream header
        }
        String id = parser.getAttributeValue("", "id");
        byte[] digest = MessageDigest.getInstance("SHA-1").digest((id + secret).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        write("<handshake>" + hex + "</handshake>");
        while (!(parser.next() == XmlPullParser.START_TAG && "handshake".equals(parser.getName()))) {
            // up to the accepted handshake
        }
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (parser.next() != XmlPullParser.END_DOCUMENT) {
                        if (parser.getEventType() == XmlPullParser.START_TAG && parser.getDepth() == 2 && "message".equals(parser.getName())) {
                            handle(PacketParserUtils.parseElement(parser, true).toString());
                        }
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        }, "mcast host");
        reader.start();
    }

    private synchronized void write(String xml) throws Exception {
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String bare(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    private void handle(String xml) throws Exception {
        XmlPullParser p = PacketParserUtils.getParserFor(xml);
        String from = bare(p.getAttributeValue("", "from"));
        String to = p.getAttributeValue("", "to");
        String id = p.getAttributeValue("", "id");
        String groupId = null;
        boolean receipt = false;
        Set<String> addresses = new LinkedHashSet<String>();
        int depth = p.getDepth();
        while (!(p.next() == XmlPullParser.END_TAG && p.getDepth() == depth)) {
            if (p.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if ("x-mcast".equals(p.getName())) {
                groupId = p.getAttributeValue("", "groupId");
            } else if ("address".equals(p.getName())) {
                addresses.add(bare(p.getAttributeValue("", "jid")));
            } else if ("received".equals(p.getName())) {
                receipt = true;
            }
        }
        String inner = xml.substring(xml.indexOf('>') + 1, xml.lastIndexOf("</message>"));
        List<String> targets = new ArrayList<String>();
        String sender;
        if (groupId != null) {
            addresses.remove(from);
            targets.addAll(addresses);
            sender = groupId + "@" + domain + "/" + from;
        } else if (receipt && to != null && to.contains("/")) {
            targets.add(to.substring(to.indexOf('/') + 1));
            sender = bare(to) + "/" + from;
        } else {
            return;
        }
        for (String target : targets) {
            write("<message from='" + StringUtils.escapeForXML(sender) + "' to='" + StringUtils.escapeForXML(target) + "'"
                    + (id == null ? "" : " id='" + StringUtils.escapeForXML(id) + "'") + " type='chat'>" + inner + "</message>");
        }
    }

    public void stop() throws Exception {
        socket.close();
        reader.join(5000);
    }
}
