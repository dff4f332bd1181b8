/*
 * Holds one song's display fields and either local file paths or online URLs. playPath and
 * isAudioOnly pick from the same path fields, while label and tag build list text.
 */
package com.fennedor.ktv;

/** A single song. Either local (orig/acc/media paths) or online (net* set). */
public class Song {
    public String no = "";
    public String name = "";
    public String artist = "";
    public String key = "";

    // local paths
    public String orig;   // 原唱
    public String acc;    // 伴奏
    public String media;  // single combined track (no separate 原唱/伴奏)
    public String lrc;

    // online
    public boolean online = false;
    public String netPlay;   // play url
    public String netLrc;    // lrc url

    public String srcTag = "";

    public Song(String key) { this.key = key; }

    public boolean hasBoth() { return !online && orig != null && acc != null; }

    /** Pick the play path for file mode: respects orig/acc & single-media choices. */
    public String playPath(boolean wantAccompany) {
        if (online) return netPlay;
        // With both tracks present the caller's flag picks acc or orig; otherwise the first
        // available of media, orig, acc is used.
        if (orig != null && acc != null) return wantAccompany ? acc : orig;
        if (media != null) return media;
        if (orig != null) return orig;
        if (acc != null) return acc;
        return null;
    }

    /** True when the chosen track is audio-only; false for video. */
    public boolean isAudioOnly() {
        if (online) return true;                       // online track has no video
        // Probes media, then orig, then acc; a song with no path at all counts as not audio-only.
        String p = media != null ? media : (orig != null ? orig : acc);
        if (p == null) p = playPath(false);
        if (p == null) return false;
        return !isVideo(p);
    }

    public static boolean isVideo(String path) {
        if (path == null) return false;
        String e = Catalog.ext(path);
        // True only when Catalog.ext yields a non-null extension contained in Catalog.VIDEO.
        return e != null && Catalog.VIDEO.contains(e);
    }

    public String label() {
        StringBuilder s = new StringBuilder();
        // Example: no "12", name "Song", artist "Band" gives "012  Song  ·  Band"; online songs
        // omit the number.
        if (!online && no != null && no.length() > 0) s.append(pad(no)).append("  ");
        s.append(name);
        if (artist != null && artist.length() > 0) s.append("  ·  ").append(artist);
        return s.toString();
    }

    public String tag() {
        if (online) return "";
        if (hasBoth()) return "原/伴";
        if (acc != null) return "伴奏";
        if (orig != null) return "原唱";
        return "";
    }

    /**
     * Zero-pads numeric strings to three digits, so "7" becomes "007" and "1234" stays; text that
     * fails to parse is returned unchanged.
     */
    static String pad(String n) {
        try {
            int v = Integer.parseInt(n);
            return String.format("%03d", v);
        } catch (Exception e) {
            return n;
        }
    }
}
