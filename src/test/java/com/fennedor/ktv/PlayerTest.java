package com.fennedor.ktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

/** PlayerActivity's controls on a queue of local songs, started as the picker starts it. */
public class PlayerTest extends AppTest {
    PlayerActivity p;
    VideoView vv;
    ShadowVideoView sv;

    static Song song(File dir, String name, String... files) throws Exception {
        Song s = new Song(name);
        s.name = name;
        for (String f : files) {
            String path = write(dir, name + f, "x").getPath();
            if (f.contains("原唱")) s.orig = path; else if (f.contains("伴奏")) s.acc = path; else s.media = path;
        }
        KtvQueue.add(s);
        return s;
    }

    void play() {
        p = playQueue();
        vv = find(root(p), VideoView.class).get(0);
        sv = shadowOf(vv);
        sv.getOnPreparedListener().onPrepared(null);
    }

    @Test public void controlsActOnTheSong() throws Exception {
        File dir = Files.createTempDirectory("ktvplay").toFile();
        Song both = song(dir, "双轨", " 原唱.mp3", " 伴奏.mp3");
        play();
        assertEquals(both.orig, sv.getVideoPath());
        ParticlesView pv = find(root(p), ParticlesView.class).get(0);

        key(p, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(vv.isPlaying());
        shadowOf(pv).clearWasInvalidated();
        idle(100);
        assertFalse(shadowOf(pv).wasInvalidated());
        key(p, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(vv.isPlaying());
        idle(100);
        assertTrue(shadowOf(pv).wasInvalidated());

        sv.setDuration(60000);
        vv.seekTo(30000);
        key(p, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, vv.getCurrentPosition());
        vv.seekTo(55000);
        key(p, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(59000, vv.getCurrentPosition());
        vv.seekTo(5000);
        key(p, KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(0, vv.getCurrentPosition());
        SeekBar bar = find(root(p), SeekBar.class).get(0);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
        assertEquals(20000, vv.getCurrentPosition());

        // Menu: the other band from the same position, once the new source is prepared
        vv.seekTo(42000);
        key(p, KeyEvent.KEYCODE_MENU);
        assertEquals(both.acc, sv.getVideoPath());
        assertTrue(texts(p).contains("\n伴奏\n"));
        vv.seekTo(0);
        sv.getOnPreparedListener().onPrepared(null);
        assertEquals(42000, vv.getCurrentPosition());
        click(p, "原/伴");
        assertEquals(both.orig, sv.getVideoPath());

        AudioManager am = (AudioManager) p.getSystemService(android.content.Context.AUDIO_SERVICE);
        int v = am.getStreamVolume(AudioManager.STREAM_MUSIC), max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        key(p, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(v + 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(texts(p).contains("🔊 " + (v + 1) + " / " + max));
        key(p, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(v, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        key(p, KeyEvent.KEYCODE_BACK);
        assertTrue(p.isFinishing());
        deleteTree(dir);
    }

    @Test public void queueAdvancesOnEndErrorAndRight() throws Exception {
        File dir = Files.createTempDirectory("ktvplay").toFile();
        song(dir, "一", ".mp4");
        Song two = song(dir, "二", ".mp4"), three = song(dir, "三", " 伴奏.mp3"), four = song(dir, "四", ".mkv");
        play();
        sv.getOnCompletionListener().onCompletion(null);
        assertEquals(two.media, sv.getVideoPath());
        sv.getOnErrorListener().onError(null, 1, 0);
        idle(800);
        assertEquals(three.acc, sv.getVideoPath());
        // a skip by hand within the error's 800 ms leaves one song skipped, not two
        sv.getOnErrorListener().onError(null, 1, 0);
        click(p, "⏭ 切歌");
        assertEquals(four.media, sv.getVideoPath());
        idle(800);
        assertFalse(p.isFinishing());
        key(p, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(p.isFinishing());
        deleteTree(dir);
    }
}
