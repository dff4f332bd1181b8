/*
 * A static, process-wide play queue: items holds requested songs in order, cur indexes the current
 * one, and next or hasNext look only at the item after cur.
 */
package com.fennedor.ktv;

import java.util.ArrayList;
import java.util.List;

/**
 * 点歌队列。播完/切下一首 -> 取下一项;无 -> null。
 */
public class KtvQueue {
    public static final List<Song> items = new ArrayList<>();
    public static int cur = 0;                  // 正在播/当前项 索引
    public static boolean playing = false;

    public static void add(Song s) { items.add(s); }
    /**
     * cur is not adjusted, so with items [A,B,C] and cur=1, removeAt(0) makes current() return C.
     */
    public static void removeAt(int i) { if (i >= 0 && i < items.size()) items.remove(i); }
    public static Song current() { return (cur >= 0 && cur < items.size()) ? items.get(cur) : null; }

    /** 当前项结束,推进到下一. 有则返回, 无返回 null */
    public static Song next() {
        // At the last item this returns null and leaves cur as is, so current() still returns that
        // last song.
        if (cur + 1 < items.size()) { cur++; return items.get(cur); }
        return null;
    }
    public static boolean hasNext() { return cur + 1 < items.size(); }
}
