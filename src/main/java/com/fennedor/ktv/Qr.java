/*
 * Encodes a string as a QR symbol and paints it onto an Android Canvas. encode turns the text's
 * UTF-8 bytes into byte-mode data codewords and picks the smallest version from 1 to 10 whose
 * capacity fits. It appends Reed-Solomon codewords per block, interleaves them, then lays out
 * function patterns, masked data bits and format/version info in a matrix where true means dark.
 * get keeps the last result under the class lock, and draw renders any such matrix. The GF(256)
 * tables built at class load are shared by gfMul and reedSolomon.
 */
package com.fennedor.ktv;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Tiny dependency-free QR encoder: byte mode, small versions (1..10), ECC-L,
 * fixed mask 0. Good enough for short URLs. Returns the boolean module matrix.
 */
public final class Qr {

    // --- version tables (index = version 1..10) ---
    private static final int[] TOTAL = {0, 26, 44, 70, 100, 134, 172, 196, 242, 292, 346};
    private static final int[] ECB   = {0, 7, 10, 15, 20, 26, 18, 20, 24, 30, 18}; // ECC per block (L)
    private static final int[] BLK   = {0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 4};            // blocks    (L)
    /**
     * Every table is indexed directly by version, so slot 0 is an unused placeholder; CAP[v] is
     * the most payload bytes version v accepts here.
     */
    private static final int[] CAP   = {0, 17, 32, 53, 78, 106, 134, 154, 192, 230, 271};
    /**
     * Alignment centres per version; encode places a pattern at every pair of these except the
     * three pairs that would overlap finder patterns.
     */
    private static final int[][] ALIGN = {{}, {}, {6, 18}, {6, 22}, {6, 26}, {6, 30}, {6, 34},
                                          {6, 22, 38}, {6, 24, 42}, {6, 26, 46}, {6, 28, 50}};

    // GF(256) tables, primitive polynomial 0x11d
    private static final int[] EXP = new int[512];
    /**
     * EXP has 512 entries so gfMul can index LOG[a] + LOG[b], at most 254 + 254, without reducing
     * modulo 255.
     */
    private static final int[] LOG = new int[256];
    static {
        int x = 1;
        for (int i = 0; i < 255; i++) {
            EXP[i] = x; LOG[x] = i;
            // Doubles x in GF(256); when the shift carries into bit 8, XOR with 0x11d brings it
            // back below 256.
            x <<= 1; if ((x & 0x100) != 0) x ^= 0x11d;
        }
        for (int i = 255; i < 512; i++) EXP[i] = EXP[i - 255];
    }

    // Cache: returns the same matrix for the same URL
    private static String cacheUrl;
    /**
     * One-entry cache, read and written only inside the synchronized get.
     */
    private static boolean[][] cacheM;

    public static synchronized boolean[][] get(String url) {
        // A hit returns the very same array instance, so all callers share it. A null url never
        // hits, since the check needs a non-null value, and is re-encoded as the empty string each
        // time.
        if (url != null && url.equals(cacheUrl) && cacheM != null) return cacheM;
        boolean[][] m = encode(url == null ? "" : url);
        cacheUrl = url; cacheM = m;
        return m;
    }

    // --- encode core ---
    public static boolean[][] encode(String text) {
        byte[] data;
        // Falls back to the platform default charset if the UTF-8 lookup throws.
        try { data = text.getBytes("UTF-8"); } catch (Throwable t) { data = text.getBytes(); }

        // Example: a 20-byte URL exceeds CAP[1]=17 but fits CAP[2]=32, giving version 2, a 25x25
        // grid, 10 EC codewords in one block and 44 - 10 = 34 data codewords. Input longer than
        // CAP[10] stays at version 10 and put then writes past the bits array, throwing
        // ArrayIndexOutOfBoundsException.
        int version = 1;
        while (version < 10 && CAP[version] < data.length) version++;
        int size = 17 + 4 * version;
        int numEc = ECB[version];
        int numBlocks = BLK[version];
        int total = TOTAL[version];
        int dataCwLen = total - numEc * numBlocks;

        // bit buffer, byte mode indicator 0100
        int dataBitsCap = dataCwLen * 8;
        int[] bits = new int[dataBitsCap];
        int p = 0;
        p = put(bits, p, 4, 0b0100);
        // The character count field is 8 bits for versions up to 9 and 16 bits for version 10.
        p = put(bits, p, (version <= 9 ? 8 : 16), data.length);
        for (int b : data) p = put(bits, p, 8, b & 0xff);
        // The terminator is up to four zero bits, shortened when the capacity is nearly full.
        int term = Math.min(4, dataBitsCap - p);
        for (int t = 0; t < term; t++) bits[p++] = 0;
        while (p % 8 != 0 && p < dataBitsCap) bits[p++] = 0;
        boolean pad = true;
        while (p < dataBitsCap) { p = put(bits, p, 8, pad ? 0xEC : 0x11); pad = !pad; }

        byte[] dataCw = new byte[dataCwLen];
        for (int i = 0; i < dataCwLen; i++) {
            int v = 0;
            for (int j = 0; j < 8; j++) v = (v << 1) | bits[i * 8 + j];
            dataCw[i] = (byte) v;
        }

        // split into blocks + RS ECC
        byte[][] dataBlocks = new byte[numBlocks][];
        byte[][] ecBlocks = new byte[numBlocks][];
        int base = dataCwLen / numBlocks, rem = dataCwLen % numBlocks;
        int off = 0;
        for (int b = 0; b < numBlocks; b++) {
            // Later blocks take the extra codeword: version 10 has 274 data codewords in 4 blocks,
            // so base 68, rem 2, blocks 0-1 hold 68 and blocks 2-3 hold 69.
            int len = base + (b < numBlocks - rem ? 0 : 1);
            dataBlocks[b] = new byte[len];
            System.arraycopy(dataCw, off, dataBlocks[b], 0, len);
            off += len;
            ecBlocks[b] = reedSolomon(dataBlocks[b], numEc);
        }
        // interleave
        int maxLen = base + (rem > 0 ? 1 : 0);
        int totalCw = dataCwLen + numEc * numBlocks;
        int[] finalBits = new int[totalCw * 8];
        int idx = 0;
        // Round-robin interleave: codeword i from each block in turn, skipping blocks already
        // exhausted at the last index; EC codewords follow in the same order.
        for (int i = 0; i < maxLen; i++)
            for (int b = 0; b < numBlocks; b++)
                if (i < dataBlocks[b].length) { int v = dataBlocks[b][i] & 0xff;
                    for (int j = 7; j >= 0; j--) finalBits[idx + (7 - j)] = (v >> j) & 1; idx += 8; }
        for (int i = 0; i < numEc; i++)
            for (int b = 0; b < numBlocks; b++) {
                int v = ecBlocks[b][i] & 0xff;
                for (int j = 7; j >= 0; j--) finalBits[idx + (7 - j)] = (v >> j) & 1; idx += 8;
            }

        // matrix
        boolean[][] m = new boolean[size][size];
        // res marks function modules so data placement skips them, while m holds the colours.
        boolean[][] res = new boolean[size][size];
        finder(m, res, 0, 0); finder(m, res, 0, size - 7); finder(m, res, size - 7, 0);
        for (int i = 8; i < size - 8; i++) { m[6][i] = (i % 2 == 0); res[6][i] = true; m[i][6] = (i % 2 == 0); res[i][6] = true; }
        int[] ap = ALIGN[version];
        for (int i = 0; i < ap.length; i++) for (int j = 0; j < ap.length; j++) {
            int cy = ap[i], cx = ap[j];
            if (cy == 6 && cx == 6) continue;
            if (cy == 6 && cx == ap[ap.length - 1]) continue;
            if (cy == ap[ap.length - 1] && cx == 6) continue;
            for (int dy = -2; dy <= 2; dy++) for (int dx = -2; dx <= 2; dx++) {
                m[cy + dy][cx + dx] = (Math.max(Math.abs(dy), Math.abs(dx)) != 1);
                res[cy + dy][cx + dx] = true;
            }
        }
        // The single always-dark module beside the lower-left finder.
        m[size - 8][8] = true; res[size - 8][8] = true;
        // Reserves the format-info strips now so placement leaves them free; they are filled only
        // after the data is masked.
        for (int i = 0; i < 9; i++) { res[8][i] = true; res[i][8] = true; }
        for (int i = 0; i < 8; i++) { res[8][size - 1 - i] = true; res[size - 1 - i][8] = true; }

        // version info (for v >= 7) via BCH(18,6)
        if (version >= 7) {
            // Each of the 18 version bits goes into a 6x3 block near the top-right finder and into
            // its transposed copy near the bottom-left.
            int vbits = VER_BITS[version];
            for (int i = 0; i < 18; i++) {
                boolean b = ((vbits >> i) & 1) == 1;
                int x = i / 3, y = i % 3;
                m[x][size - 11 + y] = b; res[x][size - 11 + y] = true;
                m[size - 11 + y][x] = b; res[size - 11 + y][x] = true;
            }
        }

        // place data bits, mask 0: (r+c)%2==0 -> invert
        int bitIdx = 0; int nbits = finalBits.length;
        boolean up = true;
        // Walks two-column strips from the right edge, alternating up and down; column 6 holds the
        // vertical timing line, so the strip that would use it shifts one left.
        for (int c = size - 1; c > 0; c -= 2) {
            if (c == 6) c--;
            for (int i = 0; i < size; i++) {
                int r = up ? (size - 1 - i) : i;
                for (int cc = 0; cc < 2; cc++) {
                    int x = c - cc;
                    if (res[r][x]) continue;
                    // Modules left after the codewords run out get 0 bits, which mask 0 then
                    // inverts wherever (r + x) is even.
                    int bit = bitIdx < nbits ? finalBits[bitIdx] : 0; bitIdx++;
                    boolean v = bit == 1;
                    if ((r + x) % 2 == 0) v = !v;
                    m[r][x] = v;
                }
            }
            up = !up;
        }

        // format info
        int fmt = formatBits(1, 0);
        // First copy of the 15 format bits around the top-left finder, stepping over row and
        // column 6; the second copy is split between column 8 at the bottom and row 8 at the
        // right.
        int[][] fmtPat = {{8,0},{8,1},{8,2},{8,3},{8,4},{8,5},{8,7},{8,8},{7,8},{5,8},{4,8},{3,8},{2,8},{1,8},{0,8}};
        for (int i = 0; i < 15; i++) {
            boolean b = ((fmt >> (14 - i)) & 1) == 1;
            m[fmtPat[i][0]][fmtPat[i][1]] = b;
            if (i < 7) m[size - 1 - i][8] = b; else m[8][size - 8 + (i - 7)] = b;
        }
        return m;
    }

    /** Paint with a 4-module quiet zone on canvas inside (x,y,size). */
    public static void draw(Canvas c, boolean[][] m, float x, float y, float size, int fg, int bg) {
        if (m == null || m.length == 0) return;
        int n = m.length;
        // Leaves four modules of margin per side: a 21-module matrix in a 290-pixel square gives
        // cell 10 and a 40-pixel quiet zone.
        float cell = size / (n + 8f);
        float qz = 4 * cell;
        float ox = x + qz, oy = y + qz;
        Paint p = new Paint(); p.setStyle(Paint.Style.FILL);
        // The background is painted only when bg's alpha byte is nonzero; a fully transparent bg
        // leaves the canvas as it is.
        if ((bg >>> 24) != 0) { p.setColor(bg); c.drawRect(x, y, x + size, y + size, p); }
        p.setColor(fg);
        for (int r = 0; r < n; r++) for (int col = 0; col < n; col++) {
            // Each square extends half a pixel past its cell, so neighbours overlap instead of
            // leaving hairline seams.
            if (m[r][col]) c.drawRect(ox + col * cell, oy + r * cell,
                    ox + (col + 1) * cell + 0.5f, oy + (r + 1) * cell + 0.5f, p);
        }
    }

    // --- helpers ---
    private static final int[] VER_BITS = {0,0,0,0,0,0,0, 0x07C94, 0x085BC, 0x09A99, 0x0A4D3};

    /**
     * Draws a 7x7 finder with its one-module light border, dropping border cells outside the grid,
     * and reserves every cell it touches.
     */
    private static void finder(boolean[][] m, boolean[][] res, int r0, int c0) {
        for (int dy = -1; dy <= 7; dy++) for (int dx = -1; dx <= 7; dx++) {
            int r = r0 + dy, c = c0 + dx;
            if (r < 0 || c < 0 || r >= m.length || c >= m.length) continue;
            boolean v;
            if (dy < 0 || dy > 6 || dx < 0 || dx > 6) v = false;
            else if (dy == 0 || dy == 6 || dx == 0 || dx == 6) v = true;
            else v = dy >= 2 && dy <= 4 && dx >= 2 && dx <= 4;
            m[r][c] = v; res[r][c] = true;
        }
    }

    /**
     * Writes the low n bits of v MSB-first from pos and returns the next free position.
     */
    private static int put(int[] bits, int pos, int n, int v) {
        for (int i = n - 1; i >= 0; i--) bits[pos++] = (v >> i) & 1;
        return pos;
    }

    private static int gfMul(int a, int b) {
        if (a == 0 || b == 0) return 0;
        return EXP[LOG[a] + LOG[b]];
    }

    private static byte[] reedSolomon(byte[] data, int ecLen) {
        // Builds the generator as the product of (x - α^i) for i from 0 to ecLen-1, highest degree
        // first, so gen[0] is always 1.
        int[] gen = {1};
        for (int i = 0; i < ecLen; i++) {
            int[] ng = new int[gen.length + 1];
            for (int j = 0; j < gen.length; j++) {
                ng[j] ^= gen[j];
                ng[j + 1] ^= gfMul(gen[j], EXP[i]);
            }
            gen = ng;
        }
        int[] res = new int[ecLen];
        // Long division as a shift register: each data byte XOR the leading remainder term gives
        // the factor, the remainder shifts left and the scaled generator is folded in; the final
        // remainder is the EC codewords.
        for (int i = 0; i < data.length; i++) {
            int factor = (data[i] & 0xff) ^ res[0];
            System.arraycopy(res, 1, res, 0, ecLen - 1);
            res[ecLen - 1] = 0;
            for (int j = 0; j < ecLen; j++) res[j] ^= gfMul(gen[j + 1], factor);
        }
        byte[] out = new byte[ecLen];
        for (int i = 0; i < ecLen; i++) out[i] = (byte) res[i];
        return out;
    }

    // BCH(15,5) format bits, masked with 0x5412
    private static int formatBits(int ecLevel, int mask) {
        // Two EC-level bits above three mask bits, so level 1 and mask 0 give 8; shifted left 10,
        // the loop reduces it to a 10-bit remainder appended below.
        int data = (ecLevel << 3) | mask;
        int rem = data << 10;
        for (int i = 14; i >= 10; i--) if (((rem >> i) & 1) != 0) rem ^= 0x537 << (i - 10);
        return ((data << 10) | rem) ^ 0x5412;
    }
}
