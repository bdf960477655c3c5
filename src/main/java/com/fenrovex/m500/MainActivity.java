/*
 * Builds the main screen in code and drives the tunnel service through its static fields rather
 * than holding a connection itself. It reads SshService.state, stage, err, box and the log, and a
 * one-second tick repaints from them; onResume posts the tick and onPause removes it. Pressing
 * power either sends a "stop" intent, or parses the account line, gets VPN consent and starts
 * SshService in the foreground with extras built from the line and the selected preset. The
 * account line can be sealed with Seal into a cache file for sharing, and a file opened with
 * ACTION_VIEW is unsealed back into the field.
 */
package com.fenrovex.m500;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** الشاشة الرئيسية: الحساب، السيرفرات، زر التشغيل، الحالة، الاستهلاك والسجل. */
public class MainActivity extends Activity {

    /**
     * ARGB colours; IDLE is also used for the hint text and the signature line.
     */
    static final int FAILED = 0xFFFF5252, IDLE = 0xFF9E9E9E;
    /**
     * Shown as the field error by both onPower and share when SshTunnel.parse rejects the line.
     */
    static final String BAD_LINE = "اكتب الحساب كده: host[:port]@user:pass";

    /**
     * Bound to the main looper, so tick and refresh always touch views on the UI thread.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    EditText account;
    CheckBox tls;
    /**
     * One button per preset; the index is the value stored in SshService.box.
     */
    final Button[] servers = new Button[Presets.NAMES.length];
    IconView power, shield, cal, key;
    Button clear;
    TextView status, up, down, log;
    /**
     * Starts from the service's current state, so reopening the screen while already "up" does not
     * replay the connected sound.
     */
    String lastState = SshService.state;
    /**
     * Log version last copied into the view; the first refresh copies the log whenever logVer is
     * not -1.
     */
    int shownLog = -1;

    /**
     * Reposts itself every second until onPause removes it, so exactly one chain runs per resume.
     */
    final Runnable tick = new Runnable() {
        public void run() {
            refresh();
            ui.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Must run before refresh at the end of onCreate, which reads today's totals from Usage.
        Usage.init(this);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Cfg.BG);
        ImageView photo = new ImageView(this);
        photo.setImageResource(R.drawable.bg_photo);
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photo.setAlpha(0.5f);
        // -1, -1 is MATCH_PARENT in both directions; the photo is added before the scroll view, so
        // the content draws over the half-transparent picture.
        root.addView(photo, new FrameLayout.LayoutParams(-1, -1));
        ScrollView scroll = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(16), dp(24), dp(16), dp(16));
        scroll.addView(col);
        root.addView(scroll);

        TextView title = text(Cfg.EMOJI + " " + Cfg.TITLE, 26, Cfg.C1);
        title.setTypeface(getResources().getFont(R.font.audiowide));
        col.addView(title);
        col.addView(text(Cfg.SUBTITLE, 14, Cfg.C2));

        account = new EditText(this);
        account.setHint("host[:port]@user:pass");
        account.setSingleLine(true);
        account.setTextColor(Color.WHITE);
        account.setHintTextColor(IDLE);
        col.addView(account);

        LinearLayout row = new LinearLayout(this);
        for (int i = 0; i < servers.length; i++) {
            final int b = i;
            servers[i] = new Button(this);
            servers[i].setText(Presets.FLAGS[i] + " " + Presets.NAMES[i]);
            servers[i].setAllCaps(false);
            servers[i].setOnClickListener(new View.OnClickListener() {
                // The choice lives in the static SshService.box, so the service and a recreated
                // screen see the same selection; markServer then repaints every button.
                public void onClick(View v) { SshService.box = b; markServer(); }
            });
            // Width 0 with weight 1 makes all preset buttons share the row equally.
            row.addView(servers[i], new LinearLayout.LayoutParams(0, -2, 1));
        }
        col.addView(row);
        // Paints the initial highlight from whatever box already holds.
        markServer();

        tls = new CheckBox(this);
        tls.setText("SNI + TLS");
        tls.setTextColor(Color.WHITE);
        // When hidden, the box stays unchecked, so onActivityResult always sends mode 0.
        tls.setVisibility(Cfg.SHOW_TLS ? View.VISIBLE : View.GONE);
        col.addView(tls);

        power = new IconView(this, IconView.POWER, IDLE);
        power.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onPower(); }
        });
        // A 120 dp square power button, centred with 16 dp above and below.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(120), dp(120));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.setMargins(0, dp(16), 0, dp(16));
        col.addView(power, lp);

        shield = new IconView(this, IconView.SHIELD, IDLE);
        status = text("", 15, Color.WHITE);
        // The shield takes the same state colour as the power button in refresh.
        col.addView(line(shield, status));

        up = text("", 15, Color.WHITE);
        down = text("", 15, Color.WHITE);
        cal = new IconView(this, IconView.CAL, Cfg.C3);
        cal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showHistory(); }
        });
        // Usage row: up icon and count, down icon and count, then the calendar button that opens
        // the 30-day history.
        LinearLayout usage = line(new IconView(this, IconView.UP, Cfg.C1), up);
        usage.addView(new IconView(this, IconView.DOWN, Cfg.C2), new LinearLayout.LayoutParams(dp(28), dp(28)));
        usage.addView(down, new LinearLayout.LayoutParams(0, -2, 1));
        usage.addView(cal, new LinearLayout.LayoutParams(dp(32), dp(32)));
        col.addView(usage);

        key = new IconView(this, IconView.KEY, Cfg.C3);
        key.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { share(); }
        });
        col.addView(line(key, text("مشاركة ملف الإعدادات", 15, Cfg.C3)));

        clear = new Button(this);
        clear.setText("مسح السجل");
        clear.setOnClickListener(new View.OnClickListener() {
            // Only clears the service's log; the view empties on the next tick when refresh sees
            // the changed log version.
            public void onClick(View v) { SshService.logClear(); }
        });
        LinearLayout logHead = line(new IconView(this, IconView.DOC, Cfg.C2), text("السجل", 15, Cfg.C2));
        logHead.addView(clear);
        col.addView(logHead);
        log = text("", 12, 0xFFCCCCCC);
        log.setTypeface(Typeface.MONOSPACE);
        col.addView(log);

        TextView sign = text(Cfg.SIGN, 12, IDLE);
        sign.setGravity(Gravity.CENTER);
        sign.setPadding(0, dp(24), 0, 0);
        col.addView(sign);

        setContentView(root);
        // Runs after the account field exists, because a launch by a settings file writes into it.
        openSettingsFile(getIntent());
        play(R.raw.intro);
        // Paints the status at once instead of waiting for the first tick.
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first tick comes a second after resume, since onCreate has already refreshed once.
        ui.postDelayed(tick, 1000);
    }

    @Override
    protected void onPause() {
        ui.removeCallbacks(tick);
        super.onPause();
    }

    /**
     * Converts dp to pixels and truncates; at density 2.0, dp(16) is 32 px.
     */
    int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }

    TextView text(String s, int sp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        // The int overload of setTextSize takes scaled pixels (sp).
        t.setTextSize(sp);
        t.setTextColor(color);
        return t;
    }

    /**
     * A row with a 28 dp icon and a label that takes the remaining width; callers may append more
     * views to it.
     */
    LinearLayout line(View icon, TextView label) {
        LinearLayout l = new LinearLayout(this);
        l.setGravity(Gravity.CENTER_VERTICAL);
        l.setPadding(0, dp(6), 0, dp(6));
        l.addView(icon, new LinearLayout.LayoutParams(dp(28), dp(28)));
        label.setPadding(dp(8), 0, dp(8), 0);
        l.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        return l;
    }

    void markServer() {
        for (int i = 0; i < servers.length; i++) {
            // The selected preset gets C1 with black text; the others get dark grey with white
            // text.
            servers[i].setBackgroundColor(i == SshService.box ? Cfg.C1 : 0xFF263238);
            servers[i].setTextColor(i == SshService.box ? Color.BLACK : Color.WHITE);
        }
    }

    /**
     * A running or connecting tunnel is stopped; otherwise the line is checked first, so nothing
     * starts for a bad line. VpnService.prepare returns null when consent is already given, and
     * then onActivityResult is called directly, so both paths start the service the same way.
     */
    void onPower() {
        String st = SshService.state;
        if (st.equals("up") || st.equals("connecting")) {
            startService(new Intent(this, SshService.class).setAction("stop"));
            return;
        }
        if (SshTunnel.parse(account.getText().toString()) == null) {
            account.setError(BAD_LINE);
            return;
        }
        Intent ask = VpnService.prepare(this);
        if (ask != null) startActivityForResult(ask, 1);
        else onActivityResult(1, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        // Ignores other request codes and a refused consent.
        if (req != 1 || res != RESULT_OK) return;
        // The field is parsed again because the result can arrive later; a[1] goes through
        // Integer.parseInt, so parse must return the port as decimal text.
        String[] a = SshTunnel.parse(account.getText().toString());
        if (a == null) return;
        int box = SshService.box;
        // tls is always -1, mode is 1 only when the checkbox is ticked, and label and box come
        // from the selected preset.
        startForegroundService(new Intent(this, SshService.class)
                .putExtra("host", a[0]).putExtra("port", Integer.parseInt(a[1]))
                .putExtra("user", a[2]).putExtra("pass", a[3])
                .putExtra("proxy", Presets.proxy()).putExtra("payload", Presets.payload(box))
                .putExtra("tls", -1).putExtra("mode", tls.isChecked() ? 1 : 0)
                .putExtra("label", Presets.NAMES[box]).putExtra("box", box));
    }

    void refresh() {
        String st = SshService.state;
        // Maps the state to a colour: "up" gives C1, "failed" gives FAILED, "connecting" gives C2,
        // and anything else gives IDLE.
        int c = st.equals("up") ? Cfg.C1 : st.equals("failed") ? FAILED : st.equals("connecting") ? Cfg.C2 : IDLE;
        power.setColor(c);
        shield.setColor(c);
        // For example "connecting  •  <stage>" with the error on a second line; empty stage or
        // error adds nothing.
        status.setText(st + (SshService.stage.isEmpty() ? "" : "  •  " + SshService.stage)
                + (SshService.err.isEmpty() ? "" : "\n" + SshService.err));
        // Plays only on the change into "up", not on every tick while up.
        if (st.equals("up") && !lastState.equals("up")) play(R.raw.connected);
        lastState = st;
        // t[0] is bytes sent and t[1] bytes received today.
        long[] t = Usage.today(SshService.engine);
        up.setText(bytes(t[0]));
        down.setText(bytes(t[1]));
        // Rebuilds the log text only when the service's log version changes, not on every tick.
        if (SshService.logVer != shownLog) {
            shownLog = SshService.logVer;
            log.setText(String.join("\n", SshService.logCopy()));
        }
    }

    /**
     * Binary units with a dot decimal from Locale.US: 1023 gives "1023 B", 2048 gives "2.0 KB",
     * and 3 << 20 (3145728) gives "3.0 MB"; GB shows two decimals.
     */
    static String bytes(long b) {
        if (b < 1024) return b + " B";
        if (b < 1024 * 1024) return String.format(java.util.Locale.US, "%.1f KB", b / 1024.0);
        if (b < 1024L * 1024 * 1024) return String.format(java.util.Locale.US, "%.1f MB", b / 1048576.0);
        return String.format(java.util.Locale.US, "%.2f GB", b / 1073741824.0);
    }

    void showHistory() {
        StringBuilder sb = new StringBuilder();
        // Each row holds a date and the up and down byte counts as decimal text.
        for (String[] r : Usage.history(SshService.engine))
            sb.append(r[0]).append("   ↑ ").append(bytes(Long.parseLong(r[1])))
              .append("   ↓ ").append(bytes(Long.parseLong(r[2]))).append('\n');
        // trim drops the last newline; the button only closes the dialog.
        new AlertDialog.Builder(this).setTitle("استهلاك آخر 30 يوم")
                .setMessage(sb.toString().trim()).setPositiveButton("تمام", null).show();
    }

    /**
     * Writes the sealed, trimmed account line to cache/x/account.tito, shares it through a content
     * URI with a read grant, and shows any exception's message (or "null") as a toast.
     */
    void share() {
        String line = account.getText().toString().trim();
        if (SshTunnel.parse(line) == null) {
            account.setError(BAD_LINE);
            return;
        }
        try {
            // The URI carries only the file name, so the share authority resolves names inside
            // this directory.
            File dir = new File(getCacheDir(), "x");
            dir.mkdirs();
            // A fixed name, so each share overwrites the previous file.
            File f = new File(dir, "account.tito");
            FileOutputStream o = new FileOutputStream(f);
            o.write(Seal.seal(line));
            o.close();
            Intent send = new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
                    .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.fenrovex.m500.share/" + f.getName()))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(send, "مشاركة ملف الإعدادات"));
        } catch (Exception e) {
            Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }

    /** ملف إعدادات اتفتح بالتطبيق (ACTION_VIEW): يملأ الحساب، والملف الغريب يطلع رسالة. */
    void openSettingsFile(Intent in) {
        // Acts only on an ACTION_VIEW launch that carries data.
        if (in == null || !Intent.ACTION_VIEW.equals(in.getAction()) || in.getData() == null) return;
        String s = null;
        try (InputStream is = getContentResolver().openInputStream(in.getData())) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // Reads the whole stream in 4 KB chunks until read returns 0 or less.
            for (int n; (n = is.read(b)) > 0; ) bo.write(b, 0, n);
            // Seal.open gives null for data it does not recognise; any exception also leaves s
            // null, and both cases end in the toast.
            s = Seal.open(bo.toByteArray());
        } catch (Exception ignored) {}
        if (s == null) Toast.makeText(this, "الملف ده مش ملف إعدادات", Toast.LENGTH_SHORT).show();
        else account.setText(s);
    }

    /** صوت قصير؛ ملف ما يتشغلش ما يوقفش الشاشة. */
    void play(int res) {
        try {
            // create returns null when the sound cannot be prepared; the completion listener
            // releases each player when it finishes.
            MediaPlayer m = MediaPlayer.create(this, res);
            if (m == null) return;
            m.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer p) { p.release(); }
            });
            m.start();
        } catch (Throwable ignored) {}
    }
}
