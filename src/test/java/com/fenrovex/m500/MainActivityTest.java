/*
 * Exercises MainActivity under Robolectric: layout and intro sound, rejection of bad account
 * lines, a full connect and stop against a loopback SSH server, the log view, the usage row and
 * history dialog, and a settings file round trip. Each test resets the service's static state
 * first and records every MediaPlayer created, so tests can check which sounds played and in what
 * order.
 */
package com.fenrovex.m500;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.sshd.server.SshServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Filled by the create listener with one shadow per MediaPlayer, in creation order.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before public void fresh() {
        // SshService and Usage keep static state that would otherwise leak between tests.
        SshServiceTest.resetStatics();
        // Gives every sound a 300 ms length so MediaPlayer.create succeeds under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    List<Integer> played() {
        List<Integer> ids = new ArrayList<>();
        for (ShadowMediaPlayer p : players) ids.add(p.getSourceResId());
        return ids;
    }

    static MainActivity open(Intent i) { return Robolectric.buildActivity(MainActivity.class, i).setup().get(); }

    /**
     * Advances the main looper by one second, so the screen's tick runs once.
     */
    static void tick() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); }

    @Test public void startShowsTheScreenAndPlaysIntro() {
        MainActivity m = open(null);
        View root = m.getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, Cfg.TITLE, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        assertEquals(Presets.FLAGS[3] + " " + Presets.NAMES[3], m.servers[3].getText().toString());
        assertEquals(Cfg.SHOW_TLS ? View.VISIBLE : View.GONE, m.tls.getVisibility());
        assertEquals(List.of(R.raw.intro), played());
        assertTrue(m.status.getText().toString().startsWith("idle"));
    }

    @Test public void badAccountLineShowsErrorAndStartsNothing() {
        MainActivity m = open(null);
        // An empty line and a line with no "@" must both be rejected before consent or service
        // start.
        for (String line : new String[]{"", "host-without-user"}) {
            m.account.setText(line);
            m.power.performClick();
            assertNotNull(m.account.getError());
            assertNull(shadowOf(m).getNextStartedActivity());
            assertNull(shadowOf(m).getNextStartedService());
        }
    }

    @Test public void powerConnectsWithThePresetExtrasAndStops() throws Exception {
        SshServer sshd = Peers.ssh();
        try {
            MainActivity m = open(null);
            m.account.setText("127.0.0.1:" + sshd.getPort() + "@" + Peers.USER + ":" + Peers.PASS);
            m.servers[2].performClick();
            m.power.performClick();
            // Accepts the VPN consent screen that power opened.
            shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivity(), Activity.RESULT_OK, null); // VPN consent
            Intent i = shadowOf(m).getNextStartedService();
            assertEquals(SshService.class.getName(), i.getComponent().getClassName());
            // host|port|user|pass|proxy|payload|tls|mode|label|box, with preset 2 selected and the
            // TLS box unticked.
            assertEquals("127.0.0.1|" + sshd.getPort() + "|tester|s3cret|" + Presets.proxy() + "|" + Presets.payload(2) + "|-1|0|" + Presets.NAMES[2] + "|2",
                    String.join("|", i.getStringExtra("host"), "" + i.getIntExtra("port", 0), i.getStringExtra("user"),
                            i.getStringExtra("pass"), i.getStringExtra("proxy"), i.getStringExtra("payload"), "" + i.getIntExtra("tls", 0),
                            "" + i.getIntExtra("mode", 9), i.getStringExtra("label"), "" + i.getIntExtra("box", 0)));
            ServiceController<SshService> svc = Robolectric.buildService(SshService.class, i).create().startCommand(0, 1);
            SshServiceTest.await("up");
            tick();
            assertTrue(m.status.getText().toString().startsWith("up"));
            // connected plays once, after intro, when the status first shows "up".
            assertEquals(List.of(R.raw.intro, R.raw.connected), played());
            m.power.performClick();
            // The second power press queued a stop intent, which is fed to the same service.
            svc.withIntent(shadowOf(m).getNextStartedService()).startCommand(0, 2);
            assertEquals("idle", SshService.state);
            svc.destroy();
        } finally { sshd.stop(true); }
    }

    @Test public void logIsShownCleanedAndCleared() {
        MainActivity m = open(null);
        SshService.log("sni " + Cfg.sni());
        tick();
        // The logged SNI value must appear masked as "***" in the view.
        assertTrue(m.log.getText().toString().endsWith("sni ***"));
        m.clear.performClick();
        tick();
        assertEquals("", m.log.getText().toString());
    }

    @Test public void todaysUsageIsShownAndHistoryOpens() {
        MainActivity m = open(null);
        // An engine built with nulls, whose counters are set directly: 2048 B and 3 << 20 B.
        TunEngine e = new TunEngine(null, null);
        e.upBytes.set(2048);
        e.downBytes.set(3 << 20);
        SshService.engine = e;
        try {
            tick();
            assertEquals("2.0 KB", m.up.getText().toString());
            assertEquals("3.0 MB", m.down.getText().toString());
            m.cal.performClick();
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            // The history holds only today's row, formatted through MainActivity.bytes.
            assertEquals(today + "   ↑ 2.0 KB   ↓ 3.0 MB",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally { SshService.engine = null; }
    }

    @Test public void settingsFileIsSharedAndOpensIntoTheAccountField() throws Exception {
        // Registers the provider that serves the shared file's content URI.
        Robolectric.setupContentProvider(ShareProvider.class, "com.fenrovex.m500.share");
        MainActivity m = open(null);
        String line = "h.example:2222@u:p";
        m.account.setText(line);
        m.key.performClick();
        Intent chooser = shadowOf(m).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (InputStream in = m.getContentResolver().openInputStream(uri)) { in.transferTo(b); }
        assertEquals(line, Seal.open(b.toByteArray()));

        // Opening the same URI with ACTION_VIEW fills the new screen's account field.
        assertEquals(line, open(new Intent(Intent.ACTION_VIEW, uri)).account.getText().toString());

        // A plain file in the same directory is readable but not sealed, so opening it must leave
        // the field empty and show the toast.
        try (FileOutputStream o = new FileOutputStream(new File(new File(m.getCacheDir(), "x"), "other.txt"))) { o.write("hello".getBytes()); }
        MainActivity other = open(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.fenrovex.m500.share/other.txt")));
        assertEquals("", other.account.getText().toString());
        assertEquals("الملف ده مش ملف إعدادات", ShadowToast.getTextOfLatestToast());
    }
}
