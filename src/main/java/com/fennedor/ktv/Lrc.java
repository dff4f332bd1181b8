/*
 * Parses LRC lyric lines into two parallel lists of millisecond start times and texts that stay in
 * step by index. load and parse pass each line to parseLine and then sort once, so index can scan
 * the times in ascending order. A line with several time tags adds one entry per tag, all with the
 * same text.
 */
package com.fennedor.ktv;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * 最简 LRC 歌词解析与定位。
 * 解析 [mm:ss.xx] 多时间标签，按时间排序；按当前播放毫秒定位当前一句。
 */
public class Lrc {
    /**
     * Entry i in times and entry i in texts describe the same line; every add and set changes both
     * lists together.
     */
    private final ArrayList<Long> times = new ArrayList<Long>();
    private final ArrayList<String> texts = new ArrayList<String>();

    public int size() { return times.size(); }
    public String text(int i) { return texts.get(i); }
    public long time(int i) { return times.get(i); }

    /** 找到 posMs 之前最近一句的下标（用于高亮），还没到第一句返回 -1 */
    public int index(long posMs) {
        // The linear scan stops at the first time later than posMs, which depends on the sort:
        // with times 0, 12500, 20000 and posMs 15000 it returns 1. Among equal times the last one
        // wins.
        int cur = -1;
        for (int i = 0; i < times.size(); i++) {
            if (times.get(i) <= posMs) cur = i; else break;
        }
        return cur;
    }

    /** 读取并解析LRC文件，失败返回空对象 */
    public static Lrc load(String path) {
        Lrc l = new Lrc();
        if (path == null) return l;
        try {
            BufferedReader br = new BufferedReader(new FileReader(path));
            String line;
            while ((line = br.readLine()) != null) parseLine(l, line);
            br.close();
            sort(l);
        } catch (Exception e) {}
        return l;
    }

    /** 解析LRC文本，形如"[00:12.50][00:20.0]歌词" */
    public static Lrc parse(String content) {
        Lrc l = new Lrc();
        if (content == null) return l;
        // Each line is trimmed after splitting on '\n', so "\r\n" endings also work.
        String[] ls = content.split("\n");
        for (int i = 0; i < ls.length; i++) parseLine(l, ls[i].trim());
        sort(l);
        return l;
    }

    private static void parseLine(Lrc l, String line) {
        try {
            ArrayList<Long> ts = new ArrayList<Long>();
            int pos = 0;
            // Only the run of tags at the start of the line is read: "[00:12.50][00:20.0]hi" gives
            // 12500 and 20000, both with the text "hi". Tags such as [ar:x] fail to parse and are
            // skipped; a line with no valid tag adds nothing.
            while (pos < line.length() && line.charAt(pos) == '[') {
                int e = line.indexOf(']', pos);
                if (e < 0) break;
                long t = parseTag(line.substring(pos + 1, e));
                if (t >= 0) ts.add(t);
                pos = e + 1;
            }
            if (ts.isEmpty()) return;
            String text = line.substring(pos).trim();
            for (int i = 0; i < ts.size(); i++) { l.times.add(ts.get(i)); l.texts.add(text); }
        } catch (Exception e) {}
    }

    /** 解析 "mm:ss.xx" 为毫秒，非法返回-1 */
    private static long parseTag(String tag) {
        // "01:02.5" gives (1*60 + 2.5)*1000 = 62500. The replace also accepts "00:12:50" as 12.50
        // seconds, which is 12500.
        int c = tag.indexOf(':');
        if (c < 0) return -1;
        try {
            int min = Integer.parseInt(tag.substring(0, c).trim());
            double sec = Double.parseDouble(tag.substring(c + 1).replace(':', '.'));
            return (long) ((min * 60 + sec) * 1000);
        } catch (Exception e) { return -1; }
    }

    /** 按时间升序插入排序 */
    private static void sort(Lrc l) {
        // Insertion sort is stable, so entries with equal times keep their file order, and texts
        // move together with their times.
        for (int i = 1; i < l.times.size(); i++) {
            long t = l.times.get(i); String s = l.texts.get(i);
            int j = i - 1;
            while (j >= 0 && l.times.get(j) > t) {
                l.times.set(j + 1, l.times.get(j)); l.texts.set(j + 1, l.texts.get(j));
                j--;
            }
            l.times.set(j + 1, t); l.texts.set(j + 1, s);
        }
    }
}
