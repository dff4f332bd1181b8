/*
 * Exercises the picker on local songs: a ktv folder under /mnt holding a numbered video, an
 * original/accompaniment pair with a lyric file and a numbered accompaniment-only song, written
 * once for the class. Tests drive the list rows, rescans by Menu key and by media-mount broadcast,
 * remote-key filtering and navigation into the queue and the tab bar, local playback with lyrics,
 * the phone HTTP server on 8081, and the hint shown when the online service does not answer. The
 * QR overlay is decoded back to the picker's URL. No music service is started in this class, so
 * online requests fail here.
 */
package com.fennedor.ktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The picker in its local tab, remote keys, the phone server and the QR overlay, with songs in a ktv folder. */
public class PickerLocalTest extends AppTest {
    static File dir;

    @BeforeClass public static void songs() throws Exception {
        dir = ktvFolder();
        write(dir, "12-月亮代表我的心 - 邓丽君.mp4", "v");
        write(dir, "甜蜜蜜 - 邓丽君 原唱.mp3", "o");
        write(dir, "甜蜜蜜 - 邓丽君 伴奏.mp3", "a");
        write(dir, "甜蜜蜜 - 邓丽君 原唱.lrc", "[00:01.00]甜蜜蜜\n[00:03.00]你笑得甜蜜蜜\n[00:06.00]好像花儿开在春风里\n");
        write(dir, "7-童年 - 罗大佑 伴奏.mp3", "a");
    }

    @AfterClass public static void clean() { deleteTree(dir.getParentFile()); }

    /**
     * Switches to the local tab and waits until the scan has listed 甜蜜蜜.
     */
    MainActivity localTab() throws Exception {
        final MainActivity a = startMain();
        click(a, "本地曲库");
        until(() -> named(shown(a), "甜蜜蜜") != null);
        return a;
    }

    /**
     * Builds the song's row from the adapter and joins the text of every TextView in it, each
     * followed by "|".
     */
    static String row(MainActivity a, String name) {
        ListView l = find(root(a), ListView.class).get(0);
        View r = l.getAdapter().getView(shown(a).indexOf(named(shown(a), name)), null, l);
        StringBuilder sb = new StringBuilder();
        for (TextView t : find(r, TextView.class)) sb.append(t.getText()).append('|');
        return sb.toString();
    }

    @Test public void localTabShowsCatalogAndRescans() throws Exception {
        final MainActivity a = localTab();
        // Numbers are padded to three digits (7 gives 007, 12 gives 012); the accompaniment-only
        // song carries the tag 伴奏 and the pair 原/伴, while the video's row has a single text.
        assertEquals("007  童年  ·  罗大佑|伴奏|", row(a, "童年"));
        assertTrue(row(a, "甜蜜蜜").endsWith("邓丽君|原/伴|"));
        assertEquals("012  月亮代表我的心  ·  邓丽君|", row(a, "月亮代表我的心"));

        // The new file shows up only after a rescan: the Menu key triggers the first one, a
        // media-mounted broadcast the second.
        write(dir, "8-新歌 - 某人.mp4", "v");
        key(a, KeyEvent.KEYCODE_MENU);
        until(() -> named(shown(a), "新歌") != null);

        write(dir, "9-再来 - 某人.mp4", "v");
        a.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/usb")));
        until(() -> named(shown(a), "再来") != null);
    }

    @Test public void remoteKeysFilterNavigateAndPick() throws Exception {
        MainActivity a = localTab();
        int all = shown(a).size();
        // Digits 1 and 2 make the query "12", and every song left must contain it in its number,
        // name or artist.
        key(a, KeyEvent.KEYCODE_1);
        key(a, KeyEvent.KEYCODE_2);
        for (Song s : shown(a)) assertTrue((s.no + " " + s.name + " " + s.artist).contains("12"));
        Song moon = named(shown(a), "月亮代表我的心");
        assertNotNull(moon);
        assertTrue(texts(a).contains("搜索: 12"));

        // OK on the song queues it and opens the player on it
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        // OK queues the focused first row and requests the player, which opens on that song's
        // playPath(false).
        assertEquals(1, KtvQueue.items.size());
        assertEquals(shown(a).get(0), KtvQueue.items.get(0));
        PlayerActivity p = startedPlayer();
        assertEquals(shown(a).get(0).playPath(false), shadowOf(find(root(p), VideoView.class).get(0)).getVideoPath());
        assertEquals(View.GONE, find(root(p), ParticlesView.class).get(0).getVisibility());

        // Back clears the query and stays
        key(a, KeyEvent.KEYCODE_BACK);
        // Back empties the query, restoring the full list, and does not finish the picker.
        assertFalse(a.isFinishing());
        assertEquals(all, shown(a).size());

        // Down, OK: queued while the player runs, no second player
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        // A second song is queued, and no new activity start is requested while the player runs.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(shown(a).get(1), KtvQueue.items.get(1));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Right to the queue, Down, OK plays that entry
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        // OK on the queue's second entry makes it current; the test passes the started intent to
        // the running player by newIntent, as the launcher does, and the player switches to that
        // song.
        assertEquals(1, KtvQueue.cur);
        player.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(shown(a).get(1).playPath(false), shadowOf(find(root(p), VideoView.class).get(0)).getVideoPath());

        // Up to the tab bar, Right, OK: the online tab with its chips
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(withText(a, "戏曲").isShown());
    }

    /**
     * For this audio pair the player opens the original-singing file, labels it 原唱 and shows
     * particles.
     */
    @Test public void localSongPlaysWithLyricsInStep() throws Exception {
        MainActivity a = localTab();
        Song sweet = named(shown(a), "甜蜜蜜");
        ListView l = find(root(a), ListView.class).get(0);
        l.performItemClick(null, shown(a).indexOf(sweet), 0);
        PlayerActivity p = startedPlayer();
        VideoView vv = find(root(p), VideoView.class).get(0);
        assertEquals(sweet.orig, shadowOf(vv).getVideoPath());
        assertTrue(texts(p).contains("原唱"));
        ParticlesView pv = find(root(p), ParticlesView.class).get(0);
        assertEquals(View.VISIBLE, pv.getVisibility());
        // The particle view must be invalidated again within 100 ms, proving its frame loop is
        // running.
        shadowOf(pv).clearWasInvalidated();
        idle(100);
        assertTrue(shadowOf(pv).wasInvalidated());

        shadowOf(vv).getOnPreparedListener().onPrepared(null);
        LyricView ly = find(root(p), LyricView.class).get(0);
        Lrc lrc = Lrc.load(sweet.lrc);
        // At 4000 ms the line stamped 3000 is current, since the next starts at 6000; the test
        // checks this against both Lrc and the literal text.
        vv.seekTo(4000);
        idle(200);
        assertEquals(lrc.text(lrc.index(4000)), sungLine(ly));
        assertEquals("你笑得甜蜜蜜", sungLine(ly));
    }

    @Test public void phoneRequestServer() throws Exception {
        startMain();
        // Waits until /api/local lists 甜蜜蜜, meaning the catalog scan has finished.
        until(() -> { try { return http("http://127.0.0.1:8081/api/local").contains("甜蜜蜜"); } catch (Exception e) { return false; } });
        assertTrue(http("http://127.0.0.1:8081/").startsWith("200 <!doctype html>"));
        JSONArray local = new JSONArray(http("http://127.0.0.1:8081/api/local").substring(4));
        String sweet = null, moon = null;
        for (int i = 0; i < local.length(); i++) {
            // k is the key the phone sends back to /api/add to pick a local song.
            String k = local.getJSONObject(i).getString("k");
            if (k.startsWith("甜蜜蜜")) sweet = k;
            if (k.startsWith("月亮代表我的心")) moon = k;
        }
        // Adding by key replies "已点:" with the song's number, name and artist.
        assertTrue(http("http://127.0.0.1:8081/api/add?k=" + URLEncoder.encode(sweet, "UTF-8")).matches("200 已点: \\d+  甜蜜蜜  ·  邓丽君"));
        http("http://127.0.0.1:8081/api/add?k=" + URLEncoder.encode(moon, "UTF-8"));
        idle(0);
        assertEquals(2, KtvQueue.items.size());
        // The adds request a player start; the queue then lists both songs with index 1 marked
        // current, and /api/now reports that song and a count of two.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        String q = http("http://127.0.0.1:8081/api/queue");
        assertTrue(q, q.matches("200 \\[\\{\"i\":0,\"cur\":false,\"t\":\"\\d+  甜蜜蜜  ·  邓丽君\"},\\{\"i\":1,\"cur\":true,.*"));
        assertTrue(http("http://127.0.0.1:8081/api/now").matches("200 \\{\"cur\":\"012  月亮代表我的心  ·  邓丽君\",\"n\":2}"));

        // jump sets the current index, next advances it, and del removes an entry, leaving 月亮代表我的心
        // as the only and current song.
        http("http://127.0.0.1:8081/api/jump?i=0");
        idle(0);
        assertEquals(0, KtvQueue.cur);
        http("http://127.0.0.1:8081/api/next");
        idle(0);
        assertEquals(1, KtvQueue.cur);
        http("http://127.0.0.1:8081/api/del?i=0");
        idle(0);
        assertEquals(1, KtvQueue.items.size());
        assertEquals("月亮代表我的心", KtvQueue.current().name);

        // Adding with id, n, a and s queues an online song keyed net:<s>:<id> whose play URL is
        // the 8089 service's /play with src and id.
        assertEquals("200 已点: 夜曲  ·  周杰伦", http("http://127.0.0.1:8081/api/add?id=42&n=%E5%A4%9C%E6%9B%B2&a=%E5%91%A8%E6%9D%B0%E4%BC%A6&s=kw"));
        idle(0);
        Song net = KtvQueue.items.get(1);
        assertEquals("net:kw:42", net.key);
        assertEquals("http://127.0.0.1:8089/play?src=kw&id=42", net.netPlay);
        // Any unknown API path answers 404 with "not found".
        assertEquals("404 not found", http("http://127.0.0.1:8081/api/nope"));
    }

    @Test public void hotListWithServiceDownEndsInHint() throws Exception {
        final MainActivity a = startMain();
        // Turns the looper 500 ms a step instead of the default 20 ms, so that delayed work posted
        // on the main looper passes sooner.
        until(() -> texts(a).contains("没能取到在线歌曲 —— 检查盒子联网 / 在线服务(:8089)"), 500);
        assertTrue(shown(a).isEmpty());
    }

    /**
     * Native graphics mode makes the bitmap hold real pixels for the QR reader.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void qrOverlayScansToPickerUrl() throws Exception {
        MainActivity a = startMain();
        String url = "http://" + KtvServer.localIp() + ":8081/";
        // The overlay shows the caption and the URL built from KtvServer.localIp as consecutive
        // text lines.
        assertTrue(texts(a).contains("手机扫码点歌\n" + url));
        // The first ImageView holds the QR code; its pixels go through a luminance source and a
        // binarizer to the QR reader, and the decoded text must equal the URL.
        Bitmap b = ((BitmapDrawable) find(root(a), ImageView.class).get(0).getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        BinaryBitmap bb = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)));
        assertEquals(url, new QRCodeReader().decode(bb).getText());
    }
}
