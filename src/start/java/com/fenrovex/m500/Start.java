package com.fenrovex.m500;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: runs MainActivity in Robolectric as Android would, types the account line,
 * taps a server and power, accepts the VPN consent, hands the started service intents to SshService and prints the
 * screen's status and new log lines until "up" or "failed" (then taps power again) or the time
 * limit. Arguments: account line, then optional server=N, seconds=N and SshService extras as
 * name=value (port, tls, mode and box are numbers), e.g. proxy=127.0.0.1:8080 payload=...
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.setProperty("start.args", String.join("\u0001", args));
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    ServiceController<SshService> svc;
    int startId;

    @Test
    public void run() {
        String[] args = System.getProperty("start.args", "").split("\u0001");
        int server = 0;
        long seconds = 60;
        Intent extras = new Intent();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            String k = args[i].substring(0, eq), v = args[i].substring(eq + 1);
            if (k.equals("server")) server = Integer.parseInt(v);
            else if (k.equals("seconds")) seconds = Long.parseLong(v);
            else if (k.matches("port|tls|mode|box")) extras.putExtra(k, Integer.parseInt(v));
            else extras.putExtra(k, v);
        }
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("screen: " + Cfg.TITLE + " | " + Cfg.SUBTITLE + " | " + Cfg.SIGN);
        m.account.setText(args[0]);
        m.servers[server].performClick();
        m.power.performClick();
        if (m.account.getError() != null) System.out.println("account: " + m.account.getError());
        Intent consent = shadowOf(m).getNextStartedActivity(); // the VPN consent screen: accepted
        if (consent != null) shadowOf(m).receiveResult(consent, Activity.RESULT_OK, null);
        long end = System.currentTimeMillis() + seconds * 1000;
        int shown = 0;
        boolean stopped = false;
        while (System.currentTimeMillis() < end) {
            Intent next;
            while ((next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (next.getAction() == null) next.putExtras(extras);
                svc = svc == null ? Robolectric.buildService(SshService.class, next).create() : svc.withIntent(next);
                svc.startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            String[] log = SshService.logCopy();
            for (; shown < log.length; shown++) System.out.println("log: " + log[shown]);
            String st = SshService.state;
            if (stopped || svc == null) break;
            if (st.equals("up") || st.equals("failed")) {
                printStatus(m);
                if (st.equals("up")) m.power.performClick();
                stopped = true;
            }
            try { Thread.sleep(200); } catch (InterruptedException e) { return; }
        }
        printStatus(m);
        if (svc != null) svc.destroy();
    }

    static void printStatus(MainActivity m) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the screen's 1 s refresh
        System.out.println("status: " + m.status.getText().toString().replace('\n', ' '));
    }
}
