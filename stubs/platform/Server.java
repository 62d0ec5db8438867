/*
 * STAND-IN for the game platform server ("mbox" server) that app.ui talks to; the real one can't be had.
 * Loopback only (127.0.0.1). Answers the TML markup app.ui parses (self-closing tags only, see
 * shared/analysis/mbox.md §3), doing the work from each request: accounts and sessions (login/verify/
 * logout with <cache>/<return>), a profile form whose result page shows what was submitted, a ranking
 * ordered from the stored rows, data returns as <struct> (invoke/*.m), a <redirect> when not logged in.
 * Start: java -cp target/classes platform.Server [port]   (default 8080; port 0 picks a free one)
 */
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.imageio.ImageIO;

public class Server {
    static class User {
        String uid, pwd, nick;
        int score, level, age, sex, win, lost;

        User(String uid, String pwd, String nick, int score, int level, int age, int sex, int win, int lost) {
            this.uid = uid; this.pwd = pwd; this.nick = nick; this.score = score; this.level = level;
            this.age = age; this.sex = sex; this.win = win; this.lost = lost;
        }
    }

    private final HttpServer http;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();   // _sid -> uid
    private final Map<String, String> tokens = new HashMap<>();     // uid -> verify token
    public volatile int requests;                                   // requests answered so far

    public Server(int port) throws IOException {
        addUser(new User("10001", "secret", "小虾米", 120, 3, 18, 1, 12, 5));
        addUser(new User("10002", "123456", "令狐冲", 300, 9, 25, 1, 40, 9));
        addUser(new User("10003", "abc123", "任盈盈", 260, 8, 20, 2, 33, 7));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    private void addUser(User u) {
        users.put(u.uid, u);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        Server s = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("platform stand-in listening on http://127.0.0.1:" + s.port() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        String path = ex.getRequestURI().getPath().substring(1);
        System.out.println(ex.getRequestMethod() + " /" + path + " " + p);
        String page;
        synchronized (this) {
            page = answer(path, p);
            requests++;
        }
        byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/vnd.tml; charset=UTF-8");
        ex.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            if (kv.isEmpty()) continue;
            into.put(dec(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : dec(kv.substring(eq + 1)));
        }
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** The logged-in user of this request: _uid and _sid must name a live session. */
    private User session(Map<String, String> p) {
        String uid = sessions.get(p.getOrDefault("_sid", ""));
        return uid != null && uid.equals(p.get("_uid")) ? users.get(uid) : null;
    }

    String answer(String path, Map<String, String> p) {
        User me = session(p);
        String sess = me == null ? "" : "_uid=" + me.uid + "&_sid=" + p.get("_sid");
        Tml t = new Tml();
        switch (path) {
            case "index.m":
                t.tag("a", "value", "武侠专区", "size", "1", "style", "1", "color", "16776960").br();
                t.tag("img", "id", "1", "value", png(64, 24, 0x2a6fb0), "align", "2").br();
                t.tag("a", "value", me == null ? "您还没有登录" : "欢迎, " + me.nick + " (积分 " + me.score + ")").br();
                t.tag("a", "value", "排行榜", "href", "scoreTop.m", "cache", sess).tag("blank", "pixel", "12");
                t.tag("a", "value", "在线玩家", "href", "onlineList.m", "cache", sess).br();
                t.tag("a", "value", "我的资料", "href", "profile.m", "cache", sess).tag("blank", "pixel", "12");
                t.tag("a", "value", "修改资料", "href", "form.m", "cache", sess).br();
                t.tag("partline");
                t.tag("a", "value", "帮助", "href", "help.m", "cache", sess).br();
                return t.end();
            case "help.m":
                t.tag("a", "value", "帮助", "size", "1", "style", "1").br();
                String[] help = {"上下键: 在链接之间移动, 页面随之滚动", "左右键: 在同一行的链接之间移动", "确定键: 打开链接或编辑输入框",
                        "左软键: 菜单", "  1.专区首页: 回到专区首页", "  2.刷新: 重新载入本页", "  3.前进: 历史中的下一页",
                        "  4.帮助: 本页", "  5.QQ登录 / 注销登录", "  6.返回游戏: 关闭专区", "右软键: 返回上一页, 没有上一页时退出",
                        "输入框: 原生输入或页内输入, # 切换 123/abc/ABC, * 选择符号", "密码以 * 显示, 编码后发送",
                        "登录后可修改资料, 成绩进入排行榜", "排行榜按积分从高到低排列", "在线玩家列出已登录的玩家",
                        "连接时右软键可取消, 30 秒无应答为超时", "设置 (如登录信息) 保存在手机中"};
                for (String line : help) t.tag("a", "value", line).br();
                t.tag("partline");
                t.tag("a", "value", "返回首页", "href", "index.m", "cache", sess).br();
                return t.end();
            case "loginInput.m":
                return loginForm(t).end();
            case "login.m": {
                String qq = p.get("qq");
                if (qq == null) return loginForm(t).end();
                User u = users.get(qq);
                String pwd = new String(Base64.getMimeDecoder().decode(p.getOrDefault("pwd", "")), StandardCharsets.UTF_8);
                if (u == null || !u.pwd.equals(pwd)) {
                    t.tag("return", "id", "1", "code", "1", "subCode", "0", "msg", "QQ号码或密码错误, 请重新输入!");
                    t.br().tag("a", "value", "重新登录", "href", "loginInput.m").br();
                    return t.end();
                }
                String sid = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
                String token = Integer.toString((int) (Math.random() * 900000) + 100000);
                sessions.put(sid, u.uid);
                tokens.put(u.uid, token);
                t.tag("cache", "name", "_uid", "value", u.uid).tag("cache", "name", "_sid", "value", sid);
                t.tag("cache", "name", u.uid, "value", token);
                t.tag("a", "value", "登录成功, 欢迎 " + u.nick).br();
                t.tag("a", "value", "进入专区", "href", "index.m", "cache", "_uid=" + u.uid + "&_sid=" + sid).br();
                t.tag("return", "id", "1", "code", "0", "subCode", "0", "msg", "登录成功");
                return t.end();
            }
            case "verify.m":
                if (me == null || !tokens.getOrDefault(me.uid, "-").equals(p.get(me.uid))) {
                    t.tag("return", "id", "2", "code", "1", "subCode", "0", "msg", "验证失败, 请重新登录!");
                    return t.end();
                }
                t.tag("cache", "name", "_vertifyUser", "value", me.uid);
                t.tag("cache", "name", "_lastvTime", "value", new SimpleDateFormat("yyyyMMdd").format(new Date()));
                t.tag("a", "value", "验证通过").br();
                t.tag("return", "id", "2", "code", "0", "subCode", "0", "msg", "验证通过");
                return t.end();
            case "logout.m":
                sessions.remove(p.getOrDefault("_sid", ""));
                t.tag("cache", "name", "_uid", "value", "").tag("cache", "name", "_sid", "value", "");
                t.tag("a", "value", me == null ? "您没有登录" : me.nick + " 已注销").br();
                t.tag("a", "value", "返回首页", "href", "index.m").br();
                return t.end();
            case "profile.m":
                if (me == null) {
                    t.tag("redirect", "href", "loginInput.m");
                    return t.end();
                }
                t.tag("img", "id", "1", "value", png(32, 32, 0x404040 + Math.abs(me.uid.hashCode() % 0xa0a0a0))).tag("blank", "pixel", "6");
                t.tag("a", "value", me.nick + " (QQ " + me.uid + ")", "size", "2", "style", "1").br();
                t.tag("a", "value", "积分 " + me.score + "  等级 " + me.level + "  胜 " + me.win + " 负 " + me.lost).br();
                t.tag("a", "value", "年龄 " + me.age + "  性别 " + (me.sex == 1 ? "男" : "女")).br();
                t.tag("a", "value", "修改资料", "href", "form.m", "cache", sess).tag("blank", "pixel", "12");
                t.tag("a", "value", "返回首页", "href", "index.m", "cache", sess).br();
                return t.end();
            case "scoreTop.m": {
                t.tag("a", "value", "排行榜", "size", "1", "style", "1").br();
                int n = 0;
                for (User u : ranking()) {
                    t.tag("a", "value", (++n) + ". " + u.nick + "  " + u.score, "color", me == u ? "16776960" : "").br();
                }
                t.tag("partline");
                t.tag("a", "value", "返回首页", "href", "index.m", "cache", sess).br();
                return t.end();
            }
            case "onlineList.m":
                t.tag("a", "value", "在线玩家", "size", "1", "style", "1").br();
                for (String uid : new java.util.TreeSet<>(sessions.values())) t.tag("a", "value", users.get(uid).nick + " (" + uid + ")").br();
                if (sessions.isEmpty()) t.tag("a", "value", "没有在线玩家").br();
                t.tag("a", "value", "返回首页", "href", "index.m", "cache", sess).br();
                return t.end();
            case "form.m":
                t.tag("a", "value", "修改资料", "size", "1", "style", "1").br();
                t.tag("a", "value", "昵称:").tag("input", "name", "nick", "prompt", "昵称", "len", "12", "size", "120", "imp", "0", "lv", "0").br();
                t.tag("a", "value", "积分:").tag("input", "name", "score", "prompt", "积分", "len", "6", "size", "120", "imp", "1", "lv", "1").br();
                t.tag("a", "value", "密码:").tag("input", "name", "pwd", "prompt", "密码", "len", "16", "size", "120", "imp", "2", "lv", "1").br();
                t.tag("button", "value", "提交", "href", "submit.m", "addField", "nick&score&pwd", "cache", "form=profile&" + sess).br();
                t.tag("a", "value", me == null ? "(未登录: 只显示提交的内容)" : "(用 " + me.uid + " 的密码确认)").br();
                return t.end();
            case "submit.m": {
                String nick = p.getOrDefault("nick", ""), score = p.getOrDefault("score", "");
                String pwd = new String(Base64.getMimeDecoder().decode(p.getOrDefault("pwd", "")), StandardCharsets.UTF_8);
                t.tag("a", "value", "提交的内容", "size", "1", "style", "1").br();
                t.tag("a", "value", "表单: " + p.getOrDefault("form", "")).br();
                t.tag("a", "value", "昵称: " + nick).br();
                t.tag("a", "value", "积分: " + score).br();
                t.tag("a", "value", "密码: " + pwd + " (发送为 " + p.getOrDefault("pwd", "") + ")").br();
                String result;
                if (me == null) result = "未登录, 未保存";
                else if (!me.pwd.equals(pwd)) result = "密码错误, 未保存";
                else if (!score.matches("\\d{1,6}") || nick.isEmpty()) result = "昵称或积分无效, 未保存";
                else {
                    me.nick = nick;
                    me.score = Integer.parseInt(score);
                    result = "已保存";
                }
                t.tag("a", "value", result, "color", "16776960").br();
                t.tag("a", "value", "排行榜", "href", "scoreTop.m", "cache", sess).tag("blank", "pixel", "12");
                t.tag("a", "value", "返回首页", "href", "index.m", "cache", sess).br();
                return t.end();
            }
            case "invoke/getUserInfo.m":
                if (me != null) struct(t, "7", me);
                t.tag("return", "id", "7", "code", me == null ? "1" : "0", "subCode", "0", "msg", me == null ? "未登录" : "");
                return t.end();
            case "invoke/getOppUserInfo.m": {
                User opp = null;   // the player ranked just above the user (or the top one)
                for (User u : ranking()) if (u != me && (opp == null || me != null && u.score > me.score)) opp = u;
                if (opp != null) struct(t, "8", opp);
                t.tag("return", "id", "8", "code", opp == null ? "1" : "0", "subCode", "0", "msg", "");
                return t.end();
            }
            case "invoke/getRankData.m":
                for (User u : ranking()) struct(t, "9", u);
                t.tag("return", "id", "9", "code", "0", "subCode", p.getOrDefault("_type", "0"), "msg", "");
                return t.end();
            default:
                return null;
        }
    }

    private Tml loginForm(Tml t) {
        t.tag("a", "value", "QQ登录", "size", "1", "style", "1").br();
        t.tag("a", "value", "QQ号码:").tag("input", "name", "qq", "prompt", "QQ号码", "len", "10", "size", "120", "imp", "1", "lv", "1").br();
        t.tag("a", "value", "密  码:").tag("input", "name", "pwd", "prompt", "密码", "len", "16", "size", "120", "imp", "2", "lv", "1").br();
        t.tag("button", "value", "登录", "href", "login.m", "addField", "qq&pwd").br();
        t.tag("button", "value", "登录", "href", "login.m", "addField", "qq&pwd", "lv", "1");
        t.tag("a", "value", "(测试帐号 10001 / secret)").br();
        return t;
    }

    private List<User> ranking() {
        List<User> rows = new ArrayList<>(users.values());
        rows.sort((a, b) -> b.score - a.score);
        return rows;
    }

    private static void struct(Tml t, String id, User u) {
        t.tag("struct", "id", id, "uid", u.uid, "nickName", u.nick, "score", "" + u.score, "level", "" + u.level,
                "age", "" + u.age, "sex", "" + u.sex, "win", "" + u.win, "lost", "" + u.lost, "honor", "0",
                "status", "1", "time", "" + System.currentTimeMillis() / 1000, "iType", "0", "dataKey", "", "dataValue", "");
    }

    /** A small PNG (base64) for <img value=...>: a framed colour field (shapes only: no fonts needed). */
    private static String png(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.drawRect(0, 0, w - 1, h - 1);
        g.fillOval(w / 2 - h / 4, h / 4, h / 2, h / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** TML writer: self-closing tags only, values without '"' (the client decodes no entities). */
    static class Tml {
        private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tml>\n");

        Tml tag(String name, String... kv) {
            sb.append('<').append(name);
            for (int i = 0; i < kv.length; i += 2) {
                if (!kv[i + 1].isEmpty() || name.equals("cache")) sb.append(' ').append(kv[i]).append("=\"").append(kv[i + 1].replace('"', '\'')).append('"');
            }
            sb.append("/>\n");
            return this;
        }

        Tml br() {
            return tag("br");
        }

        String end() {
            return sb.append("</tml>\n").toString();
        }
    }
}
