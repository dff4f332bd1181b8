package com.fennedor.ktv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * KTV 曲库扫描(走文件)。
 * 根目录见 ROOTS, 另在 /mnt、/storage 下找名为 ktv 的目录, 以及 /proc/mounts 里的外置盘。
 * 同名配套(同基名): 原唱 / 伴唱; 词=同目录同名 .lrc。
 * 文件名解析 "N-歌名 - 歌手"; 序号取文件名 N, 无则按排序位置补。
 */
public class Catalog {

    /*
     * 扫描目录: 默认 /sdcard/ktv。递归扫目录树(walk 有深度上限)。
     */
    public static final String[] ROOTS = {
        "/sdcard/ktv",
        "/sdcard/KTV",
        "/sdcard/Music/ktv",
        "/sdcard/Music/KTV",
        "/storage/emulated/0/ktv",
        "/mnt/sdcard/ktv",
        // USB 兜底: Android 把外置盘按不同方式挂载, 逐个试
        "/storage/sda", "/storage/sdb", "/storage/sdc", "/storage/sdd",
        "/storage/usbdisk", "/storage/udisk", "/storage/usb0", "/storage/usb1",
        "/mnt/usb", "/mnt/usb_storage",
        "/mnt/sda/sda1", "/mnt/sda1", "/mnt/sdb1", "/mnt/sdc1",
        "/mnt/usbhost0", "/mnt/media_rw/udisk"
    };

    static final Set<String> VIDEO = new HashSet<>(Arrays.asList(
            "mp4", "mkv", "avi", "ts", "mov", "webm", "flv", "mpg", "mpeg",
            "m2ts", "mts", "rmvb", "rm", "wmv", "3gp", "f4v", "vob", "divx"));
    static final Set<String> AUDIO = new HashSet<>(Arrays.asList(
            "mp3", "flac", "m4a", "aac", "wav", "ogg", "oga", "ape", "wma", "ac3", "dts"));
    /** 曲库: 视频和音频都扫。scanMovies: 只扫视频, 整文件名当歌名. */
    public static List<Song> scan() { return scanImpl(false); }
    public static List<Song> scanMovies() { return scanImpl(true); }

    static List<Song> scanImpl(boolean moviesOnly) {
        LinkedHashMap<String, Song> map = new LinkedHashMap<>();
        for (String root : ROOTS) {
            File r = new File(root);
            if (r.isDirectory()) walk(r, map, 0, moviesOnly);
        }
        // USB 兜底: /storage 和 /mnt 下找名为 "ktv" 的目录(大小写不敏感),
        // 不管挂在哪个盘符。只找 ktv 目录, 有限深度, 不扫整盘
        addKtvDirs(new File("/mnt"), map, 0, moviesOnly);
        addKtvDirs(new File("/storage"), map, 0, moviesOnly);
        // 再兜底: /proc/mounts 里找真正挂上的外置盘(vfat/exfat/ntfs/sdX),
        // 扫它们的挂载点(只对外置盘)
        addMountRoots(map, moviesOnly);
        return finish(map, moviesOnly);
    }

    /** 扩展名(小写,无点)。取最后一个 '.',无则 null */
    public static String ext(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) return null;
        return name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /** 基名: 去最后一个扩展名(同名配套用)。"歌名.原唱.mp4" 的基名是 "歌名.原唱" */
    public static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * 从 /proc/mounts 找真正外置的挂载点(vfat/exfat/ntfs/fuseblk/udf/sdX 设备,
     * 排除系统分区)，把它们的根目录递归扫一遍(只动外置盘)。
     */
    private static void addMountRoots(Map<String, Song> map, boolean moviesOnly) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = br.readLine()) != null) {
                // 格式: device mountpoint fstype ...
                String[] p = line.split(" ");
                if (p.length < 3) continue;
                String dev = p[0], mp = p[1], fs = p[2];
                // 排除系统/内置分区
                if (mp.equals("/") || mp.startsWith("/data") || mp.startsWith("/system")
                        || mp.startsWith("/storage/emulated") || mp.startsWith("/mnt/sdcard")
                        || mp.startsWith("/mnt/secure") || mp.startsWith("/mnt/asec")
                        || mp.startsWith("/mnt/obb") || mp.startsWith("/mnt/shell")) continue;
                // 只外置文件系统
                boolean ext = fs.equals("vfat") || fs.equals("exfat") || fs.equals("ntfs")
                        || fs.equals("tntfs") || fs.equals("fuseblk") || fs.equals("texfat")
                        || fs.equals("udf") || fs.equals("iso9660")
                        || dev.startsWith("/dev/block/sd");
                if (!ext) continue;
                // 只扫像外置的挂载点(在 /storage 或 /mnt 下)
                if (!(mp.startsWith("/storage/") || mp.startsWith("/mnt/"))) continue;
                File root = new File(mp);
                if (root.isDirectory()) walk(root, map, 0, moviesOnly);
            }
        } catch (Exception e) { /* ignore */ }
        finally {
            if (br != null) try { br.close(); } catch (Exception e) {}
        }
    }

    /** 在 /mnt 或 /storage 下找名为 ktv 的目录,有限深度递归 */
    static void addKtvDirs(File dir, Map<String, Song> map, int depth, boolean moviesOnly) {
        if (depth > 3) return;
        File[] es = dir.listFiles();
        if (es == null) return;
        for (File e : es) {
            if (!e.isDirectory()) continue;
            String n = e.getName();
            // 跳过系统目录
            if (n.equals("shell") || n.equals("asec") || n.equals("obb")
                    || n.equals("secure") || n.equals("rpmb") || n.equals("self")) continue;
            if (n.equalsIgnoreCase("ktv")) {
                // 找到 ktv 目录,递归扫
                walk(e, map, 0, moviesOnly);
            } else {
                addKtvDirs(e, map, depth + 1, moviesOnly);
            }
        }
    }

    private static List<Song> finish(Map<String, Song> map, boolean moviesOnly) {
        // 排序: 有序号的按数字升序在前, 无序号的按歌名字符串顺序在后
        List<Song> list = new ArrayList<>(map.values());
        Collections.sort(list, new Comparator<Song>() {
            @Override
            public int compare(Song a, Song b) {
                int na = num(a.no), nb = num(b.no);
                if (na != nb) return na - nb;
                return a.name.compareTo(b.name);
            }
        });
        // 无序号的按排序后位置(从 1 起)补序号, 点歌展示用
        for (int i = 0; i < list.size(); i++) {
            Song s = list.get(i);
            if (s.no == null || s.no.length() == 0) s.no = String.valueOf(i + 1);
        }
        return list;
    }

    static int num(String no) {
        if (no == null) return Integer.MAX_VALUE;
        try { return Integer.parseInt(no); } catch (Exception e) { return Integer.MAX_VALUE; }
    }

    static void walk(File dir, Map<String, Song> map, int depth, boolean moviesOnly) {
        if (depth > 4) return;
        File[] es = dir.listFiles();
        if (es == null) return;
        for (File f : es) {
            if (f.isDirectory()) { walk(f, map, depth + 1, moviesOnly); continue; }
            if (!f.isFile()) continue;
            String ext = ext(f.getName());
            if (ext == null) continue;
            boolean isV = VIDEO.contains(ext);
            if (moviesOnly) { if (!isV) continue; } else { if (!isV && !AUDIO.contains(ext)) continue; }
            addFile(f, map, moviesOnly);
        }
    }

    /** 把一个媒体文件加进曲库。原唱/伴唱/词=同名基名同一条。moviesOnly: 不按字解析, 整文件名当歌名 */
    static void addFile(File f, Map<String, Song> map, boolean moviesOnly) {
        String p = f.getAbsolutePath();
        String base = baseName(f.getName());
        // 只扫视频: 不做原唱/伴唱匹配、不按字解析。media 用规范化真实路径(取不到就用绝对路径),
        //       key=基名|大小 去重。歌名=基名, 歌手空。
        if (moviesOnly) {
            String cpath = p;
            try { cpath = f.getCanonicalPath(); } catch (Exception e) {}
            String key = base + "|" + f.length(); // 名|大小: 同名同大小才是同一个文件
            if (map.get(key) != null) return;       // 同名同大小 = 重复
            Song s = new Song(key); s.name = base; s.artist = ""; s.media = cpath; s.no = "";
            map.put(key, s); return;
        }
        String eFile = ext(f.getName());
        // 路径含 /ktv/ 的视频按歌曲解析; 其它视频各自成条
        boolean inKtv = VIDEO.contains(eFile) && p.toLowerCase(Locale.US).contains("/ktv/");
        if (VIDEO.contains(eFile) && !inKtv) {
            // 非 KTV 视频: 不解析歌名, key 用基名.
            // 用私有前缀避免和歌曲 key 撞
            String dk = "\u0002vid\u0002" + base;
            Song s = map.get(dk);
            if (s == null) { s = new Song(dk); s.name = base; s.artist = ""; s.no = ""; s.media = p; map.put(dk, s); }
            else if (s.media == null) s.media = p;
            return;
        }
        Parsed pm = parse(base);
        String key = pm.name + "\u0001" + pm.artist;
        Song s = map.get(key);
        if (s == null) {
            s = new Song(key); s.name = pm.name; s.artist = pm.artist;
            if (pm.no != null) s.no = pm.no;
            map.put(key, s);
        } else if ((s.no == null || s.no.length() == 0) && pm.no != null) s.no = pm.no;
        if (pm.kind == 1) s.acc = p;        // 伴唱
        else if (pm.kind == 2) s.orig = p;  // 原唱
        else if (s.media == null) s.media = p;
        // 同目录同名 .lrc 自动配
        if (s.lrc == null) { File l = new File(f.getParentFile(), base + ".lrc"); if (l.isFile()) s.lrc = l.getAbsolutePath(); }
    }

    static class Parsed { String no; String name; String artist; int kind; /*1伴唱 2原唱*/ }

    static Parsed parse(String base) {
        Parsed out = new Parsed();
        String full = base.replace('\uff08', '(').replace('\uff09', ')')
                .replace('\u3010', '(').replace('\u3011', ')').replace('[', '(').replace(']', ')'); // 全角/方括号统一为 ()
        // 类型标记(伴唱/原唱). 边界靠内嵌分隔符 -/_/空格(如 "64-歌名-歌手-原唱"),替换即可
        if (full.contains("伴奏")) { out.kind = 1; full = full.replace("伴奏", ""); }
        else if (full.contains("原唱")) { out.kind = 2; full = full.replace("原唱", ""); }
        else if (full.contains("人声")) { out.kind = 2; full = full.replace("人声", ""); }
        else if (full.contains("伴唱")) { out.kind = 1; full = full.replace("伴唱", ""); }
        String s = full;
        // half-width separators
        s = s.replace('_', '-').replace('\u3000', ' ').trim();
        // numeric index prefix: "N<sep+>rest" — sep may be '-','.',',','、',space
        Matcher m = Pattern.compile("^(\\d{1,4})\\s*[\\-\\.,、 ]+\\s*(.*)$").matcher(s);
        if (m.matches()) {
            out.no = m.group(1);
            s = m.group(2).trim();
        }
        // remove (paren tags)
        s = s.replaceAll("\\([^)]*\\)", " ").replaceAll("\\s+", " ").trim();
        // name - artist : first " - " (or "-") splits
        int sep = s.indexOf(" - ");
        if (sep < 0) sep = s.indexOf('-');
        if (sep > 0) {
            out.name = s.substring(0, sep);
            out.artist = s.substring(sep + 1);
        } else {
            out.name = s;
            out.artist = "";
        }
        // tidy: strip leading/trailing separators (- _ 、 . 空格 ·)
        out.name = trimSep(out.name);
        out.artist = trimSep(out.artist);
        if (out.name.length() == 0) out.name = base.trim();
        return out;
    }

    static String trimSep(String v) {
        if (v == null) return "";
        String t = " \t-_、.·";
        int a = 0, b = v.length();
        while (a < b && t.indexOf(v.charAt(a)) >= 0) a++;
        while (b > a && t.indexOf(v.charAt(b - 1)) >= 0) b--;
        return v.substring(a, b).trim();
    }
}
