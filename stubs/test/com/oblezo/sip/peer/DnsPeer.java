/*
 * Answers on a daemon thread until close, comparing only the question's name and type; a known
 * name without a record of the asked type gets an empty answer rather than NXDOMAIN, and
 * undecodable packets are dropped.
 */
package com.oblezo.sip.peer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

/**
 * Test peer: a DNS server on 127.0.0.1 (UDP) that answers from the records it is given, with dnsjava's
 * message classes; unknown names get NXDOMAIN.
 */
public class DnsPeer {
    public final int port;
    private final DatagramSocket socket;
    private final List<Record> records = new ArrayList<Record>();

    public DnsPeer() throws Exception {
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        port = socket.getLocalPort();
        Thread t = new Thread(this::serve, "DnsPeer " + port);
        t.setDaemon(true);
        t.start();
    }

    /**
     * @param data as in a zone file, e.g. "10 0 5070 sip1.example.test."
     */
    public void add(String name, int type, String data) throws Exception {
        records.add(Record.fromString(Name.fromString(name), type, DClass.IN, 60, data, Name.root));
    }

    private void serve() {
        byte[] buf = new byte[1500];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                Message query = new Message(java.util.Arrays.copyOf(p.getData(), p.getLength()));
                Record q = query.getQuestion();
                Message answer = new Message(query.getHeader().getID());
                answer.getHeader().setFlag(Flags.QR);
                answer.getHeader().setFlag(Flags.AA);
                answer.addRecord(q, Section.QUESTION);
                boolean known = false;
                for (Record r : records) {
                    if (r.getName().equals(q.getName())) {
                        known = true;
                        if (r.getType() == q.getType()) {
                            answer.addRecord(r, Section.ANSWER);
                        }
                    }
                }
                if (!known) {
                    answer.getHeader().setRcode(Rcode.NXDOMAIN);
                }
                byte[] out = answer.toWire();
                socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (Exception e) {
                // closed or bad query
            }
        }
    }

    public void close() {
        socket.close();
    }
}
