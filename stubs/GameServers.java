/*
 * STAND-IN for the game's online servers (the router, the scores server and the game server),
 * which are not rebuilt. It lets the program's own online code run: the program reaches it
 * through the JVM's HTTP proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so
 * every request arrives as "GET http://host/path?query HTTP/1.1". Replies are computed from
 * what the program sends and kept in memory while it runs, in the body format that
 * ServerRequestThread parses: "N|" an integer, "text~" a line, base64 + "^" an image.
 *
 * Run: java stubs/GameServers.java PORT   (listens on 127.0.0.1 only)
 */

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class GameServers {

    static final String GAME_PREFIX = "http://game.server.example/play?";
    static final int ROUND = 500;
    static final int[] SPEEDS = {0, 2, 4, 8, 12, 18, 24};
    static final int[] DIR_X = {1, 1, 0, -1, -1, -1, 0, 1};
    static final int[] DIR_Y = {0, 1, 1, 1, 0, -1, -1, -1};
    // a 480x480 map: obstacles (x, y), one camouflage field (x, y), one base (x, y, team)
    static final int[][] WALLS = {{96, 96}, {352, 96}, {96, 352}, {352, 352}};
    static final int[] CAMOUFLAGE = {224, 64};
    static final int[] BASE = {220, 220, 0};

    static class Player {
        String user;
        int power, mod, mine, x, y, heading, speed, thrust, chatsSeen;
    }

    static class Game {
        String heading, description;
        List<Player> players = new ArrayList<>();
        List<String> chats = new ArrayList<>();

        Game(String heading, String description) {
            this.heading = heading;
            this.description = description;
        }
    }

    static final Map<String, Game> games = new LinkedHashMap<>();
    static final Map<String, String> sessions = new HashMap<>();          // session id -> user
    static final Map<String, Player> players = new HashMap<>();         // session + game -> player
    static final Map<String, long[]> totals = new LinkedHashMap<>();    // user -> games .. seconds
    static int nextSession = 1;

    public static void main(String[] args) throws Exception {
        games.put("g1", new Game("Deathmatch", "Open arena, all against all"));
        games.put("g2", new Game("Deathmatch", "Small arena, fast rounds"));
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("listening on 127.0.0.1:" + server.getLocalPort());
        while (true) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                String line = in.readLine();
                for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                    // the headers are not needed
                }
                String body;
                try {
                    body = handle(line.split(" ")[1]);
                } catch (RuntimeException e) {
                    System.out.println("bad request " + line + ": " + e);
                    body = "9|Bad request.~";
                }
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static synchronized String handle(String url) throws Exception {
        String host = url.replaceFirst("^http://", "").replaceFirst("/.*", "");
        String path = url.substring(url.indexOf(host) + host.length()).replaceFirst("\\?.*", "");
        String query = url.indexOf('?') < 0 ? "" : url.substring(url.indexOf('?') + 1);
        String action = path.substring(path.lastIndexOf('/') + 1);
        if (url.startsWith(GAME_PREFIX)) {
            Map<String, String> p = params(query.substring(0, query.indexOf("c=")));
            String code = query.substring(query.indexOf("c=") + 2);
            System.out.println(host + " game " + p + " code " + (code.startsWith("4|") ? "4|" + decode(code.substring(2)) : code));
            return game(p.get("s"), p.get("g"), code);
        }
        Map<String, String> p = params(decode(query));
        System.out.println(host + " " + action + " " + p);
        switch (action) {
            case "auth": return auth(p);
            case "select": return select(p);
            case "u": return upload(p);
            case "getScores": return scores(p);
            default: return "404|Unknown request~";
        }
    }

    static String auth(Map<String, String> p) {
        String user = p.getOrDefault("u", "");
        if (user.isEmpty() || p.getOrDefault("pw", "").isEmpty()) {
            return "2|Enter your user id and password in Options.~";
        }
        String pickup = p.getOrDefault("pu", "-");
        if (!pickup.isEmpty() && !pickup.equals("-")) {
            games.putIfAbsent("p" + Integer.toHexString(pickup.hashCode()), new Game("Pickup", "With " + pickup));
        }
        String session = "S" + nextSession++;
        sessions.put(session, user);
        Map<String, List<String>> groups = new LinkedHashMap<>();
        for (Map.Entry<String, Game> e : games.entrySet()) {
            groups.computeIfAbsent(e.getValue().heading, h -> new ArrayList<>()).add(e.getKey());
        }
        StringBuilder ints = new StringBuilder("0|");
        StringBuilder lines = new StringBuilder("P" + Integer.toHexString(user.hashCode()) + "~" + session + "~");
        for (Map.Entry<String, List<String>> group : groups.entrySet()) {
            ints.append(group.getValue().size()).append('|');
            lines.append(group.getKey()).append('~');
            for (String id : group.getValue()) {
                Game g = games.get(id);
                lines.append(id).append('~').append(g.description + ", " + g.players.size() + " playing").append('~');
            }
        }
        return ints.toString() + lines;
    }

    static String select(Map<String, String> p) {
        String session = p.getOrDefault("SessionID", "");
        String id = p.getOrDefault("GameID", "");
        if (!sessions.containsKey(session)) {
            return "3|Your session has ended. Enter the arena again.~";
        }
        if (!games.containsKey(id)) {
            return "4|That game is no longer open.~";
        }
        return "0|" + GAME_PREFIX + "s=" + session + "&g=" + id + "&c=~";
    }

    static String game(String session, String id, String code) {
        Game game = games.get(id);
        if (game == null || !sessions.containsKey(session)) {
            return "5|Not in this game.~";
        }
        String[] f = code.split("[|~]");
        Player me = players.get(session + id);
        switch (f[0]) {
            case "0": {
                if (me == null) {
                    me = new Player();
                    me.user = sessions.get(session);
                    players.put(session + id, me);
                    game.players.add(me);
                }
                me.power = Integer.parseInt(f[1]);
                me.mod = Integer.parseInt(f[2]);
                me.mine = Integer.parseInt(f[3]);
                me.chatsSeen = game.chats.size();
                StringBuilder b = new StringBuilder();
                ints(b, 0, me.power == 2 ? 5 : 4, 2, health(me), me.power == 0 ? 12 : 8, me.power == 0 ? 8 : 4, me.mod == 1 ? 2 : 1,
                        ROUND, 8, 0, 16, 16, 0, 480, 480, WALLS.length, 1, 1);
                for (int[] w : WALLS) {
                    ints(b, w);
                }
                ints(b, CAMOUFLAGE);
                ints(b, BASE);
                return b.toString();
            }
            case "1":
                if (me == null) {
                    return "6|Join the game first.~";
                }
                place(me);
                return state(game, me, 1);
            case "2":
                if (me == null) {
                    return "6|Join the game first.~";
                }
                int thrust = Integer.parseInt(f[2]);
                me.speed = thrust == 999 ? 0 : Math.max(0, Math.min(me.power == 2 ? 5 : 4, me.speed + thrust));
                me.thrust = thrust == 999 ? -1 : thrust;
                me.heading = (me.heading + Integer.parseInt(f[3]) + 8) % 8;
                return state(game, me, Integer.parseInt(f[1]));
            case "3":
                game.players.remove(me);
                players.remove(session + id);
                return "0|";
            case "4":
                game.chats.add(decode(f[1]));
                return "";
            default:
                return "7|Unknown game request.~";
        }
    }

    static int health(Player p) {
        return p.power == 1 ? 150 : 100;
    }

    // a free place: away from the obstacles and the base
    static void place(Player me) {
        do {
            me.x = (int) (Math.random() * 456);
            me.y = (int) (Math.random() * 456);
        } while (near(me, WALLS[0]) || near(me, WALLS[1]) || near(me, WALLS[2]) || near(me, WALLS[3]) || near(me, BASE));
        me.heading = 0;
        me.speed = 0;
        me.thrust = 0;
    }

    static boolean near(Player me, int[] o) {
        return Math.abs(me.x - o[0]) < 56 && Math.abs(me.y - o[1]) < 56;
    }

    // the next state, in parseGameState's sections, each closed by 999
    static String state(Game game, Player me, int turn) {
        StringBuilder b = new StringBuilder();
        ints(b, 0, turn, ROUND, 1, game.players.indexOf(me), 0, 0, 0, 1, me.power == 0 ? 12 : 8, me.power == 0 ? 8 : 4, me.mod == 1 ? 2 : 1, -1, 999);
        ints(b, game.players.size());
        for (Player p : game.players) {
            int v = SPEEDS[p.speed];
            ints(b, game.players.indexOf(p) == 0 ? 0 : 1, 1, p.power, p.mine, p.mod, p.x, p.y, p.heading, v * DIR_X[p.heading], v * DIR_Y[p.heading],
                    p.thrust, health(p), 0, 0, 0, 0, 0, -1, 0);
        }
        // the player's ship moves by its speed along its heading over the round
        me.x = (me.x + SPEEDS[me.speed] * DIR_X[me.heading] * ROUND / 1000 + 480) % 480;
        me.y = (me.y + SPEEDS[me.speed] * DIR_Y[me.heading] * ROUND / 1000 + 480) % 480;
        me.thrust = 0;
        ints(b, 999, 1, 100, 1, 999, 0, 999, 0, 999, 0, 999);
        String chat = me.chatsSeen < game.chats.size() ? game.chats.get(me.chatsSeen++) : null;
        ints(b, chat == null ? 0 : 1, 999, 0, 999, 0, 999);
        return chat == null ? b.toString() : b + chat + "~";
    }

    static String upload(Map<String, String> p) throws Exception {
        String user = p.containsKey("u") ? p.get("u") : "Guest" + p.getOrDefault("ID", "");
        long[] t = totals.computeIfAbsent(user, u -> new long[7]);
        String[] f = p.getOrDefault("pl", "0|8|").split("\\|");
        int counted = Integer.parseInt(f[0]);
        int width = Integer.parseInt(f[1]);
        for (int row = 2; row + width <= f.length; row += width) {
            if (Integer.parseInt(f[row]) < counted) {
                for (int i = 0; i < 7; i++) {
                    t[i] += Long.parseLong(f[row + 1 + i]);
                }
            }
        }
        BufferedImage image = new BufferedImage(Integer.parseInt(p.get("X")), Integer.parseInt(p.get("Y")), BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return "0|" + user + "~" + String.format("%08X", (user + t[1]).hashCode()) + "~" + Base64.getEncoder().encodeToString(png.toByteArray()) + "^";
    }

    static String scores(Map<String, String> p) {
        long[] t = totals.get(p.getOrDefault("u", ""));
        if (t == null) {
            return "8|No stats have been shared by this user yet.~";
        }
        int rank = 1;
        for (long[] other : totals.values()) {
            if (other[1] > t[1]) {
                rank++;
            }
        }
        return "0|" + t[0] + "|" + t[1] + "|" + rank + "|" + t[2] + "|" + t[3] + "|" + t[4] + "|" + t[5] + "|" + t[6] + "|";
    }

    static void ints(StringBuilder b, int... values) {
        for (int v : values) {
            b.append(v).append('|');
        }
    }

    static Map<String, String> params(String query) {
        Map<String, String> p = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return p;
    }

    // Undoes the request encoding: 8 token characters around base64 of the XXTEA-encrypted text.
    static String decode(String s) {
        int end = s.length() - 1;
        while (end >= 0 && s.charAt(end) == '=') {
            end--;
        }
        String token = s.substring(0, 2) + s.substring(end - 1, end + 1) + s.substring(2, 4) + s.substring(end - 3, end - 1);
        int[] v = toInts(Base64.getDecoder().decode(s.substring(4, end - 3) + s.substring(end + 1)));
        int[] k = toInts((token + "        ").getBytes(StandardCharsets.ISO_8859_1));
        int n = v.length;
        int sum = (6 + 52 / n) * 0x9e3779b9;
        int y = v[0];
        int z;
        while (sum != 0) {
            int e = sum >>> 2 & 3;
            int p;
            for (p = n - 1; p > 0; p--) {
                z = v[p - 1];
                y = v[p] -= ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) ^ ((sum ^ y) + (k[p & 3 ^ e] ^ z));
            }
            z = v[n - 1];
            y = v[0] -= ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) ^ ((sum ^ y) + (k[p & 3 ^ e] ^ z));
            sum -= 0x9e3779b9;
        }
        StringBuilder text = new StringBuilder();
        for (int i : v) {
            for (int shift = 0; shift < 32; shift += 8) {
                if ((i >>> shift & 0xff) != 0) {
                    text.append((char) (i >>> shift & 0xff));
                }
            }
        }
        return text.toString();
    }

    static int[] toInts(byte[] bytes) {
        int[] ints = new int[bytes.length / 4];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = (bytes[4 * i] & 0xff) | (bytes[4 * i + 1] & 0xff) << 8 | (bytes[4 * i + 2] & 0xff) << 16 | (bytes[4 * i + 3] & 0xff) << 24;
        }
        return ints;
    }
}
