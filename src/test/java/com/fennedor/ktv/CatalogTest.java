/*
 * Checks Catalog's name parser and its two folder scans against files written into a fresh ktv
 * folder under a new temporary folder in /mnt. Each scan test keeps only the songs whose path lies
 * inside its own temporary folder, so songs found elsewhere on the machine don't change the
 * counts. The assertions pin down how original and accompaniment files pair up, how lyrics attach,
 * how numbers are given, and which videos count as duplicates.
 */
package com.fennedor.ktv;

import static com.fennedor.ktv.AppTest.deleteTree;
import static com.fennedor.ktv.AppTest.ktvFolder;
import static com.fennedor.ktv.AppTest.named;
import static com.fennedor.ktv.AppTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class CatalogTest {
    File dir;

    /**
     * Deletes the parent of dir, the whole temporary folder made by ktvFolder and not only the ktv
     * folder inside it; dir stays null if a test fails before creating it.
     */
    @After public void clean() { if (dir != null) deleteTree(dir.getParentFile()); }

    static List<Song> under(File dir, List<Song> all) {
        List<Song> out = new ArrayList<Song>();
        for (Song s : all) {
            // A song's location is its media file if it has one, else its original-singing file,
            // else its accompaniment file.
            String p = s.media != null ? s.media : s.orig != null ? s.orig : s.acc;
            if (p.startsWith(dir.getParentFile().getPath())) out.add(s);
        }
        return out;
    }

    /**
     * Six files go in: a numbered video, an original/accompaniment pair with a lyric file in a
     * subfolder, a numbered original-only song and a text file. Exactly three songs must come out,
     * so the text file is dropped and the pair becomes one song.
     */
    @Test public void scanPairsBandsAttachesLyricsAndNumbers() throws Exception {
        dir = ktvFolder();
        write(dir, "12-月亮代表我的心 - 邓丽君.mp4", "v");
        write(dir, "甜蜜蜜/甜蜜蜜 - 邓丽君 原唱.mp3", "o");
        write(dir, "甜蜜蜜/甜蜜蜜 - 邓丽君 伴奏.mp3", "a");
        File lrc = write(dir, "甜蜜蜜/甜蜜蜜 - 邓丽君 伴奏.lrc", "[00:01.00]x");
        write(dir, "7-童年 - 罗大佑 原唱.mp3", "o");
        write(dir, "说明.txt", "t");
        List<Song> all = Catalog.scan();
        List<Song> ours = under(dir, all);
        assertEquals(3, ours.size());
        // The expected order is the song numbered 7, then 12, then the unnumbered pair.
        Song child = ours.get(0), moon = ours.get(1), sweet = ours.get(2);
        assertEquals("7 童年 罗大佑 原唱", child.no + " " + child.name + " " + child.artist + " " + child.tag());
        assertEquals("12 月亮代表我的心 邓丽君", moon.no + " " + moon.name + " " + moon.artist);
        assertEquals(new File(dir, "12-月亮代表我的心 - 邓丽君.mp4").getPath(), moon.media);
        assertEquals("甜蜜蜜 邓丽君 原/伴", sweet.name + " " + sweet.artist + " " + sweet.tag());
        assertTrue(sweet.orig.endsWith("原唱.mp3") && sweet.acc.endsWith("伴奏.mp3"));
        // The lyric file is named after the accompaniment file, yet it is attached to the paired
        // song.
        assertEquals(lrc.getPath(), sweet.lrc);
        // A name with no leading number gets its 1-based place in the full scan list as its
        // number; a song at index 4 would get "5".
        assertEquals(String.valueOf(all.indexOf(sweet) + 1), sweet.no);
    }

    @Test public void parseSeparatorsBracketsAndBands() {
        // Each case maps an input name to "no|name|artist|kind": no is null without a leading
        // number and keeps leading zeros ("05"), artist is empty when absent, and brackets are cut
        // from name and artist while a bracketed 伴奏 still sets kind 1.
        String[][] cases = {
            {"64-歌名-歌手-原唱", "64|歌名|歌手|2"},
            {"3、歌名 - 歌手（现场版）", "3|歌名|歌手|0"},
            {"歌名_歌手【伴奏】", "null|歌名|歌手|1"},
            {"05. 歌名 - 歌手 [MV]", "05|歌名|歌手|0"},
            {"歌名 人声", "null|歌名||2"},
            {"歌名 - 歌手 伴唱", "null|歌名|歌手|1"},
        };
        for (String[] c : cases) {
            Catalog.Parsed p = Catalog.parse(c[0]);
            assertEquals(c[0], c[1], p.no + "|" + p.name + "|" + p.artist + "|" + p.kind);
        }
    }

    @Test public void scanMoviesKeepsVideosByNameAndSize() throws Exception {
        dir = ktvFolder();
        write(dir, "a/12-歌名 - 歌手.mp4", "abc");
        write(dir, "b/12-歌名 - 歌手.mp4", "abc");
        // Copies a and b share a name and a 3-byte size; c has the same name but 5 bytes, so two
        // songs are expected.
        write(dir, "c/12-歌名 - 歌手.mp4", "abcde");
        write(dir, "歌名 - 歌手.mp3", "o");
        List<Song> ours = under(dir, Catalog.scanMovies());
        assertEquals(2, ours.size());
        // In this scan the whole base name, number and artist included, stays as the name and the
        // artist is empty; the mp3 must not appear at all.
        for (Song s : ours) assertEquals("12-歌名 - 歌手|", s.name + "|" + s.artist);
        assertNull(named(ours, "歌名"));
    }
}
