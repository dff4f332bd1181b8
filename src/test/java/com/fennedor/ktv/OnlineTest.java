/*
 * Drives the picker's online tab and the player against a separate MusicService process started
 * from stubs/ on a temporary folder with five songs, one of which has a lyric file. The service is
 * started once for the class and destroyed after it. Tests cover the hot list, searching by remote
 * keys and by chips, the on-screen pinyin keyboard, playing an online song from its service URL
 * with lyrics in step, and skipping while the previous song's replies are still outstanding.
 */
package com.fennedor.ktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The online tab, the keyboard and online play against the :8089 stand-in from stubs/. */
public class OnlineTest extends AppTest {
    static File dir;
    static Process service;

    @BeforeClass public static void startService() throws Exception {
        dir = Files.createTempDirectory("ktvnet").toFile();
        write(dir, "晴天 - 周杰伦.mp3", "audio");
        write(dir, "晴天 - 周杰伦.lrc", "[00:01.00]故事的小黄花\n[00:05.00]从出生那年就飘着\n");
        write(dir, "夜曲 - 周杰伦.mp3", "audio");
        write(dir, "后来 - 刘若英.mp3", "audio");
        write(dir, "Yesterday - The Beatles.mp3", "audio");
        write(dir, "天仙配 - 黄梅戏曲.mp3", "audio");
        // startMusicService returns only once port 8089 accepts connections, so the first test
        // does not race the service's start.
        service = startMusicService(dir);
    }

    @AfterClass public static void stopService() throws Exception {
        service.destroy();
        // Waits for the process to end before its folder is deleted.
        service.waitFor();
        deleteTree(dir);
    }

    MainActivity hotList() throws Exception {
        final MainActivity a = startMain();
        // The hot list shows all five songs of the folder, so a size of five means the service has
        // answered.
        until(() -> shown(a).size() == 5);
        return a;
    }

    static String names(MainActivity a) {
        StringBuilder sb = new StringBuilder();
        for (Song s : shown(a)) sb.append(s.name).append(' ');
        return sb.toString().trim();
    }

    @Test public void hotListSearchAndChips() throws Exception {
        final MainActivity a = hotList();
        Song s = named(shown(a), "晴天");
        assertTrue(s.online);
        assertEquals("周杰伦", s.artist);
        // The phone API's search for the URL-encoded 周 lists 夜曲 first, with fields id, n, a, g and
        // t, where t is the name and artist joined by "  ·  ".
        assertTrue(http("http://127.0.0.1:8081/api/search?q=%E5%91%A8").matches(
                "200 \\[\\{\"id\":\"夜曲 - 周杰伦.mp3\",\"n\":\"夜曲\",\"a\":\"周杰伦\",\"g\":\"ne\",\"t\":\"夜曲  ·  周杰伦\"},\\{.*晴天.*"));
        // substring(4) drops the "200 " that http puts before the body.
        assertEquals(5, new JSONArray(http("http://127.0.0.1:8081/api/hot").substring(4)).length());

        // typed letters search after the debounce
        key(a, KeyEvent.KEYCODE_B);
        key(a, KeyEvent.KEYCODE_E);
        // Letters build up to the query "bea", which only The Beatles matches, so Yesterday is the
        // only result left.
        idle(300);
        key(a, KeyEvent.KEYCODE_A);
        until(() -> names(a).equals("Yesterday"));
        // The query becomes "beaz", which matches nothing, so the list empties and the no-result
        // hint shows.
        key(a, KeyEvent.KEYCODE_Z);
        until(() -> texts(a).contains("没搜到可播放的结果"));
        assertTrue(shown(a).isEmpty());

        // Artist chips search by artist; the genre chip 戏曲 opens a view with more chips such as
        // 京剧, 返回 goes back to the hot list, and an artist with no songs in the folder gives an
        // empty list.
        click(a, "周杰伦");
        until(() -> names(a).equals("夜曲 晴天"));
        click(a, "戏曲");
        until(() -> names(a).equals("天仙配"));
        assertTrue(withText(a, "京剧").isShown());
        click(a, "‹ 返回");
        until(() -> shown(a).size() == 5);
        assertTrue(withText(a, "邓丽君").isShown());
        click(a, "王菲");
        until(() -> shown(a).isEmpty());
        click(a, "热门");
        until(() -> shown(a).size() == 5);
    }

    @Test public void keyboardTurnsPinyinIntoSearch() throws Exception {
        final MainActivity a = hotList();
        // The keyboard panel is the grandparent of the 收起 button; its visibility shows whether the
        // keyboard is open.
        View kb = (View) withText(a, "收起").getParent().getParent();
        click(a, "输入歌名/歌手，搜索在线歌曲");
        assertEquals(View.VISIBLE, kb.getVisibility());
        // Types "zho"; the loop then adds "u" and, while the candidate 周 is not yet shown, deletes
        // it again, so the typed pinyin stays "zhou" between tries.
        for (String k : new String[] {"z", "h", "o"}) click(a, k);
        // the dictionary loads in the background: type the last letter again until it answers
        until(() -> { click(a, "u"); if (texts(a).contains("\n周\n")) return true; click(a, "⌫ 删除"); return false; });
        click(a, "周");
        // Picking a candidate puts the character into the query and starts the search.
        assertTrue(texts(a).contains("搜索: 周\n"));
        until(() -> names(a).equals("夜曲 晴天"));

        click(a, "清空");
        assertTrue(texts(a).contains("输入歌名/歌手，搜索在线歌曲"));
        // "yesx" minus its last letter leaves "yes", which the direct-search button shows; 🔍 搜索
        // hides the keyboard and runs the search.
        for (String k : new String[] {"y", "e", "s", "x"}) click(a, k);
        click(a, "⌫ 删除");
        assertTrue(texts(a).contains("🔍 直接搜 yes"));
        click(a, "🔍 搜索");
        assertEquals(View.GONE, kb.getVisibility());
        until(() -> names(a).equals("Yesterday"));

        // Up from the chips opens it, Menu closes; Back closes; 收起 closes
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(View.VISIBLE, kb.getVisibility());
        key(a, KeyEvent.KEYCODE_MENU);
        assertEquals(View.GONE, kb.getVisibility());
        // Clicking the search field, now labelled with the query, opens the keyboard again before
        // each way of closing it is checked.
        click(a, "搜索: yes");
        key(a, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, kb.getVisibility());
        click(a, "搜索: yes");
        click(a, "收起");
        assertEquals(View.GONE, kb.getVisibility());
    }

    @Test public void onlineSongPlaysRedirectedUrlWithLyrics() throws Exception {
        MainActivity a = hotList();
        ListView l = find(root(a), ListView.class).get(0);
        // performItemClick is given no row view, only the position of 晴天 in the list.
        l.performItemClick(null, shown(a).indexOf(named(shown(a), "晴天")), 0);
        PlayerActivity p = startedPlayer();
        final VideoView vv = find(root(p), VideoView.class).get(0);
        // The video path is set only after work off the main thread, so the test waits for it.
        until(() -> shadowOf(vv).getVideoPath() != null);
        // The path is the service's file URL with the file name percent-encoded, spaces as %20;
        // fetching it returns the bytes written for the song.
        assertEquals("http://127.0.0.1:8089/file/%E6%99%B4%E5%A4%A9%20-%20%E5%91%A8%E6%9D%B0%E4%BC%A6.mp3", shadowOf(vv).getVideoPath());
        assertEquals("200 audio", http(shadowOf(vv).getVideoPath()));
        assertEquals(View.VISIBLE, find(root(p), ParticlesView.class).get(0).getVisibility());

        // The test fires the prepared listener itself, then seeks to 6000 ms, past the 5000 ms
        // stamp, so the second lyric line must become the sung one.
        shadowOf(vv).getOnPreparedListener().onPrepared(null);
        vv.seekTo(6000);
        final LyricView ly = find(root(p), LyricView.class).get(0);
        until(() -> "从出生那年就飘着".equals(sungLine(ly)));
    }

    @Test public void skipKeepsTheNewSongWhenTheOldOneAnswersLate() throws Exception {
        // The local server holds every reply until go opens; served expects two requests because
        // the late song's play URL and lyric URL both point at it.
        final CountDownLatch go = new CountDownLatch(1), served = new CountDownLatch(2);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", x -> {
            // served is counted down in finally, so a failed write still counts as served.
            try { go.await(); byte[] b = "[00:01.00]上一首的词\n".getBytes("UTF-8"); x.sendResponseHeaders(200, b.length); x.getResponseBody().write(b); }
            catch (Exception e) { } finally { x.close(); served.countDown(); }
        });
        slow.start();
        Song late = MainActivity.netSong("late", "上一首", "", "ne");
        late.netPlay = late.netLrc = "http://127.0.0.1:" + slow.getAddress().getPort() + "/";
        KtvQueue.add(late);
        KtvQueue.add(MainActivity.netSong("晴天 - 周杰伦.mp3", "晴天", "周杰伦", "ne"));
        PlayerActivity p = playQueue();
        final VideoView vv = find(root(p), VideoView.class).get(0);
        final LyricView ly = find(root(p), LyricView.class).get(0);
        // Skips to 晴天 while both requests for the first song are still held.
        key(p, KeyEvent.KEYCODE_DPAD_RIGHT);
        until(() -> shadowOf(vv).getVideoPath() != null);
        String path = shadowOf(vv).getVideoPath();
        shadowOf(vv).getOnPreparedListener().onPrepared(null);
        // At 2000 ms the line stamped 1000 is current, since the next one starts at 5000.
        vv.seekTo(2000);
        until(() -> "故事的小黄花".equals(sungLine(ly)));

        // Releases both held replies, waits until both are sent, then turns the looper several
        // times so that their callbacks can run.
        go.countDown();
        served.await();
        for (int i = 0; i < 10; i++) { Thread.sleep(30); idle(20); }
        slow.stop(0);
        // After the late replies, the video path and the sung line must still be those of 晴天.
        assertEquals(path, shadowOf(vv).getVideoPath());
        assertEquals("故事的小黄花", sungLine(ly));
    }
}
