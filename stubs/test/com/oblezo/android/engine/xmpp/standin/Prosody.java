/*
 * Runs a real prosody server for tests and hands out Smack clients connected to it. The
 * constructor blocks on an exclusive lock of a temp file named by the c2s port until any holder's
 * stop closes its channel. It then wipes the data directory and writes the Lua configuration that
 * register and start pass to their commands. start launches prosody in the foreground and polls
 * the c2s port, then the component port, every 100 ms within 20 seconds in all. connect removes
 * Smack's JVM-wide provider for the addresses extension before logging in.
 */
package com.oblezo.android.engine.xmpp.standin;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test host: runs Debian's prosody on 127.0.0.1 with a configuration of its own under target/ (data,
 * log and pid there too): the chat domain with plain login, roster and last activity, and the groups'
 * host as an external component (XEP-0114) that McastComponent serves. Each start begins with no
 * accounts and keeps no offline messages. The c2s port is the app's setting, so test classes (and builds)
 * running at once take turns: a start waits for a lock on a file named by the port until the last stop.
 */
public class Prosody {

    public static final String SECRET = "mcast-secret";

    private final File dir;
    private final File config;
    private Process process;
    private java.nio.channels.FileChannel lockChannel;
    public final int c2sPort;
    public final int componentPort;
    private final String domain;

    public Prosody(String domain, String componentDomain, int c2sPort, int componentPort) throws IOException {
        lockChannel = java.nio.channels.FileChannel.open(new File(System.getProperty("java.io.tmpdir"), "prosody-" + c2sPort + ".lock").toPath(),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE);
        lockChannel.lock();
        this.c2sPort = c2sPort;
        this.componentPort = componentPort;
        this.domain = domain;
        dir = new File("target/prosody-" + c2sPort).getAbsoluteFile();
        delete(new File(dir, "data"));
        new File(dir, "data").mkdirs();
        config = new File(dir, "prosody.cfg.lua");
        try (FileWriter w = new FileWriter(config)) {
            w.write("pidfile = \"" + dir + "/prosody.pid\"\n"
                    + "data_path = \"" + dir + "/data\"\n"
                    + "certificates = \"" + dir + "\"\n"
                    + "daemonize = false\nrun_as_root = true\n"
                    + "c2s_ports = { " + c2sPort + " }\nc2s_interfaces = { \"127.0.0.1\" }\n"
                    + "component_ports = { " + componentPort + " }\ncomponent_interfaces = { \"127.0.0.1\" }\n"
                    + "modules_enabled = { \"roster\", \"saslauth\", \"disco\", \"lastactivity\", \"posix\" }\n"
                    + "modules_disabled = { \"s2s\", \"offline\" }\n"
                    + "authentication = \"internal_plain\"\n"
                    + "c2s_require_encryption = false\nallow_unencrypted_plain_auth = true\n"
                    + "log = { { levels = { min = \"info\" }, to = \"file\", filename = \"" + dir + "/prosody.log\" } }\n"
                    + "VirtualHost \"" + domain + "\"\n"
                    + "Component \"" + componentDomain + "\"\n  component_secret = \"" + SECRET + "\"\n");
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        f.delete();
    }

    /** Registers an account (prosodyctl). */
    public void register(String user, String domain, String password) throws Exception {
        Process p = new ProcessBuilder("prosodyctl", "--config", config.getPath(), "register", user, domain, password)
                .redirectErrorStream(true).redirectOutput(new File(dir, "prosodyctl.log")).start();
        if (!p.waitFor(30, TimeUnit.SECONDS) || p.exitValue() != 0) {
            throw new IOException("prosodyctl register " + user + " failed");
        }
    }

    public void start() throws Exception {
        process = new ProcessBuilder("prosody", "--config", config.getPath(), "-F")
                .redirectErrorStream(true).redirectOutput(new File(dir, "prosody.out")).start();
        final Process started = process;
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                started.destroyForcibly();
            }
        }));
        long end = System.currentTimeMillis() + 20000;
        for (int port : new int[]{c2sPort, componentPort}) {
            while (true) {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    break;
                } catch (IOException e) {
                    if (System.currentTimeMillis() > end) {
                        throw new IOException("prosody did not start, see " + dir);
                    }
                    Thread.sleep(100);
                }
            }
        }
    }

    public void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        }
        try {
            lockChannel.close();
        } catch (IOException e) {
            // the lock goes with the process
        }
    }

    /** Another phone: a plain Smack client logged in as user (password user-pw), answering receipts. */
    public XMPPTCPConnection connect(String user) throws Exception {
        ProviderManager.removeExtensionProvider("addresses", "http://jabber.org/protocol/address");
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setHost("127.0.0.1").setPort(c2sPort).setServiceName(domain)
                .setUsernameAndPassword(user, user + "-pw").setResource("phone")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        DeliveryReceiptManager.getInstanceFor(c).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        c.connect();
        c.login();
        return c;
    }

    /** The messages the connection receives, in order. */
    public static BlockingQueue<Message> inbox(XMPPTCPConnection c) {
        final BlockingQueue<Message> queue = new LinkedBlockingQueue<Message>();
        c.addAsyncStanzaListener(stanza -> queue.add((Message) stanza), new StanzaTypeFilter(Message.class));
        return queue;
    }
}
