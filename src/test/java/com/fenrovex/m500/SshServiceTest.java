/*
 * Runs SshService under Robolectric against one loopback SSH server shared by all tests:
 * connecting through a CONNECT proxy with a payload, SNI/TLS mode through a TLS front, a wrong
 * password, retry waits, notification stop, restart from saved settings, and revoke. Tests wait on
 * the service's static state from the worker thread and then check its locks, saved "rc" settings
 * and foreground status.
 */
package com.fenrovex.m500;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import java.net.ServerSocket;
import java.util.Arrays;

import org.apache.sshd.server.SshServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SshServiceTest {
    /**
     * Started once for the class and stopped after the last test.
     */
    static SshServer sshd;
    ServiceController<SshService> svc;

    @BeforeClass public static void peers() throws Exception { sshd = Peers.ssh(); }
    @AfterClass public static void down() throws Exception { sshd.stop(true); }

    /** The static status of the service and of Usage, as a fresh process has it. */
    @Before public void fresh() { resetStatics(); }

    /**
     * Also used by MainActivityTest to give each test the state a fresh process has.
     */
    static void resetStatics() {
        SshService.state = "idle";
        SshService.stage = "";
        SshService.err = "";
        SshService.logClear();
        Usage.ctx = null;
        Usage.cur = null;
    }

    @After public void stop() { if (svc != null) svc.destroy(); }

    /**
     * An intent with no proxy, payload or mode; tls is -1 as the screen sends it.
     */
    static Intent account(int port, String pass) {
        return new Intent().putExtra("host", "127.0.0.1").putExtra("port", port)
                .putExtra("user", Peers.USER).putExtra("pass", pass).putExtra("tls", -1);
    }

    SshService start(Intent i) {
        svc = Robolectric.buildService(SshService.class, i).create().startCommand(0, 1);
        return svc.get();
    }

    static void await(String state) throws InterruptedException {
        // Polls for up to 400 × 50 ms = 20 s; on failure the assertion message is the whole log.
        for (int i = 0; i < 400 && !SshService.state.equals(state); i++) Thread.sleep(50);
        assertEquals(Arrays.toString(SshService.logCopy()), state, SshService.state);
    }

    /**
     * The settings the service keeps under "rc" in its preferences; null means nothing is kept for
     * a restart.
     */
    static String rc(SshService s) { return s.prefs().getString("rc", null); }

    @Test public void payloadThroughProxyReachesUp() throws Exception {
        start(account(sshd.getPort(), Peers.PASS).putExtra("proxy", "127.0.0.1:" + Peers.proxy())
                .putExtra("payload", "CONNECT [host_port] HTTP/1.1[crlf][crlf]").putExtra("label", "lab"));
        await("up");
        assertNotNull(SshService.engine);
        assertTrue(SshService.tunnel.alive());
        // The log must contain "4/4".
        assertTrue(String.join("\n", SshService.logCopy()).contains("4/4"));
    }

    @Test public void sniTlsModeReachesUpThroughTlsFront() throws Exception {
        start(account(Peers.tlsFront(sshd.getPort()), Peers.PASS).putExtra("mode", 1));
        await("up");
        assertTrue(SshService.tunnel.tlsRawSocket().isConnected());
    }

    @Test public void wrongPasswordFailsWithoutRetryAndClearsRc() throws Exception {
        SshService s = start(account(sshd.getPort(), "wrong"));
        await("failed");
        // A failed login must end the worker thread without retrying.
        s.worker.join(5000);
        assertFalse(s.worker.isAlive());
        assertEquals("اليوزر أو الباسورد غلط", SshService.err);
        assertNull(rc(s));
        assertTrue("the failed login lets go of the phone", shadowOf(s).isForegroundStopped());
        assertFalse(s.wakeLock.isHeld() || s.wifiLock.isHeld());
        assertNull(s.networkCallback);
    }

    @Test public void otherFailuresRetryWithGrowingWaits() throws Exception {
        int closed;
        // Binds a free port and closes it, so connections to it are refused.
        try (ServerSocket free = new ServerSocket(0)) { closed = free.getLocalPort(); }
        SshService s = start(account(closed, Peers.PASS));
        // The first retry waits 5 s, and the next one waits 10 s.
        for (int i = 0; i < 100 && !SshService.stage.contains(" 5 "); i++) Thread.sleep(50);
        assertEquals("connecting", SshService.state);
        assertEquals("إعادة الاتصال بعد 5 ثانية", SshService.stage);
        for (int i = 0; i < 160 && !SshService.stage.contains(" 10 "); i++) Thread.sleep(50);
        assertEquals("إعادة الاتصال بعد 10 ثانية", SshService.stage);
        assertNotNull("a failure that is not the password keeps rc", rc(s));
    }

    @Test public void notificationStopActionShutsDown() throws Exception {
        SshService s = start(account(sshd.getPort(), Peers.PASS));
        await("up");
        Notification n = shadowOf(s).getLastForegroundNotification();
        // The first notification action carries the stop intent, fed back to the same service.
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        svc.withIntent(stop).startCommand(0, 2);
        assertEquals("idle", SshService.state);
        assertNull(SshService.engine);
        assertNull(rc(s));
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test public void systemRestartReadsRcAndReconnects() throws Exception {
        String proxy = "127.0.0.1:" + Peers.proxy(), payload = "CONNECT [host_port] HTTP/1.1[crlf][crlf]";
        Intent i = account(sshd.getPort(), Peers.PASS).putExtra("proxy", proxy).putExtra("payload", payload).putExtra("label", "lab");
        start(i);
        await("up");
        // Destroying the service stands for the system killing it; rc must remain.
        svc.destroy(); // the system kills the service; rc stays
        assertEquals("idle", SshService.state);
        svc = Robolectric.buildService(SshService.class).create();
        SshService s = svc.get();
        // A null intent is what a system restart delivers; the service must rebuild its settings
        // from rc.
        s.onStartCommand(null, 0, 2);
        await("up");
        assertEquals(Arrays.asList("127.0.0.1", sshd.getPort(), Peers.USER, Peers.PASS, proxy, payload, -1, 0, "lab"),
                Arrays.asList(s.host, s.port, s.user, s.pass, s.proxy, s.payload, s.tlsMode, s.mode, s.label));
    }

    @Test public void revokeShutsDownAndForgetsRc() throws Exception {
        SshService s = start(account(sshd.getPort(), Peers.PASS));
        await("up");
        s.onRevoke();
        assertEquals("idle", SshService.state);
        assertNull(SshService.engine);
        assertNull(SshService.tunnel);
        assertNull(rc(s));
    }
}
