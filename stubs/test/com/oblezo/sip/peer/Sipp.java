package com.oblezo.sip.peer;

import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test peer: runs Debian's SIPp (sip-tester) with a scenario of src/test/resources/sipp on
 * 127.0.0.1, on a free port.
 */
public class Sipp {
    public final int port;
    private final Process process;

    /**
     * @param target null for a server scenario, else "127.0.0.1:port" to call
     * @param tcp    t1 transport instead of u1
     */
    public Sipp(String scenario, String target, boolean tcp) throws Exception {
        this(scenario, target, tcp, freePort());
    }

    /** @param port the port to listen on (a server the app's settings name) */
    public Sipp(String scenario, String target, boolean tcp, int port) throws Exception {
        this.port = port;
        File sf = new File(Sipp.class.getResource("/sipp/" + scenario).toURI());
        List<String> cmd = new ArrayList<String>(Arrays.asList("sipp", "-sf", sf.getPath(), "-i", "127.0.0.1",
                "-p", Integer.toString(port), "-m", "1", "-t", tcp ? "t1" : "u1", "-nostdin",
                "-timeout", "30s", "-timeout_error", "-trace_err"));
        if (target != null) {
            cmd.add(target);
        }
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(new File("target")).redirectErrorStream(true)
                .redirectOutput(new File("target/sipp-" + scenario + ".log"));
        process = pb.start();
        Thread.sleep(300);
    }

    /**
     * @return SIPp's exit code: 0 when the scenario ran through
     */
    public int waitFor() throws Exception {
        if (!process.waitFor(40, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            return -1;
        }
        return process.exitValue();
    }

    public void stop() {
        process.destroyForcibly();
    }

    /** a port free for both UDP and TCP on 127.0.0.1 */
    public static int freePort() throws Exception {
        while (true) {
            try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
                 DatagramSocket d = new DatagramSocket(s.getLocalPort(), java.net.InetAddress.getByName("127.0.0.1"))) {
                return s.getLocalPort();
            } catch (java.net.BindException e) {
                // taken for UDP, next
            }
        }
    }
}
