package unnamed;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Example host in the place of a browser: shows the main applet in a Frame with an AppletStub and an
 * AppletContext, creates the master and a player in it and feeds the player a data file through the master.
 *
 * java unnamed.hm20host pan|slide|animator file [Name=Value ...]
 *
 * Name=Value pairs are the applet's parameters (names match in any case; width and height size the applet,
 * 400 x 300 by default). The document base is the data file's folder; documents and status lines that the
 * applet shows are printed.
 */
public class hm20host implements AppletStub, AppletContext {
    public final Map<String, String> parameters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    public final URL documentBase;
    public final Applet applet = new Applet();
    public final Frame frame = new Frame("hm20");
    private final Map<String, InputStream> streams = new HashMap<>();

    public hm20host(URL documentBase) {
        this.documentBase = documentBase;
    }

    public static void main(String[] args) throws Exception {
        File file = new File(args[1]).getAbsoluteFile();
        hm20host host = new hm20host(file.getParentFile().toURI().toURL());
        for (int i = 2; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            host.parameters.put(pair[0], pair[1]);
        }
        hm20player player = args[0].equals("pan") ? new hm20pan() : args[0].equals("slide") ? new hm20slide() : new hm20animator();
        try (InputStream in = new FileInputStream(file)) {
            host.open(player).readStream(in);
        }
    }

    // Shows the applet with the player in it, then creates the master and starts the player: the players
    // size their buffers from the applet at init.
    public hm20master open(final hm20player player) {
        this.applet.setStub(this);
        this.applet.setLayout(new BorderLayout());
        this.applet.setPreferredSize(new Dimension(Integer.parseInt(this.parameters.getOrDefault("width", "400")), Integer.parseInt(this.parameters.getOrDefault("height", "300"))));
        this.applet.add(player, BorderLayout.CENTER);
        this.frame.add(this.applet);
        this.frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close(player);
            }
        });
        this.frame.pack();
        this.frame.setVisible(true);
        hm20master master = new hm20master(this.applet);
        player.init(master);
        player.start();
        return master;
    }

    public void close(hm20player player) {
        player.stop();
        player.destroy();
        this.frame.dispose();
    }

    @Override
    public boolean isActive() {
        return this.frame.isDisplayable();
    }

    @Override
    public URL getDocumentBase() {
        return this.documentBase;
    }

    @Override
    public URL getCodeBase() {
        return this.documentBase;
    }

    @Override
    public String getParameter(String name) {
        return this.parameters.get(name);
    }

    @Override
    public AppletContext getAppletContext() {
        return this;
    }

    @Override
    public void appletResize(int width, int height) {
    }

    @Override
    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    @Override
    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    @Override
    public Applet getApplet(String name) {
        return null;
    }

    @Override
    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singleton(this.applet));
    }

    @Override
    public void showDocument(URL url) {
        System.out.println("document: " + url);
    }

    @Override
    public void showDocument(URL url, String target) {
        showDocument(url);
    }

    @Override
    public void showStatus(String status) {
        System.out.println("status: " + status);
    }

    @Override
    public void setStream(String key, InputStream stream) throws IOException {
        this.streams.put(key, stream);
    }

    @Override
    public InputStream getStream(String key) {
        return this.streams.get(key);
    }

    @Override
    public Iterator<String> getStreamKeys() {
        return this.streams.keySet().iterator();
    }
}
