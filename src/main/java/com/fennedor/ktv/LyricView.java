/*
 * The transparent karaoke lyric overlay. setLrc installs the lyrics and setPosition moves to the
 * player's position: the current line (Lrc.index) is drawn large near the lower middle, filled
 * with the highlight colour as far as it is sung, which is the share of the time up to the next
 * line's Lrc.time; two lines before and after it are drawn smaller and dimmer. Before the first
 * line nothing is highlighted and the coming lines wait below. Every line is centred, shrunk to
 * fit the width, and has a dark shadow so it reads over video.
 */
package com.fennedor.ktv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/** 卡拉OK 歌词层(透明): 当前句大字高亮、按进度变色, 前后句小字暗色。 */
public class LyricView extends View {

    private static final int HI = Color.rgb(255, 120, 150);   // 已唱部分
    private static final int LAST_LINE_MS = 4000;             // 最后一句按这么长算进度

    private Lrc lrc;
    private int idx = -1;
    private long pos = 0;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LyricView(Context c) {
        super(c);
        p.setTextAlign(Paint.Align.CENTER);
        p.setShadowLayer(4f, 0f, 2f, Color.BLACK);
    }

    /** null 或空歌词: 不显示 */
    public void setLrc(Lrc l) { lrc = l; idx = -1; invalidate(); }

    /** 播放位置(毫秒), 约每秒 6 次 */
    public void setPosition(int ms) {
        pos = ms;
        idx = lrc == null ? -1 : lrc.index(ms);
        invalidate();
    }

    @Override protected void onDraw(Canvas c) {
        if (lrc == null || lrc.size() == 0) return;
        int w = getWidth(), h = getHeight();
        float big = h / 13f, small = h / 22f;
        float cy = h * 0.62f, gap = small * 1.6f;
        for (int k = -2; k <= 2; k++) {
            int i = idx + k;
            if (k == 0 || i < 0 || i >= lrc.size()) continue;
            p.setColor(Color.argb(k == -1 || k == 1 ? 190 : 120, 230, 230, 240));
            float y = cy + (k < 0 ? k * gap - big * 0.5f : big * 0.6f + k * gap);
            line(c, lrc.text(i), w / 2f, y, small, w);
        }
        if (idx < 0) return;
        String t = lrc.text(idx);
        long t0 = lrc.time(idx), t1 = idx + 1 < lrc.size() ? lrc.time(idx + 1) : t0 + LAST_LINE_MS;
        float done = t1 > t0 ? Math.max(0f, Math.min(1f, (pos - t0) / (float) (t1 - t0))) : 1f;
        p.setColor(Color.WHITE);
        float tw = line(c, t, w / 2f, cy, big, w);
        // 已唱部分: 同一行左起 done 比例处裁剪后用高亮色再画一遍
        c.save();
        c.clipRect(w / 2f - tw / 2f, 0, w / 2f - tw / 2f + tw * done, h);
        p.setColor(HI);
        line(c, t, w / 2f, cy, big, w);
        c.restore();
    }

    /** 居中画一行, 太宽则缩小字号; 返回行宽 */
    private float line(Canvas c, String t, float x, float y, float size, int w) {
        p.setTextSize(size);
        float tw = p.measureText(t);
        if (tw > w * 0.92f && tw > 0) { p.setTextSize(size * w * 0.92f / tw); tw = p.measureText(t); }
        c.drawText(t, x, y, p);
        return tw;
    }
}
