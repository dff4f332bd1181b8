package com.fennedor.ktv;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Helpers for the app's screens under Robolectric, as the launcher joins them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ActivityController<MainActivity> main;
    ActivityController<PlayerActivity> player;

    @Before public void resetQueue() {
        KtvQueue.items.clear(); KtvQueue.cur = 0; KtvQueue.playing = false;
    }

    @After public void closeScreens() {
        if (player != null) player.pause().stop().destroy();
        if (main != null) main.pause().stop().destroy();
    }

    /** Builds the picker and waits until its phone server listens, so that destroying it frees :8081. */
    MainActivity startMain() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        until(() -> { try { new Socket("127.0.0.1", 8081).close(); return true; } catch (Exception e) { return false; } });
        return main.get();
    }

    /** Builds the PlayerActivity that the app asked for, as the launcher does. */
    PlayerActivity startedPlayer() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(i != null && i.getComponent().getClassName().equals(PlayerActivity.class.getName()));
        player = Robolectric.buildActivity(PlayerActivity.class, i).setup();
        return player.get();
    }

    /** Builds the PlayerActivity on KtvQueue's current song, as the picker's startPlayer asks for it. */
    PlayerActivity playQueue() {
        player = Robolectric.buildActivity(PlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)).setup();
        return player.get();
    }

    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static void until(BooleanSupplier c) throws Exception { until(c, 20); }

    /** Turns the main looper by stepMs while background threads work, until c holds (or fails after ~10 s). */
    static void until(BooleanSupplier c, long stepMs) throws Exception {
        for (int i = 0; i < 500; i++) { if (c.getAsBoolean()) return; Thread.sleep(20); idle(stepMs); }
        fail("condition not reached");
    }

    static void key(Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(0);
    }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** The text of the lyric line that the view draws largest: the current line. */
    static String sungLine(LyricView v) {
        final String[] line = {null};
        final float[] size = {0};
        v.layout(0, 0, 1280, 720);
        v.draw(new Canvas() {
            @Override public void drawText(String t, float x, float y, Paint p) {
                if (p.getTextSize() > size[0]) { size[0] = p.getTextSize(); line[0] = t; }
            }
        });
        return line[0];
    }

    static <T extends View> List<T> find(View v, Class<T> k) {
        List<T> out = new ArrayList<T>();
        if (k.isInstance(v)) out.add(k.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(find(((ViewGroup) v).getChildAt(i), k));
        return out;
    }

    /** All visible text on the screen, one view a line. */
    static String texts(Activity a) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : find(root(a), TextView.class)) if (t.isShown()) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    static TextView withText(Activity a, String text) {
        for (TextView t : find(root(a), TextView.class)) if (t.getText().toString().equals(text)) return t;
        throw new AssertionError("no view " + text);
    }

    static void click(Activity a, String text) { assertTrue(withText(a, text).performClick()); idle(0); }

    /** The songs that the picker's song list (the first ListView) shows. */
    static List<Song> shown(MainActivity a) {
        ListView l = find(root(a), ListView.class).get(0);
        List<Song> out = new ArrayList<Song>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) out.add((Song) l.getAdapter().getItem(i));
        return out;
    }

    static Song named(List<Song> l, String name) {
        for (Song s : l) if (s.name.equals(name)) return s;
        return null;
    }

    /** A new folder named ktv under /mnt, where Catalog.scan looks. */
    static File ktvFolder() throws Exception {
        return new File(Files.createTempDirectory(Paths.get("/mnt"), "ktvtest").toFile(), "ktv");
    }

    static File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    static void deleteTree(File f) {
        File[] es = f.listFiles();
        if (es != null) for (File e : es) deleteTree(e);
        f.delete();
    }

    /** GET on this machine; returns "code body". */
    static String http(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setReadTimeout(10000);
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        return code + " " + new String(in.readAllBytes(), "UTF-8");
    }

    /** Starts the :8089 stand-in from stubs/ on a folder and waits until it listens. */
    static Process startMusicService(File dir) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MusicService.java", dir.getPath(), "8089")
                .inheritIO().start();
        for (int i = 0; i < 300; i++) {
            try { new Socket("127.0.0.1", 8089).close(); return p; } catch (Exception e) { Thread.sleep(50); }
        }
        p.destroy();
        throw new AssertionError("music service did not start");
    }
}
