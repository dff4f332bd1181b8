/*
 * Parses LRC text with metadata tags, CRLF endings, one line carrying two stamps and one untagged
 * line, then checks the time-sorted lines and the index lookup.
 */
package com.fennedor.ktv;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LrcTest {
    @Test public void tagsSortAndIndex() {
        Lrc l = Lrc.parse("[ti:歌名]\r\n[ar:歌手]\r\n[00:12.50][01:02.5]副歌\r\n[00:15.00]第二句\r\n无标签\r\n");
        assertEquals(3, l.size());
        assertEquals("12500 副歌|15000 第二句|62500 副歌",
                l.time(0) + " " + l.text(0) + "|" + l.time(1) + " " + l.text(1) + "|" + l.time(2) + " " + l.text(2));
        // index is -1 before the first stamp, then the last line at or before the position.
        assertEquals(-1, l.index(12499));
        assertEquals(0, l.index(12500));
        assertEquals(1, l.index(60000));
        assertEquals(2, l.index(99000));
    }
}
