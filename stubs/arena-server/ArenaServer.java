/*
 * ArenaServer: stands in for the game community's server (PribeNex), which can't be had.
 * It serves the arena of ForumArenaScreen through src/main/java/PribeNex/PribeNex.java.
 * Not part of the game: a single-file program with no dependencies, run as
 *
 *     java stubs/arena-server/ArenaServer.java [port]        (port 8077 when not given)
 *
 * It listens on 127.0.0.1 only, keeps its players in memory (lost when it stops) and
 * computes every answer from the requests it got. Nothing is canned: a fresh server has
 * no players.
 *
 * Wire format (the same comment heads PribeNex):
 *   request: GET or POST to any path; the parameters are read from the query and from the
 *            body, as application/x-www-form-urlencoded in UTF-8 (Content-Type is not needed).
 *            Each carries op=OP and user=ID (who asks), and nick=NAME when the game's JAD
 *            names the player (PribeNex-User). ID is that name, or an id the handset made
 *            once and keeps in its record store: each ID is one player.
 *   answer:  200, text/plain; charset=UTF-8, lines split by '\n':
 *            line 1 the code: "0" done, "-1" failed
 *            line 2 a message for the user (may be empty)
 *            then one record a line, fields split by '|':
 *   Every op makes the player on first sight (uid from 10001 on, nickName NAME or "玩家<uid>";
 *   a later NAME renames him).
 *   op=user                    logs in -> uid|nickName|sex|score|win|lost|status
 *                                 status 1: a challenge he started in the forum is pending
 *   op=opp                     -> uid|nickName|sex|score|dataKey|dataValue of the pending
 *                                 challenge's opponent; "-1" when none
 *   op=list&type=T&count=N&page=P
 *                              -> at most N (<= 10) rows uid|nickName|sex|score|dataKey|dataValue,
 *                                 all players by score (then uid), page P (1-based); T is ignored
 *   op=upload&score=S&opp=UID&oppScore=&kind=&key=&value=TEAM&extra=AWARDS
 *                              stores the score S (the game computes it), the team TEAM (hex,
 *                              byte 0 the beast count 1..3) and AWARDS; when UID is not 0 it is
 *                              a won fight: +1 win for him, +1 loss for UID, and UID stops
 *                              being his pending challenge. oppScore, kind and key are ignored.
 *   op=challenge&opp=UID       makes UID (who must have a team) his pending challenge
 *   Any op answers "-1" when ID is missing.
 *   dataKey is "win&lost&sex", from the server's own counts.
 *
 * Written in Java 8 syntax.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArenaServer {

    static final class Player {
        long uid;
        String nickName;
        int sex;
        int score;
        int win;
        int lost;
        String team = "";
        String awards = "";
        long pending; // uid of the opponent of the challenge he started; 0: none

        String row() {
            return uid + "|" + nickName + "|" + sex + "|" + score + "|" + win + "&" + lost + "&" + sex + "|" + team;
        }
    }

    private final Map<String, Player> byUser = new HashMap<String, Player>();
    private final Map<Long, Player> byUid = new HashMap<Long, Player>();
    private long nextUid = 10001;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8077;
        final ArenaServer arena = new ArenaServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                arena.serve(exchange);
            }
        });
        server.start();
        System.out.println("ArenaServer: listening on http://127.0.0.1:" + port + "/");
    }

    void serve(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        try {
            parse(exchange.getRequestURI().getRawQuery(), p);
            parse(new String(readAll(exchange.getRequestBody()), "UTF-8"), p);
        } catch (IllegalArgumentException e) {
            p.clear();
        }
        String reply = answer(p);
        System.out.println("ArenaServer: " + p.get("op") + " user=" + p.get("user") + " -> "
                + reply.substring(0, reply.indexOf('\n')));
        byte[] body = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static void parse(String form, Map<String, String> p) throws UnsupportedEncodingException {
        if (form == null) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    synchronized String answer(Map<String, String> p) {
        String op = value(p, "op");
        String user = value(p, "user");
        String nick = clean(value(p, "nick"));
        Player me = byUser.get(user);
        if (me == null && user.length() > 0) {
            me = new Player();
            me.uid = nextUid++;
            me.nickName = "玩家" + me.uid;
            byUser.put(user, me);
            byUid.put(me.uid, me);
        }
        if (me != null && nick.length() > 0) {
            me.nickName = nick;
        }
        if (op.equals("user") && me != null) {
            return reply("0", "", me.uid + "|" + me.nickName + "|" + me.sex + "|" + me.score + "|" + me.win + "|"
                    + me.lost + "|" + (me.pending != 0 ? 1 : 0));
        }
        if (me == null) {
            return reply("-1", "未登录", null);
        }
        if (op.equals("opp")) {
            Player opp = byUid.get(me.pending);
            return opp == null ? reply("-1", "没有未完成的挑战", null) : reply("0", "", opp.row());
        }
        if (op.equals("list")) {
            int count = Math.max(1, Math.min(10, number(p, "count", 10)));
            int page = Math.max(1, number(p, "page", 1));
            List<Player> all = new ArrayList<Player>(byUid.values());
            Collections.sort(all, new Comparator<Player>() {
                public int compare(Player a, Player b) {
                    return a.score != b.score ? (b.score > a.score ? 1 : -1) : Long.compare(a.uid, b.uid);
                }
            });
            StringBuilder rows = new StringBuilder();
            for (int i = (page - 1) * count; i < all.size() && i < page * count; i++) {
                rows.append(all.get(i).row()).append('\n');
            }
            return reply("0", "", rows.toString());
        }
        if (op.equals("upload")) {
            int score = number(p, "score", -1);
            String team = value(p, "value");
            long oppUid = number(p, "opp", 0);
            if (score < 0 || !isTeam(team)) {
                return reply("-1", "数据有误，上传失败", null);
            }
            me.score = score;
            me.team = team;
            me.awards = value(p, "extra");
            Player opp = byUid.get(oppUid);
            if (opp != null && opp != me) {
                me.win++;
                opp.lost++;
                if (me.pending == oppUid) {
                    me.pending = 0;
                }
            }
            return reply("0", "上传成功", null);
        }
        if (op.equals("challenge")) {
            Player opp = byUid.get((long) number(p, "opp", 0));
            if (opp == null || opp == me) {
                return reply("-1", "没有这个对手", null);
            }
            if (opp.team.length() == 0) {
                return reply("-1", opp.nickName + "还没有上传妖兽，无法挑战", null);
            }
            me.pending = opp.uid;
            return reply("0", "已挑战" + opp.nickName + "，返回游戏开战", null);
        }
        return reply("-1", "未知操作", null);
    }

    private static String reply(String code, String message, String records) {
        if (records == null || records.length() == 0 || records.endsWith("\n")) {
            return code + "\n" + message + "\n" + (records == null ? "" : records);
        }
        return code + "\n" + message + "\n" + records + "\n";
    }

    private static String value(Map<String, String> p, String name) {
        String s = p.get(name);
        return s == null ? "" : s.trim();
    }

    /** the parameter as an int; otherwise (missing or not a number) dflt */
    private static int number(Map<String, String> p, String name, int dflt) {
        try {
            return Integer.parseInt(value(p, name));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** no '|' or line breaks, which would break a record */
    private static String clean(String s) {
        return s.replace('|', ' ').replace('\r', ' ').replace('\n', ' ');
    }

    /** a team as the game writes it: hex, byte 0 the beast count 1..3 */
    private static boolean isTeam(String hex) {
        if (hex.length() < 2 || hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]+")) {
            return false;
        }
        int count = Integer.parseInt(hex.substring(0, 2), 16);
        return count >= 1 && count <= 3;
    }
}
