/*
 * Runs a small HTTP server for song requests: start opens a background accept thread, and each
 * connection gets its own thread that runs handle once and then closes the socket. handle reads
 * only the request line, splits the path from the query, decodes the query with parse, and sends
 * each /api route to the Handler callback, writing exactly one response through send. The page in
 * PAGE calls these routes with fetch and refreshes by calling /api/now every four seconds. The run
 * flag links start and stop: stop clears it and closes the listening socket, so the blocked accept
 * throws and the accept thread ends. localIp gives an address that phones on the same network can
 * open.
 */
package com.fennedor.ktv;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * KTV点歌服务：起一个HTTP服务，
 * 把点歌、切歌、删歌等操作交给 Handler 回调执行，并提供一个手机浏览器网页用来点歌。
 * 接口路由均为 /api/... ，返回 text/plain 或 JSON，正文一律按 UTF-8 编码。
 */
public class KtvServer {

    /** 点歌业务回调 */
    public interface Handler {
        /**
         * The server passes query values through unchanged, so any argument is null when its
         * parameter is missing from the URL. The returned string becomes the response body: a null
         * from most methods becomes an empty body, and a null from addNet or addLocal becomes
         * "fail".
         */
        String addNet(String id, String name, String artist, String src); // 添加在线歌，返回提示文本
        String addLocal(String key);                                      // 添加本地歌
        String nowJson();      // 当前歌+已点数量
        String queueJson();    // 已点列表
        String hotJson();      // 在线热歌榜
        String localJson();    // 本地曲库
        String searchJson(String q); // 在线搜索
        String nextSong();     // 切歌
        /**
         * i is passed as raw query text; the page sends the it.i value it received from queueJson,
         * not the 1-based number it displays.
         */
        String jumpSong(String i);    // 跳到第i首
        String delSong(String i);     // 删除第i首
    }

    private final Handler handler;
    private final int port;
    /**
     * Volatile because start and stop write it on the caller's thread while the accept loop reads
     * it on its own thread.
     */
    private volatile boolean run = false;
    /**
     * Created on the accept thread rather than in start; stop closes it to unblock accept().
     */
    private ServerSocket ss;

    public KtvServer(Handler handler, int port) { this.handler = handler; this.port = port; }

    public void start() {
        // Calling start again while running does nothing; after stop clears run, start can launch
        // a new server.
        if (run) return;
        run = true;
        new Thread(new Runnable() {
            public void run() {
                ServerSocket s = null;
                try {
                    // Binding happens on the background thread, so a failure such as the port
                    // already being in use reaches the outer catch; start has already returned by
                    // then. A bind that fails on its own (not through stop closing the socket)
                    // clears run, so a later start can try again. The reuse option is set before
                    // the bind, where it takes effect.
                    ss = s = new ServerSocket();
                    s.setReuseAddress(true);
                    s.bind(new InetSocketAddress(port));
                    while (run) {
                        final Socket c = s.accept();
                        // One thread per connection; the finally closes the socket after the
                        // single response, which matches the Connection: close header sent by
                        // send. Exceptions from handle are dropped.
                        new Thread(new Runnable() { public void run() { try { handle(c); } catch (Exception e) {} finally { try { c.close(); } catch (Exception e) {} } } }).start();
                    }
                } catch (Exception e) { if (s == null || (!s.isBound() && !s.isClosed())) run = false; }
                // Closes this thread's own socket even when stop ran before it was bound.
                finally { try { if (s != null) s.close(); } catch (Exception e) {} }
            }
        }).start();
    }

    public void stop() {
        // Clearing run before closing the socket means the exception thrown by accept ends the
        // loop for good instead of another accept being attempted.
        run = false;
        try { if (ss != null) ss.close(); } catch (Exception e) {}
    }

    private void handle(Socket c) throws Exception {
        // Turning off Nagle lets the short header and body writes leave at once.
        c.setTcpNoDelay(true);
        BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
        // Only the request line is read; headers and any body are ignored, so all input has to
        // come through the query string.
        String req = br.readLine();
        if (req == null) return;
        String[] parts = req.split(" ");
        // For "GET /api/jump?i=2 HTTP/1.1", parts[1] is "/api/jump?i=2"; a request line with no
        // space falls back to "/", which serves the page.
        String path = parts.length > 1 ? parts[1] : "/";
        String qs = "";
        int q = path.indexOf('?');
        // With the example above, path becomes "/api/jump" and qs becomes "i=2".
        if (q >= 0) { qs = path.substring(q + 1); path = path.substring(0, q); }
        Map<String, String> p = parse(qs);

        // Routes use exact string matching, so a trailing slash or different case leads to the 404
        // branch.
        if (path.equals("/") || path.equals("/index.html")) send(c, 200, "text/html; charset=utf-8", PAGE);
        else if (path.equals("/api/local")) send(c, 200, "application/json", handler.localJson());
        else if (path.equals("/api/search")) send(c, 200, "application/json", handler.searchJson(p.get("q")));
        else if (path.equals("/api/hot")) send(c, 200, "application/json", handler.hotJson());
        else if (path.equals("/api/now")) send(c, 200, "application/json", handler.nowJson());
        else if (path.equals("/api/queue")) send(c, 200, "application/json", handler.queueJson());
        else if (path.equals("/api/next")) send(c, 200, "text/plain; charset=utf-8", handler.nextSong());
        else if (path.equals("/api/jump")) send(c, 200, "text/plain; charset=utf-8", handler.jumpSong(p.get("i")));
        else if (path.equals("/api/del")) send(c, 200, "text/plain; charset=utf-8", handler.delSong(p.get("i")));
        else if (path.equals("/api/add")) {
            String k = p.get("k"), msg;
            // A non-empty k picks the local library; a missing k or "k=" falls through to the
            // online add, which uses id, n, a and s.
            if (k != null && k.length() > 0) msg = handler.addLocal(k);
            else msg = handler.addNet(p.get("id"), p.get("n"), p.get("a"), p.get("s"));
            send(c, 200, "text/plain; charset=utf-8", msg != null ? msg : "fail");
        } else send(c, 404, "text/plain", "not found");
    }

    private void send(Socket c, int code, String type, String body) {
        try {
            // The body is encoded before the header is built so that Content-Length counts UTF-8
            // bytes: "切歌" is 2 characters but 6 bytes.
            byte[] b = (body == null ? "" : body).getBytes("UTF-8");
            OutputStream os = c.getOutputStream();
            // The reason phrase is always "OK", even for 404. no-store stops the browser from
            // reusing an old /api/now or /api/queue reply while the page polls.
            String h = "HTTP/1.1 " + code + " OK\r\nContent-Type: " + type + "\r\nContent-Length: " + b.length
                + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n";
            os.write(h.getBytes("UTF-8"));
            os.write(b);
            os.flush();
        } catch (Exception e) {}
    }

    /**
     * Splits on '&' and then at the first '=': "a=b=c" maps a to "b=c", and a bare "flag" maps to
     * "". With duplicate keys the last one wins. A pair that fails to decode, such as one with a
     * malformed % escape, is skipped without affecting the others.
     */
    private static Map<String, String> parse(String query) {
        Map<String, String> m = new HashMap<String, String>();
        if (query == null || query.length() == 0) return m;
        String[] ps = query.split("&");
        for (int i = 0; i < ps.length; i++) {
            int eq = ps[i].indexOf('=');
            try {
                if (eq < 0) m.put(dec(ps[i]), "");
                else m.put(dec(ps[i].substring(0, eq)), dec(ps[i].substring(eq + 1)));
            } catch (Exception e) {}
        }
        return m;
    }

    /**
     * URLDecoder also turns '+' into a space, which matches how form-style queries encode spaces.
     */
    private static String dec(String s) throws Exception { return URLDecoder.decode(s, "UTF-8"); }

    /** 取本机局域网IPv4地址，取不到返回127.0.0.1 */
    public static String localIp() {
        // Returns the first site-local IPv4 address (10/8, 172.16/12 or 192.168/16) found on an
        // interface that is up and not loopback, in enumeration order; IPv6 and public addresses
        // are passed over.
        try {
            for (java.util.Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements();) {
                NetworkInterface ni = e.nextElement();
                if (ni.isLoopback() || !ni.isUp()) continue;
                for (java.util.Enumeration<InetAddress> a = ni.getInetAddresses(); a.hasMoreElements();) {
                    InetAddress ad = a.nextElement();
                    if (ad instanceof Inet4Address && ad.isSiteLocalAddress()) return ad.getHostAddress();
                }
            }
        } catch (Exception e) {}
        // Reached when no interface qualifies or when enumerating the interfaces throws.
        return "127.0.0.1";
    }

    /** 手机端点歌页：搜索框+本地曲库/在线点歌 两个tab，列表，底部已点浮层 */
    private static final String PAGE =
        "<!doctype html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1'><title>KTV 点歌</title>" +
        "<style>body{font-family:-apple-system,sans-serif;margin:0;padding:12px 12px 64px;background:#0f1220;color:#eef}h3{margin:4px 0}" +
        "#q{width:100%;box-sizing:border-box;padding:12px;font-size:16px;border-radius:8px;border:1px solid #45506e;background:#1b2033;color:#eef}" +
        ".bar{display:flex;gap:8px;margin:10px 0}.bar button{flex:1;padding:11px;font-size:15px;border:0;border-radius:8px;background:#2a3350;color:#cfd8f0}.bar button.on{background:#0aa88a;color:#fff}" +
        ".row{display:flex;align-items:center;padding:11px 4px;border-bottom:1px solid #222c44}.row .t{flex:1;padding-right:8px;line-height:1.35}" +
        ".row button{padding:9px 14px;border:0;border-radius:8px;background:#c43c5c;color:#fff;font-size:15px;margin-left:6px}.row button.p{background:#0aa88a}" +
        "#now{position:fixed;left:0;right:0;bottom:0;display:flex;align-items:center;gap:8px;padding:9px 12px;background:#0b3d36;color:#fff;font-size:13px}#now .c{flex:1;overflow:hidden;text-overflow:ellipsis;white-space:nowrap}" +
        "#now button{border:0;border-radius:8px;padding:10px 14px;font-size:14px;background:#0aa88a;color:#fff}#now button.g{background:#2a3350}" +
        "#panel{position:fixed;left:0;right:0;top:0;bottom:0;background:#0f1220;padding:12px;overflow:auto;display:none}#panel h3{display:flex;justify-content:space-between;align-items:center}" +
        "#panel .x{background:#2a3350;border:0;color:#cfd8f0;border-radius:8px;padding:8px 14px;font-size:14px}.cur{color:#27e0b8;font-weight:bold}</style></head><body>" +
        "<h3>&#127908; KTV 点歌</h3>" +
        "<div class='bar'><button id='bl' onclick='showLocal()'>本地曲库</button><button id='bo' onclick='showOnline()'>在线点歌</button></div>" +
        "<input id='q' placeholder='搜歌名/歌手（在线）' oninput='onInput()'>" +
        "<div id='list'></div>" +
        "<div id='now'><div class='c' id='nowt'>—</div><button onclick='qNext()'>切歌</button><button class='g' onclick='toggleQueue()'>已点</button></div>" +
        "<div id='panel'><h3><span>已点列表</span><button class='x' onclick='toggleQueue()'>关闭</button></h3><div id='ql'></div></div>" +
        "<script>" +
        "var mode='online',tm=null,qOpen=false;" +
        "function el(id){return document.getElementById(id)}" +
        // 搜索输入：进入在线搜索模式
        "function onInput(){mode='online';setTab();clearTimeout(tm);tm=setTimeout(search,400)}" +
        "function search(){var q=el('q').value;fetch('/api/search?q='+encodeURIComponent(q)).then(function(r){return r.json()}).then(function(d){render(d)}).catch(function(){el('list').innerHTML='<div class=row>load fail</div>'})}" +
        // 显示本地曲库（清空搜索框）
        "function showLocal(){mode='local';setTab();el('q').value='';fetch('/api/local').then(function(r){return r.json()}).then(function(d){render(d)}).catch(function(){})}" +
        // 显示在线热榜（q为空时），否则在线搜索
        "function showOnline(){mode='online';setTab();var q=el('q').value;if(!q){fetch('/api/hot').then(function(r){return r.json()}).then(function(d){render(d)}).catch(function(){})}else{search()}}" +
        "function setTab(){el('bl').className=(mode=='local'?'on':'');el('bo').className=(mode=='online'?'on':'')}" +
        // 渲染列表：button用data-*存参数
        "function render(d){var L=el('list');L.innerHTML='';if(!d.length){L.innerHTML='<div class=row>(no result)</div>';return}" +
        "for(var i=0;i<d.length;i++){var s=d[i];var row=document.createElement('div');row.className='row';" +
        "var sp=document.createElement('div');sp.className='t';sp.textContent=s.t;row.appendChild(sp);" +
        "var b=document.createElement('button');b.textContent='点歌';b.setAttribute('data-k',s.k||'');b.setAttribute('data-i',s.id||'');b.setAttribute('data-n',s.n||'');b.setAttribute('data-a',s.a||'');b.setAttribute('data-g',s.g||'');b.onclick=function(){add(this)};row.appendChild(b);L.appendChild(row)}}" +
        // 点歌按钮统一从data-*取参数发起
        "function add(b){var u;if(b.getAttribute('data-k')){u='/api/add?k='+encodeURIComponent(b.getAttribute('data-k'))}else{u='/api/add?id='+encodeURIComponent(b.getAttribute('data-i'))+'&n='+encodeURIComponent(b.getAttribute('data-n'))+'&a='+encodeURIComponent(b.getAttribute('data-a'))+'&s='+encodeURIComponent(b.getAttribute('data-g'))}" +
        "fetch(u).then(function(r){return r.text()}).then(function(x){el('nowt').textContent=x;poll()})}" +
        "function qNext(){fetch('/api/next').then(function(r){return r.text()}).then(function(){setTimeout(poll,600)})}" +
        "function qPlay(i){fetch('/api/jump?i='+i).then(function(){setTimeout(loadQueue,400)})}" +
        "function qDel(i){fetch('/api/del?i='+i).then(function(){setTimeout(loadQueue,300)})}" +
        "function loadQueue(){fetch('/api/queue').then(function(r){return r.json()}).then(function(d){var L=el('ql');L.innerHTML='';if(!d.length){L.innerHTML='<div class=row>还没点歌</div>';return}" +
        "for(var i=0;i<d.length;i++){var it=d[i];var row=document.createElement('div');row.className='row';var sp=document.createElement('div');sp.className='t'+(it.cur?' cur':'');sp.textContent=(i+1)+'. '+(it.cur?'▶ ':'')+it.t;row.appendChild(sp);" +
        "var p=document.createElement('button');p.className='p';p.textContent='播放';p.onclick=(function(x){return function(){qPlay(x)}})(it.i);row.appendChild(p);" +
        "var x=document.createElement('button');x.textContent='删除';x.onclick=(function(y){return function(){qDel(y)}})(it.i);row.appendChild(x);L.appendChild(row)}}).catch(function(){})}" +
        "function toggleQueue(){qOpen=!qOpen;el('panel').style.display=qOpen?'block':'none';if(qOpen)loadQueue()}" +
        "function poll(){fetch('/api/now').then(function(r){return r.json()}).then(function(d){el('nowt').textContent='▶ '+d.cur+'    已点 '+d.n+' 首';if(qOpen)loadQueue()}).catch(function(){})}" +
        "setInterval(poll,4000);poll();showOnline();" +
        "</script></body></html>";
}
