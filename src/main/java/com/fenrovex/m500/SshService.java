/*
 * Runs a foreground VPN service that keeps one SSH tunnel connected and sends all device traffic
 * through it. onStartCommand takes the connection settings from the intent, or from the encrypted
 * "rc" record when the system restarts the service, then starts a worker thread running loop().
 * Each pass of loop() connects an SshTunnel, opens the VPN interface, exempts the SSH socket from
 * it and blocks in TunEngine.run() until the session ends, then retries with a growing delay.
 * Static volatile fields (state, stage, err, engine, tunnel and the log) carry the session's
 * status to other threads. wantStop, shut() and closeTun() end a session, and a network-loss
 * callback or a 30-second liveness check stops the engine to force a reconnect.
 */
package com.fenrovex.m500;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SshService extends VpnService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Usage.init(this);
        // A null action is safe here because the comparison below is written as
        // "stop".equals(action).
        String action = intent == null ? "" : intent.getAction();
        if ("stop".equals(action)) {
            wantStop = true;
            // A disconnect is logged only if a session was in progress, so stopping an idle
            // service adds no log line.
            if (state.equals("up") || state.equals("connecting")) log("⏹ تم الفصل");
            state = "idle";
            // With "rc" removed, a later restart by the system arrives with a null intent, finds
            // no record and stops itself.
            prefs().edit().remove("rc").apply();
            shut();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent == null) {
            // النظام أعاد تشغيل الخدمة بعد ما قتلها
            String s = Sec.dec(prefs().getString("rc", ""));
            if (s.isEmpty()) { stopSelf(); return START_NOT_STICKY; }
            // The limit of -1 keeps trailing empty fields, so a record with an empty label still
            // splits into exactly 9 parts. Fewer than 9 parts means the record cannot be used.
            String[] a = s.split("\0", -1);
            if (a.length < 9) { stopSelf(); return START_NOT_STICKY; }
            host = a[0];
            port = Integer.parseInt(a[1]);
            user = a[2];
            pass = a[3];
            proxy = a[4];
            payload = a[5];
            tlsMode = Integer.parseInt(a[6]);
            mode = Integer.parseInt(a[7]);
            label = a[8];
            log("♻️ النظام أعاد تشغيل الخدمة، بيعيد الاتصال");
        } else {
            host = intent.getStringExtra("host");
            user = intent.getStringExtra("user");
            pass = intent.getStringExtra("pass");
            port = intent.getIntExtra("port", 443);
            proxy = intent.getStringExtra("proxy");
            payload = intent.getStringExtra("payload");
            tlsMode = intent.getIntExtra("tls", -1);
            mode = intent.getIntExtra("mode", 0);
            label = intent.getStringExtra("label");
            // box is read only from the intent and is not part of the saved record.
            box = intent.getIntExtra("box", 0);
            try { // نحفظ المرجع بشكل مشفر عشان لو النظام قتل الخدمة تقدر ترجع لوحدها
                // The fields are joined with NUL in the same order that the restart branch reads
                // them back by index. A null label is stored as empty, but other null strings
                // become the text "null" through concatenation.
                prefs().edit().putString("rc", Sec.enc(
                    host + "\0" + port + "\0" + user + "\0" + pass + "\0" + proxy + "\0" +
                    payload + "\0" + tlsMode + "\0" + mode + "\0" + (label == null ? "" : label))).apply();
            } catch (Throwable ignored) {}
        }
        // Runs on every start command, so the service is in the foreground even when a worker
        // already exists.
        showNotif("كل نت الموبايل ماشي عبر الاتصال");
        // A live worker keeps running. loop() reads host, port, mode and the other fields on each
        // attempt, so the values just stored take effect on its next reconnect.
        if (worker != null && worker.isAlive()) return START_STICKY;
        wantStop = false;
        err = "";
        state = "connecting";
        stage = "1/4 جاري الاتصال بالسيرفر";
        log(stage);
        log("▶ بدء الاتصال  •  " + (mode == 1 ? "SNI + TLS"
                : "Payload + Proxy" + (label != null ? "  •  " + label : "")));
        acquireLocks();
        registerNet();
        (worker = new Thread(new Runnable() { public void run() { loop(); } })).start();
        return START_STICKY;
    }

    static final String CHANNEL_ID = "tito_ssh";
    static Icon vpnIc;
    /**
     * Non-null only while a session is running. loop() publishes them, and closeTun() clears them
     * before stopping them.
     */
    public static volatile TunEngine engine;
    public static volatile SshTunnel tunnel;
    /**
     * lastUp is set to the moment each session comes up.
     */
    public static volatile long lastUp, lastDown;
    public static volatile int box;
    public static volatile String state = "idle";   // idle | connecting | up | failed
    public static volatile String stage = "";
    public static volatile String err = "";
    /**
     * Read by the network callback to ignore losses in the first 10 seconds of a session.
     */
    volatile long upAt;

    // سجل المراحل الحية
    static final ArrayList<String> logs = new ArrayList<String>();
    public static volatile int logVer; // بيزيد مع كل تغيير بالسجل

    public static synchronized void log(String m) {
        logs.add(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + "  " + Cfg.clean(m));
        while (logs.size() > 300) logs.remove(0);
        logVer++;
    }
    /**
     * Returns a snapshot, so callers can iterate without holding the lock while log() keeps
     * adding.
     */
    public static synchronized String[] logCopy() { return logs.toArray(new String[0]); }
    public static synchronized void logClear() { logs.clear(); logVer++; }

    Thread worker;
    ParcelFileDescriptor vpnFd;
    // إعدادات الاتصال الأخيرة
    String host, user, pass, proxy, payload, label;
    int port, tlsMode, mode;
    PowerManager.WakeLock wakeLock;
    WifiManager.WifiLock wifiLock;
    ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Set by a stop request or by shut(). loop(), its wait ticks and the watchdog thread all check
     * it to exit.
     */
    volatile boolean wantStop;
    volatile int gen;

    SharedPreferences prefs() { return getSharedPreferences("svc", MODE_PRIVATE); }

    /**
     * Idempotent: each lock is created once and acquired only if not already held, so repeated
     * start commands do not stack acquisitions.
     */
    void acquireLocks() {
        // نمنع الموبايل ينام ويقطع اتصال SSH
        try {
            if (wakeLock == null) {
                wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tito:ssh");
                wakeLock.setReferenceCounted(false);
            }
            if (!wakeLock.isHeld()) wakeLock.acquire();
        } catch (Throwable ignored) {}
        try {
            if (wifiLock == null) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "tito:ssh");
                wifiLock.setReferenceCounted(false);
            }
            if (!wifiLock.isHeld()) wifiLock.acquire();
        } catch (Throwable ignored) {}
    }

    /**
     * Releases only locks that are held. Failures are ignored so teardown always continues.
     */
    void releaseLocks() {
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Throwable ignored) {}
        try { if (wifiLock != null && wifiLock.isHeld()) wifiLock.release(); } catch (Throwable ignored) {}
    }

    /**
     * Registers at most one callback. unregisterNet() resets the field, which allows a new
     * registration later.
     */
    void registerNet() {
        if (networkCallback != null) return;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            networkCallback = new ConnectivityManager.NetworkCallback() {
                public void onLost(Network n) {
                    // ضاع الشبكة = الاتصال القديم ميت، لازم إعادة اتصال فورية
                    if (!"up".equals(state)) return;
                    // For example, a session that came up at time T ignores a loss at T+8000 ms
                    // but reacts to one at T+12000 ms.
                    if (System.currentTimeMillis() - upAt <= 10000) return; // كان بتهيئة الاتصال
                    TunEngine e = engine;
                    if (e != null) {
                        log("🌐 الشبكة اتغيرت، بيعيد الاتصال فورًا");
                        // Stopping the engine makes e.run() in loop() return. Because wantStop is
                        // false, loop() treats that as a drop and reconnects.
                        e.stop();
                    }
                }
            };
            cm.registerDefaultNetworkCallback(networkCallback);
        } catch (Throwable ignored) {}
    }

    void unregisterNet() {
        try {
            if (networkCallback != null)
                ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        } catch (Throwable ignored) {}
        networkCallback = null;
    }

    /**
     * The bitmap is built once and cached in a static field, so every instance of the service
     * shares it.
     */
    Icon vpnIcon() {
        if (vpnIc != null) return vpnIc; // الأيقونة بتتعمل مرة واحدة بس
        Bitmap b = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.WHITE);
        p.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(50);
        float w = p.measureText("VPN");
        // Scales the text so that "VPN" spans 94 of the 96 pixels. If the width at size 50 were
        // 100, the size becomes 50 * 94 / 100 = 47.
        p.setTextSize(50 * (96 - 2f) / w);
        Paint.FontMetrics fm = p.getFontMetrics();
        // Centres the text vertically: ascent is negative, so the baseline moves down by half the
        // glyph height around the centre line at 48.
        c.drawText("VPN", 48, 48 - (fm.ascent + fm.descent) / 2, p);
        return vpnIc = Icon.createWithBitmap(b);
    }

    /**
     * Creating an existing channel again is allowed, and reusing foreground id 22 replaces the
     * previous notification instead of adding a new one.
     */
    void showNotif(String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Tito Vpn 🚀⚡", NotificationManager.IMPORTANCE_LOW);
        nm.createNotificationChannel(ch);
        Intent open = new Intent(this, MainActivity.class);
        // The stop button sends an intent back to this service, where the "stop" action is handled
        // in onStartCommand.
        Intent stop = new Intent(this, SshService.class).setAction("stop");
        Notification n = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(vpnIcon())
                .setContentTitle("💉⚡ Tito Vpn 🚀⚡ شغال")
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "إيقاف",
                        PendingIntent.getService(this, 2, stop,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        startForeground(22, n);
    }

    // حلقة الاتصال الدائم: ترجع تحاول لوحدها إذا SSH انقطع أو وصلة بيانات الجهاز انقطعت
    void loop() {
        // Retry delay in seconds. It doubles after each failure up to 60 and goes back to 5 after
        // a successful connect.
        long waitSec = 5;
        while (!wantStop) {
            final SshTunnel t = new SshTunnel();
            try {
                // Every socket the tunnel opens is passed through VpnService.protect so it
                // bypasses the VPN. If protect refuses, the attempt fails with an IOException.
                SshTunnel.protector = new SshTunnel.Protector() {
                    public void protect(Socket s) throws Exception {
                        if (!SshService.this.protect(s)) throw new IOException("protect failed");
                    }
                };
                if (mode == 1) t.connectOnly(host, port, user, pass, true, Cfg.sni());
                else t.connectPayload(host, port, user, pass, proxy, payload, tlsMode);
                // A stop that arrived while connecting ends the loop here, before any VPN
                // interface is opened.
                if (wantStop) {
                    try { t.stop(); } catch (Throwable ignored) {}
                    break;
                }
                stage = "2/4 SSH اتوصل وسجّل دخول، بيفتح الـ VPN";
                log(stage);
                // A /32 IPv4 address, a /128 IPv6 address and default routes for both families
                // send all traffic into the tun interface.
                vpnFd = new Builder()
                        .setSession("Tito Vpn 🚀⚡")
                        .setMtu(1400)
                        .addAddress("10.8.0.2", 32)
                        .addRoute("0.0.0.0", 0)
                        .addAddress("fd00:8::2", 128)
                        .addRoute("::", 0)
                        .addDnsServer("1.1.1.1")
                        .establish();
                // establish() returns null when the app has not been granted VPN permission.
                if (vpnFd == null) throw new IOException("VPN مش مسموح (establish رجّع null)");
                stage = "3/4 الـ VPN اتفتح، بيحمي اتصال SSH";
                log(stage);

                // The SSH control socket is protected again after establish. Without this, its own
                // packets would be routed back into the tunnel.
                Socket ctl = mode == 1 ? t.tlsRawSocket() : t.payloadRawSocket();
                if (ctl == null || !protect(ctl)) throw new IOException("فشل استثناء اتصال SSH من الـ VPN (protect)");

                stage = "4/4 شغال";
                log(stage);
                final FileInputStream fin = new FileInputStream(vpnFd.getFileDescriptor());
                final FileOutputStream fout = new FileOutputStream(vpnFd.getFileDescriptor());
                // One buffer is shared by every read, so read() copies exactly the n bytes
                // received. A read of zero or fewer bytes gives an empty array.
                final byte[] buf = new byte[32767];
                final TunEngine e = new TunEngine(new TunEngine.PacketIO() {
                    public byte[] read() throws IOException {
                        int n = fin.read(buf);
                        if (n <= 0) return new byte[0];
                        byte[] r = new byte[n];
                        System.arraycopy(buf, 0, r, 0, n);
                        return r;
                    }
                    public void write(byte[] data) throws IOException { fout.write(data); }
                }, t);

                tunnel = t;
                engine = e;
                // A stop that came before the engine was published found nothing to close.
                if (wantStop) throw new IOException("stop");
                // Marks the session as up only after the engine is published and no stop is
                // pending. It also resets the retry delay to 5 seconds.
                state = "up";
                upAt = System.currentTimeMillis();
                lastUp = upAt;
                waitSec = 5;
                log("✅ الاتصال نشط");
                showNotif("كل نت الموبايل ماشي عبر الاتصال");
                // كل 30 ثانية نتأكد إن اتصال SSH لسه عايش، ولو مات نوقف المحرك عشان يعيد الاتصال
                new Thread(new Runnable() {
                    public void run() {
                        while (engine == e && !wantStop) {
                            try { Thread.sleep(30000); } catch (Throwable ex) {}
                            // Checks again after the sleep, because a reconnect or a stop may have
                            // happened during those 30 seconds.
                            if (engine != e || wantStop) break;
                            if (!t.alive()) { // SSH نفسه طاح
                                log("⚠️ اتصال SSH اتقطع، بيعيد الاتصال…");
                                e.stop();
                                break;
                            }
                        }
                    }
                }).start();
                // حفظ عدّاد الإستهلاك: يحفظ كل 30 ثانية ولما ينطفي الاتصال
                new Thread(new Runnable() {
                    public void run() {
                        // Ends once the engine is replaced or cleared. closeTun() also flushes, so
                        // the last seconds of usage are counted.
                        while (engine == e) {
                            try { Thread.sleep(30000); } catch (Throwable ex) {}
                            Usage.flush(e);
                        }
                    }
                }).start();
                e.run(); // يبلوك لحد ما ينقطع مسار الـ VPN
                // A return from e.run() without a stop request is turned into an exception so it
                // goes through the same retry path as a failed connect.
                if (!wantStop) throw new IOException("انقطع مسار الـ VPN");
                break;
            } catch (Throwable ex) {
                // String.valueOf turns a null message into "null", so the contains() check below
                // cannot throw.
                String m = String.valueOf(ex.getMessage());
                // t is stopped directly as well, because a failure before publication leaves it
                // outside the tunnel field that closeTun() stops.
                try { t.stop(); } catch (Throwable ignored) {}
                closeTun();
                if (wantStop) break;
                // A failed login is not retried. Clearing "rc" keeps a system restart from
                // retrying the same credentials, and the service lets go of its locks and stops.
                if (m.contains("Auth fail")) {
                    err = "اليوزر أو الباسورد غلط";
                    state = "failed";
                    log("❌ " + err);
                    prefs().edit().remove("rc").apply();
                    releaseLocks(); unregisterNet(); stopForeground(true); stopSelf();
                    break;
                }
                state = "connecting";
                stage = "إعادة الاتصال بعد " + waitSec + " ثانية";
                err = "";
                log("🔄 انقطع الاتصال (" + Cfg.clean(m) + ")، بيعيد المحاولة بعد " + waitSec + " ثانية");
                showNotif("بيعيد الاتصال خلال " + waitSec + " ثانية…");
                // The wait runs in 100 ms ticks so a stop request is noticed within a tenth of a
                // second. For example, 5 seconds gives 50 ticks.
                int ticks = (int) (waitSec * 10);
                for (int i = 0; i < ticks && !wantStop; i++) {
                    try { Thread.sleep(100); } catch (Throwable ignored) {}
                }
                // The delays run 5, 10, 20, 40, 60, 60 seconds.
                waitSec = Math.min(waitSec * 2, 60);
                if (!wantStop) stage = "1/4 جاري الاتصال بالسيرفر";
            }
        }
    }

    /**
     * The current engine and tunnel are read first, and the shared fields are set to null before
     * stopping. Other threads then see no session while teardown is still running.
     */
    void closeTun() {
        TunEngine e = engine;
        SshTunnel t = tunnel;
        if (e != null) Usage.flush(e); // يحفظ آخر ثواني بيانات قبل ما ينقطع العداد
        engine = null;
        tunnel = null;
        if (e != null) try { e.stop(); } catch (Throwable ignored) {}
        if (t != null) try { t.stop(); } catch (Throwable ignored) {}
        try { if (vpnFd != null) vpnFd.close(); } catch (Throwable ignored) {}
        vpnFd = null;
    }

    /**
     * Sets wantStop before closing, so a blocked loop() exits instead of retrying. A "failed"
     * state is kept so the login error stays visible.
     */
    void shut() {
        wantStop = true;
        closeTun();
        if (!state.equals("failed")) state = "idle";
        releaseLocks();
        unregisterNet();
    }

    /**
     * Called when the VPN permission is withdrawn. Clearing "rc" keeps the system from restarting
     * the tunnel afterwards.
     */
    @Override
    public void onRevoke() {
        shut();
        prefs().edit().remove("rc").apply();
        stopForeground(true);
        stopSelf();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        // Also tears down any active session when the service object is destroyed.
        shut();
        super.onDestroy();
    }
}
