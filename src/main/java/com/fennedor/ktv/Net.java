/*
 * Client of the online music service, another program on the box at 127.0.0.1:8089. hot and
 * search read its JSON arrays of {"id","name","artist","src"} and build online Songs through
 * MainActivity.netSong, the same builder the phone requests use; get fetches any URL as UTF-8
 * text (the lyrics). Blocking calls: background threads only.
 */
package com.fennedor.ktv;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** 在线服务(:8089): 热门、搜索、取歌词。 */
public class Net {
    static final String BASE = "http://127.0.0.1:8089";
    private static final int TIMEOUT = 8000;

    /** HTTP GET, 正文按 UTF-8; 失败或非 2xx 返回 null */
    public static String get(String url, int timeoutMs) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(timeoutMs); c.setReadTimeout(timeoutMs);
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) return null;
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            in.close();
            return new String(bo.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    public static List<Song> hot() { return songs(get(BASE + "/hot", TIMEOUT)); }

    public static List<Song> search(String kw) {
        try { return songs(get(BASE + "/search?kw=" + URLEncoder.encode(kw, "UTF-8"), TIMEOUT)); }
        catch (java.io.UnsupportedEncodingException e) { return new ArrayList<Song>(); }
    }

    /** 服务不通或回的不是歌单: 空列表 */
    private static List<Song> songs(String json) {
        List<Song> out = new ArrayList<Song>();
        if (json == null) return out;
        try {
            JSONArray a = new JSONArray(json);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                out.add(MainActivity.netSong(o.getString("id"), o.optString("name"), o.optString("artist"), o.optString("src")));
            }
        } catch (Exception e) {
            out.clear();
        }
        return out;
    }
}
