/*
 * Tests SshTunnel against a local SSH server from Peers, started once in peers() and stopped in
 * down(); page is the port of a local page that the tunnel targets. Some tests connect SOCKS5 and
 * HTTP CONNECT clients to the tunnel's local port, after start() or after connectOnly() then
 * serveLocal(). The rest check parse(), connectPayload() with proxy replies and TLS, and
 * PayloadProxy's helpers. One test changes the static SshTunnel.tlsPort and sets it back to 443 in
 * finally, because other tests share it.
 */
package com.fenrovex.m500;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SshTunnelTest {
    static SshServer sshd;
    static int ssh, page;

    @BeforeClass public static void peers() throws Exception {
        sshd = Peers.ssh();
        ssh = sshd.getPort();
        page = Peers.page();
    }

    @AfterClass public static void down() throws Exception { sshd.stop(true); }

    /**
     * Copies until read gives 0 or -1, so it ends only when the peer closes; the Connection: close
     * header sent by get is what makes the page close. The bytes are decoded as UTF-8 only at the
     * end, so a character split across two reads stays whole.
     */
    static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toString("UTF-8");
    }

    static String get(Socket s) throws Exception {
        s.getOutputStream().write("GET / HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n".getBytes());
        return readAll(s.getInputStream());
    }

    @Test public void startServesSocks5AndHttpConnectToALocalPage() throws Exception {
        SshTunnel t = new SshTunnel();
        t.start("127.0.0.1", ssh, Peers.USER, Peers.PASS, false, null, 0);
        try {
            Socket s = new Socket(Peers.LO, t.port);
            OutputStream o = s.getOutputStream();
            DataInputStream in = new DataInputStream(s.getInputStream());
            // SOCKS5 greeting: version 5, one method, method 0 (no authentication). The reply {5,
            // 0} means that method was chosen.
            o.write(new byte[]{5, 1, 0});
            byte[] method = new byte[2]; in.readFully(method);
            assertArrayEquals(new byte[]{5, 0}, method);
            o.write(new byte[]{5, 1, 0, 1, 127, 0, 0, 1, (byte) (page >> 8), (byte) page});
            // An IPv4 reply is 10 bytes: version, status, reserved, address type, 4 address bytes
            // and 2 port bytes. Status 0 means success, and from then on the socket carries the
            // page's bytes.
            byte[] rep = new byte[10]; in.readFully(rep);
            assertEquals(0, rep[1]);
            assertTrue(get(s).endsWith(Peers.PAGE));

            Socket h = new Socket(Peers.LO, t.port);
            h.getOutputStream().write(("CONNECT 127.0.0.1:" + page + " HTTP/1.1\r\n\r\n").getBytes());
            // The head is read one byte at a time up to the blank line, so get still sees every
            // byte of the page.
            String head = "";
            while (!head.endsWith("\r\n\r\n")) head += (char) h.getInputStream().read();
            assertTrue(head.startsWith("HTTP/1.1 200"));
            assertTrue(get(h).endsWith(Peers.PAGE));
            assertEquals(2, t.conns.get());
        } finally { t.stop(); }
    }

    @Test public void serveLocalAnswersSocks5BadCommandAndFailedTarget() throws Exception {
        SshTunnel t = new SshTunnel();
        t.connectOnly("127.0.0.1", ssh, Peers.USER, Peers.PASS, false, null);
        t.serveLocal(0);
        try {
            int closed;
            // The port was free a moment ago and is now closed again, so nothing listens on it and
            // the CONNECT must fail.
            try (ServerSocket free = new ServerSocket(0)) { closed = free.getLocalPort(); }
            // Command 2 (BIND) must get status 7, command not supported. The CONNECT to the closed
            // port must get status 1, general failure.
            byte[][] asks = {{5, 2, 0, 1, 127, 0, 0, 1, 0, 80}, {5, 1, 0, 1, 127, 0, 0, 1, (byte) (closed >> 8), (byte) closed}};
            byte[] codes = {7, 1};
            for (int i = 0; i < 2; i++) {
                Socket s = new Socket(Peers.LO, t.port);
                s.getOutputStream().write(new byte[]{5, 1, 0});
                s.getOutputStream().write(asks[i]);
                // 12 bytes = 2 for the method reply + 10 for the command reply, so rep[3] is the
                // status byte of the second reply.
                byte[] rep = new byte[12];
                new DataInputStream(s.getInputStream()).readFully(rep);
                assertEquals(codes[i], rep[3]);
            }
        } finally { t.stop(); }
    }

    @Test public void parseReadsAccountLinesAndRejectsBadOnes() {
        // Spaces are trimmed and a missing port becomes 22. The password keeps later colons and @
        // signs, and may be empty. An IPv6 host splits from its port at the last colon before @.
        // The port must be a number from 1 to 65535.
        assertArrayEquals(new String[]{"h.example", "22", "u", "p:w@x"}, SshTunnel.parse(" h.example@u:p:w@x "));
        assertArrayEquals(new String[]{"::1", "2200", "u", ""}, SshTunnel.parse("::1:2200@u:"));
        for (String bad : new String[]{null, "", "host", "@u:p", "h@:p", "h@up", "h:0@u:p", "h:65536@u:p", "h:x@u:p"})
            assertNull(bad, SshTunnel.parse(bad));
    }

    static boolean logged(String part) {
        for (String l : SshService.logCopy()) if (l.contains(part)) return true;
        return false;
    }

    @Test public void payloadRepliesDecideTheWay() throws Exception {
        int proxy = Peers.proxy();
        SshTunnel t = new SshTunnel();
        t.connectPayload("127.0.0.1", proxy, Peers.USER, Peers.PASS, "",
                "CONNECT 127.0.0.1:" + ssh + " HTTP/1.1[crlf]Host: 127.0.0.1[crlf][crlf]", -1);
        assertTrue("2xx, then the SSH banner falls through", t.alive());
        t.stop();
        // Answers 403, then holds the socket open for 2 s, so the login fails on the status and
        // not on a closed connection.
        int deny = Peers.serve(new ServerSocket(0, 50, Peers.LO), c -> {
            c.getInputStream().read(new byte[256]);
            c.getOutputStream().write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes());
            Thread.sleep(2000);
        });
        try {
            new SshTunnel().connectPayload("127.0.0.1", deny, Peers.USER, Peers.PASS, "", "GET / HTTP/1.1[crlf][crlf]", 0);
            fail("403 must stop the login");
        } catch (Exception e) { assertTrue(e.getMessage(), e.getMessage().contains("403")); }
    }

    @Test public void tlsAlwaysThroughProxyAndAutoFallsBackToPlain() throws Exception {
        SshTunnel t = new SshTunnel();
        t.connectPayload("127.0.0.1", Peers.tlsFront(ssh), Peers.USER, Peers.PASS, "127.0.0.1:" + Peers.proxy(),
                "CONNECT [host_port] HTTP/1.1[crlf][crlf]", 1);
        assertTrue(t.alive());
        assertTrue(t.payloadRawSocket().isConnected());
        t.stop();
        // With tlsPort set to the plain SSH port, connectPayload with -1 still logs in there. The
        // log line checked below records the fallback.
        SshTunnel.tlsPort = ssh;
        try {
            t = new SshTunnel();
            t.connectPayload("127.0.0.1", ssh, Peers.USER, Peers.PASS, null, null, -1);
            assertTrue(t.alive());
            assertTrue(logged("\u21bb TLS"));
            t.stop();
        } finally { SshTunnel.tlsPort = 443; }
    }

    @Test public void payloadTokensResolveAndHostHeaderGivesTheName() {
        // [raw] is dropped and [crlf], [lf] and [cr] become their bytes. [host] becomes h.example,
        // [host_port] becomes h.example:8080, and [split] stays in place. hostHeader matches the
        // header name in any case, drops the port, and gives null when there is no Host header.
        String r = SshTunnel.PayloadProxy.resolve("GET /[raw] HTTP/1.1[crlf]Host: [host][lf][split]X: [host_port][cr][crlf]", "h.example", 8080);
        assertEquals("GET / HTTP/1.1\r\nHost: h.example\n[split]X: h.example:8080\r\r\n", r);
        assertEquals("front.example", SshTunnel.PayloadProxy.hostHeader("CONNECT a:1 HTTP/1.1\r\nhost: front.example:443\r\n\r\n"));
        assertNull(SshTunnel.PayloadProxy.hostHeader("GET / HTTP/1.1\r\n\r\n"));
    }
}
