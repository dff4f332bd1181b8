/*
 * Runs a TV-remote song-picking screen: it builds its whole view tree in code and keeps a full
 * local catalog (`all`) alongside the list actually shown (`view`). `view` is filled either by
 * filtering `all` or by background online searches and hot-list fetches, and every pick is
 * appended to the shared static `KtvQueue`, with `PlayerActivity` launched when nothing is
 * playing. An embedded `KtvServer` on port 8081 gives phones the same actions through callbacks
 * that post every queue change onto the UI-thread `Handler`. Remote keys are routed by
 * `dispatchKeyEvent` using the `area`, `mode`, `tab` and selection indices, while an on-screen
 * keyboard types pinyin that is looked up by prefix in a dictionary loaded on a background thread.
 * `onCreate` must build the UI before the QR overlay and the data loads, because their callbacks
 * touch views and adapters.
 */
package com.fennedor.ktv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** KTV 点歌台：本地曲库 + 在线搜索 + 二维码点歌 + 屏幕键盘。 */
public class MainActivity extends Activity {

    // ---- colors ----
    static final int BG     = Color.rgb(10, 12, 18);
    /**
     * The card colors are translucent so the particle background underneath in `rootF` shows
     * through the panels, and list rows alternate between `CARD` and `CARD2` to give stripes.
     */
    static final int CARD   = Color.argb(170, 24, 28, 44);
    static final int CARD2  = Color.argb(140, 16, 19, 30);
    static final int SEL    = Color.rgb(0, 150, 136);
    /**
     * Used only when the online tab has focus while online mode is active; see `style`.
     */
    static final int SEL2   = Color.rgb(196, 60, 92);   // 突出(在线)
    static final int FG     = Color.rgb(236, 239, 246);
    static final int DIM    = Color.rgb(138, 146, 162);
    static final int ACC    = Color.rgb(255, 120, 150);

    // ---- model ----
    private final List<Song> all  = new ArrayList<Song>();
    /**
     * `all` holds the full catalog scan and is locked wherever server callbacks read it. `view`
     * holds what the song list shows: a filtered subset of `all` in local mode, or online results
     * in online mode.
     */
    private final List<Song> view = new ArrayList<Song>();

    // ---- views ----
    private FrameLayout rootF;
    /**
     * Started in `buildUi` and `onResume`, stopped in `onDestroy`.
     */
    private ParticlesView bgv;
    private TextView tvQueueHeader, tvHint, tvLocal, tvOnline, tvQuery;
    private ListView listSongs, listQueue;
    private LinearLayout chipsBox;
    private HorizontalScrollView chipsRow;
    private SongAdapter sAdapter;
    private QueueAdapter qAdapter;
    /**
     * `onChip` matches chips by their exact text: the first two entries get special handling (hot
     * list and the opera submenu), and every other label is used verbatim as a search keyword.
     */
    static final String[] MAIN_CHIPS = {
        "热门","戏曲","儿歌","邓丽君","周杰伦","张学友","Beyond","刘德华","王菲","陈奕讯","林俊杰","五月天","谭咏麟","张国荣","李克勤","孟庭苇"};
    /**
     * The first entry leads back to `MAIN_CHIPS`, and `onChip` matches it by text, so renaming it
     * here also means changing `onChip`.
     */
    static final String[] OPERA_CHIPS = {
        "‹ 返回","戏曲","京剧","黄梅戏","豫剧","越剧","评剧","昆曲","川剧","粤剧","秦腔","花鼓戏","二人转","河北梆子","吕剧","沪剧","评书","相声","\u8db4\u76d6","曲艺"};
    private boolean operaMode = false;

    /**
     * Any mount, unmount, eject or removal broadcast triggers a full rescan through `reload`. A
     * rescan started while in online mode only refreshes `all` and does not touch the visible
     * list.
     */
    private final BroadcastReceiver mediaRcv = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            Toast.makeText(MainActivity.this, "检测到 U盘/存储变化，重新扫描曲库…", Toast.LENGTH_SHORT).show();
            reload();
        }
    };

    // 输入/搜索
    private LinearLayout kbBox, candRow;
    private TextView kbFirst;
    /**
     * Pinyin letters typed on the on-screen keyboard that have not yet been committed into `q`;
     * `updateBar` shows them after `q` with a cursor mark.
     */
    private String pyBuf = "";
    /**
     * Written once by the loader thread and read on the UI thread, so both fields are volatile.
     * `pyReady` becomes true even when loading fails, so the candidate row stops showing its
     * loading chip either way.
     */
    private volatile String[] pyLines = new String[0];
    private volatile boolean pyReady = false;
    /**
     * The committed search keyword, shared by the local filter and online search.
     * `startOnlineSearch` compares its reply against `q` to discard results that are out of date.
     */
    private String q = "";

    // 状态
    private int mode = 1;      // 0=本地 1=在线（默认在线）
    private int tab  = 1;
    /**
     * Decides which list or bar the D-pad moves in and which item gets the highlight color.
     */
    private int area = 2;      // 0=顶栏(模式) 1=分类栏 2=歌曲 3=队列
    private int selChip = 0, selSong = 0, selQueue = 0;
    private boolean onlineBusy = false;
    /**
     * Created during field initialization on the main thread, so posted runnables run on the UI
     * thread. Background threads and server callbacks go through it to touch views or the queue.
     */
    private final Handler ui = new Handler();
    /**
     * Reads `q` when it runs rather than when it is posted, so removing and reposting it
     * (debouncing) always searches the latest keyword.
     */
    private final Runnable pendingSearch = new Runnable() { @Override public void run() { startOnlineSearch(q); } };

    // ==================== lifecycle ====================
    @Override protected void onCreate(Bundle b) {
        // The dictionary load starts before `super.onCreate` so it overlaps UI construction; until
        // it finishes, the candidate row shows a loading chip.
        new Thread(new Runnable() { public void run() { loadPy(); } }).start();  // 拼音词库后台加载
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // `buildUi` must come first: `addQr` needs `rootF`, and the `loadHot`/`reload` callbacks
        // use `sAdapter`, `listSongs` and `tvHint`.
        buildUi();
        addQr();
        startServer();
        // Media broadcasts carry file URIs, so without the file data scheme the filter would match
        // none of them. Registration errors are swallowed so the screen still opens.
        try {
            android.content.IntentFilter f = new android.content.IntentFilter();
            f.addAction(Intent.ACTION_MEDIA_MOUNTED);
            f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            f.addAction(Intent.ACTION_MEDIA_EJECT);
            f.addAction(Intent.ACTION_MEDIA_REMOVED);
            f.addDataScheme("file");
            registerReceiver(mediaRcv, f);
        } catch (Exception e) {}
        // The screen starts in online mode, so the hot list is fetched first. `reload` still scans
        // the local catalog so that switching to local mode, and phone requests for the local
        // list, have data.
        loadHot();   // 默认在线：先拉热门
        reload();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // `unregisterReceiver` throws if registration failed in `onCreate`, so it is wrapped;
        // after that, the server and the particle animation are stopped.
        try { unregisterReceiver(mediaRcv); } catch (Exception e) {}
        if (srv != null) srv.stop(); if (bgv != null) bgv.stop();}

    private KtvServer srv;

    /** 右下角叠顶层的二维码浮窗(固定 220dp). */
    private void addQr() {
        // Does nothing if called before `buildUi` has created `rootF`.
        if (rootF == null) return;
        // Combines the device address from `KtvServer.localIp` with the port passed to `KtvServer`
        // in `startServer`, so the two port numbers must stay equal.
        final String url = "http://" + KtvServer.localIp() + ":8081/";
        // At density 2.0: 220 × 2 + 0.5 = 440.5, truncated to a 440-pixel square bitmap.
        final int side = dp(220);
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(side, side, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas qc = new android.graphics.Canvas(bmp);
        qc.drawColor(Color.WHITE);
        // If QR encoding or drawing fails, the box stays plain white instead of crashing; the URL
        // text underneath is still shown.
        try { Qr.draw(qc, Qr.get(url), 0, 0, side, Color.BLACK, Color.WHITE); } catch (Exception e) {}
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setBackgroundColor(Color.WHITE); box.setPadding(dp(8), dp(8), dp(8), dp(6));
        ImageView iv = new ImageView(this); iv.setImageBitmap(bmp); iv.setScaleType(ImageView.ScaleType.FIT_XY);
        box.addView(iv, new LinearLayout.LayoutParams(side, side));
        TextView tx = new TextView(this); tx.setText("手机扫码点歌\n" + url); tx.setTextColor(Color.rgb(20, 20, 20)); tx.setTextSize(12); tx.setGravity(Gravity.CENTER);
        box.addView(tx);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT; lp.rightMargin = dp(10); lp.bottomMargin = dp(10);
        // Added after `buildUi` attached the main column and `kbBox`, so as the last `FrameLayout`
        // child it is drawn above both.
        rootF.addView(box, lp);
        android.util.Log.d("KTV", "qr url=" + url);
    }

    private void startServer() {
        // Prevents a second server from being created on the same port.
        if (srv != null) return;
        // None of these callbacks touch views directly. Anything that changes the queue or the
        // screen is posted to `ui`, and the reply string is returned at once, before the posted
        // work has run.
        srv = new KtvServer(new KtvServer.Handler() {
            public String localJson() {
                // k:曲库 key, t:显示名
                List<Song> snap; synchronized (all) { snap = new ArrayList<Song>(all); }
                StringBuilder sb = new StringBuilder("[");
                for (int i = 0; i < snap.size(); i++) { Song s = snap.get(i); if (i > 0) sb.append(','); sb.append("{\"k\":\"").append(esc(s.key)).append("\",\"t\":\"").append(esc(s.label())).append("\"}"); }
                return sb.append(']').toString();
            }
            // A blank or null keyword answers with an empty array and no network call; otherwise
            // `Net.search` runs synchronously on the caller's thread.
            public String searchJson(String kw) { return kw == null || kw.trim().length() == 0 ? "[]" : songsJson(Net.search(kw.trim())); }
            public String hotJson() { return songsJson(Net.hot()); }
            public String addLocal(String key) {
                // Matches the exact catalog key; an unknown key gets the not-found reply and the
                // queue is left untouched.
                final Song s = findByKey(key);
                if (s == null) return "没找到";
                ui.post(new Runnable() { public void run() { addAndMaybePlay(s); } });
                return "已点: " + s.label();
            }
            public String addNet(final String id, final String name, final String artist, final String src) {
                // Builds a new `Song` on every call, so requesting the same id twice queues it
                // twice.
                final Song s = netSong(id, name, artist, src);
                ui.post(new Runnable() { public void run() { addAndMaybePlay(s); } });
                return "已点: " + s.label();
            }
            public String queueJson() {
                StringBuilder sb = new StringBuilder("[");
                List<Song> q = KtvQueue.items;
                // Each entry carries its queue position `i`, a `cur` flag that is true for the
                // index equal to `KtvQueue.cur`, and the escaped label.
                for (int i = 0; i < q.size(); i++) { Song s = q.get(i); if (i > 0) sb.append(','); sb.append("{\"i\":").append(i).append(",\"cur\":").append(i == KtvQueue.cur).append(",\"t\":\"").append(esc(s.label())).append("\"}"); }
                return sb.append(']').toString();
            }
            public String nextSong() { ui.post(new Runnable() { public void run() { if (KtvQueue.next() != null) startPlayer(); else Toast.makeText(MainActivity.this, "没有下一首了", Toast.LENGTH_SHORT).show(); } }); return "ok"; }
            // A non-numeric index becomes -1 through `safeInt` and is dropped by the range check
            // in the posted runnable.
            public String jumpSong(String idx) { final int i = safeInt(idx, -1); ui.post(new Runnable() { public void run() { if (i >= 0 && i < KtvQueue.items.size()) { KtvQueue.cur = i; refreshQueue(); startPlayer(); } } }); return "ok"; }
            // Keeps `cur` on the same song. Example: 5 items with cur=3, deleting index 1 makes
            // cur 2. Deleting index 4 while cur=4 leaves cur past the end, so it is clamped to 3.
            // An emptied queue leaves cur at 0.
            public String delSong(String idx) { final int i = safeInt(idx, -1); ui.post(new Runnable() { public void run() { if (i >= 0 && i < KtvQueue.items.size()) { KtvQueue.removeAt(i); if (i < KtvQueue.cur) KtvQueue.cur--; if (KtvQueue.cur >= KtvQueue.items.size()) KtvQueue.cur = Math.max(0, KtvQueue.items.size() - 1); refreshQueue(); } } }); return "ok"; }
            // Reports the current label (or the placeholder text when there is none) and `n`, the
            // queue length.
            public String nowJson() { Song c = KtvQueue.current(); return "{\"cur\":\"" + esc(c == null ? "无" : c.label()) + "\",\"n\":" + KtvQueue.items.size() + "}"; }
        }, 8081);
        srv.start(); android.util.Log.d("KTV", "ktv server on :8081");
    }

    /**
     * Serializes songs for the phone page with fields id, n (name), a (artist), g (source code)
     * and t (display text); `g` is recovered from the key layout that `netSong` builds.
     */
    private static String songsJson(List<Song> l) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < l.size(); i++) {
            Song s = l.get(i);
            String id = s.key, g = "ne";
            // Example: "net:kw:123" gives g "kw" and id "123"; "net:456" has no second colon, so
            // id becomes "456" and g stays "ne". A local key is sent whole with g "ne". Because of
            // `j > 0`, a colon right after the prefix is not treated as a source separator.
            if (s.key.startsWith("net:")) { String r = s.key.substring(4); id = r; int j = r.indexOf(':'); if (j > 0) { g = r.substring(0, j); id = r.substring(j + 1); } }
            if (i > 0) sb.append(',');
            // `t` is the name alone, or the name plus separator plus artist when the artist is
            // non-empty.
            sb.append("{\"id\":\"").append(esc(id)).append("\",\"n\":\"").append(esc(s.name))
              .append("\",\"a\":\"").append(esc(s.artist)).append("\",\"g\":\"").append(g)
              .append("\",\"t\":\"").append(esc(s.name + (s.artist.length() > 0 ? "  ·  " + s.artist : ""))).append("\"}");
        }
        return sb.append(']').toString();
    }

    /**
     * Returns `def` for unparsable text, and also for null, because the exception from `trim` is
     * caught as well.
     */
    private static int safeInt(String s, int def) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; } }

    /**
     * Linear scan under the same lock `reload` uses; the first song with an equal key wins.
     */
    private Song findByKey(String key) {
        if (key == null) return null;
        synchronized (all) { for (int i = 0; i < all.size(); i++) if (key.equals(all.get(i).key)) return all.get(i); }
        return null;
    }

    /**
     * Builds the key "net:<g>:<id>" that `songsJson` parses back. An empty or null source defaults
     * to "ne", and any code other than "ne" or "kw" gets the third label. The play and lyric URLs
     * point at a loopback service on port 8089, with source and id URL-encoded.
     */
    static Song netSong(String id, String name, String artist, String g) {
        if (g == null || g.length() == 0) g = "ne";
        Song s = new Song("net:" + g + ":" + id);
        s.online = true;
        s.name = name != null ? name : ""; s.artist = artist != null ? artist : "";
        s.srcTag = "ne".equals(g) ? "网易" : "kw".equals(g) ? "酷我" : "酷狗";
        s.netPlay = "http://127.0.0.1:8089/play?src=" + urlEnc(g) + "&id=" + urlEnc(id);
        s.netLrc  = "http://127.0.0.1:8089/lrc?src=" + urlEnc(g) + "&id=" + urlEnc(id);
        return s;
    }

    private static String urlEnc(String s) {
        // `String.valueOf` turns null into the text "null" instead of throwing; the UTF-8 charset
        // is always present, so the empty fallback is only there to satisfy the checked exception.
        try { return java.net.URLEncoder.encode(String.valueOf(s), "UTF-8"); } catch (java.io.UnsupportedEncodingException e) { return ""; }
    }

    /**
     * Adds the song to the end of the queue. If the player is not running, `cur` is moved to the
     * new last item so playback starts with it; otherwise the song just waits in the queue.
     */
    private void addAndMaybePlay(Song s) {
        KtvQueue.add(s); refreshQueue();
        Toast.makeText(MainActivity.this, "手机点歌: " + s.name, Toast.LENGTH_SHORT).show();
        if (!KtvQueue.playing) { KtvQueue.cur = KtvQueue.items.size() - 1; startPlayer(); }
    }

    private static String esc(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) { char ch = s.charAt(i);
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch == '\n') b.append("\\n"); else if (ch == '\r') b.append("\\r");
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.toString();
    }

    /**
     * Re-renders the queue, the song list and the tabs on return, because `KtvQueue` is static
     * state that can change while this screen is in the background.
     */
    @Override protected void onResume() { super.onResume(); if (bgv != null) bgv.start(); refreshQueue(); if (sAdapter != null) sAdapter.notifyDataSetChanged(); updateTabs(); }

    // ==================== UI ====================
    private void buildUi() {
        // `rootF` stacks three layers: the particle background, the main column, and the keyboard
        // overlay. Children added later are drawn on top.
        rootF = new FrameLayout(this);
        bgv = new ParticlesView(this, true);
        rootF.addView(bgv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        // title + 查询栏
        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(24), dp(12), dp(24), dp(8)); top.setBackgroundColor(CARD);
        TextView title = new TextView(this); title.setText("♪  KTV 点歌台"); title.setTextColor(FG); title.setTextSize(24);
        // Weight 1 with zero width makes the title take whatever space the fixed-width query box
        // leaves.
        top.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        tvQuery = new TextView(this); tvQuery.setTextColor(ACC); tvQuery.setTextSize(20);
        tvQuery.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT); tvQuery.setPadding(dp(10), dp(4), dp(10), dp(4));
        tvQuery.setFocusable(true); tvQuery.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showKb(); } });
        // The query box has a fixed width, and clicking it (touch or OK while it has focus) opens
        // the on-screen keyboard.
        top.addView(tvQuery, new LinearLayout.LayoutParams(dp(430), LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(top, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // 模式 tabs
        LinearLayout tabs = new LinearLayout(this); tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setPadding(dp(20), 0, dp(20), dp(10)); tabs.setBackgroundColor(CARD);
        tvLocal = tabView("本地曲库"); tvOnline = tabView("在线点歌");
        tabs.addView(tvLocal); tabs.addView(tvOnline);
        root.addView(tabs, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // 分类筛选（仅在线模式）
        chipsRow = new HorizontalScrollView(this); chipsRow.setHorizontalScrollBarEnabled(false);
        chipsRow.setBackgroundColor(CARD);
        chipsBox = new LinearLayout(this); chipsBox.setOrientation(LinearLayout.HORIZONTAL);
        chipsBox.setPadding(dp(20), 0, dp(20), dp(10));
        chipsRow.addView(chipsBox);
        fillChips(MAIN_CHIPS);
        // Categories apply only to online search, so the row is hidden in local mode; `enterMode`
        // toggles it again.
        chipsRow.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        root.addView(chipsRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // body
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.HORIZONTAL);
        // Zero height with weight 1 makes the body fill the height left between the bars and the
        // hint.
        root.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout left = new LinearLayout(this); left.setOrientation(LinearLayout.VERTICAL);
        left.setPadding(dp(18), dp(8), dp(8), dp(8));
        left.addView(header("曲库 · 点歌"));
        listSongs = new ListView(this); listSongs.setDivider(null); listSongs.setDividerHeight(0);
        // The lists are not focusable, so the D-pad reaches `dispatchKeyEvent` instead of moving
        // ListView's own selection. The selector is transparent because the adapters paint the
        // highlight themselves.
        listSongs.setCacheColorHint(Color.TRANSPARENT); listSongs.setFocusable(false); listSongs.setSelector(new ColorDrawable(Color.TRANSPARENT));
        sAdapter = new SongAdapter(); listSongs.setAdapter(sAdapter);
        left.addView(listSongs, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // The song list gets weight 3 and the queue panel weight 2, i.e. a 3:2 width split.
        body.addView(left, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 3));

        LinearLayout right = new LinearLayout(this); right.setOrientation(LinearLayout.VERTICAL);
        right.setPadding(dp(12), dp(8), dp(18), dp(8)); right.setBackgroundColor(CARD2);
        tvQueueHeader = header("已点 (0)");
        right.addView(tvQueueHeader);
        listQueue = new ListView(this); listQueue.setDivider(null); listQueue.setDividerHeight(0);
        listQueue.setCacheColorHint(Color.TRANSPARENT); listQueue.setFocusable(false); listQueue.setSelector(new ColorDrawable(Color.TRANSPARENT));
        qAdapter = new QueueAdapter(); listQueue.setAdapter(qAdapter);
        right.addView(listQueue, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        body.addView(right, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2));

        // hint
        tvHint = new TextView(this); tvHint.setTextColor(DIM); tvHint.setTextSize(15);
        tvHint.setPadding(dp(24), dp(8), dp(24), dp(10)); tvHint.setBackgroundColor(CARD);
        root.addView(tvHint);

        // A touch sets the area and index the same way the remote would, then reuses `ok()`, so
        // tapping and pressing OK behave alike.
        listSongs.setOnItemClickListener(new AdapterView.OnItemClickListener() { public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
            area = 2; selSong = pos; sAdapter.notifyDataSetChanged(); ok(); } });
        listQueue.setOnItemClickListener(new AdapterView.OnItemClickListener() { public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
            area = 3; selQueue = pos; qAdapter.notifyDataSetChanged(); ok(); } });
        // Tapping a tab moves the tab cursor and applies it at once through `enterMode`.
        tvLocal.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { tab = 0; enterMode(); } });
        tvOnline.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { tab = 1; enterMode(); } });
        // 虚拟键盘放 FrameLayout 顶层, 绝对定位盖住列表, 不挤压布局
        rootF.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        kbBox = new LinearLayout(this); kbBox.setOrientation(LinearLayout.VERTICAL);
        // Nearly opaque dark background, so the lists under the overlay are only faintly visible.
        kbBox.setBackgroundColor(0xf0101418); kbBox.setPadding(dp(8), dp(6), dp(8), dp(8));
        kbBox.setVisibility(View.GONE);
        candRow = new LinearLayout(this); candRow.setOrientation(LinearLayout.HORIZONTAL); candRow.setPadding(0, 0, 0, dp(4));
        HorizontalScrollView csv = new HorizontalScrollView(this); csv.setHorizontalScrollBarEnabled(false); csv.addView(candRow);
        kbBox.addView(csv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));
        String[] rows = {"1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm"};
        // Each character key sends its letter to `pyType`, so on-screen typing goes into the
        // pinyin buffer rather than straight into `q`. `kbFirst` remembers the very first key
        // ("1"), which receives focus when the keyboard opens.
        for (String rs : rows) { LinearLayout rr = new LinearLayout(this); rr.setOrientation(LinearLayout.HORIZONTAL); for (int ci = 0; ci < rs.length(); ci++) { final char ch = rs.charAt(ci); TextView k = makeKey(String.valueOf(ch), new View.OnClickListener() { public void onClick(View v) { pyType(ch); } }); if (kbFirst == null) kbFirst = k; rr.addView(k, keyLp(1f)); } kbBox.addView(rr, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44))); }
        LinearLayout cr = new LinearLayout(this); cr.setOrientation(LinearLayout.HORIZONTAL);
        cr.addView(makeKey("⌫ 删除", new View.OnClickListener() { public void onClick(View v) { pyBackspace(); } }), keyLp(2f));
        // Clears both the committed query and the pending pinyin, then refilters and redraws.
        cr.addView(makeKey("清空", new View.OnClickListener() { public void onClick(View v) { q = ""; pyBuf = ""; updateCands(); refilter(); updateBar(); } }), keyLp(1.5f));
        // `commitPinyin` has already queued the 550 ms debounced search through `refilter`; this
        // replaces it with a 60 ms one so the search feels immediate.
        cr.addView(makeKey("🔍 搜索", new View.OnClickListener() { public void onClick(View v) { commitPinyin(); hideKb(); ui.removeCallbacks(pendingSearch); ui.postDelayed(pendingSearch, 60); } }), keyLp(2f));
        cr.addView(makeKey("收起", new View.OnClickListener() { public void onClick(View v) { hideKb(); } }), keyLp(1.5f));
        kbBox.addView(cr, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
        FrameLayout.LayoutParams klp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        klp.gravity = Gravity.BOTTOM; rootF.addView(kbBox, klp);
        // Set only after every child is attached, so the first layout pass sees the complete tree.
        setContentView(rootF);

        bgv.start();
        // Paints the initial tab colors and the placeholder or hint text.
        updateTabs(); updateBar();
    }

    /**
     * Only text and spacing are set here; colors and alpha come later from `style`.
     */
    private TextView tabView(String t) {
        TextView tv = new TextView(this); tv.setText(t); tv.setTextSize(18);
        tv.setPadding(dp(20), dp(9), dp(20), dp(9));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); lp.rightMargin = dp(10); tv.setLayoutParams(lp);
        return tv;
    }

    /**
     * The label itself is passed to `onChip`, so a chip's behavior is decided by its exact text.
     */
    private TextView chip(final String t) {
        TextView tv = new TextView(this); tv.setText(t); tv.setTextColor(FG); tv.setTextSize(16);
        tv.setPadding(dp(16), dp(7), dp(16), dp(7)); tv.setBackgroundColor(CARD2);
        tv.setClickable(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); lp.rightMargin = dp(8); tv.setLayoutParams(lp);
        tv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { onChip(t); } });
        return tv;
    }

    /**
     * The chip array currently on screen; `left`, `right` and `ok` use its length to bound
     * `selChip`.
     */
    private String[] curChips = MAIN_CHIPS;
    private final ArrayList<TextView> chipViews = new ArrayList<TextView>();

    /**
     * Rebuilds the chip views from scratch and resets the selection to the first chip; does
     * nothing before `buildUi` creates `chipsBox`.
     */
    private void fillChips(String[] arr) {
        if (chipsBox == null) return;
        curChips = arr; selChip = 0;
        chipViews.clear(); chipsBox.removeAllViews();
        for (int i = 0; i < arr.length; i++) { TextView tv = chip(arr[i]); chipViews.add(tv); chipsBox.addView(tv); }
        hiliteChips();
    }

    /** 按 selChip 高亮并滚动到可见 */
    private void hiliteChips() {
        // Highlights only while `area` is 1, so leaving the chip row removes the selection color.
        for (int i = 0; i < chipViews.size(); i++) {
            TextView tv = chipViews.get(i);
            boolean sel = (area == 1 && i == selChip);
            tv.setBackgroundColor(sel ? SEL : CARD2);
            tv.setTextColor(sel ? Color.WHITE : FG);
            tv.setAlpha(1f);
        }
        if (area == 1 && chipsRow != null && selChip >= 0 && selChip < chipViews.size()) {
            TextView cur = chipViews.get(selChip);
            // Scrolls so the selected chip sits 40 px from the left edge, never past 0. `getLeft`
            // is 0 before layout, so right after `fillChips` this scrolls to the start.
            chipsRow.scrollTo(Math.max(0, cur.getLeft() - 40), 0);
        }
    }

    /** 点分类：分类筛选（在线模式） */
    private void onChip(final String t) {
        // Ignored in local mode, where the chip row is hidden anyway.
        if (mode != 1) return;
        android.util.Log.d("KTV", "chip: " + t);
        // Going back restores the main chips and clears the query, so `loadHot` runs with an empty
        // `q` and its retry rule applies.
        if ("‹ 返回".equals(t)) { operaMode = false; fillChips(MAIN_CHIPS); q = ""; loadHot(); return; }
        // `q` is set before searching because the search callback drops any result whose keyword
        // no longer equals `q`.
        if ("戏曲".equals(t)) { operaMode = true; fillChips(OPERA_CHIPS); q = "戏曲"; startOnlineSearch("戏曲"); return; }
        if ("热门".equals(t)) { q = ""; loadHot(); return; }
        // Any other chip acts as a typed search; setting `q` lets `startOnlineSearch` accept the
        // reply.
        q = t; startOnlineSearch(t);
    }

    private void loadHot() { loadHot(0); }
    /**
     * `attempt` counts retries, starting at 0 from the public overload.
     */
    private void loadHot(final int attempt) {
        onlineBusy = true; updateBar();
        new Thread(new Runnable() { public void run() {
            final List<Song> res = Net.hot();
            ui.post(new Runnable() { public void run() {
                if (mode != 1) return;
                android.util.Log.d("KTV", "hot attempt=" + attempt + " got=" + res.size());
                // An empty result while the query is blank is retried: attempts 1 through 8, 3 s
                // apart, about 24 s in total. `onlineBusy` stays true in the meantime, so the hint
                // keeps showing the searching message.
                if (res.isEmpty() && attempt < 8 && q.trim().length() == 0) {
                    // Rechecks when the delay fires: it retries only if still in online mode, with
                    // an empty query and an empty list, so a search started in the meantime stops
                    // the retry chain.
                    ui.postDelayed(new Runnable() { public void run() { if (mode == 1 && q.length() == 0 && view.isEmpty()) loadHot(attempt + 1); } }, 3000);
                    updateBar(); return;
                }
                // Reached with a non-empty result, after the final retry, or when a query was
                // typed during the fetch.
                view.clear(); view.addAll(res); selSong = 0;
                if (listSongs != null) listSongs.setSelection(0);
                sAdapter.notifyDataSetChanged();
                onlineBusy = false; updateBar();
                // Set after `updateBar` so this message replaces the hint that `updateBar` just
                // wrote.
                if (view.isEmpty()) tvHint.setText("没能取到在线歌曲 —— 检查盒子联网 / 在线服务(:8089)");
            } });
        } }).start();
    }

    private TextView header(String t) {
        TextView h = new TextView(this); h.setText(t); h.setTextColor(DIM); h.setTextSize(17);
        h.setPadding(dp(8), dp(6), dp(8), dp(6)); return h;
    }
    /**
     * Converts dp to pixels with rounding to the nearest pixel; e.g. 10 dp at density 1.5 gives
     * 15.5, truncated to 15.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    private void updateTabs() {
        // In the top bar, the tab under the cursor is highlighted; elsewhere, the active mode is.
        // Example: mode 1, area 0, tab 0 gives the local tab focus colors while the online tab is
        // drawn as current.
        int t = (area == 0 ? tab : mode);
        style(tvLocal,  t == 0 && area == 0, mode == 0);
        style(tvOnline, t == 1 && area == 0, mode == 1);
    }
    private void style(TextView tv, boolean focused, boolean current) {
        // The focused online tab uses `SEL2` only when online is also the active mode; every other
        // focused tab uses `SEL`.
        if (focused) { tv.setBackgroundColor(mode == 1 && tv == tvOnline ? SEL2 : SEL); tv.setTextColor(Color.WHITE); }
        else if (current) { tv.setBackgroundColor(CARD2); tv.setTextColor(FG); }
        else { tv.setBackgroundColor(CARD2); tv.setTextColor(DIM); }
        // A tab that is neither active nor focused is drawn at 60% opacity.
        tv.setAlpha(current || focused ? 1f : 0.6f);
    }

    // ==================== data ====================
    private void reload() {
        // The toast appears only while the catalog is still empty, so later rescans stay quiet.
        if (all.isEmpty()) Toast.makeText(this, "扫描曲库…", Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            public void run() {
                // `Catalog.scan` runs off the UI thread; its result is swapped into `all` on the
                // UI thread under the lock the server callbacks use.
                final List<Song> got = Catalog.scan();
                ui.post(new Runnable() { public void run() {
                    synchronized (all) { all.clear(); all.addAll(got); }
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < Math.min(6, got.size()); i++) sb.append(got.get(i).label()).append(" | ");
                    android.util.Log.d("KTV", "local scan got=" + got.size() + " : " + sb);
                    // Only local mode rebuilds `view`; in online mode `view` holds online results
                    // and stays as it is.
                    if (mode == 0) { selSong = 0; applyFilter(); }
                } });
            }
        }).start();
    }

    /**
     * Shows all songs when `q` is empty; otherwise it keeps songs whose "no name artist" text,
     * lowercased, contains `q`. Example: q "12" matches number 120 or a name containing 12. The
     * selection then resets to the top.
     */
    private void applyFilter() {
        view.clear();
        if (q.length() == 0) view.addAll(all);
        else for (int i = 0; i < all.size(); i++) { Song s = all.get(i); if ((s.no + " " + s.name + " " + s.artist).toLowerCase(Locale.US).contains(q)) view.add(s); }
        selSong = 0; if (listSongs != null) listSongs.setSelection(0);
        if (sAdapter != null) sAdapter.notifyDataSetChanged();
        updateBar();
    }

    // 在线搜索（Net，后台线程）
    private void startOnlineSearch(final String kw) {
        // A blank keyword falls back to the hot list instead of searching.
        if (kw == null || kw.trim().length() == 0) { loadHot(); return; }
        onlineBusy = true; updateBar();
        new Thread(new Runnable() { public void run() {
            final List<Song> res = Net.search(kw.trim());
            ui.post(new Runnable() { public void run() {
                if (mode != 1) return;
                // Example: typing "ab" and then "abc" starts two searches; if the "ab" reply
                // arrives after `q` became "abc", it is discarded, and `onlineBusy` stays true
                // until the matching reply arrives.
                if (!kw.trim().equals(q)) return;   // 已被新搜索顶替，丢弃旧结果
                view.clear(); view.addAll(res);
                selSong = 0; if (listSongs != null) listSongs.setSelection(0);
                sAdapter.notifyDataSetChanged();
                onlineBusy = false; updateBar();
                // Written after `updateBar` so the no-results message is not overwritten by the
                // normal hint.
                if (view.isEmpty()) tvHint.setText("没搜到可播放的结果 —— 换个歌名，或检查盒子联网/在线服务(:8089)");
            } });
        } }).start();
    }

    /**
     * Redraws the queue rows and the count in the header; null checks make it safe to call before
     * `buildUi`.
     */
    private void refreshQueue() { if (qAdapter != null) qAdapter.notifyDataSetChanged(); if (tvQueueHeader != null) tvQueueHeader.setText("已点 (" + KtvQueue.items.size() + ")"); }

    /**
     * Shows the query with any pending pinyin: q "zhou" with buffer "jie" displays as "搜索: zhou +
     * jie▌". The hint is rewritten every time, which also clears earlier empty-result messages.
     */
    private void updateBar() {
        if (tvQuery == null) return;
        String placeholder = (mode == 1 ? "输入歌名/歌手，搜索在线歌曲" : "输入 歌名 / 歌手 / 编号 搜索");
        String disp = q;
        if (pyBuf.length() > 0) disp = (q.length() == 0 ? "" : q + " + ") + pyBuf + "▌";
        tvQuery.setText(disp.length() == 0 ? placeholder : "搜索: " + disp);
        String hint;
        if (mode == 1) hint = onlineBusy ? "⏳ 正在搜索在线歌曲…" : "【在线】↑到快捷按钮/顶栏 · ←→选 歌单/已点 · 确定 点歌 · 数字字母 搜索";
        else hint = "【本地】↑到顶栏切模式 · ←→切栏 · 确定 点歌/播放 · 数字字母 搜索 · 删除 退格 · 菜单 重扫曲库";
        tvHint.setText(hint);
        if (tvQuery != null && mode == 1) tvQuery.setTextColor(ACC);
    }

    // ---- rows ----
    private View row(String title, String right, boolean selected, int bg) {
        // Builds a new row each call. A selected row gets `SEL` with white text, and the
        // right-hand tag is added only when it is non-empty.
        LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL); r.setPadding(dp(16), dp(11), dp(16), dp(11));
        r.setBackgroundColor(selected ? SEL : bg);
        TextView t = new TextView(this); t.setText(title); t.setTextColor(selected ? Color.WHITE : FG); t.setTextSize(18);
        r.addView(t, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (right != null && right.length() > 0) {
            TextView s = new TextView(this); s.setText(right); s.setTextColor(selected ? Color.WHITE : DIM); s.setTextSize(13);
            r.addView(s);
        }
        return r;
    }

    /**
     * Rows follow `view`; a row is highlighted only when the song area is active and the row index
     * equals `selSong`.
     */
    class SongAdapter extends BaseAdapter {
        public int getCount() { return view.size(); } public Object getItem(int i) { return view.get(i); } public long getItemId(int i) { return i; }
        public View getView(int i, View cv, ViewGroup p) { Song s = view.get(i); boolean sel = (area == 2 && i == selSong); return row(s.label(), s.tag(), sel, i % 2 == 0 ? CARD : CARD2); }
    }
    class QueueAdapter extends BaseAdapter {
        public int getCount() { return KtvQueue.items.size(); } public Object getItem(int i) { return KtvQueue.items.get(i); } public long getItemId(int i) { return i; }
        /**
         * Marks the playing index with ▶ and numbers rows from 1; its striping starts with
         * `CARD2`, opposite to the song list.
         */
        public View getView(int i, View cv, ViewGroup p) { Song s = KtvQueue.items.get(i); boolean sel = (area == 3 && i == selQueue); boolean cur = (i == KtvQueue.cur); String title = (cur ? "▶ " : "") + (i + 1) + ". " + s.label(); return row(title, s.tag(), sel, i % 2 == 0 ? CARD2 : CARD); }
    }

    // ==================== 键盘逻辑 ====================
    private void move(int d) {
        // Clamps the move to the list bounds, so pressing up at index 0 stays at 0, and ignores
        // empty lists; `setSelection` scrolls the row into view.
        if (area == 2) { if (view.isEmpty()) return; selSong = clamp(selSong + d, 0, view.size() - 1); listSongs.setSelection(selSong); sAdapter.notifyDataSetChanged(); }
        else if (area == 3) { if (KtvQueue.items.isEmpty()) return; selQueue = clamp(selQueue + d, 0, KtvQueue.items.size() - 1); listQueue.setSelection(selQueue); qAdapter.notifyDataSetChanged(); }
    }
    /**
     * Up moves within a list until its first row, then jumps to the chip row (online) or the top
     * bar (local). Up from the chip row reaches the top bar and also opens the on-screen keyboard.
     */
    private void up()   { if (area == 2) { if (!view.isEmpty() && selSong != 0) move(-1); else { area = (mode == 1 ? 1 : 0); afterArea(); } } else if (area == 3) { if (!KtvQueue.items.isEmpty() && selQueue != 0) move(-1); else { area = (mode == 1 ? 1 : 0); afterArea(); } } else if (area == 1) { area = 0; afterArea(); showKb(); } }
    /**
     * Down from the top bar stops at the chip row only in online mode, where it is visible; inside
     * the lists it moves the selection.
     */
    private void down() { if (area == 0) { area = (mode == 1 ? 1 : 2); afterArea(); } else if (area == 1) { area = 2; afterArea(); } else move(1); }
    /**
     * In the top bar this moves only the tab cursor, clamped to 0..1, and OK applies it. In the
     * chip row it moves the chip selection. Between the song list and the queue, left and right
     * simply toggle panels.
     */
    private void left() { if (area == 0) { tab = clamp(tab - 1, 0, 1); updateTabs(); } else if (area == 1) { selChip = clamp(selChip - 1, 0, curChips.length - 1); hiliteChips(); } else if (area == 2) setArea(3); else if (area == 3) setArea(2); }
    private void right(){ if (area == 0) { tab = clamp(tab + 1, 0, 1); updateTabs(); } else if (area == 1) { selChip = clamp(selChip + 1, 0, curChips.length - 1); hiliteChips(); } else if (area == 2) setArea(3); else if (area == 3) setArea(2); }

    /**
     * The query is cleared only when the mode really changes, so reapplying the same tab keeps the
     * current search. The focus always returns to the song list.
     */
    private void enterMode() {
        if (tab != mode) q = "";
        mode = tab; area = 2;
        updateTabs();
        if (chipsRow != null) chipsRow.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        Toast.makeText(this, mode == 1 ? "在线点歌" : "本地曲库", Toast.LENGTH_SHORT).show();
        // Entering online mode resets to the main chips and then shows either the hot list or
        // results for the kept query; local mode refilters `all`.
        if (mode == 1) { operaMode = false; fillChips(MAIN_CHIPS); if (q.trim().length() == 0) loadHot(); else startOnlineSearch(q); } else applyFilter();
        afterArea();
    }
    /** 关键词变化：本地立即筛；在线防抖 */
    private void refilter() {
        // Each keystroke cancels the pending online search and reschedules it 550 ms later, so
        // only the final keyword is searched; local filtering runs at once.
        if (mode == 1) { ui.removeCallbacks(pendingSearch); ui.postDelayed(pendingSearch, 550); updateBar(); }
        else applyFilter();
    }
    private void setArea(int a) { area = a; afterArea(); }
    /**
     * Repaints everything whose highlight depends on `area`: both lists, the tabs, the chips and
     * the bar.
     */
    private void afterArea() { if (sAdapter != null) sAdapter.notifyDataSetChanged(); if (qAdapter != null) qAdapter.notifyDataSetChanged(); updateTabs(); hiliteChips(); updateBar(); }

    private void ok() {
        // In the top bar, OK applies the tab under the cursor.
        if (area == 0) { enterMode(); return; }
        if (area == 1) { if (selChip >= 0 && selChip < curChips.length) onChip(curChips[selChip]); return; }
        if (area == 2) {
            if (selSong < 0 || selSong >= view.size()) return;
            Song s = view.get(selSong); KtvQueue.add(s); refreshQueue();
            Toast.makeText(this, "已点: " + s.name, Toast.LENGTH_SHORT).show();
            // Same rule as `addAndMaybePlay`: playback starts only when nothing is playing,
            // beginning with the song just added.
            if (!KtvQueue.playing) { KtvQueue.cur = KtvQueue.items.size() - 1; startPlayer(); }
        } else {
            if (KtvQueue.items.isEmpty()) return;
            // Plays the selected queue entry, clamped in case the queue shrank since it was
            // selected.
            KtvQueue.cur = clamp(selQueue, 0, KtvQueue.items.size() - 1); startPlayer();
        }
    }

    private void startPlayer() {
        Intent i = new Intent(this, PlayerActivity.class);
        // If `PlayerActivity` is already in the task, CLEAR_TOP removes anything above it, and
        // SINGLE_TOP delivers the intent to that instance instead of creating a second player.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * Hardware letters and digits go straight into `q`, bypassing the pinyin buffer.
     */
    private void type(char c)    { q = q + c; refilter(); }
    private void backspace()     { if (q.length() > 0) { q = q.substring(0, q.length() - 1); refilter(); } }
    /**
     * Clears the whole query and does nothing when it is already empty; with `onBackPressed`
     * routed here, Back never closes this screen.
     */
    private void back()          { if (q.length() > 0) { q = ""; refilter(); } }

    // ==================== 虚拟键盘（点查询栏或从分类栏向上打开）====================
    private TextView makeKey(final String t, View.OnClickListener ck) {
        // The key shows a blue background while focused, since remote navigation moves focus
        // between keys. It is not focusable in touch mode, so tapping does not leave a key
        // highlighted.
        TextView k = new TextView(this); k.setText(t); k.setTextColor(FG); k.setTextSize(17);
        k.setGravity(Gravity.CENTER); k.setFocusable(true); k.setClickable(true);
        k.setFocusableInTouchMode(false);
        android.graphics.drawable.StateListDrawable bg = new android.graphics.drawable.StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(0xff2f6feb));
        bg.addState(new int[]{}, new ColorDrawable(0xff1b2128));
        k.setBackground(bg); k.setPadding(dp(2), dp(2), dp(2), dp(2));
        k.setOnClickListener(ck); return k;
    }
    /**
     * Zero width plus a weight shares each row's width among its keys in proportion to their
     * weights.
     */
    private LinearLayout.LayoutParams keyLp(float w) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, w); lp.setMargins(dp(2), dp(2), dp(2), dp(2)); return lp; }

    private void showKb() {
        if (kbBox == null) return;
        kbBox.setVisibility(View.VISIBLE);
        // Lets focus reach the keys, then puts it on the first key so the D-pad starts there;
        // `area` 0 puts the highlight on the tab bar.
        kbBox.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        if (kbFirst != null) kbFirst.requestFocus();
        area = 0; afterArea();
    }
    private void hideKb() {
        if (kbBox == null) return;
        // Removing the candidate row keeps old candidates from reappearing; the buffer itself is
        // kept, and the next typed letter rebuilds the row.
        kbBox.setVisibility(View.GONE);
        // 清空候选词行
        if (candRow != null) candRow.removeAllViews();
        // Focus goes back to the query box and navigation returns to the song list.
        tvQuery.requestFocus(); area = 2; afterArea();
    }

    // ==================== 拼音词库 ====================
    /** 加载拼音词库 py.txt（多路径兜底 + 诊断日志，失败也能看到原因）。 */
    private void loadPy() {
        // Tries an external file first, then two asset names, and logs which source was used.
        // Lines of two characters or fewer are skipped. The prefix lookup assumes the lines are
        // sorted in ascending order.
        java.io.InputStream is = null; String src = "none";
        try { is = new java.io.FileInputStream("/data/local/py.txt"); src = "file"; } catch (Throwable e) {}
        if (is == null) { try { is = getAssets().open("assets/py.txt"); src = "assets"; } catch (Throwable e) {} }
        if (is == null) { try { is = getAssets().open("py.txt"); src = "assets2"; } catch (Throwable e) {} }
        try {
            if (is == null) throw new java.io.IOException("no dict");
            java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(is, "UTF-8"));
            ArrayList<String> tmp = new ArrayList<String>(96000); String line;
            while ((line = r.readLine()) != null) { if (line.length() > 2) tmp.add(line); }
            r.close(); pyLines = tmp.toArray(new String[0]); pyReady = true;
            dbg("py loaded " + pyLines.length + " from " + src);
        } catch (Throwable e) { pyLines = new String[0]; pyReady = true; dbg("py load fail " + src + " " + e); }
    }

    /**
     * Writes each message to logcat and appends it to a log file on external storage, ignoring
     * file errors.
     */
    private void dbg(String m) { android.util.Log.d("KTV", m); try { java.io.FileWriter fw = new java.io.FileWriter("/sdcard/ktvpy.log", true); fw.write(m + "\n"); fw.close(); } catch (Throwable t) {} }

    private void pyType(char c)   { pyBuf = pyBuf + c; updateBar(); updateCands(); }
    /**
     * When the pinyin buffer is empty, backspace falls through to deleting from the committed
     * query.
     */
    private void pyBackspace()    { if (pyBuf.length() > 0) { pyBuf = pyBuf.substring(0, pyBuf.length() - 1); updateBar(); updateCands(); } else backspace(); }
    /**
     * Commits the raw letters as part of the keyword and triggers the normal debounced search.
     */
    private void commitPinyin()   { if (pyBuf.length() == 0) return; q = q + pyBuf; pyBuf = ""; updateBar(); updateCands(); refilter(); }
    /**
     * Appends the chosen word to the query and discards the pinyin that produced it.
     */
    private void pickWord(String w) { q = q + w; pyBuf = ""; updateBar(); updateCands(); refilter(); }

    /**
     * Binary search for the first line that is not less than `p`. Example: with lines a, ba, bai,
     * c and p "ba", the result is 1. The unsigned shift keeps `mid` from overflowing.
     */
    private int lowerBound(String p) { int lo = 0, hi = pyLines.length; while (lo < hi) { int mid = (lo + hi) >>> 1; if (pyLines[mid].compareTo(p) < 0) lo = mid + 1; else hi = mid; } return lo; }

    private void updateCands() {
        // Rebuilt on every buffer change; an empty buffer leaves the row empty.
        if (candRow == null) return; candRow.removeAllViews(); if (pyBuf.length() == 0) return;
        if (!pyReady) { candRow.addView(candChip("词库加载中…", null)); return; }
        // Because the lines are sorted, every line starting with the buffer sits in one run that
        // begins at `lowerBound`.
        String[] lines = pyLines; int i = lowerBound(pyBuf);
        ArrayList<String> cand = new ArrayList<String>(); java.util.HashSet<String> seen = new java.util.HashSet<String>();
        while (i < lines.length && cand.size() < 40) { String c = lines[i]; if (!c.startsWith(pyBuf)) break; int tab = c.indexOf('\t');
            // Only words of up to four characters are kept, and the set drops duplicates coming
            // from different pinyin spellings.
            if (tab > 0) { String word = c.substring(tab + 1); if (word.length() <= 4 && seen.add(word)) cand.add(word); } i++; }
        // Shorter words come first, with ties ordered by text, so single characters lead; e.g.
        // words of lengths 3, 1 and 2 end up ordered 1, 2, 3.
        Collections.sort(cand, new Comparator<String>() { public int compare(String a, String b) { if (a.length() != b.length()) return a.length() - b.length(); return a.compareTo(b); } });
        int shown = 0;
        // Only the first 14 sorted candidates become chips.
        for (final String w : cand) { if (shown >= 14) break; candRow.addView(candChip(w, new View.OnClickListener() { public void onClick(View v) { pickWord(w); } })); shown++; }
        // A final chip commits the raw letters, with the same effect as `commitPinyin`.
        candRow.addView(candChip("🔍 直接搜 " + pyBuf, new View.OnClickListener() { public void onClick(View v) { q = q + pyBuf; pyBuf = ""; updateBar(); updateCands(); refilter(); } }));
        android.util.Log.d("KTV", "py=" + pyBuf + " cands=" + shown);
    }

    private TextView candChip(String t, View.OnClickListener ck) {
        TextView c = new TextView(this); c.setText(t); c.setTextColor(FG); c.setTextSize(18); c.setGravity(Gravity.CENTER);
        c.setPadding(dp(12), dp(6), dp(12), dp(6)); c.setBackgroundColor(0xff232b33); c.setFocusable(true); c.setClickable(true);
        if (ck != null) c.setOnClickListener(ck);
        // Full-height chips with small margins so the candidates line up in the 52 dp scroll row.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT); lp.setMargins(dp(3), dp(2), dp(3), dp(2)); c.setLayoutParams(lp); return c;
    }

    /**
     * With the keyboard open: Back and Menu close it; confirm keys click the focused key or
     * candidate; hardware letters go to `q`; D-pad keys fall through to the default handling,
     * which moves focus between keys.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        if (kbBox != null && kbBox.getVisibility() == View.VISIBLE) {
            if (e.getAction() == KeyEvent.ACTION_DOWN) {
                int c = e.getKeyCode();
                if (c == KeyEvent.KEYCODE_BACK) { hideKb(); return true; }
                if (c == KeyEvent.KEYCODE_MENU) { hideKb(); return true; }
                if (c == KeyEvent.KEYCODE_DPAD_CENTER || c == KeyEvent.KEYCODE_ENTER || c == KeyEvent.KEYCODE_BUTTON_A || c == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    View f = getCurrentFocus();
                    // With focus on the query box, confirm is not consumed here and falls through
                    // to the default handling.
                    if (f != null && f != tvQuery) { f.performClick(); return true; }
                }
                char ch = printable(e); if (ch != 0) { type(ch); return true; }
            }
            return super.dispatchKeyEvent(e);
        }
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            android.util.Log.d("KTV", "key=" + e.getKeyCode() + " area=" + area + " chip=" + selChip + " song=" + selSong);
            int c = e.getKeyCode();
            // With the keyboard closed, Back only clears the query and is always consumed.
            if (c == KeyEvent.KEYCODE_BACK) { if (kbBox != null && kbBox.getVisibility() == View.VISIBLE) { hideKb(); return true; } back(); return true; }
            // Menu rescans the catalog in local mode; in online mode it reruns the search for `q`
            // after 100 ms, and a blank `q` reloads the hot list.
            if (c == KeyEvent.KEYCODE_MENU) { if (mode == 0) reload(); else { ui.removeCallbacks(pendingSearch); ui.postDelayed(pendingSearch, 100); } return true; }
            // Confirm keys act on the current area; the D-pad center key is handled with the
            // arrows below.
            if (c == KeyEvent.KEYCODE_BUTTON_A || c == KeyEvent.KEYCODE_NUMPAD_ENTER || c == KeyEvent.KEYCODE_ENTER) { ok(); return true; }
            if (c == KeyEvent.KEYCODE_DEL)   { backspace(); return true; }
            switch (c) {
                case KeyEvent.KEYCODE_DPAD_UP:     up();    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:   down();  return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:   left();  return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:  right(); return true;
                case KeyEvent.KEYCODE_DPAD_CENTER: ok();    return true;
            }
            char ch = printable(e); if (ch != 0) { type(ch); return true; }
        }
        return super.dispatchKeyEvent(e);
    }

    /**
     * Accepts only ASCII digits and letters and lowercases them: 'A' gives 'a', while '-' or a
     * non-ASCII character gives 0, meaning not printable.
     */
    private char printable(KeyEvent e) { int u = e.getUnicodeChar(); if (u > 0 && u < 128) { char ch = (char) u; if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) return Character.toLowerCase(ch); } return 0; }
    /**
     * Also covers Back presses that bypass `dispatchKeyEvent`, so the activity is never finished
     * by Back.
     */
    @Override public void onBackPressed() { back(); }
    /**
     * Bounds a value to [lo, hi]; e.g. clamp(5, 0, 3) is 3 and clamp(-1, 0, 3) is 0.
     */
    static int clamp(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }
}
