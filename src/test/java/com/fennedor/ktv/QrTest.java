package com.fennedor.ktv;

import static org.junit.Assert.assertEquals;

import com.google.zxing.qrcode.decoder.Decoder;

import org.junit.Test;

public class QrTest {
    /** Version 2; version 7 (version information, 2 blocks); version 10 (4 blocks of two sizes, 16-bit count). */
    @Test public void matrixDecodesBackToUrl() throws Exception {
        int[][] lengths = {{25, 25}, {150, 45}, {260, 57}};
        for (int[] c : lengths) {
            StringBuilder url = new StringBuilder("http://127.0.0.1:8081/?");
            while (url.length() < c[0]) url.append((char) ('a' + url.length() % 26));
            boolean[][] m = Qr.get(url.toString());
            assertEquals(c[1], m.length);
            assertEquals(url.toString(), new Decoder().decode(m).getText());
        }
    }
}
