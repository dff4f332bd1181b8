/*
 * Runs the full-screen karaoke player for whichever song KtvQueue reports as current. It stacks a
 * VideoView, a particle animation, a lyric overlay, a key-hint strip, a bottom control panel, a
 * volume readout and a seek bar in one FrameLayout. load() is the single entry point for starting
 * a song: it refreshes labels and overlays, picks local or online lyrics, and hands a path to the
 * VideoView. The VideoView's prepared, completion and error callbacks then start playback, advance
 * the queue or skip. All timers run on one main-thread Handler: a 150 ms ticker syncs lyrics and
 * seek bar, and delayed runnables hide the panel and the volume readout. Remote keys, on-screen
 * buttons and taps all route into the same few actions: pause, restart, next, band swap, volume
 * and seek.
 */
package com.fennedor.ktv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

/** Plays one song; a custom TV remote panel controls it.
 *  Keys: OK/Enter = pause/resume, Left = replay, Right = next song,
 *        Up/Down = volume (shown in a big overlay), Menu = toggle vocals,
 *        Back = exit to picker. */
public class PlayerActivity extends Activity {

    /**
     * Children added later in buildUi draw over earlier ones, so the order of addView calls there
     * sets the stacking.
     */
    private FrameLayout root;
    private VideoView vv;
    private ParticlesView pv;
    private LyricView ly;
    private Lrc lrc;
    private TextView tvTitle, tvTag, tvHint, volToast, tvTrackBtn;
    private SeekBar seek;
    private LinearLayout bottom;
    private android.widget.ProgressBar volBar;
    private AudioManager am;
    private Song cur;
    /**
     * True only while the user drags the seek bar; the ticker and seekBy leave the bar's progress
     * alone then, so the thumb is not pulled away from the finger.
     */
    private boolean seeking = false;
    private boolean acc = false;       // false = original vocals, true = accompaniment
    /**
     * Millisecond position to jump to once the next source is prepared; set by load and cleared in
     * onPrepared, so only the first prepare after a load seeks.
     */
    private int resumePos = 0;

    /**
     * Created with the activity on the main thread, so everything posted to it, including results
     * from the background threads, runs where views may be touched.
     */
    private final Handler h = new Handler();
    /**
     * Last path or resolved URL handed to the player; read only by the error log.
     */
    private String lastUrl = "";
    /**
     * volume() cancels and reposts this, so each press keeps the readout up for another 1.2 s.
     */
    private final Runnable volHide = new Runnable() { public void run() { volToast.setVisibility(View.GONE); } };
    /** sync lyric + position ~6x/sec */
    private final Runnable lrcTick = new Runnable() {
        public void run() {
            // Any exception from the player, such as before a source is prepared, is swallowed so
            // the repost below still happens.
            try { int pos = vv.getCurrentPosition(); if (ly != null) ly.setPosition(pos);
                  // The bar's max switches from its initial 1000 to the real duration in ms the
                  // first time one is known, so progress and seekTo share units.
                  if (seek != null && !seeking) { int dur = vv.getDuration();
                      if (dur > 0) { if (seek.getMax() != dur) seek.setMax(dur); seek.setProgress(pos); } } }
            catch (Exception e) { }
            // Reposts every 150 ms, about 6–7 times a second, until removed by tickLrc,
            // nextOrFinish or onDestroy.
            h.postDelayed(this, 150);
        }
    };
    /**
     * Posted by showHud 6 s after the latest interaction; hides the bottom panel and the key-hint
     * strip together.
     */
    private final Runnable hudHide = new Runnable() { public void run() { bottom.setVisibility(View.GONE); tvHint.setVisibility(View.GONE); } };

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Stops the screen from sleeping while this activity is in front, even if no key is
        // pressed for a whole song.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        buildUi();
        // Shared static flag, set true on every create, new intent and resume, and cleared only in
        // onDestroy.
        KtvQueue.playing = true;
        load(0);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        KtvQueue.playing = true;
        // A new intent on the running instance restarts from the queue's current song at position
        // 0, replacing whatever was playing.
        load(0);
    }

    @Override protected void onResume() {
        super.onResume();
        KtvQueue.playing = true;
        if (!loaded) load(0);              // resume a fresh/interrupted instance that never loaded
        // Runs on every resume, so a near-silent stream is raised first; updateVol then syncs the
        // panel bar with any volume change made while away.
        ensureVolume();
        updateVol();
    }

    /** make sure the stereo actually has sound: if MUSIC volume is at/near 0, bump it */
    private void ensureVolume() {
        try {
            int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int cur = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            // At level 2 or less the stream is set to two thirds of max, e.g. max 15 gives 10.
            // Math.max keeps it at least 1 when max*2/3 rounds to 0. Flags 0 means no system
            // volume UI is shown.
            if (cur <= 2) { am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(1, max * 2 / 3), 0); }
        } catch (Exception e) { }
    }

    /**
     * Set by load once a song has a playable path and never reset, so onResume loads only for an
     * instance that has not yet done so.
     */
    private boolean loaded = false;
    @Override protected void onDestroy() {
        super.onDestroy();
        KtvQueue.playing = false;
        // Drops every pending runnable, the lyric ticker, the panel timer and a delayed skip among
        // them, so none touches views or the queue after destroy.
        h.removeCallbacksAndMessages(null);
        if (pv != null) pv.stop();
        try { vv.stopPlayback(); } catch (Exception e) { }
    }

    private void buildUi() {
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        vv = new VideoView(this);                 // video (or audio backdrop) fills screen
        vv.setFocusable(false);
        root.addView(vv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // animated particles for online / audio-only songs — under lyrics
        pv = new ParticlesView(this);
        // Hidden until load decides the song is online or audio-only.
        pv.setVisibility(View.GONE);
        root.addView(pv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // karaoke lyric overlay — transparent, over the video/art
        ly = new LyricView(this);
        // Starts with no lyrics; load installs each song's Lrc.
        ly.setLrc(null);
        root.addView(ly, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        tvHint = new TextView(this);              // top strip, key map
        tvHint.setTextColor(Color.rgb(210, 210, 210));
        tvHint.setTextSize(14);
        tvHint.setPadding(dp(28), dp(4), dp(28), dp(6));
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        hp.gravity = Gravity.TOP;
        root.addView(tvHint, hp);
        tvHint.setText("确定 暂停    ← 重唱    → 切歌    ↑↓ 音量    菜单 原唱/伴奏    返回 回点歌台");

        // bottom control panel (title + buttons + volume)
        bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setBackgroundColor(Color.argb(205, 12, 14, 20));
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(24), dp(8), dp(24), dp(2));
        tvTitle = new TextView(this); tvTitle.setTextColor(Color.WHITE); tvTitle.setTextSize(21);
        // Zero width with weight 1 lets the title take all the space left of the tag.
        top.addView(tvTitle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        tvTag = new TextView(this); tvTag.setTextColor(Color.rgb(0, 200, 180)); tvTag.setTextSize(17);
        top.addView(tvTag);
        bottom.addView(top);

        LinearLayout ctl = new LinearLayout(this);
        ctl.setOrientation(LinearLayout.HORIZONTAL);
        ctl.setGravity(Gravity.CENTER_VERTICAL);
        ctl.setPadding(dp(24), dp(2), dp(24), dp(8));
        ctl.addView(btn("⏯ 暂停", new Runnable() { public void run() { togglePause(); } }));
        ctl.addView(btn("⏮ 重唱", new Runnable() { public void run() { restart(); } }));
        ctl.addView(btn("⏭ 切歌", new Runnable() { public void run() { nextOrFinish(); } }));
        tvTrackBtn = btn("原/伴", new Runnable() { public void run() { toggleTrack(); } });
        ctl.addView(tvTrackBtn);
        View sp = new View(this);
        // Weighted spacer that pushes the volume controls to the right edge.
        ctl.addView(sp, new LinearLayout.LayoutParams(0, 1, 1));
        TextView lbl = new TextView(this); lbl.setText("音量"); lbl.setTextColor(Color.rgb(190, 196, 210)); lbl.setTextSize(15);
        ctl.addView(lbl);
        ctl.addView(btn("🔉", new Runnable() { public void run() { volume(-1); } }));
        volBar = new android.widget.ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The bar's max equals the stream's max level, so updateVol can set progress straight from
        // getStreamVolume.
        volBar.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(170), dp(12));
        lp.leftMargin = dp(10); lp.rightMargin = dp(10);
        volBar.setLayoutParams(lp);
        ctl.addView(volBar);
        ctl.addView(btn("🔊", new Runnable() { public void run() { volume(1); } }));
        bottom.addView(ctl);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        bp.gravity = Gravity.BOTTOM;
        root.addView(bottom, bp);

        // big center volume toast
        volToast = new TextView(this);
        volToast.setTextColor(Color.WHITE);
        volToast.setTextSize(38);
        volToast.setBackgroundColor(Color.argb(170, 0, 0, 0));
        volToast.setPadding(dp(30), dp(16), dp(30), dp(16));
        volToast.setVisibility(View.GONE);
        FrameLayout.LayoutParams vp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        vp.gravity = Gravity.CENTER;
        root.addView(volToast, vp);

        // seek bar — horizontally centered, at 72% of the screen height
        seek = new SeekBar(this);
        // Placeholder range; lrcTick swaps in the real duration once the player reports one.
        seek.setMax(1000);
        int sw = (int) (getResources().getDisplayMetrics().widthPixels * 0.80f);
        // Width is 80% of the screen, and with TOP gravity a top margin of 72% of the screen
        // height sets its vertical place.
        int sh = (int) (getResources().getDisplayMetrics().heightPixels * 0.72f);
        FrameLayout.LayoutParams sp2 = new FrameLayout.LayoutParams(sw, FrameLayout.LayoutParams.WRAP_CONTENT);
        sp2.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        sp2.topMargin = sh;
        root.addView(seek, sp2);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                // Only user drags seek, so the ticker's own setProgress calls never feed back into
                // seekTo. Progress is in ms once lrcTick has set the max to the duration.
                if (fromUser) { Log.d("KTV", "seek -> " + p); try { vv.seekTo(p); } catch (Exception e) { } }
            }
            public void onStartTrackingTouch(SeekBar s) { seeking = true; showHud(); }
            public void onStopTrackingTouch(SeekBar s) { seeking = false; showHud(); }
        });

        setContentView(root);
        updateVol();

        // A tap anywhere on the video or the bare background toggles pause.
        View.OnClickListener tap = new View.OnClickListener() { public void onClick(View v) { togglePause(); } };
        vv.setOnClickListener(tap); root.setOnClickListener(tap);
        vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // Applies the position saved by load once, e.g. 63,000 ms when toggleTrack swaps
                // bands mid-song, then clears it so a later prepare does not jump again.
                if (resumePos > 0) { vv.seekTo(resumePos); resumePos = 0; }
                vv.start();
                // Restarts the single ticker loop, which nextOrFinish stopped before the source
                // changed.
                tickLrc();
            }
        });
        vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) { nextOrFinish(); }
        });
        vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int w, int e) {
                Log.d("KTV", "player error what=" + w + " extra=" + e + " url=" + lastUrl);
                Toast.makeText(PlayerActivity.this, "播放出错，跳过", Toast.LENGTH_SHORT).show();
                // The 800 ms delay leaves the toast visible before the next song loads. Returning
                // true keeps the completion listener from also firing, so the queue advances only
                // once.
                skipLater(cur);
                return true; // handled; the skip is already scheduled
            }
        });
    }

    /**
     * Converts dp to pixels rounded to nearest: at density 1.5, dp(7) is 10.5 + 0.5 = 11.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    private TextView btn(String text, final Runnable action) {
        TextView b = new TextView(this);
        b.setText(text); b.setTextColor(Color.WHITE); b.setTextSize(18);
        b.setPadding(dp(16), dp(10), dp(16), dp(10));
        b.setBackgroundColor(Color.rgb(40, 46, 60));
        b.setClickable(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(8);
        b.setLayoutParams(lp);
        // Every button first restarts the panel's 6 s hide timer, then runs its action.
        b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showHud(); action.run(); } });
        return b;
    }

    private void load(int startPos) {
        // KtvQueue decides which song is current; this activity only reads it and moves on with
        // next().
        final Song s = KtvQueue.current();
        cur = s;
        // An empty queue closes the player.
        if (s == null) { finish(); return; }
        final String path = s.playPath(acc);   // acc ? accompaniment band : original band
        // No file for the chosen band skips to the next queued song, or finishes if there is none.
        if (path == null) { nextOrFinish(); return; }
        loaded = true;
        // Stored for onPrepared: 0 plays from the start, and toggleTrack passes the old position.
        resumePos = startPos;
        // Local songs are prefixed with their padded number; the artist part is added only when
        // non-empty.
        tvTitle.setText((s.online ? "" : Song.pad(s.no) + "  ") + s.name + (s.artist.length() > 0 ? "  ·  " + s.artist : ""));
        // tag shows the current track; dual-track local songs show 原唱 by default, switchable via tvTrackBtn
        tvTag.setText(s.online ? "在线"
                : (acc && s.hasBoth()) ? "伴奏" : (s.hasBoth() ? "原唱" : s.tag()));
        if (tvTrackBtn != null) tvTrackBtn.setVisibility(s.hasBoth() ? View.VISIBLE : View.GONE);
        // reset overlay to the backdrop look until the new audio/video is ready
        if (ly != null) ly.setLrc(null);
        // Online songs get a dark purple backdrop behind the particles; all others get black.
        if (root != null) root.setBackgroundColor(s.online ? Color.rgb(26, 18, 36) : Color.BLACK);
        // Particles run only for online or audio-only songs, and are stopped and hidden otherwise.
        boolean particles = (s.online || s.isAudioOnly());
        if (pv != null) {
            if (particles) { pv.setVisibility(View.VISIBLE); pv.start(); }
            else { pv.stop(); pv.setVisibility(View.GONE); }
        }
        if (s.online) {                                  // LRC fetched async, animate meanwhile
            // An empty Lrc goes up at once so the previous song's lyrics vanish while the online
            // lyrics download.
            lrc = new Lrc();
            loadOnlineLrc(s);
            if (ly != null) ly.setLrc(lrc);
        } else {
            lrc = Lrc.load(s.lrc);                       // local karaoke lyrics
            if (ly != null) ly.setLrc(lrc);
        }
        if (s.online) {
            // resolve redirects off the UI thread, then hand the final url to the player
            new Thread(new Runnable() { public void run() {
                // Network work stays on this thread; only the resolved URL is handed back through
                // the main-thread handler.
                final String real = resolveUrl(path);
                h.post(new Runnable() { public void run() {
                    // A skip while resolving made another song current: its own load plays it.
                    if (cur != s) return;
                    lastUrl = real;
                    Log.d("KTV", "play url " + real);
                    // setVideoPath starts preparation in the background; the prepared or error
                    // listener takes over from here.
                    try { vv.setVideoPath(real); }
                    catch (Exception e) {
                        Toast.makeText(PlayerActivity.this, "打不开: " + real, Toast.LENGTH_LONG).show();
                        skipLater(s);
                    }
                } });
            } }).start();
        } else {
            lastUrl = path;
            try { vv.setVideoPath(path); }
            catch (Exception e) {
                Toast.makeText(PlayerActivity.this, "打不开: " + path, Toast.LENGTH_LONG).show();
                skipLater(s);
            }
        }
        // Shows the panel for 6 s on every new song so its title is seen.
        showHud();
    }

    /** Follow redirects manually (up to 4 hops) to get the final Location.
     *  On a connect error returns the last url reached so far. */
    private static String resolveUrl(String start) {
        java.net.HttpURLConnection c = null;
        String u = start;
        try {
            for (int i = 0; i < 4; i++) {
                c = (java.net.HttpURLConnection) new java.net.URL(u).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(8000);
                // Redirects are followed by hand so each hop's Location can be read; e.g. a 302 to
                // A, then 200 at A, returns A.
                c.setInstanceFollowRedirects(false);
                int code = c.getResponseCode();
                String loc = c.getHeaderField("Location");
                // The connection closes right after the status and header are read; no body is
                // downloaded here.
                c.disconnect();
                // Any 3xx with a Location header moves on to that URL; a 3xx without one counts as
                // final.
                if (code >= 300 && code < 400 && loc != null) { u = loc; continue; }
                return u;                              // not a redirect -> final url
            }
            // After four redirects the fourth Location is returned without being checked.
            return u;
        } catch (Throwable e) { Log.d("KTV", "resolve fail " + e); return u; }
        finally { if (c != null) c.disconnect(); }
    }

    /** fetch the online song's LRC in the background and show it once loaded */
    private void loadOnlineLrc(final Song s) {
        new Thread(new Runnable() { public void run() {
            // 12 s timeout; the text is parsed on the main thread below.
            final String txt = Net.get(s.netLrc, 12000);
            h.post(new Runnable() { public void run() {
                // Null or empty text leaves the empty Lrc from load in place, and lyrics that
                // arrive after a skip to another song are dropped.
                if (cur == s && txt != null && txt.length() > 0) {
                    lrc = Lrc.parse(txt);
                    if (ly != null) ly.setLrc(lrc);
                }
            } });
        } }).start();
    }

    /**
     * The ticker stops before the switch. A null from KtvQueue.next() closes the activity. load
     * may call back here when the next song has no playable path, skipping further along the
     * queue.
     */
    private void nextOrFinish() { h.removeCallbacks(lrcTick); if (KtvQueue.next() != null) load(0); else finish(); }
    /**
     * After an error: skips 800 ms later, so its toast is seen first, unless another song has
     * become current meanwhile.
     */
    private void skipLater(final Song s) { h.postDelayed(new Runnable() { public void run() { if (cur == s) nextOrFinish(); } }, 800); }
    /**
     * Seeks to 0 without reloading, so the band and lyrics stay as they are.
     */
    private void restart() { try { vv.seekTo(0); } catch (Exception e) { } Toast.makeText(PlayerActivity.this, "重唱", Toast.LENGTH_SHORT).show(); showHud(); }
    /** ±ms jump clamped to [0, duration - 1s] */
    private void seekBy(int delta) {
        try {
            int cur = vv.getCurrentPosition(), dur = vv.getDuration();
            int t = cur + delta;
            if (t < 0) t = 0;
            // Example: with a 180,000 ms duration, 175,000 + 10,000 = 185,000 clamps to 179,000,
            // while 5,000 - 10,000 clamps to 0. With an unknown duration (≤0) only the lower bound
            // applies.
            if (dur > 0 && t > dur - 1000) t = dur - 1000;
            vv.seekTo(t);
            if (seek != null && !seeking) seek.setProgress(t);
            // delta/1000 is taken before abs, so either ±10,000 reads as 10 s.
            Toast.makeText(PlayerActivity.this, (delta > 0 ? "快进 +" : "快退 ") + Math.abs(delta / 1000) + "s", Toast.LENGTH_SHORT).show();
            showHud();
        } catch (Exception e) { }
    }
    /** Original ↔ Accompaniment: reload the same song on the other band, keep position */
    private void toggleTrack() {
        // Only local songs with both bands can switch; the toast says whether the song is online
        // or just single-track.
        if (cur == null || cur.online || !cur.hasBoth()) {
            Toast.makeText(PlayerActivity.this, (cur != null && cur.online) ? "在线歌曲没有原唱/伴奏切换" : "这首歌没有 原唱/伴奏 双轨", Toast.LENGTH_SHORT).show();
            return;
        }
        acc = !acc;
        // Position is read before stopPlayback; load then passes it to onPrepared so the other
        // band continues at the same time.
        int pos = vv.getCurrentPosition();
        try { vv.stopPlayback(); } catch (Exception e) { }
        load(pos);
        Toast.makeText(PlayerActivity.this, acc ? "切到 伴奏" : "切到 原唱", Toast.LENGTH_SHORT).show();
    }
    private void togglePause() {
        // Particles pause and resume with playback, but restart only when visible, that is, for
        // songs where load turned them on.
        try { if (vv.isPlaying()) { vv.pause(); if (pv != null) pv.stop(); } else { vv.start(); if (pv != null && pv.getVisibility() == View.VISIBLE) pv.start(); } } catch (Exception e) { }
        showHud();
    }

    private void volume(int dir) {
        // One system step with no flags, so no system volume UI appears. The level is read back
        // afterwards because the step stops at 0 or max.
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC, dir > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
        int v = am.getStreamVolume(AudioManager.STREAM_MUSIC), max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.d("KTV", "vol " + (dir > 0 ? "+" : "-") + " -> " + v + "/" + max);
        // Cancel-then-post keeps the readout up until 1.2 s after the last press.
        if (volToast != null) { volToast.setText("🔊 " + v + " / " + max); volToast.setVisibility(View.VISIBLE); h.removeCallbacks(volHide); h.postDelayed(volHide, 1200); }
        updateVol();
        showHud();
    }
    private void updateVol() { if (volBar != null) volBar.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC)); }

    /**
     * Removing first guarantees a single ticker loop, even when onPrepared runs again.
     */
    private void tickLrc() { h.removeCallbacks(lrcTick); h.post(lrcTick); }
    /**
     * Each call cancels the pending hide and reschedules it, so the panel stays until 6 s after
     * the last interaction.
     */
    private void showHud() { bottom.setVisibility(View.VISIBLE); tvHint.setVisibility(View.VISIBLE); h.removeCallbacks(hudHide); h.postDelayed(hudHide, 6000); }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // Only key-down events are acted on; key-ups go to the default handling.
        if (e.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(e);
        Log.d("KTV", "key=" + e.getKeyCode());
        switch (e.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK: finish(); return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:      // confirm -> pause/resume
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE: togglePause(); return true;
            // menu key -> toggle original ↔ accompaniment of the current song
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BUTTON_Y: toggleTrack(); return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            // Volume keys are consumed here, so they change the level through volume() and this
            // activity's own readout.
            case KeyEvent.KEYCODE_VOLUME_UP: volume(1); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_VOLUME_DOWN: volume(-1); return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:        // replay from the start
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: restart(); return true;
            // next song, acked via toast
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                Toast.makeText(this, "切歌", Toast.LENGTH_SHORT).show(); nextOrFinish(); return true;
            case KeyEvent.KEYCODE_MEDIA_STOP: finish(); return true;
            // Rewind and fast-forward jump 10 s, clamped by seekBy.
            case KeyEvent.KEYCODE_MEDIA_REWIND: seekBy(-10000); return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: seekBy(10000); return true;
        }
        // Any other key still wakes the panel before normal dispatch.
        showHud();
        return super.dispatchKeyEvent(e);
    }

    // back = exit to the picker
    @Override public void onBackPressed() {
        // Finishes without advancing the queue; onDestroy then clears the playing flag and stops
        // playback.
        finish();
    }
}
