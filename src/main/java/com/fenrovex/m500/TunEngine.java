package com.fenrovex.m500;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A minimal userspace TCP/UDP-over-SSH engine. Reads raw IPv4 packets from a TUN
 * device, terminates TCP inside the process and re-sends the bytes through an
 * SSH channel, and relays DNS for UDP/53.
 *
 * <p>Per flow, a shared executor opens the channel and produces the SYN-ACK, then
 * a writer thread feeds client payload into the SSH channel while a sender thread
 * turns channel data back into TCP segments. All outbound packets funnel through
 * a single {@link #write} guarded by one lock.
 */
public class TunEngine {

    public interface PacketIO {
        byte[] read() throws IOException;
        void write(byte[] pkt) throws IOException;
    }

    static final int MSS = 1360;
    static final byte[] KILL = new byte[0];

    final PacketIO io;
    final SshTunnel ssh;
    final ConcurrentHashMap<Long, Flow> flows = new ConcurrentHashMap<>();
    final ExecutorService pool = Executors.newCachedThreadPool();
    final Object writeLock = new Object();
    final Random rnd = new Random();
    volatile boolean stop;

    /** Live byte counters. */
    public final AtomicLong upBytes = new AtomicLong();   // phone -> net
    public final AtomicLong downBytes = new AtomicLong(); // net -> phone
    public final AtomicLong tcpFlows = new AtomicLong();
    public final AtomicLong dnsQ = new AtomicLong();
    public final AtomicLong fails = new AtomicLong();

    public TunEngine(PacketIO io, SshTunnel ssh) { this.io = io; this.ssh = ssh; }

    public void run() {
        // idle reaper
        pool.execute(new Runnable() { public void run() {
            while (!stop) {
                try { Thread.sleep(60000); } catch (Throwable t) { break; }
                long now = System.currentTimeMillis();
                // The reaper wakes every 60s and kills flows idle for over 5 minutes, sending RST
                // to established ones.
                for (Flow f : flows.values()) if (now - f.last > 5 * 60 * 1000) f.kill();
            }
        }});
        int tunFails = 0;
        while (!stop) {
            byte[] pkt;
            try { pkt = io.read(); } catch (Throwable t) {
                // A dead fd throws instantly, so without backoff this spins the CPU.
                tunFails++;
                if (tunFails > 40 || stop) break; // ~1s of persistent failure
                try { Thread.sleep(25); } catch (Throwable x) {}
                continue;
            }
            // A null read ends the loop, and tunFails resets only after a real read.
            if (pkt == null) break;
            tunFails = 0;
            if (pkt.length == 0) continue;
            try { handle(pkt); } catch (Throwable t) {
                // drop bad packet, with the same short backoff
                tunFails++;
                if (tunFails > 40 || stop) break;
                try { Thread.sleep(25); } catch (Throwable x) {}
            }
        }
    }

    public void stop() {
        stop = true;
        for (Flow f : flows.values()) f.kill();
        // shutdownNow interrupts the reaper's sleep, which ends its loop, and also threads blocked
        // in take() or wait().
        pool.shutdownNow();
    }

    // ---------------- packet parsing ----------------

    static long u32(byte[] b, int o) {
        return ((long) (b[o] & 0xff) << 24) | ((b[o+1] & 0xff) << 16) | ((b[o+2] & 0xff) << 8) | (b[o+3] & 0xff);
    }
    static int u16(byte[] b, int o) { return ((b[o] & 0xff) << 8) | (b[o+1] & 0xff); }
    static void putU32(byte[] b, int o, long v) {
        b[o] = (byte) (v >> 24); b[o+1] = (byte) (v >> 16); b[o+2] = (byte) (v >> 8); b[o+3] = (byte) v;
    }
    static void putU16(byte[] b, int o, int v) { b[o] = (byte) (v >> 8); b[o+1] = (byte) v; }

    /** Internet checksum over {@code len} bytes, seeded with pseudo-header sum. */
    static int csum(byte[] b, int off, int len, long seed) {
        long sum = seed;
        int i = off;
        // Bytes are summed as big-endian 16-bit words; an odd last byte is padded with a zero low
        // byte.
        while (i + 1 < off + len) { sum += (((b[i] & 0xff) << 8) | (b[i+1] & 0xff)); i += 2; }
        if (i < off + len) sum += ((b[i] & 0xff) << 8);
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        return (int) (~sum & 0xffff);
    }

    /**
     * One lock stops packets from the executor, writer and sender threads from interleaving on the
     * device. Write errors are dropped.
     */
    void write(byte[] pkt) {
        try { synchronized (writeLock) { io.write(pkt); } } catch (Throwable t) { /* tun gone */ }
    }

    // ---------------- packet building ----------------

    static byte[] ipHeader(byte[] src, byte[] dst, int proto, int totalLen) {
        // The array holds the whole packet, but only the 20-byte header is summed, so the payload
        // can be copied in afterwards.
        byte[] h = new byte[totalLen];
        h[0] = 0x45; // v4, ihl 5
        putU16(h, 2, totalLen);
        h[6] = 0x40; // don't fragment
        h[8] = 64;   // ttl
        h[9] = (byte) proto;
        System.arraycopy(src, 0, h, 12, 4);
        System.arraycopy(dst, 0, h, 16, 4);
        // The header checksum is taken last, after every header field is set.
        putU16(h, 10, csum(h, 0, 20, 0));
        return h;
    }

    /**
     * Build a TCP/IPv4 packet whose *source* is (sip:sport) and *dest* is
     * (dip:dport) — i.e. traffic flowing from the server side toward the app.
     */
    byte[] tcpPacket(byte[] sip, int sport, byte[] dip, int dport, long seq, long ack,
                     int flags, byte[] payload, int plen, boolean mss) {
        int thl = mss ? 24 : 20;
        int ipl = 20 + thl + plen;
        byte[] p = ipHeader(sip, dip, 6, ipl);
        int t = 20;
        putU16(p, t + 0, sport);
        putU16(p, t + 2, dport);
        putU32(p, t + 4, seq & 0xffffffffL);
        putU32(p, t + 8, ack & 0xffffffffL);
        // The data offset goes in the high nibble as 32-bit words, so 24 bytes gives 0x60.
        p[t + 12] = (byte) ((thl / 4) << 4);
        p[t + 13] = (byte) flags;
        putU16(p, t + 14, 65535); // window
        // This is the MSS option: kind 2, length 4, value MSS.
        if (mss) { p[t + 20] = 2; p[t + 21] = 4; putU16(p, t + 22, MSS); }
        if (plen > 0) System.arraycopy(payload, 0, p, t + thl, plen);

        int tlen = thl + plen;
        long seed = 0;
        // The pseudo-header is the source and destination address words, protocol 6 and the TCP
        // length. The checksum field is still zero when the sum is taken.
        for (int i = 12; i < 20; i += 2) seed += ((p[i] & 0xff) << 8) | (p[i + 1] & 0xff);
        seed += 6 + tlen;
        putU16(p, t + 16, csum(p, t, tlen, seed));
        return p;
    }

    // ---------------- dispatch ----------------

    static final int FIN = 0x01, SYN = 0x02, RST = 0x04, PSH = 0x08, ACK = 0x10;

    void handle(byte[] p) {
        if (p.length < 20) return;
        // A first byte with the high bit set gives a negative version here, so it is dropped as
        // well.
        int version = p[0] >> 4;
        if (version != 4) return; // IPv6 ignored
        int ihl = (p[0] & 0x0f) * 4;
        int proto = p[9] & 0xff;
        // This is enough for the 8-byte UDP header; TCP needs 20 bytes and is checked below.
        if (p.length < ihl + 8) return;
        byte[] sip = Arrays.copyOfRange(p, 12, 16);
        byte[] dip = Arrays.copyOfRange(p, 16, 20);
        if (proto == 17) { udp(p, ihl, sip, dip); return; }
        if (proto != 6 || p.length < ihl + 20) return;
        // TCP
        int t = ihl;
        int sport = u16(p, t), dport = u16(p, t + 2);
        long seq = u32(p, t + 4), ack = u32(p, t + 8);
        int thl = ((p[t + 12] & 0xff) >> 4) * 4, flags = p[t + 13] & 0xff;
        int win = u16(p, t + 14);
        int dataOff = ihl + thl;
        int dlen = p.length - dataOff;
        if (dlen < 0) return;

        // flow key: client port, destination address, destination port
        long key = (u32(p, 16) << 16) | ((long) sport << 48) | dport;
        // The key packs sport into bits 48-63, the destination address into bits 16-47 and dport
        // into bits 0-15. The client address is not part of it.
        Flow fl = flows.get(key);

        if ((flags & SYN) != 0 && (flags & ACK) == 0) {
            // A repeated SYN gets no reply while the flow is still opening its channel. Once the
            // flow is established, the SYN-ACK is resent with the same isn.
            if (fl != null) {
                // repeat the SYN-ACK for a retransmitted SYN once the flow is established
                if (fl.est && seq + 1 == fl.recvNext)
                    write(tcpPacket(dip, dport, sip, sport, fl.isn, fl.recvNext, SYN + ACK, null, 0, true));
                return; // retransmitted SYN (or stale dup)
            }
            fl = new Flow(key, sip, sport, dip, dport, seq + 1);
            flows.put(key, fl);
            tcpFlows.incrementAndGet();
            fl.begin();
            return;
        }

        if (fl == null) { // unknown flow, reply RST
            // The RST takes the segment's ack as its seq. Pure ACKs and RSTs for unknown flows get
            // no reply.
            if (dlen > 0 && (flags & RST) == 0)
                write(tcpPacket(dip, dport, sip, sport, ack, 0, RST, null, 0, false));
            return;
        }
        fl.last = System.currentTimeMillis();

        if ((flags & RST) != 0) { fl.kill(); return; }
        if (!fl.est) return;

        if ((flags & ACK) != 0) {
            // This wakes a sender blocked on the window. A zero window is stored as 1.
            synchronized (fl) { fl.cliAck = ack; fl.cliWin = Math.max(win, 1); fl.notifyAll(); }
        }

        if (dlen > 0 || (flags & FIN) != 0) {
            synchronized (fl) {
                // Only in-order segments are taken; anything else is dropped and left for the
                // client to retransmit. recvNext moves on arrival, and the ack sent later
                // subtracts whatever is still queued.
                if (seq == fl.recvNext) {
                    if (dlen > 0) {
                        fl.recvNext = (fl.recvNext + dlen) & 0xffffffffL;
                        fl.upQueue.add(Arrays.copyOfRange(p, dataOff, dataOff + dlen));
                    }
                    if ((flags & FIN) != 0 && !fl.cliFin) {
                        fl.cliFin = true;
                        fl.recvNext = (fl.recvNext + 1) & 0xffffffffL;
                        fl.upQueue.add(new byte[0]); // EOF marker after any data above
                    }
                } /* else: out-of-order/dup, ignore */
            }
            // ack-now is sent by the writer thread once data is actually written
            // to the SSH channel (not ack-on-arrival).
        }
    }

    void udp(byte[] p, int ihl, byte[] sip, byte[] dip) {
        int sport = u16(p, ihl), dport = u16(p, ihl + 2), ulen = u16(p, ihl + 4);
        // Only DNS is relayed and other UDP is dropped. The declared UDP length must fit inside
        // the packet.
        if (dport != 53 || ulen < 8 || ihl + ulen > p.length) return;
        final byte[] q = Arrays.copyOfRange(p, ihl + 8, ihl + ulen);
        final String ip = (dip[0]&0xff) + "." + (dip[1]&0xff) + "." + (dip[2]&0xff) + "." + (dip[3]&0xff);
        final int qport = sport;
        dnsQ.incrementAndGet();
        pool.execute(new Runnable() { public void run() {
            SshTunnel.Ch ch = null;
            try {
                ch = ssh.open(ip, 53);
                if (ch == null) { fails.incrementAndGet(); return; }
                OutputStream os = ch.getOutputStream();
                byte[] framed = new byte[q.length + 2];
                putU16(framed, 0, q.length);
                System.arraycopy(q, 0, framed, 2, q.length);
                os.write(framed);
                os.flush();
                InputStream isr = ch.getInputStream();
                // DNS over a stream carries a 2-byte length prefix. If either read hits end of
                // stream it returns -1, which makes rlen negative and counts as a failure.
                int hi = isr.read(), lo = isr.read();
                int rlen = (hi << 8) | lo;
                if (rlen <= 0) { fails.incrementAndGet(); return; }
                byte[] resp = new byte[rlen];
                int got = 0;
                // A response cut short ends without a reply and without counting a failure.
                while (got < rlen) { int n = isr.read(resp, got, rlen - got); if (n < 0) return; got += n; }
                // reply IPv4/UDP back to the app
                byte[] packet = ipHeader(dip, sip, 17, 28 + rlen);
                putU16(packet, 20, 53);
                putU16(packet, 22, qport);
                putU16(packet, 24, 8 + rlen);
                // checksum 0 = optional for UDP/IPv4
                System.arraycopy(resp, 0, packet, 28, rlen);
                write(packet);
            } catch (Throwable t) { fails.incrementAndGet(); }
            finally { if (ch != null) { try { ch.disconnect(); } catch (Throwable z) {} } }
        }});
    }

    // ---------------- per-flow TCP state machine ----------------

    class Flow {
        final long key;
        final byte[] cip, sip; final int cport, sport;
        volatile long recvNext;   // next expected byte from client
        volatile long isn, srvSeq;// server's initial seq, next to send
        volatile long cliAck;     // highest ack received from client
        volatile int cliWin = 65535;
        volatile boolean est, cliFin, srvFin, dead;
        volatile long last = System.currentTimeMillis();
        final LinkedBlockingQueue<byte[]> upQueue = new LinkedBlockingQueue<>();
        final LinkedBlockingQueue<byte[]> downQueue = new LinkedBlockingQueue<>();
        // Bytes queued in downQueue but not yet sent to the client.
        final AtomicInteger downQueueBytes = new AtomicInteger();
        SshTunnel.Ch channel;

        // back-pressure: block the channel's OutputStream once too much is buffered
        final OutputStream sink = new OutputStream() {
            @Override public void write(int b) { write(new byte[]{ (byte) b }, 0, 1); }
            @Override public void write(byte[] b, int off, int len) {
                if (dead || len <= 0) return;
                // This runs on the thread that delivers channel data, so sleeping here stalls
                // delivery until the sender drains the backlog below 8 MB.
                downBytes.addAndGet(len);
                // bound the segmentation backlog (8 MB per flow)
                try { while (downQueueBytes.get() > 8 * 1024 * 1024 && !dead) Thread.sleep(10); }
                catch (Throwable t) {}
                // Data is split into MSS-sized segments; 3000 bytes become 1360, 1360 and 280.
                for (int o = 0; o < len; o += MSS) {
                    int L = Math.min(MSS, len - o);
                    downQueue.add(Arrays.copyOfRange(b, off + o, off + o + L));
                    downQueueBytes.addAndGet(L);
                }
            }
            // An empty array tells the sender that the remote side has finished.
            @Override public void close() { downQueue.add(new byte[0]); }
        };

        /**
         * cip/cport is the client side and sip/sport the server side, because handle passes the
         * packet's source first and its destination second.
         */
        Flow(long key, byte[] cip, int cport, byte[] sip, int sport, long recvNext) {
            this.key = key; this.cip = cip; this.cport = cport; this.sip = sip; this.sport = sport; this.recvNext = recvNext;
        }

        void begin() {
            pool.execute(new Runnable() { public void run() {
                String host = (sip[0]&0xff) + "." + (sip[1]&0xff) + "." + (sip[2]&0xff) + "." + (sip[3]&0xff);
                channel = ssh.openSink(host, sport, sink);
                // dead here means the flow was killed while the channel was opening, so kill
                // returns at once and the channel that did open is closed here. The RST+ACK
                // uses seq 0 because no isn exists yet.
                if (channel == null || dead) {
                    fails.incrementAndGet();
                    write(tcpPacket(sip, sport, cip, cport, 0, recvNext, RST + ACK, null, 0, false));
                    try { if (channel != null) channel.disconnect(); } catch (Throwable t) {}
                    kill(); return;
                }
                // The random isn is masked to an unsigned 32-bit value. cliAck starts equal to
                // srvSeq so nothing counts as in flight.
                isn = rnd.nextInt() & 0xffffffffL;
                srvSeq = (isn + 1) & 0xffffffffL; // SYN consumes one seq
                cliAck = srvSeq;
                // est is set before the SYN-ACK goes out, so the client's handshake ACK is not
                // dropped by the est check in handle.
                est = true;
                write(tcpPacket(sip, sport, cip, cport, isn, recvNext, SYN + ACK, null, 0, true));
                // spawn sender; this thread becomes the writer
                pool.execute(new Runnable() { public void run() { sender(); }});
                writer();
            }});
        }

        void writer() {
            try {
                OutputStream os = channel.getOutputStream();
                while (!dead) {
                    byte[] b = upQueue.take();
                    // KILL is matched by identity and must be checked before the length test,
                    // because a client FIN is also queued as an empty array but is a different
                    // instance.
                    if (b == KILL) break;
                    if (b.length == 0) {            // EOF marker: client sent FIN
                        try { os.close(); } catch (Throwable t) {}
                        // ack the client's FIN now that data is gone
                        ackNow();
                        // The remote side already sent its FIN, so both directions are done and
                        // the flow closes without RST.
                        if (srvFin) kill(false);
                        continue;
                    }
                    // write + flush, then immediately ack what has been delivered
                    // so TCP back-pressure paces the client (flow control).
                    os.write(b); os.flush();
                    upBytes.addAndGet(b.length);
                    ackNow();
                }
            } catch (Throwable t) { kill(); }
        }

        /** recvNext minus everything not yet flushed to the SSH channel — the
            truthful cumulative ack (what we can honestly vouch has been delivered). */
        long ackedUpTo() {
            long pending = 0;
            // The EOF marker counts as one because the client's FIN took one sequence number. For
            // example, recvNext 5001 with a 1000-byte chunk and the marker still queued gives an
            // ack of 4000.
            for (byte[] b : upQueue) pending += (b.length == 0 ? 1 : b.length);
            return (recvNext - pending) & 0xffffffffL;
        }
        void ackNow() {
            // pure ACK (empty data): flow-control credit + honest receipt
            write(tcpPacket(sip, sport, cip, cport, srvSeq, ackedUpTo(), ACK, null, 0, false));
        }

        void sender() {
            try {
                while (!dead) {
                    byte[] b = downQueue.take();
                    // KILL and the EOF marker from close() are both empty, and only KILL means
                    // teardown, so identity is checked first.
                    if (b == KILL) break;
                    if (b.length == 0) { // EOF from remote
                        srvFin = true;
                        write(tcpPacket(sip, sport, cip, cport, srvSeq, ackedUpTo(), FIN + ACK, null, 0, false));
                        srvSeq = (srvSeq + 1) & 0xffffffffL;
                        // The client already sent its FIN, so after a short pause the flow closes
                        // without RST. The sender exits after its FIN in either case.
                        if (cliFin) { Thread.sleep(300); kill(false); }
                        break;
                    }
                    // wait until the client's window has room for this chunk (60s limit)
                    synchronized (Flow.this) {
                        long deadline = System.currentTimeMillis() + 60000;
                        // A chunk is always released when nothing is in flight, even if it is
                        // larger than the window. Otherwise, bytes in flight plus the chunk must
                        // fit in the smaller of the client window and 65535. Each wait lasts up to
                        // 1s, and 60s without room kills the flow.
                        while (!dead && ((srvSeq - cliAck) & 0xffffffffL) > 0
                                && (((srvSeq - cliAck) & 0xffffffffL) + b.length) > Math.min(cliWin, 65535)) {
                            Flow.this.wait(1000);
                            if (System.currentTimeMillis() > deadline) { kill(); return; }
                        }
                    }
                    if (dead) break;
                    write(tcpPacket(sip, sport, cip, cport, srvSeq, ackedUpTo(), ACK + PSH, b, b.length, false));
                    srvSeq = (srvSeq + b.length) & 0xffffffffL;
                    // This frees room in the 8 MB backlog checked by the sink.
                    downQueueBytes.addAndGet(-b.length);
                    last = System.currentTimeMillis();
                }
            } catch (Throwable t) { /* interrupted */ }
        }

        void kill() { kill(true); }
        void kill(boolean sendRst) {
            // Repeat calls return here. Once the flow is removed from the map, later packets for
            // this key get the unknown-flow reply.
            if (dead) return;
            dead = true;
            flows.remove(key);
            try {
                if (est && sendRst) write(tcpPacket(sip, sport, cip, cport, srvSeq, ackedUpTo(), RST + ACK, null, 0, false));
            } catch (Throwable t) {}
            try { if (channel != null) channel.disconnect(); } catch (Throwable t) {}
            // KILL wakes writer and sender from take(), and notifyAll wakes a sender waiting for
            // window room.
            upQueue.offer(KILL); downQueue.offer(KILL);
            synchronized (Flow.this) { Flow.this.notifyAll(); }
        }
    }
}
