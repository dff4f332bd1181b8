/*
 * An animated particle backdrop drawn with Canvas and Paint. Particles keep their place as
 * fractions of the view, so any size works. start posts a frame runnable that moves them and
 * redraws about 30 times a second; stop removes it, so nothing stays posted. The quiet variant
 * (the picker's background) has fewer, smaller, slower and dimmer particles than the player's.
 */
package com.fennedor.ktv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.Random;

/** 粒子动画背景: 播放页(在线/纯音频)全屏在歌词下; 点歌台用安静版当底。 */
public class ParticlesView extends View {

    private static final int[] COLORS = {
        Color.rgb(255, 120, 150), Color.rgb(0, 200, 180), Color.rgb(255, 200, 90), Color.rgb(120, 150, 255)};
    private static final int FRAME_MS = 33;

    private final float[] x, y, vx, vy, r;
    private final int[] col;
    private final int alpha;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Runnable frame = new Runnable() {
        public void run() {
            step(FRAME_MS / 1000f);
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    public ParticlesView(Context c) { this(c, false); }

    /** quiet=true: 背景版, 少/小/慢/暗 */
    public ParticlesView(Context c, boolean quiet) {
        super(c);
        int n = quiet ? 36 : 90;
        float speed = quiet ? 0.015f : 0.08f;
        float size = getResources().getDisplayMetrics().density * (quiet ? 2.5f : 4f);
        alpha = quiet ? 90 : 200;
        x = new float[n]; y = new float[n]; vx = new float[n]; vy = new float[n]; r = new float[n]; col = new int[n];
        Random rnd = new Random();
        for (int i = 0; i < n; i++) {
            x[i] = rnd.nextFloat(); y[i] = rnd.nextFloat();
            vx[i] = (rnd.nextFloat() - 0.5f) * speed;
            // 整体缓缓上升
            vy[i] = -(0.3f + rnd.nextFloat()) * speed;
            r[i] = size * (0.5f + rnd.nextFloat());
            col[i] = COLORS[rnd.nextInt(quiet ? 2 : COLORS.length)];
        }
    }

    /** 开始动画; 重复调用无害 */
    public void start() {
        removeCallbacks(frame);
        post(frame);
    }

    /** 停止动画, 不留任何 post; 重复调用无害 */
    public void stop() {
        removeCallbacks(frame);
    }

    private void step(float dt) {
        for (int i = 0; i < x.length; i++) {
            x[i] += vx[i] * dt; y[i] += vy[i] * dt;
            // 出界从另一边回来
            if (x[i] < 0) x[i] += 1; else if (x[i] > 1) x[i] -= 1;
            if (y[i] < 0) y[i] += 1; else if (y[i] > 1) y[i] -= 1;
        }
    }

    @Override protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        for (int i = 0; i < x.length; i++) {
            p.setColor(col[i]); p.setAlpha(alpha);
            c.drawCircle(x[i] * w, y[i] * h, r[i], p);
        }
    }
}
