/*
 * Opens an SSH session with JSch over a plain, TLS-wrapped or payload-prefixed transport, then
 * exposes it on a local port where each accepted SOCKS5 or HTTP-proxy client becomes one
 * direct-tcpip channel. connect or connectPayload must run first, because open reads the session
 * field; start does the connect and the listening in one call, while connectOnly followed by
 * serveLocal splits them. Accepted clients run on the shared cached pool: serve parses the proxy
 * request, open creates the channel, and pump copies bytes both ways until the channel side ends.
 * stop sets the flag the accept loop checks, closes the listener and the session, and interrupts
 * pool threads.
 */
package com.fenrovex.m500;

import com.jcraft.jsch.ChannelDirectTCPIP;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSH tunnel engine: a JSch session plus a local port.
 * The local port is read back from ss.getLocalPort() after binding, and each
 * SOCKS5/HTTP client connection becomes one direct-tcpip channel on the session.
 */
public class SshTunnel {

    /* ----- TLS settings ----- */
    /** VPN-socket protector (avoid tun loops). Set by service. */
    public interface Protector { void protect(Socket s) throws Exception; }
    /**
     * Static, so it is shared by every tunnel; both proxy classes pass each raw socket to it after
     * binding and before connecting, and any failure there is ignored.
     */
    public static volatile Protector protector = null;
    /** Port on which tlsMode -1 (auto) uses TLS. */
    public static volatile int tlsPort = 443;

    /**
     * Null until connect or connectPayload runs; until then alive() is false, and open fails
     * inside its catch and returns null.
     */
    Session session;
    /**
     * Set only by connectPayload, so payloadRawSocket() returns null for tunnels made with
     * connect.
     */
    PayloadProxy pproxy;
    /** Underlying TCP socket of the payload proxy, or null. */
    public Socket payloadRawSocket() { return pproxy==null?null:pproxy.rawSock; }
    /**
     * Set only when connect is called with useTls true.
     */
    TlsProxy tproxy;
    public Socket tlsRawSocket() { return tproxy==null?null:tproxy.rawSock; }
    /**
     * Listening socket; closing it in stop makes the blocked accept() throw so the accept loop can
     * exit.
     */
    ServerSocket ss;
    /**
     * Stays 0 until serveLocal or start binds; with localPort 0 it receives the OS-chosen port.
     */
    public int port;                 // actual OS-assigned local port
    /**
     * Incremented for each successful open or openSink and never decremented, so it counts
     * channels ever opened.
     */
    public final AtomicLong conns = new AtomicLong();
    /**
     * Raised when pump starts and lowered when its channel-to-client copy ends, so it counts live
     * relays.
     */
    public final AtomicLong active = new AtomicLong();
    /**
     * Holds the message of the most recent failed open/openSink; String.valueOf turns a null
     * message into "null".
     */
    public volatile String error = "";
    /**
     * Runs the accept loop, one serve task per client and the client-to-channel half of every
     * pump; stop calls shutdownNow on it.
     */
    ExecutorService pool = Executors.newCachedThreadPool();
    volatile boolean stop;

    /** Parse one account line: "host[:port]@user:pass" -> {host, port, user,
     *  pass}, port defaults to 22. Returns null on bad format. */
    public static String[] parse(String line) {
        if (line == null) return null;
        line = line.trim();
        // the first '@' splits the host part from the credentials
        int at = line.indexOf('@');
        // at < 1 covers both a missing '@' and an empty host part.
        if (at < 1) return null;
        String hostpart = line.substring(0, at);
        String creds = line.substring(at + 1);
        int colon = creds.indexOf(':');
        // Splits at the first ':' after the '@', so the password may itself contain ':' and may be
        // empty, but the user name may not be empty. Example: "ssh.example.com:2222@u:p" gives
        // {"ssh.example.com", "2222", "u", "p"}.
        if (colon < 1) return null;
        String user = creds.substring(0, colon);
        String pass = creds.substring(colon + 1);
        String host, port;
        int lc = hostpart.lastIndexOf(':');
        // Without a colon in the host part the port defaults to "22".
        if (lc > 0) { host = hostpart.substring(0, lc); port = hostpart.substring(lc + 1); }
        else { host = hostpart; port = "22"; }
        try {
            // A non-numeric port throws NumberFormatException, which the catch turns into null, as
            // it does for ports outside 1..65535.
            int p = Integer.parseInt(port.trim());
            if (p < 1 || p > 65535) return null;
            if (host.trim().isEmpty()) return null;
        } catch (Exception e) { return null; }
        // Host and port come back trimmed, user and password exactly as written.
        return new String[]{host.trim(), port.trim(), user, pass};
    }

    /** Payload-proxy connect (own method, kept separate from TLS connect). */
    public void connectPayload(String host, int port, String user, String pass,
                               String proxy, String payload, int tlsMode) throws Exception {
        // Builds the session with the same algorithm lists as connect, but routes it through a
        // PayloadProxy and gives it a 25 s connect timeout instead of 20 s.
        JSch jsch = new JSch();
        session = jsch.getSession(user, host, port);
        session.setPassword(pass);
        Properties cfg = new Properties();
        cfg.put("StrictHostKeyChecking", "no");
        cfg.put("kex", "ecdh-sha2-nistp256,ecdh-sha2-nistp384,ecdh-sha2-nistp521,diffie-hellman-group14-sha256,diffie-hellman-group-exchange-sha256,diffie-hellman-group14-sha1");
        cfg.put("server_host_key", "rsa-sha2-512,rsa-sha2-256,ecdsa-sha2-nistp256,ecdsa-sha2-nistp384,ecdsa-sha2-nistp521,ssh-rsa");
        cfg.put("cipher.s2c", "aes128-ctr,aes192-ctr,aes256-ctr,aes128-gcm@openssh.com,aes256-gcm@openssh.com");
        cfg.put("cipher.c2s", "aes128-ctr,aes192-ctr,aes256-ctr,aes128-gcm@openssh.com,aes256-gcm@openssh.com");
        cfg.put("mac.s2c", "hmac-sha2-256,hmac-sha2-512,hmac-sha1");
        cfg.put("mac.c2s", "hmac-sha2-256,hmac-sha2-512,hmac-sha1");
        cfg.put("PreferredAuthentications", "password,keyboard-interactive");
        session.setConfig(cfg);
        // Keep-alive every 40000 ms; with a count of 3, three unanswered probes end the session.
        session.setServerAliveInterval(40000);
        session.setServerAliveCountMax(3);
        pproxy = new PayloadProxy(proxy, payload, tlsMode);
        // JSch then reads and writes the SSH stream through the proxy's streams, so whatever
        // PayloadProxy.connectOnce leaves unread reaches the SSH handshake first.
        session.setProxy(pproxy);
        session.connect(25000);
    }

    /** Listen on loopback:localPort and forward local clients to the session. */
    public void serveLocal(int localPort) throws Exception {
        // Listener for a session already connected through connectOnly; it runs the same accept
        // loop as start.
        ss = new ServerSocket();
        // Reuse-address lets a new tunnel bind a port that a stopped one left in TIME_WAIT.
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName(""), localPort));
        // Read back after binding, so a localPort of 0 yields the port the OS assigned.
        port = ss.getLocalPort();
        pool.execute(new Runnable() { public void run() {
            while (!stop) {
                try {
                    final Socket c = ss.accept();
                    // Each client gets its own pool thread, so a slow handshake never blocks
                    // further accepts.
                    pool.execute(new Runnable() { public void run() { serve(c); } });
                } catch (Throwable t) { if (!stop) continue; break; }
            }
        }});
    }

    /**
     * Connects without listening; serveLocal can be called afterwards to expose the session.
     */
    public void connectOnly(String host, int port, String user, String pass, boolean useTls, String sni) throws Exception {
        connect(host, port, user, pass, useTls, sni);
    }

    public void start(String host, int port, String user, String pass, boolean useTls, String sni, int localPort) throws Exception {
        connect(host, port, user, pass, useTls, sni);
        ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName(""), localPort));
        this.port = ss.getLocalPort();
        // The accept loop. An exception from accept() does not end it
        // unless the tunnel is stopping.
        pool.execute(new Runnable() { public void run() {
            while (!stop) {
                try {
                    final Socket c = ss.accept();
                    pool.execute(new Runnable() { public void run() { serve(c); } });
                } catch (Throwable t) {
                    if (!stop) continue;
                    break;
                }
            }
        }});
    }

    /**
     * Creates the session with password or keyboard-interactive authentication only; the algorithm
     * lists are added to cfg after the first setConfig, and the second setConfig at the end
     * applies the full set.
     */
    void connect(String host, int port, String user, String pass, boolean useTls, String sni) throws Exception {
        JSch jsch = new JSch();
        session = jsch.getSession(user, host, port);
        session.setPassword(pass);
        // Restrict authentication to password / keyboard-interactive.
        Properties cfg = new Properties();
        cfg.put("StrictHostKeyChecking", "no");
        cfg.put("PreferredAuthentications", "password,keyboard-interactive");
        session.setConfig(cfg);
        session.setServerAliveInterval(40000);
        // 3 missed keep-alives (40 s apart) end the session.
        session.setServerAliveCountMax(3);
        cfg.put("kex", "ecdh-sha2-nistp256,ecdh-sha2-nistp384,ecdh-sha2-nistp521,diffie-hellman-group14-sha256,diffie-hellman-group-exchange-sha256,diffie-hellman-group14-sha1");
        cfg.put("server_host_key", "rsa-sha2-512,rsa-sha2-256,ecdsa-sha2-nistp256,ecdsa-sha2-nistp384,ecdsa-sha2-nistp521,ssh-rsa");
        cfg.put("cipher.s2c", "aes128-ctr,aes192-ctr,aes256-ctr,aes128-gcm@openssh.com,aes256-gcm@openssh.com");
        cfg.put("cipher.c2s", "aes128-ctr,aes192-ctr,aes256-ctr,aes128-gcm@openssh.com,aes256-gcm@openssh.com");
        cfg.put("mac.s2c", "hmac-sha2-256,hmac-sha2-512,hmac-sha1");
        cfg.put("mac.c2s", "hmac-sha2-256,hmac-sha2-512,hmac-sha1");
        cfg.put("PreferredAuthentications", "password,keyboard-interactive");
        session.setConfig(cfg);
        // Without TLS no proxy is set, so JSch opens the TCP connection itself and the protector
        // is not called for it.
        if (useTls) {
            tproxy = new TlsProxy(sni);
            session.setProxy(tproxy);
        }
        // 20 s limit for TCP connect, optional TLS and SSH authentication together.
        session.connect(20000);
    }

    /**
     * False after stop(), before any connect, or once JSch reports the session gone, for example
     * after the keep-alive limit.
     */
    public boolean alive() { return !stop && session != null && session.isConnected(); }

    /**
     * The flag is set before the listener is closed so the accept() failure that follows ends the
     * loop instead of being retried.
     */
    public void stop() {
        stop = true;
        try { if (ss != null) ss.close(); } catch (Throwable t) {}
        try { if (session != null) session.disconnect(); } catch (Throwable t) {}
        // shutdownNow interrupts pool threads; relays blocked on socket reads mostly end when
        // their sockets or the session close.
        pool.shutdownNow();
    }

    /**
     * Turns end of stream into EOFException, so the protocol parsers never treat -1 as a data
     * byte.
     */
    static int readByte(InputStream in) throws IOException {
        int b = in.read(); if (b < 0) throw new EOFException(); return b;
    }
    /**
     * Reads up to LF and drops every CR; each byte becomes one char, and a line over 16384 chars
     * throws instead of growing without bound.
     */
    static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        while (true) {
            int b = readByte(in);
            if (b == '\n') break;
            if (b != '\r') sb.append((char) b);
            if (sb.length() > 16384) throw new IOException("long");
        }
        return sb.toString();
    }

    /**
     * Chooses the protocol from the first byte: 0x05 means SOCKS5, anything else is parsed as an
     * HTTP proxy request; any failure ends up in the finally, which closes the client.
     */
    void serve(Socket client) {
        try {
            // 15 s limit for the handshake only; pump clears it once relaying starts.
            client.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            // mark/reset peeks at the first byte so the SOCKS5 parser still reads the version byte
            // itself.
            in.mark(1);
            int first = readByte(in); in.reset();
            if (first == 0x05) {
                // SOCKS5 minimal
                readByte(in); // ver
                // The method list is read and skipped; the reply always selects method 0, no
                // authentication.
                int n = readByte(in);
                for (int i = 0; i < n; i++) readByte(in);
                out.write(new byte[]{5, 0}); out.flush();
                readByte(in); // ver
                int cmd = readByte(in); readByte(in); // rsv
                int atyp = readByte(in);
                // Only CONNECT (cmd 1) is served; other commands get reply code 7 and the
                // connection is closed.
                if (cmd != 1) { out.write(new byte[]{5, 7, 0, 1, 0, 0, 0, 0, 0, 0}); return; }
                String dst; int dport;
                // Address types: 1 is four IPv4 bytes printed dotted, 3 a length-prefixed name, 4
                // sixteen IPv6 bytes.
                if (atyp == 1) {
                    dst = readByte(in) + "." + readByte(in) + "." + readByte(in) + "." + readByte(in);
                } else if (atyp == 3) {
                    int len = readByte(in); byte[] b = new byte[len];
                    for (int i = 0; i < len; i++) b[i] = (byte) readByte(in);
                    dst = new String(b, "UTF-8");
                } else if (atyp == 4) {
                    byte[] b = new byte[16];
                    for (int i = 0; i < 16; i++) b[i] = (byte) readByte(in);
                    dst = InetAddress.getByAddress(b).getHostAddress();
                } else { return; }
                // Port is big-endian: bytes 0x01 0xBB give 256 + 187 = 443.
                dport = (readByte(in) << 8) | readByte(in);
                Ch ch = open(dst, dport);
                // Reply code 1 reports the failed channel open; the bound address in every reply
                // is all zeros.
                if (ch == null) { out.write(new byte[]{5, 1, 0, 1, 0, 0, 0, 0, 0, 0}); return; }
                // If the success reply cannot be written, the channel is disconnected before
                // rethrowing, so it does not stay open with no client.
                try { out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0}); out.flush(); } catch (IOException e) { ch.disconnect(); throw e; }
                pump(client, in, out, ch);
            } else {
                // HTTP proxy: CONNECT or plain absolute-form
                String req = line(in);
                String[] parts = req.split(" ");
                // A request line with fewer than three space-separated tokens closes the client
                // without a reply.
                if (parts.length < 3) return;
                List<String> hdr = new ArrayList<String>();
                // Headers are collected up to the blank line; for CONNECT they are read and
                // discarded.
                while (true) { String h = line(in); if (h.isEmpty()) break; hdr.add(h); }
                if (parts[0].equalsIgnoreCase("CONNECT")) {
                    String hp = parts[1];
                    // Splits host and port at the last ':', so "example.com:443" opens example.com
                    // port 443.
                    int c = hp.lastIndexOf(':');
                    Ch ch = open(hp.substring(0, c), Integer.parseInt(hp.substring(c + 1)));
                    if (ch == null) { out.write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes()); return; }
                    try { out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes()); out.flush(); } catch (IOException e) { ch.disconnect(); throw e; }
                    pump(client, in, out, ch);
                } else {
                    URL u = new URL(parts[1]);
                    String host = u.getHost();
                    int p = u.getPort() < 0 ? 80 : u.getPort();
                    String path = u.getFile().isEmpty() ? "/" : u.getFile();
                    Ch ch = open(host, p);
                    if (ch == null) { out.write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes()); return; }
                    StringBuilder r = new StringBuilder(parts[0] + " " + path + " " + parts[2] + "\r\n");
                    // Drops every header starting with "connection" or "proxy-connection"
                    // (case-insensitive) and adds Connection: close, so the server ends the reply
                    // by closing, which ends pump.
                    for (String h : hdr) { String low = h.toLowerCase(); if (low.startsWith("proxy-connection") || low.startsWith("connection")) continue; r.append(h).append("\r\n"); }
                    r.append("Connection: close\r\n\r\n");
                    // ISO-8859-1 turns each char back into the single byte that line() read, so
                    // header bytes reach the server unchanged.
                    ch.getOutputStream().write(r.toString().getBytes("ISO-8859-1")); ch.getOutputStream().flush();
                    pump(client, in, out, ch);
                }
            }
        } catch (Throwable t) {
        } finally {
            try { client.close(); } catch (Throwable t) {}
        }
    }

    public static int ip4(String s) { String[] a = s.split("\\."); return (Integer.parseInt(a[0]) << 24) | (Integer.parseInt(a[1]) << 16) | (Integer.parseInt(a[2]) << 8) | Integer.parseInt(a[3]); }

    /** TLS-wrapped TCP transport for JSch with the given SNI; keeps the raw socket for protecting. */
    static class TlsProxy implements Proxy {
        final String sni;
        Socket sock, rawSock; InputStream in; OutputStream out;
        TlsProxy(String sni) { this.sni = sni; }
        /**
         * Opens TCP to the SSH server JSch names, then runs TLS over it with the configured SNI
         * rather than that host name.
         */
        public void connect(SocketFactory sf, String host, int port, int timeout) throws Exception {
            // avoid a tun loop: bind before connect + protect when a protector is set
            Socket raw = new Socket();
            rawSock = raw;
            // Binding to an ephemeral port first gives the protector a bound socket; if either
            // step fails the connect still proceeds.
            try { raw.bind(new InetSocketAddress(0)); if (protector != null) protector.protect(raw); } catch (Throwable t) {}
            // JSch may pass a timeout of 0; 15000 ms is used then, for both the TCP connect and
            // the handshake.
            raw.connect(new InetSocketAddress(host, port), timeout > 0 ? timeout : 15000);
            raw.setTcpNoDelay(true);
            TrustManager[] trust = new TrustManager[]{ new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] c, String a) {}
                public void checkServerTrusted(X509Certificate[] c, String a) {}
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }};
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, trust, null);
            SSLSocketFactory f = ctx.getSocketFactory();
            // autoClose true means closing the TLS socket also closes raw.
            SSLSocket ss = (SSLSocket) f.createSocket(raw, sni, port, true);
            SSLParameters sp = ss.getSSLParameters();
            sp.setServerNames(Collections.<SNIServerName>singletonList(new SNIHostName(sni)));
            ss.setSSLParameters(sp);
            ss.setSoTimeout(timeout > 0 ? timeout : 15000);
            ss.startHandshake();
            // After the handshake reads block without limit; the SSH keep-alive detects a dead
            // peer instead.
            ss.setSoTimeout(0);
            sock = ss; in = ss.getInputStream(); out = ss.getOutputStream();
        }
        public InputStream getInputStream() { return in; }
        public OutputStream getOutputStream() { return out; }
        public Socket getSocket() { return sock; }
        public void close() { try { if (sock != null) sock.close(); } catch (Throwable t) {} }
    }

    /**
     * HTTP-payload proxy: sends the resolved payload ([split] marks a pause
     * between separately sent segments), directly or through an HTTP proxy,
     * optionally with TLS. tlsMode: 1 always TLS / -1 auto (TLS on tlsPort
     * without proxy) / otherwise plain.
     */
    static class PayloadProxy implements Proxy {
        /**
         * triedTls records whether the latest attempt used TLS; forcePlain, once set by the
         * fallback, disables TLS for the rest of this object's life.
         */
        final String proxy, payload; final int tlsMode; boolean triedTls, forcePlain;
        Socket sock, rawSock; InputStream in; OutputStream out;
        PayloadProxy(String proxy, String payload, int tlsMode) {
            this.tlsMode = tlsMode;
            // Null proxy and payload become empty strings so later isEmpty checks need no null
            // test.
            this.proxy = proxy == null ? "" : proxy.trim();
            this.payload = payload == null ? "" : payload;
        }
        /**
         * Expands payload placeholders: "CONNECT [host_port] HTTP/1.1[crlf]Host:
         * [host][crlf][crlf]" with host h.example, port 22 gives "CONNECT h.example:22
         * HTTP/1.1\r\nHost: h.example\r\n\r\n"; [raw], [real_raw] and [netData] are removed.
         */
        static String resolve(String p, String host, int port) {
            return p.replace("[raw]", "").replace("[real_raw]", "").replace("[netData]", "")
                .replace("[crlf]", "\r\n").replace("[cr]", "\r").replace("[lf]", "\n")
                .replace("[host_port]", host + ":" + port).replace("[host]", host).replace("[port]", String.valueOf(port));
        }
        /**
         * Returns the value of the first line starting with "Host:" in any case, with a trailing
         * port removed, or null when there is none.
         */
        static String hostHeader(String rp) {
            for (String l : rp.split("\n")) {
                if (l.regionMatches(true, 0, "Host:", 0, 5)) {
                    String h = l.substring(5).trim();
                    int c = h.lastIndexOf(':');
                    // "cdn.example.com:8080\r" trims to "cdn.example.com"; "[::1]:443" becomes
                    // "[::1]", but in "[::1]" the last ':' lies inside the brackets, so it is kept
                    // whole.
                    if (c > 0 && h.indexOf(']') < c) h = h.substring(0, c);
                    return h;
                }
            }
            return null;
        }
        /**
         * True for digits-and-dots strings and for anything containing ':', which is how literal
         * addresses skip SNI below.
         */
        static boolean isIp(String s) { return s.matches("[0-9.]+") || s.indexOf(':') >= 0; }
        /**
         * Same TLS setup as TlsProxy, except SNI is set only for names and the handshake limit is
         * a fixed 15 s.
         */
        Socket tls(Socket raw, String sni, int port) throws Exception {
            TrustManager[] trust = new TrustManager[]{ new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] c, String a) {}
                public void checkServerTrusted(X509Certificate[] c, String a) {}
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }};
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, trust, null);
            SSLSocket ss = (SSLSocket) ctx.getSocketFactory().createSocket(raw, sni, port, true);
            if (!isIp(sni)) {
                SSLParameters sp = ss.getSSLParameters();
                sp.setServerNames(Collections.<SNIServerName>singletonList(new SNIHostName(sni)));
                ss.setSSLParameters(sp);
            }
            ss.setSoTimeout(15000); ss.startHandshake(); ss.setSoTimeout(0);
            return ss;
        }
        /**
         * Retries once without TLS, only in auto mode, only after an IOException from an attempt
         * that used TLS; the half-open sockets are closed first, and forcePlain keeps later calls
         * plain.
         */
        public void connect(SocketFactory sf, String host, int port, int timeout) throws Exception {
            try {
                connectOnce(host, port);
            } catch (IOException e) {
                // auto: TLS didn't work -> fallback plain on the same port 1 time
                if (tlsMode == -1 && !forcePlain && triedTls) {
                    SshService.log("↻ TLS ما نفعش (" + e.getMessage() + ")، بجرب بدون TLS");
                    close();
                    forcePlain = true;
                    connectOnce(host, port);
                } else throw e;
            }
        }
        void connectOnce(String host, int port) throws Exception {
            // TLS mode: auto = tlsPort without proxy / 1 = always / otherwise never.
            boolean useProxy = !proxy.isEmpty();
            // With tlsMode -1, port 443 (the default tlsPort) and no proxy, TLS is used; the same
            // call with a proxy set stays plain, and forcePlain overrides every mode.
            boolean useTls = !forcePlain && (tlsMode == 1 || (tlsMode == -1 && port == SshTunnel.tlsPort && !useProxy));
            triedTls = useTls;
            SshService.log((useProxy ? "بروكسي: مفعّل" : "اتصال مباشر")
                + (useTls ? "  •  TLS" : "") + "  •  payload: " + (payload.trim().isEmpty() ? "مفيش" : "شغّال (محمي)"));
            // connect to the proxy when one is set, else to the host
            String th = host, sni = host; int tp = port;
            if (useProxy) {
                int c = proxy.lastIndexOf(':');
                if (c <= 0) throw new IOException("البروكسي لازم يكون ip:port");
                th = proxy.substring(0, c); tp = Integer.parseInt(proxy.substring(c + 1).trim());
            }
            Socket raw = new Socket();
            rawSock = raw;
            try {
                raw.bind(new InetSocketAddress(0));
                if (protector != null) protector.protect(raw);
            } catch (Throwable t) {}
            // Fixed 15 s connect limit, to the proxy when one is set, otherwise to the SSH host.
            raw.connect(new InetSocketAddress(th, tp), 15000);
            raw.setTcpNoDelay(true);
            Socket s = raw;
            // direct TLS: wrap first, the payload goes inside TLS;
            // proxy + TLS: the payload goes plain to the proxy, TLS follows its reply.
            String rp = resolve(payload, host, port);
            // A Host header in the resolved payload replaces the SSH host name as SNI.
            String h = hostHeader(rp); if (h != null && !h.isEmpty()) sni = h;
            if (!useProxy && useTls) s = tls(raw, sni, port);
            InputStream rawIn = s.getInputStream();
            OutputStream rawOut = s.getOutputStream();
            // Pushback room of 64 covers the 5 peeked bytes that may have to be returned to the
            // stream.
            PushbackInputStream rin = new PushbackInputStream(rawIn, 64);
            // An empty payload skips the exchange entirely and the stream goes straight to JSch.
            if (!rp.isEmpty()) {
                // send the payload segments, then read up to four HTTP responses
                String[] segs = rp.split("\\[split\\]", -1);
                for (int si = 0; si < segs.length; si++) {
                    if (si > 0) Thread.sleep(250);
                    if (!segs[si].isEmpty()) { rawOut.write(segs[si].getBytes("ISO-8859-1")); rawOut.flush(); }
                }
                s.setSoTimeout(15000);
                // Reads at most four HTTP responses; on a direct connection each 1xx/2xx loops for
                // another, and a non-HTTP prefix such as an SSH banner ends the loop.
                for (int attempt = 0; attempt < 4; attempt++) {
                    byte[] pb = new byte[5]; int got = 0;
                    // Reads exactly five bytes, the length of "HTTP/", looping over short reads.
                    while (got < 5) { int n = rin.read(pb, got, 5 - got); if (n < 0) throw new IOException("السيرفر قفل بعد الـ payload"); got += n; }
                    String pre = new String(pb, "ISO-8859-1");
                    if (!"HTTP/".equals(pre)) {
                        // not HTTP (probably the SSH banner): push the bytes
                        // back so JSch reads them.
                        SshService.log("↩ مفيش رد HTTP، بكمل SSH مباشرة");
                        // Through a proxy with TLS an HTTP reply is required before the handshake,
                        // so anything else is an error there.
                        if (useProxy && useTls) throw new IOException("رد غير متوقع بعد الـ payload");
                        // Pushed back so JSch reads these bytes as the start of the SSH banner.
                        rin.unread(pb, 0, got); break;
                    }
                    StringBuilder rline = new StringBuilder(pre);
                    // Consumes the response header up to CRLFCRLF, at most 8192 chars; any
                    // response body is left in the stream.
                    while (true) { int b = rin.read(); if (b < 0) throw new IOException("رد HTTP ناقص"); rline.append((char) b); if (rline.length() > 8192) throw new IOException("رد HTTP طويل"); if (rline.length() >= 4 && rline.substring(rline.length() - 4).equals("\r\n\r\n")) break; }
                    String first = rline.toString().split("\r?\n")[0];
                    // Status is the second token with every non-digit changed to '0': "HTTP/1.1
                    // 200 OK" gives 200; a missing token leaves 0, which fails below.
                    int code = 0; String[] tok = first.split(" "); if (tok.length > 1) code = Integer.parseInt(tok[1].trim().replaceAll("[^0-9]", "0"));
                    SshService.log("↩ رد السيرفر: " + first);
                    // 1xx and 2xx are accepted; any other status throws, which in auto mode after
                    // TLS can trigger the plain retry.
                    if (code >= 100 && code < 300) {
                        if (useProxy && useTls) break;     // payload hopped: now TLS
                        continue;                          // payload sent direct: more responses
                    }
                    throw new IOException("رد البروكسي/السيرفر: " + first);
                }
                s.setSoTimeout(0);
            }
            // With proxy and TLS the handshake runs over the proxied connection once the payload
            // exchange succeeded, or at once when the payload is empty.
            if (useProxy && useTls) { s = tls(s, sni, port); rawIn = s.getInputStream(); rawOut = s.getOutputStream(); rin = new PushbackInputStream(rawIn, 64); }
            // in is the pushback stream, so bytes unread above reach JSch first.
            sock = s; in = rin; out = rawOut;
        }
        public InputStream getInputStream() { return in; }
        public OutputStream getOutputStream() { return out; }
        public Socket getSocket() { return sock; }
        /**
         * Closes both sockets because the outer one may be a TLS layer or the raw socket itself.
         */
        public void close() { try { if (sock != null) sock.close(); } catch (Throwable t) {} try { if (rawSock != null) rawSock.close(); } catch (Throwable t) {} }
    }

    public Ch open(String host, int port) {
        try {
            ChannelDirectTCPIP ch = (ChannelDirectTCPIP) session.openChannel("direct-tcpip");
            ch.setHost(host); ch.setPort(port);
            ch.setOrgIPAddress("127.0.0.1"); ch.setOrgPort(0);
            Ch w = new Ch();
            w.channel = ch; w.in = ch.getInputStream(); w.out = ch.getOutputStream();
            ch.connect(15000);
            conns.incrementAndGet();
            return w;
        } catch (Throwable t) { error = String.valueOf(t.getMessage()); return null; }
    }

    /** Open a direct-tcpip channel whose incoming data is written straight
     *  to the given stream instead of being read from the channel. */
    public Ch openSink(String host, int port, OutputStream toLocal) {
        // The returned Ch has only its output stream and channel set; its input stream stays null
        // because incoming data goes to toLocal.
        try {
            ChannelDirectTCPIP ch = (ChannelDirectTCPIP) session.openChannel("direct-tcpip");
            ch.setHost(host); ch.setPort(port);
            ch.setOrgIPAddress("127.0.0.1"); ch.setOrgPort(0);
            ch.setOutputStream(toLocal);
            Ch w = new Ch();
            w.channel = ch; w.out = ch.getOutputStream();
            ch.connect(15000);
            conns.incrementAndGet();
            return w;
        } catch (Throwable t) { error = String.valueOf(t.getMessage()); return null; }
    }

    /* Bidirectional copy between the local client and the channel; blocks
     * until the channel side ends, then closes both. */
    void pump(final Socket client, final InputStream clientIn, final OutputStream clientOut, final Ch ch) throws Exception {
        // Clears the 15 s handshake timeout so idle relayed connections are not cut.
        client.setSoTimeout(0);
        active.incrementAndGet();
        final OutputStream chOut = ch.getOutputStream();
        final InputStream chIn = ch.getInputStream();
        // The pool thread copies client to channel while this thread copies channel to client;
        // read returning 0 or -1 ends either loop.
        pool.submit(new Runnable() { public void run() {
            byte[] b = new byte[16384]; int n;
            try { while ((n = clientIn.read(b)) > 0) { chOut.write(b, 0, n); chOut.flush(); } } catch (Throwable t) {}
            // The client's end of input is passed on as EOF, so the reply still comes back.
            try { chOut.close(); } catch (Throwable t) {}
        }});
        byte[] b = new byte[16384]; int n;
        try { while ((n = chIn.read(b)) > 0) { clientOut.write(b, 0, n); clientOut.flush(); } } catch (Throwable t) {}
        // Disconnecting the channel and closing the client also ends the other thread's blocked
        // read.
        try { ch.disconnect(); client.close(); } catch (Throwable t) {}
        active.decrementAndGet();
    }

    /**
     * Holds a channel with its streams so callers need no JSch types; in and out are filled by
     * open or openSink.
     */
    public static class Ch {
        ChannelDirectTCPIP channel;
        InputStream in; OutputStream out;
        public void disconnect() { channel.disconnect(); }
        public InputStream getInputStream() { return in; }
        public OutputStream getOutputStream() { return out; }
    }
}
