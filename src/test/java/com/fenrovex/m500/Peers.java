/*
 * Loopback peers for the tests: an Apache SSHD server, an HTTP CONNECT proxy, a TLS front and a
 * small web page. The proxy and the TLS front share serve, which accepts on a daemon thread and
 * handles each connection on its own thread, and relay, which copies bytes both ways until either
 * side closes. Each factory returns the port it listens on.
 */
package com.fenrovex.m500;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/** The tests' peers on loopback: an SSH server, an HTTP CONNECT proxy and a TLS front. */
class Peers {
    static final String USER = "tester", PASS = "s3cret";
    static final InetAddress LO = InetAddress.getLoopbackAddress();

    /** SSH server with password login and TCP forwarding. */
    static SshServer ssh() throws Exception {
        SshServer s = SshServer.setUpDefaultServer();
        s.setHost("127.0.0.1");
        // Port 0 takes a free port; callers read it back with getPort after start.
        s.setPort(0);
        s.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        s.setPasswordAuthenticator((u, p, session) -> USER.equals(u) && PASS.equals(p));
        s.setKeyboardInteractiveAuthenticator(null); // password only, so a wrong one is "Auth fail"
        s.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        s.start();
        return s;
    }

    /** HTTP CONNECT proxy: reads the request head, dials its target, answers 200 and relays. */
    static int proxy() throws Exception {
        // Backlog 50 on a loopback-only socket.
        return serve(new ServerSocket(0, 50, LO), c -> {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) head.append((char) in.read());
            // From "CONNECT host:port HTTP/1.1" takes the second token; lastIndexOf splits off the
            // port.
            String hp = head.toString().split(" ")[1];
            int colon = hp.lastIndexOf(':');
            Socket t = new Socket(hp.substring(0, colon), Integer.parseInt(hp.substring(colon + 1)));
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            relay(c, t);
        });
    }

    /** TLS front with a fresh self-signed certificate, relaying to 127.0.0.1:target. */
    static int tlsFront(int target) throws Exception {
        File ks = File.createTempFile("front", ".p12");
        // Deletes the empty temp file so keytool creates a new keystore at that path.
        ks.delete();
        ks.deleteOnExit();
        // Runs keytool from the JDK running the tests to make an RSA key pair with a self-signed
        // certificate.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-alias", "front", "-dname", "CN=front", "-storetype", "PKCS12", "-keystore", ks.getPath(),
                "-storepass", "secret1", "-keypass", "secret1").inheritIO().start();
        p.waitFor();
        KeyStore k = KeyStore.getInstance("PKCS12");
        k.load(Files.newInputStream(ks.toPath()), "secret1".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(k, "secret1".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // A server context needs only key managers; no trust managers or random source are given.
        ctx.init(kmf.getKeyManagers(), null, null);
        return serve(ctx.getServerSocketFactory().createServerSocket(0, 50, LO), c -> relay(c, new Socket(LO, target)));
    }

    /** A web page on loopback: GET / answers PAGE. */
    static final String PAGE = "hello from the page";
    static int page() throws Exception {
        // A JDK HttpServer on a free loopback port.
        com.sun.net.httpserver.HttpServer h = com.sun.net.httpserver.HttpServer.create(at(0), 0);
        h.createContext("/", x -> {
            // The page is ASCII, so its char length equals the byte length sent.
            x.sendResponseHeaders(200, PAGE.length());
            x.getResponseBody().write(PAGE.getBytes());
            x.close();
        });
        h.start();
        return h.getAddress().getPort();
    }

    interface Handler { void handle(Socket c) throws Exception; }

    /**
     * Returns the port right away; the acceptor keeps running until accept throws, and a handler's
     * exception ends only its own connection.
     */
    static int serve(ServerSocket ss, Handler h) {
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket c = ss.accept();
                    new Thread(() -> { try { h.handle(c); } catch (Exception ignored) {} }).start();
                } catch (Exception e) { return; }
            }
        });
        t.setDaemon(true);
        t.start();
        return ss.getLocalPort();
    }

    /**
     * Copies a to b on a new thread and b to a on the caller's thread, so the caller blocks until
     * that direction ends.
     */
    static void relay(Socket a, Socket b) {
        new Thread(() -> copy(a, b)).start();
        copy(b, a);
    }

    static void copy(Socket from, Socket to) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buf)) > 0; ) { out.write(buf, 0, n); out.flush(); }
        } catch (Exception ignored) {}
        // Closing both sockets once one direction ends also stops the copy in the other direction.
        try { from.close(); to.close(); } catch (Exception ignored) {}
    }

    static InetSocketAddress at(int port) { return new InetSocketAddress(LO, port); }
}
