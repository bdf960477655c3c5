/*
 * Drives TunEngine with two queues standing in for the tun device. read takes IPv4 packets from
 * toEngine and write adds the engine's packets to fromEngine. The engine runs on its own thread
 * over an SshTunnel, made with connectOnly to a fresh Peers SSH server for each test. The tests
 * cover relaying a TCP flow, turning a UDP DNS query into a length-prefixed TCP query, and sending
 * RST for unknown flows.
 */
package com.fenrovex.m500;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.server.SshServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TunEngineTest {
    static final byte[] APP = {10, 8, 0, 2}, LOCAL = {127, 0, 0, 1};
    SshServer sshd;
    SshTunnel tunnel = new SshTunnel();
    final LinkedBlockingQueue<byte[]> toEngine = new LinkedBlockingQueue<>(), fromEngine = new LinkedBlockingQueue<>();
    TunEngine engine;

    @Before public void up() throws Exception {
        sshd = Peers.ssh();
        tunnel.connectOnly("127.0.0.1", sshd.getPort(), Peers.USER, Peers.PASS, false, null);
        engine = new TunEngine(new TunEngine.PacketIO() {
            public byte[] read() throws java.io.IOException {
                try { return toEngine.take(); } catch (InterruptedException e) { return null; }
            }
            public void write(byte[] pkt) { fromEngine.add(pkt); }
        }, tunnel);
        new Thread(engine::run).start();
    }

    @After public void down() throws Exception {
        engine.stop();
        // After stop, an empty packet is queued so a read blocked in take returns.
        toEngine.add(new byte[0]);
        tunnel.stop();
        sshd.stop(true);
    }

    byte[] next() throws InterruptedException {
        byte[] p = fromEngine.poll(10, TimeUnit.SECONDS);
        assertNotNull("no packet from the engine", p);
        return p;
    }

    /**
     * Byte 33 = 20-byte IPv4 header + 13, the TCP flags byte; this assumes the IP header has no
     * options.
     */
    static int flags(byte[] p) { return p[33] & 0xff; }

    @Test public void tcpFlowIsRelayedThroughSsh() throws Exception {
        int page = Peers.page();
        toEngine.add(engine.tcpPacket(APP, 40000, LOCAL, page, 1000, 0, TunEngine.SYN, null, 0, true));
        byte[] synAck = next();
        assertEquals(TunEngine.SYN | TunEngine.ACK, flags(synAck));
        // The ACK number at offset 28 must be 1001, the SYN's sequence 1000 plus one. srv is the
        // server's sequence from offset 24 plus one, the next byte expected from it.
        assertEquals(1001, TunEngine.u32(synAck, 28));
        long srv = TunEngine.u32(synAck, 24) + 1;
        byte[] get = "GET / HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n".getBytes();
        byte[] seg = new byte[12 + get.length];
        Arrays.fill(seg, 0, 12, (byte) 1); // 12 bytes of NOP options before the data
        System.arraycopy(get, 0, seg, 12, get.length);
        seg = engine.tcpPacket(APP, 40000, LOCAL, page, 1001, srv, TunEngine.ACK | TunEngine.PSH, seg, seg.length, false);
        // The high nibble 8 × 4 gives a 32-byte header: 20 bytes plus the 12 NOP bytes that
        // tcpPacket placed as data. The engine must skip them as options.
        seg[32] = (byte) 0x80; // a 32-byte TCP header, as with timestamps
        toEngine.add(seg);
        ByteArrayOutputStream down = new ByteArrayOutputStream();
        // Data starts after 40 bytes, 20 for IP and 20 for TCP, and is collected until a packet
        // carries FIN.
        for (byte[] p = next(); (flags(p) & TunEngine.FIN) == 0; p = next()) down.write(p, 40, p.length - 40);
        assertTrue(down.toString(), down.toString().endsWith(Peers.PAGE));
        // Only the GET counts as sent, not the 12 option bytes.
        assertEquals(get.length, engine.upBytes.get());
        assertEquals(down.size(), engine.downBytes.get());
        assertEquals(1, engine.tcpFlows.get());
    }

    @Test public void dnsQueryIsFramedOverTcpAndAnsweredAsUdp() throws Exception {
        byte[] dns = {127, 0, 0, 2};
        ServerSocket ss = new ServerSocket(53, 5, InetAddress.getByAddress(dns));
        try {
            Peers.serve(ss, c -> {
                DataInputStream in = new DataInputStream(c.getInputStream());
                // DNS over TCP prefixes each message with a 2-byte length, read here and written
                // back with the answer.
                byte[] q = new byte[in.readUnsignedShort()];
                in.readFully(q);
                q[2] |= (byte) 0x80; // QR: this is the answer
                DataOutputStream o = new DataOutputStream(c.getOutputStream());
                o.writeShort(q.length);
                o.write(q);
            });
            byte[] query = {0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 'a', 0, 0, 1, 0, 1};
            // Protocol 17 (UDP), total length 20 for IP + 8 for UDP + query. The UDP header at
            // offset 20 holds source port, destination port and length, in that order.
            byte[] pkt = TunEngine.ipHeader(APP, dns, 17, 28 + query.length);
            TunEngine.putU16(pkt, 20, 5353);
            TunEngine.putU16(pkt, 22, 53);
            TunEngine.putU16(pkt, 24, 8 + query.length);
            System.arraycopy(query, 0, pkt, 28, query.length);
            toEngine.add(pkt);
            byte[] r = next();
            assertEquals(17, r[9]);
            assertArrayEquals(dns, Arrays.copyOfRange(r, 12, 16));
            assertEquals(53, TunEngine.u16(r, 20));
            assertEquals(5353, TunEngine.u16(r, 22));
            query[2] |= (byte) 0x80;
            assertArrayEquals(query, Arrays.copyOfRange(r, 28, r.length));
            assertEquals(1, engine.dnsQ.get());
        } finally { ss.close(); }
    }

    @Test public void unknownFlowGetsRstOnlyForData() throws Exception {
        // A pure ACK and then one data byte, both for a flow never opened. Only the data gets an
        // RST, and its sequence (offset 24) is 77, the ACK number it answers.
        toEngine.add(engine.tcpPacket(APP, 40001, LOCAL, 9, 5, 77, TunEngine.ACK, null, 0, false));
        toEngine.add(engine.tcpPacket(APP, 40001, LOCAL, 9, 5, 77, TunEngine.ACK | TunEngine.PSH, new byte[]{1}, 1, false));
        byte[] rst = next();
        assertEquals(TunEngine.RST, flags(rst));
        assertEquals(77, TunEngine.u32(rst, 24));
        assertNull("a pure ACK gets no reply", fromEngine.poll(300, TimeUnit.MILLISECONDS));
    }
}
