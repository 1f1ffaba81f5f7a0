/*
 * Dispatches each request on the OA port by matching its method and path against a table of
 * regular-expression routes, tried in the order the constructor added them. The chosen handler
 * runs while holding this object's lock, so the per-user chat marks, pins, QR codes, captchas,
 * uploaded files and clock-in lists, all kept only in memory, need no other guard. A handler's
 * result is wrapped in the envelope unless it is already raw bytes; a Fail becomes its own code
 * and message, and any other exception becomes code 500. Collect ids are not stored: each chat
 * call rebuilds the message list from the store's relayed records, numbering them by position and
 * dropping retracted fingerprints, and the read and delete marks are compared against those
 * positions.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Part of the server stand-in (the app's OA backend cannot be had here): the OA API that the
 * app's ImApi and OaApi call, on the store the IM server fills. Chat sessions, history, read flags,
 * pins, deletes and retracts work on the messages the IM server relayed; group notices, the app
 * version list, the current user (by the Authorization token), QR login (waiting, scanned,
 * confirmed), password change with the captcha image it issued, attendance (clock-in and clock-out
 * records with their counts and in/out lists), free clock-in, field sign-in with uploaded photos and
 * file upload work on the seeded OA data. The same server answers the map calls (Tianditu's place
 * search and reverse geocoding, under /tdt, over the seeded places by distance); a second port
 * answers the client-IP call. Replies use the app's envelope {code, msg, data}: 200 success, 600
 * invalid token; the map, image and file calls answer in their own form. The versions' packages
 * (their surl) are served from a folder beside the seed file.
 */
public class OaHttp extends Web {
    interface Route {
        Object handle(Call c) throws Exception;
    }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final long QR_LIFETIME_MS = 5 * 60 * 1000;
    /** The role of the BPM administrators, to whom the app shows its admin jobs. */
    private static final String BPM_ADMIN_ROLE = "573892423470588677";

    private final Store store;
    /** The app versions' packages (their surl /api/file/app/<name>). */
    private final Path packages;
    private final List<Object[]> routes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    // Chat state per user: read marks and deletes (conversation -> last collect id), pins.
    private final Map<String, Map<String, Integer>> readMarks = new HashMap<>();
    private final Map<String, Map<String, Integer>> deleted = new HashMap<>();
    private final Map<String, Set<String>> pins = new HashMap<>();
    private final Set<String> retracted = new HashSet<>();
    // OA state.
    private final Map<String, JsonObject> qrCodes = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final List<JsonObject> clockings = new ArrayList<>();
    private final List<JsonObject> freeClockings = new ArrayList<>();
    private final List<JsonObject> outsideApplies = new ArrayList<>();
    private final Map<String, Part> files = new HashMap<>();

    public OaHttp(Store store, Path packages) {
        this.store = store;
        this.packages = packages;
        route("POST", "/api/visualdev/OnlineDev/[^/]+/List", this::versions);
        route("GET", "/api/oauth/CurrentUser", this::currentUser);
        route("POST", "/api/im/MissuUserMsgsCollect/friendMsgList", this::history);
        route("POST", "/api/im/MissuUserMsgsCollect/friendMsgListByFingerprint", this::byFingerprints);
        route("POST", "/api/im/MissuUserMsgsCollect/sessionList", this::sessions);
        route("POST", "/api/im/MissuUserMsgsCollect/msgFlag", this::markRead);
        route("POST", "/api/im/MissuUserMsgsCollect/sessionTop", this::pin);
        route("POST", "/api/im/MissuUserMsgsCollect/sessionDelete", this::deleteSession);
        route("POST", "/api/im/MissuUserMsgsCollect/retractMessage", this::retract);
        route("GET", "/api/im/GroupNotice/(\\d+)", this::notice);
        route("POST", "/api/im/GroupNotice/getNoticeList", this::notices);
        route("POST", "/api/im/GroupNotice", this::saveNotice);
        route("GET", "/api/im/ScanCode/qrcode", this::qrCreate);
        route("GET", "/api/im/ScanCode/qrcode_scan", this::qrScan);
        route("GET", "/api/im/ScanCode/qrcode_confirm", this::qrConfirm);
        route("GET", "/api/im/ScanCode/qrcode_status", this::qrStatus);
        route("GET", "/api/file/ImageCode/([^/]+)", this::captcha);
        route("POST", "/api/permission/Users/Current/Actions/ModifyPassword", this::modifyPassword);
        route("GET", "/api/oa/ClockingGroup/([^/]+)/app", this::clockingGroup);
        route("POST", "/api/oa/ClockingGroup/network_list", this::networks);
        route("POST", "/api/oa/ClockingGroup/clocking_count", this::clockingCount);
        route("GET", "/api/oa/ClockingGroup/clocking_inOut_list", this::inOutList);
        route("POST", "/api/oa/ClockingGroup/clocking_in", c -> clock(c, true));
        route("POST", "/api/oa/ClockingGroup/clocking_out", c -> clock(c, false));
        route("POST", "/api/oa/clockingFree/list", this::freeList);
        route("POST", "/api/oa/clockingFree/clocking", this::freeClock);
        route("GET", "/api/system/DictionaryData/([^/]+)/Data/Selector", this::dictionary);
        route("GET", "/api/oa/Outsideapply/tripapplyList", c -> ownApplies(c, "tripApplies"));
        route("GET", "/api/oa/Outsideapply/onsiteapplyList", c -> ownApplies(c, "onsiteApplies"));
        route("POST", "/api/oa/Outsideapply/outList", c -> ownApplies(c, "outApplies"));
        route("POST", "/api/file/upload/uploadFile", this::upload);
        route("POST", "/api/oa/Outsideapply", this::outsideApply);
        route("POST", "/api/oa/Outsideapply/clock", this::outsideClock);
        route("GET", "/api/file/oa/([^/]+)", this::file);
        route("GET", "/api/file/app/([^/]+)", this::appPackage);
        route("GET", "/tdt/v2/search", this::searchPoi);
        route("GET", "/tdt/geocoder", this::reverseGeocode);
    }

    /** Serves the OA API (and the map calls) on one server, the client-IP call on the other. */
    public void register(HttpServer oa, HttpServer clientIp) {
        oa.createContext("/", this::serve);
        clientIp.createContext("/getClientIp", ex -> send(ex, new Raw(200, "text/plain; charset=utf-8",
                ex.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.UTF_8))));
    }

    private void route(String method, String path, Route r) {
        routes.add(new Object[]{method, Pattern.compile(path), r});
    }

    private void serve(HttpExchange ex) throws IOException {
        Object reply;
        try {
            Call c = new Call(ex);
            Route found = null;
            for (Object[] r : routes) {
                Matcher m = ((Pattern) r[1]).matcher(c.path);
                if (r[0].equals(ex.getRequestMethod()) && m.matches()) {
                    c.match = m;
                    found = (Route) r[2];
                    break;
                }
            }
            if (found == null) {
                send(ex, new Raw(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)));
                return;
            }
            Object data;
            synchronized (this) {
                data = found.handle(c);
            }
            reply = data instanceof Raw ? data : envelope(200, c.msg, data);
        } catch (Fail f) {
            reply = envelope(f.code, f.getMessage(), null);
        } catch (Exception e) {
            reply = envelope(500, String.valueOf(e), null);
        }
        send(ex, reply instanceof Raw ? (Raw) reply : Raw.json(reply));
    }

    private static JsonObject envelope(int code, String msg, Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.add("data", GSON.toJsonTree(data));
        return o;
    }

    /** The caller (by its Authorization token), or the invalid-token failure. */
    private JsonObject user(Call c) {
        JsonObject u = store.userByToken(c.header("Authorization"));
        if (u == null)
            throw new Fail(600, "token无效，请重新登录");
        return u;
    }

    private static String uid(JsonObject user) {
        return user.get("user_uid").getAsString();
    }

    private JsonArray seed(String key) {
        JsonElement e = store.seed.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private String nickname(String uid) {
        JsonObject u = store.rosterEntry(uid);
        return u == null ? null : str(u, "nickname");
    }

    // ---- app version list and the current user ----

    private Object versions(Call c) {
        Set<String> types = new HashSet<>();
        String queryJson = c.param("queryJson");
        if (!blank(queryJson)) {
            JsonElement ntype = JsonParser.parseString(queryJson).getAsJsonObject().get("ntype");
            if (ntype != null)
                ntype.getAsJsonArray().forEach(t -> types.add(t.getAsString()));
        }
        String sidx = c.param("sidx", "F_CreatorTime");
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : seed("appVersions")) {
            JsonObject v = e.getAsJsonObject().deepCopy();
            if ((types.isEmpty() || types.contains(str(v, "ntype"))) && !"0".equals(str(v, "nenable")))
                list.add(v);
        }
        Comparator<JsonObject> order = Comparator.comparing(v -> String.valueOf(str(v, sidx)));
        list.sort("asc".equals(c.param("sort")) ? order : order.reversed());
        int size = c.intParam("pageSize", 20), page = Math.max(1, c.intParam("currentPage", 1));
        JsonArray out = new JsonArray();
        for (JsonObject v : page(list, (page - 1) * size, size)) {
            String surl = str(v, "surl");
            if (surl != null && surl.startsWith("/"))
                v.addProperty("surl", "http://" + c.header("Host") + surl);
            out.add(v);
        }
        JsonObject data = new JsonObject();
        data.add("list", out);
        data.add("pagination", pagination(page, size, list.size()));
        return data;
    }

    private Object currentUser(Call c) {
        JsonObject u = user(c);
        JsonObject info = new JsonObject();
        JsonElement oa = store.seed.has("oaUsers") ? store.seed.getAsJsonObject("oaUsers").get(uid(u)) : null;
        if (oa != null)
            oa.getAsJsonObject().entrySet().forEach(e -> info.add(e.getKey(), e.getValue()));
        info.addProperty("userId", uid(u));
        info.addProperty("userAccount", str(u, "user_mail"));
        info.addProperty("userName", str(u, "nickname"));
        info.addProperty("email", str(u, "user_mail"));
        if (info.has("organizeId") && !info.has("organizeIdList")) {
            JsonArray orgs = new JsonArray();
            orgs.add(info.get("organizeId"));
            info.add("organizeIdList", orgs);
        }
        JsonObject data = new JsonObject();
        data.add("userInfo", info);
        return data;
    }

    // ---- chat sessions and history, on the messages the IM server relayed ----

    /** A relayed chat message with its collect id (its place in the store's list, from 1). */
    private static class Msg {
        int id;
        String from, to, fp;
        int typeu;
        long time;
        JsonObject body;
    }

    private List<Msg> messages() {
        List<JsonObject> records;
        synchronized (store) {
            records = new ArrayList<>(store.messages);
        }
        List<Msg> list = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            JsonObject r = records.get(i);
            Msg m = new Msg();
            m.id = i + 1;
            m.from = str(r, "from");
            m.to = str(r, "to");
            m.fp = str(r, "fp");
            m.typeu = r.get("typeu").getAsInt();
            m.time = r.get("time").getAsLong();
            try {
                m.body = JsonParser.parseString(str(r, "dataContent")).getAsJsonObject();
            } catch (RuntimeException e) {
                m.body = new JsonObject();
                m.body.addProperty("m", str(r, "dataContent"));
            }
            if (!retracted.contains(m.fp))
                list.add(m);
        }
        return list;
    }

    /** The conversation the message belongs to for the user ("u:" + the other user, "g:" + the group), or null. */
    private String conversation(Msg m, String uid) {
        if (m.typeu == 44)
            return store.members(m.to).contains(uid) ? "g:" + m.to : null;
        if (uid.equals(m.from))
            return "u:" + m.to;
        return uid.equals(m.to) ? "u:" + m.from : null;
    }

    private static String conversation(String groupId, String friendUid) {
        return blank(groupId) ? "u:" + friendUid : "g:" + groupId;
    }

    private int mark(Map<String, Map<String, Integer>> marks, String uid, String conv) {
        return marks.getOrDefault(uid, Map.of()).getOrDefault(conv, 0);
    }

    private JsonObject msgDto(Msg m) {
        JsonObject d = new JsonObject();
        d.addProperty("collectId", m.id);
        d.addProperty("srcUid", m.from);
        d.addProperty("destUid", m.to);
        d.addProperty("chatType", m.typeu == 44 ? 2 : m.typeu == 42 ? 1 : 0);
        d.addProperty("msgType", m.body.has("ty") ? m.body.get("ty").getAsInt() : 0);
        d.addProperty("msgContent", str(m.body, "m"));
        d.addProperty("msgTime2", m.time);
        d.addProperty("msgTime", TIME.format(LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(m.time), java.time.ZoneId.systemDefault())));
        d.addProperty("fingerprint", m.fp);
        d.addProperty("parentFp", str(m.body, "parentFp"));
        d.addProperty("nickname", nickname(m.from));
        JsonObject sender = store.rosterEntry(m.from);
        d.addProperty("account", sender == null ? null : str(sender, "user_mail"));
        if (!blank(str(m.body, "m2")) && m.typeu == 44)
            d.add("atList", JsonParser.parseString(str(m.body, "m2")));
        for (String q : new String[]{"quote_fp", "quote_sender_uid", "quote_sender_nick", "quote_content", "quote_type", "quote_status"})
            if (m.body.has(q))
                d.addProperty(q, str(m.body, q));
        // Read by: the friend, or the group's other members, whose read mark has passed it.
        int readers = 0;
        if (m.typeu == 44) {
            for (String member : store.members(m.to))
                if (!member.equals(m.from) && mark(readMarks, member, "g:" + m.to) >= m.id)
                    readers++;
        } else if (mark(readMarks, m.to, "u:" + m.from) >= m.id) {
            readers = 1;
        }
        d.addProperty("msgReadNum", readers);
        return d;
    }

    private Object history(Call c) {
        String luid = c.param("luid", uid(user(c)));
        String conv = conversation(c.param("gid"), c.param("ruid"));
        String msgType = c.param("msgType"), text = c.param("msgContent"), fp = c.param("fingerprint");
        List<Msg> list = new ArrayList<>();
        int anchor = c.intParam("lastCollectId", 0);
        for (Msg m : messages()) {
            if (!conv.equals(conversation(m, luid)))
                continue;
            if (fp != null && fp.equals(m.fp))
                anchor = m.id;
            if (!blank(msgType) && !msgType.equals(str(m.body, "ty")))
                continue;
            if (!blank(text) && (str(m.body, "m") == null || !str(m.body, "m").contains(text)))
                continue;
            list.add(m);
        }
        int size = c.intParam("pageSize", 20), from = anchor;
        List<Msg> page = new ArrayList<>();
        if (!"0".equals(c.param("orderby"))) {
            // Older than the anchor, newest first.
            for (int i = list.size() - 1; i >= 0 && page.size() < size; i--)
                if (from == 0 || list.get(i).id < from)
                    page.add(list.get(i));
        } else if (from == 0) {
            page.addAll(list.subList(Math.max(0, list.size() - size), list.size()));
        } else {
            // Newer than the anchor, oldest first; a highlight load (loadType 2) starts at the anchor.
            boolean withAnchor = c.intParam("loadType", 0) == 2;
            for (Msg m : list)
                if ((m.id > from || withAnchor && m.id == from) && page.size() < size)
                    page.add(m);
        }
        JsonArray out = new JsonArray();
        page.forEach(m -> out.add(msgDto(m)));
        return out;
    }

    private Object byFingerprints(Call c) {
        String luid = uid(user(c));
        Map<String, Msg> byFp = new HashMap<>();
        for (Msg m : messages())
            byFp.put(m.fp, m);
        JsonArray out = new JsonArray();
        JsonElement fps = c.body.get("fingerprintList");
        if (fps != null && fps.isJsonArray())
            for (JsonElement fp : fps.getAsJsonArray()) {
                Msg m = byFp.get(fp.getAsString());
                if (m != null && (conversation(m, luid) != null || m.typeu == 44))
                    out.add(msgDto(m));
            }
        return out;
    }

    private Object sessions(Call c) {
        String uid = uid(user(c));
        Map<String, List<Msg>> convs = new LinkedHashMap<>();
        for (Msg m : messages()) {
            String conv = conversation(m, uid);
            if (conv != null)
                convs.computeIfAbsent(conv, k -> new ArrayList<>()).add(m);
        }
        List<JsonObject> list = new ArrayList<>();
        for (Map.Entry<String, List<Msg>> e : convs.entrySet()) {
            String conv = e.getKey();
            List<Msg> msgs = e.getValue();
            Msg last = msgs.get(msgs.size() - 1);
            if (mark(deleted, uid, conv) >= last.id)
                continue;
            JsonObject s = msgDto(last);
            int unread = 0, atId = 0;
            for (Msg m : msgs)
                if (!m.from.equals(uid) && m.id > mark(readMarks, uid, conv)) {
                    unread++;
                    if (m.typeu == 44 && str(m.body, "m2") != null && str(m.body, "m2").contains("\"" + uid + "\""))
                        atId = m.id;
                }
            String other = conv.substring(2);
            if (conv.startsWith("g:")) {
                s.addProperty("gid", other);
                JsonObject g = store.groups.get(other);
                s.addProperty("gname", g == null ? null : str(g, "g_name"));
            } else {
                s.addProperty("fid", other);
                s.addProperty("remark", nickname(other));
                s.addProperty("isFriends", store.friendsOf(uid).contains(other) ? 1 : 0);
            }
            s.addProperty("flagNum", unread);
            s.addProperty("atCollectId", atId);
            s.addProperty("isTop", pins.getOrDefault(uid, Set.of()).contains(conv) ? 1 : 0);
            list.add(s);
        }
        list.sort(Comparator.comparing((JsonObject s) -> s.get("isTop").getAsInt())
                .thenComparing(s -> s.get("msgTime2").getAsLong()).reversed());
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return out;
    }

    /** The last collect id of the user's conversation (0 when it has none). */
    private int lastId(String uid, String conv) {
        int last = 0;
        for (Msg m : messages())
            if (conv.equals(conversation(m, uid)))
                last = m.id;
        return last;
    }

    private Object markRead(Call c) {
        String uid = uid(user(c));
        String conv = conversation(c.param("groupId"), c.param("friendUserUid"));
        readMarks.computeIfAbsent(uid, k -> new HashMap<>()).put(conv, lastId(uid, conv));
        return null;
    }

    private Object pin(Call c) {
        String uid = uid(user(c));
        String conv = conversation(c.param("groupId"), c.param("friendUserUid"));
        Set<String> mine = pins.computeIfAbsent(uid, k -> new HashSet<>());
        if (c.intParam("type", 0) == 1)
            mine.add(conv);
        else
            mine.remove(conv);
        return null;
    }

    private Object deleteSession(Call c) {
        String uid = uid(user(c));
        String conv = conversation(c.param("groupId"), c.param("friendUserUid"));
        deleted.computeIfAbsent(uid, k -> new HashMap<>()).put(conv, lastId(uid, conv));
        return null;
    }

    private Object retract(Call c) {
        JsonObject u = user(c);
        String uid = uid(u);
        // An administrator (the BPM admin role) may retract any message.
        boolean admin = u.has("roleIds") && u.getAsJsonArray("roleIds").contains(new JsonPrimitive(BPM_ADMIN_ROLE));
        String fp = c.param("fp");
        for (Msg m : messages())
            if (fp != null && fp.equals(m.fp)) {
                JsonObject g = m.typeu == 44 ? store.groups.get(m.to) : null;
                if (!admin && !m.from.equals(uid) && (g == null || !uid.equals(str(g, "g_owner_user_uid"))))
                    throw new Fail(400, "无权撤回该消息");
                retracted.add(fp);
                return null;
            }
        throw new Fail(400, "消息不存在");
    }

    // ---- group notices ----

    private JsonObject noticeDto(JsonObject n) {
        JsonObject d = n.deepCopy();
        String uid = str(n, "userUid");
        d.addProperty("userName", nickname(uid));
        try {
            d.addProperty("userUid", Long.parseLong(uid));
        } catch (NumberFormatException e) {
            d.remove("userUid");
        }
        return d;
    }

    private Object notice(Call c) {
        user(c);
        int id = Integer.parseInt(c.match.group(1));
        synchronized (store) {
            for (JsonObject n : store.notices)
                if (n.get("id").getAsInt() == id)
                    return noticeDto(n);
        }
        throw new Fail(400, "公告不存在");
    }

    private Object notices(Call c) {
        user(c);
        String gid = c.param("gid"), keyword = c.param("keyword");
        List<JsonObject> list = new ArrayList<>();
        synchronized (store) {
            for (JsonObject n : store.notices)
                if (String.valueOf(gid).equals(str(n, "gid"))
                        && (blank(keyword) || (str(n, "title") + str(n, "notice")).contains(keyword)))
                    list.add(noticeDto(n));
        }
        list.sort(Comparator.comparing((JsonObject n) -> n.get("isTop").getAsInt())
                .thenComparing(n -> n.get("creatortime").getAsLong()).reversed());
        int size = c.intParam("pageSize", 20), page = Math.max(0, c.intParam("currentPage", 0));
        JsonArray out = new JsonArray();
        page(list, page * size, size).forEach(out::add);
        JsonObject data = new JsonObject();
        data.add("list", out);
        data.add("pagination", pagination(page, size, list.size()));
        return data;
    }

    private Object saveNotice(Call c) {
        String uid = uid(user(c));
        String gid = c.param("gid");
        if (!store.members(gid).contains(uid))
            throw new Fail(400, "不是该群成员");
        if (blank(c.param("notice")))
            throw new Fail(400, "公告内容不能为空");
        List<String> images = new ArrayList<>();
        JsonElement imgs = c.body.get("images");
        if (imgs != null && imgs.isJsonArray())
            imgs.getAsJsonArray().forEach(i -> images.add(i.getAsString()));
        return noticeDto(store.saveNotice(gid, uid, c.param("title", ""), c.param("notice"), images, c.intParam("isTop", 0) == 1));
    }

    // ---- QR login: a code is waiting, then scanned by a user, then confirmed (or cancelled) ----

    private JsonObject qr(String uuid) {
        JsonObject q = uuid == null ? null : qrCodes.get(uuid);
        if (q != null && System.currentTimeMillis() - q.get("created").getAsLong() > QR_LIFETIME_MS)
            q.addProperty("barcodeStatus", "expired");
        return q;
    }

    private static JsonObject qrState(JsonObject q, String uuid) {
        JsonObject d = new JsonObject();
        d.addProperty("barcodeStatus", q == null ? "expired" : str(q, "barcodeStatus"));
        d.addProperty("uuid", uuid);
        return d;
    }

    private Object qrCreate(Call c) {
        String uuid = UUID.randomUUID().toString().replace("-", "");
        JsonObject q = new JsonObject();
        q.addProperty("barcodeStatus", "waiting");
        q.addProperty("created", System.currentTimeMillis());
        qrCodes.put(uuid, q);
        JsonObject d = qrState(q, uuid);
        d.addProperty("url", "http://" + c.header("Host") + "/api/im/ScanCode/qrcode_scan?uuid=" + uuid);
        return d;
    }

    private Object qrScan(Call c) {
        String uid = uid(user(c));
        String uuid = c.param("uuid");
        JsonObject q = qr(uuid);
        if (q != null && "waiting".equals(str(q, "barcodeStatus"))) {
            q.addProperty("barcodeStatus", "scanned");
            q.addProperty("uid", uid);
        }
        return qrState(q, uuid);
    }

    private Object qrConfirm(Call c) {
        String uid = uid(user(c));
        String uuid = c.param("uuid");
        JsonObject q = qr(uuid);
        if (q == null || !"scanned".equals(str(q, "barcodeStatus")) || !uid.equals(str(q, "uid")))
            throw new Fail(400, "二维码已失效，请刷新后重新扫描");
        q.addProperty("barcodeStatus", c.intParam("scan", 0) == 1 ? "confirmed" : "cancelled");
        return qrState(q, uuid);
    }

    /** The web page's poll: the code's state, and the user's token once confirmed. */
    private Object qrStatus(Call c) {
        String uuid = c.param("uuid");
        JsonObject q = qr(uuid);
        JsonObject d = qrState(q, uuid);
        if (q != null && "confirmed".equals(str(q, "barcodeStatus")))
            d.addProperty("token", str(store.users.get(str(q, "uid")), "token"));
        return d;
    }

    // ---- captcha and password ----

    private Object captcha(Call c) throws IOException {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++)
            code.append(chars.charAt(random.nextInt(chars.length())));
        captchas.put(c.match.group(1), code.toString());
        System.out.println("captcha " + c.match.group(1) + ": " + code);
        BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 100, 40);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
        for (int i = 0; i < 4; i++) {
            g.setColor(new Color(random.nextInt(150), random.nextInt(150), random.nextInt(150)));
            g.drawString(String.valueOf(code.charAt(i)), 8 + i * 22, 30 + random.nextInt(6) - 3);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return new Raw(200, "image/png", png.toByteArray());
    }

    private Object modifyPassword(Call c) {
        String uid = uid(user(c));
        String expected = captchas.remove(c.param("timestamp", ""));
        if (expected == null || !expected.equalsIgnoreCase(c.param("code", "")))
            throw new Fail(400, "验证码错误");
        if (!store.passwordMatches(uid, c.param("oldPassword")))
            throw new Fail(400, "原密码错误");
        if (blank(c.param("password")))
            throw new Fail(400, "新密码不能为空");
        store.setPasswordMd5(uid, c.param("password"));
        c.msg = "修改成功";
        return null;
    }

    // ---- attendance ----

    private JsonObject groupOf(String uid) {
        for (JsonElement g : seed("clockingGroups"))
            for (JsonElement m : g.getAsJsonObject().getAsJsonArray("members"))
                if (m.getAsString().equals(uid))
                    return g.getAsJsonObject();
        return null;
    }

    private JsonObject groupById(String id) {
        for (JsonElement g : seed("clockingGroups"))
            if (g.getAsJsonObject().get("id").getAsString().equals(id))
                return g.getAsJsonObject();
        return null;
    }

    private Object clockingGroup(Call c) {
        user(c);
        JsonObject g = groupOf(c.match.group(1));
        if (g == null) {
            c.msg = "未加入考勤组";
            return null;
        }
        JsonObject d = g.deepCopy();
        d.remove("members");
        d.remove("networks");
        for (JsonElement l : d.getAsJsonArray("clockingLocation")) {
            l.getAsJsonObject().addProperty("groupId", str(g, "id"));
            // The range in metres travels as text (the app reads it as a string).
            if (l.getAsJsonObject().has("scope"))
                l.getAsJsonObject().addProperty("scope", l.getAsJsonObject().get("scope").getAsString());
        }
        return d;
    }

    private Object networks(Call c) {
        user(c);
        JsonObject g = groupById(c.param("groupId", ""));
        JsonArray records = new JsonArray();
        if (g != null && g.has("networks"))
            for (JsonElement n : g.getAsJsonArray("networks")) {
                JsonObject r = n.getAsJsonObject().deepCopy();
                r.addProperty("groupId", str(g, "id"));
                // The app reads the addresses as a JSON array in a string.
                r.addProperty("physicalAddress", n.getAsJsonObject().get("physicalAddress").toString());
                records.add(r);
            }
        JsonObject d = new JsonObject();
        d.add("records", records);
        d.addProperty("total", records.size());
        d.addProperty("size", records.size());
        d.addProperty("current", 1);
        d.addProperty("pages", 1);
        return d;
    }

    private static LocalDateTime parseTime(String s) {
        try {
            return LocalDateTime.parse(s, TIME);
        } catch (RuntimeException e) {
            return LocalDateTime.now().withNano(0);
        }
    }

    /** Clock-in (or out): records the time, place and network sent, rated against the group's times. */
    private Object clock(Call c, boolean in) {
        String uid = uid(user(c));
        JsonObject g = blank(c.param("groupId")) ? groupOf(uid) : groupById(c.param("groupId"));
        if (g == null)
            throw new Fail(400, "未加入考勤组");
        LocalDateTime time = parseTime(c.param("clockingTime"));
        int clockType = c.intParam("clockType", 0);
        // In: 1 morning (office time), 0 afternoon (break end). Out: 0 noon (break start), 1 evening (after time).
        String rule = str(g, in ? (clockType == 1 ? "officeTime" : "breakOvertime") : (clockType == 0 ? "breakStartime" : "afterTime"));
        long minutes = java.time.Duration.between(LocalTime.parse(rule), time.toLocalTime().withSecond(0)).toMinutes();
        boolean abnormal = in ? minutes > 0 : minutes < 0;
        String date = time.toLocalDate().toString();
        JsonObject old = null;
        for (JsonObject r : clockings)
            if (str(r, "userId").equals(uid) && str(r, "clockingDate").equals(date)
                    && str(r, "io").equals(in ? "in" : "out") && r.get("clockType").getAsInt() == clockType)
                old = r;
        if (old != null && in)
            throw new Fail(400, "该时段已打卡");
        // A later clock-out replaces the earlier one.
        clockings.remove(old);
        JsonObject r = new JsonObject();
        r.addProperty("id", UUID.randomUUID().toString());
        r.addProperty("groupId", str(g, "id"));
        r.addProperty("userId", uid);
        r.addProperty("clockingDate", date);
        r.addProperty("clockingTime", TIME.format(time));
        r.addProperty("clockingFacility", c.param("clockingFacility", "mobile"));
        r.addProperty("clockingNetwork", c.param("clockingNetwork", ""));
        r.addProperty("longitude", c.param("longitude", ""));
        r.addProperty("latitude", c.param("latitude", ""));
        r.addProperty("clockType", clockType);
        r.addProperty("io", in ? "in" : "out");
        r.addProperty("type", in ? 0 : 1);
        r.addProperty("clockStatus", abnormal ? "4" : "0");
        r.addProperty("abnormalCode", abnormal ? (in ? "late" : "early") : "");
        r.addProperty("statisticalTime", abnormal ? Math.abs(minutes) : 0);
        r.addProperty("creatortime", TIME.format(LocalDateTime.now()));
        clockings.add(r);
        return r;
    }

    private Object clockingCount(Call c) {
        String uid = c.param("userId", uid(user(c)));
        YearMonth month;
        try {
            month = YearMonth.parse(c.param("date", ""));
        } catch (RuntimeException e) {
            month = YearMonth.now();
        }
        int in = 0, out = 0;
        Set<String> daysIn = new HashSet<>();
        for (JsonObject r : clockings)
            if (str(r, "userId").equals(uid) && str(r, "clockingDate").startsWith(month.toString())) {
                // The month's late clock-ins and early clock-outs (the app shows them as 迟到 and 早退).
                if (str(r, "io").equals("in")) {
                    if ("late".equals(str(r, "abnormalCode")))
                        in++;
                    daysIn.add(str(r, "clockingDate"));
                } else if ("early".equals(str(r, "abnormalCode"))) {
                    out++;
                }
            }
        // Workdays of the month up to today without any clock-in.
        int notIn = 0;
        LocalDate today = LocalDate.now();
        for (LocalDate d = month.atDay(1); !d.isAfter(month.atEndOfMonth()) && !d.isAfter(today); d = d.plusDays(1))
            if (d.getDayOfWeek() != DayOfWeek.SATURDAY && d.getDayOfWeek() != DayOfWeek.SUNDAY && !daysIn.contains(d.toString()))
                notIn++;
        JsonObject d = new JsonObject();
        d.addProperty("notIn", notIn);
        d.addProperty("in", in);
        d.addProperty("out", out);
        return d;
    }

    private Object inOutList(Call c) {
        String uid = c.param("user_id", uid(user(c)));
        String date = c.param("time", LocalDate.now().toString());
        JsonArray in = new JsonArray(), out = new JsonArray();
        clockings.stream()
                .filter(r -> str(r, "userId").equals(uid) && str(r, "clockingDate").equals(date))
                .sorted(Comparator.comparing(r -> str(r, "clockingTime")))
                .forEach(r -> (str(r, "io").equals("in") ? in : out).add(r));
        JsonObject d = new JsonObject();
        d.add("in", in);
        d.add("out", out);
        return d;
    }

    private Object freeClock(Call c) {
        String uid = uid(user(c));
        JsonObject r = c.body.deepCopy();
        LocalDateTime time = parseTime(c.param("clockingTime"));
        JsonObject g = groupOf(uid);
        r.addProperty("id", UUID.randomUUID().toString());
        r.addProperty("userId", uid);
        r.addProperty("groupId", c.param("groupId", g == null ? "" : str(g, "id")));
        r.addProperty("clockingTime", TIME.format(time));
        r.addProperty("clockingDate", time.toLocalDate().toString());
        r.addProperty("creatortime", TIME.format(LocalDateTime.now()));
        freeClockings.add(r);
        return r;
    }

    private Object freeList(Call c) {
        String uid = uid(user(c));
        String groupId = c.param("groupId"), date = c.param("clockingDate", LocalDate.now().toString());
        JsonArray out = new JsonArray();
        freeClockings.stream()
                .filter(r -> str(r, "userId").equals(uid) && str(r, "clockingDate").equals(date)
                        && (blank(groupId) || groupId.equals(str(r, "groupId"))))
                .sorted(Comparator.comparing(r -> str(r, "clockingTime")))
                .forEach(out::add);
        return out;
    }

    // ---- field sign-in and files ----

    private Object dictionary(Call c) {
        user(c);
        JsonElement items = store.seed.has("dictionaries") ? store.seed.getAsJsonObject("dictionaries").get(c.match.group(1)) : null;
        JsonObject d = new JsonObject();
        d.add("list", items == null ? new JsonArray() : items);
        return d;
    }

    private Object ownApplies(Call c, String key) {
        String uid = uid(user(c));
        JsonArray out = new JsonArray();
        for (JsonElement a : seed(key))
            if (uid.equals(str(a.getAsJsonObject(), "userId")))
                out.add(a);
        return out;
    }

    private JsonObject saveFile(Part p, String folder) {
        String original = blank(p.filename) ? "file.jpg" : p.filename;
        String ext = original.contains(".") ? original.substring(original.lastIndexOf('.') + 1) : "jpg";
        String name = UUID.randomUUID().toString().replace("-", "") + "." + ext;
        files.put(name, p);
        JsonObject item = new JsonObject();
        item.addProperty("id", name);
        item.addProperty("filename", name);
        item.addProperty("originalFilename", original);
        item.addProperty("size", p.data.length);
        item.addProperty("ext", ext);
        item.addProperty("contentType", p.contentType);
        item.addProperty("basePath", folder);
        item.addProperty("path", folder + name);
        item.addProperty("url", "/api/file/oa/" + name);
        item.addProperty("platform", "local");
        item.addProperty("createTime", TIME.format(LocalDateTime.now()));
        return item;
    }

    private Object upload(Call c) {
        user(c);
        if (c.files.isEmpty())
            throw new Fail(400, "未上传文件");
        return saveFile(c.files.get(0), c.param("folderName", ""));
    }

    private JsonObject saveOutsideApply(String uid, JsonObject form) {
        form.addProperty("id", UUID.randomUUID().toString());
        form.addProperty("userId", uid);
        form.addProperty("creatortime", TIME.format(LocalDateTime.now()));
        outsideApplies.add(form);
        return form;
    }

    private Object outsideApply(Call c) {
        String uid = uid(user(c));
        if (blank(c.param("signAddress")))
            throw new Fail(400, "签到地点不能为空");
        return saveOutsideApply(uid, c.body.deepCopy());
    }

    /** Field sign-in with its photos: the form (when sent) and the photos are kept together. */
    private Object outsideClock(Call c) {
        String uid = uid(user(c));
        String formJson = c.param("outsideapplyFormJson");
        JsonObject form = blank(formJson) ? new JsonObject() : JsonParser.parseString(formJson).getAsJsonObject();
        JsonArray photos = new JsonArray();
        for (Part p : c.files)
            photos.add(saveFile(p, c.param("folderName", "")));
        if (photos.size() == 0)
            throw new Fail(400, "请上传打卡照片");
        form.add("attachment", photos);
        return saveOutsideApply(uid, form);
    }

    private Object file(Call c) {
        Part p = files.get(c.match.group(1));
        return p == null ? new Raw(404, "text/plain", new byte[0]) : new Raw(200, p.contentType, p.data);
    }

    private Object appPackage(Call c) throws IOException {
        Path file = packages.resolve(c.match.group(1)).normalize();
        if (!file.startsWith(packages) || !Files.isRegularFile(file))
            return new Raw(404, "text/plain", new byte[0]);
        return new Raw(200, "application/octet-stream", Files.readAllBytes(file));
    }

    // ---- map: Tianditu's place search and reverse geocoding over the seeded places ----

    /** Metres between two "lon,lat" points (haversine). */
    private static double distance(String a, String b) {
        String[] p = a.split(","), q = b.split(",");
        double lon1 = Math.toRadians(Double.parseDouble(p[0].trim())), lat1 = Math.toRadians(Double.parseDouble(p[1].trim()));
        double lon2 = Math.toRadians(Double.parseDouble(q[0].trim())), lat2 = Math.toRadians(Double.parseDouble(q[1].trim()));
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lon2 - lon1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private Object searchPoi(Call c) {
        JsonObject q = JsonParser.parseString(c.param("postStr", "{}")).getAsJsonObject();
        String keyWord = str(q, "keyWord"), point = str(q, "pointLonlat");
        double radius = q.has("queryRadius") ? q.get("queryRadius").getAsDouble() : Double.MAX_VALUE;
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : seed("places")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            String text = str(p, "name") + " " + str(p, "address") + " " + str(p, "typeName");
            if (!blank(keyWord) && !text.contains(keyWord))
                continue;
            if (!blank(point)) {
                double d = distance(point, str(p, "lonlat"));
                if (d > radius)
                    continue;
                p.addProperty("meters", d);
                p.addProperty("distance", d < 1000 ? Math.round(d) + "m" : String.format("%.1fkm", d / 1000));
            }
            found.add(p);
        }
        found.sort(Comparator.comparingDouble(p -> p.has("meters") ? p.get("meters").getAsDouble() : 0));
        JsonArray pois = new JsonArray();
        for (JsonObject p : page(found, q.has("start") ? q.get("start").getAsInt() : 0, q.has("count") ? q.get("count").getAsInt() : 10)) {
            p.remove("meters");
            pois.add(p);
        }
        JsonObject status = new JsonObject();
        status.addProperty("infocode", 1000);
        status.addProperty("cndesc", "服务正常");
        JsonObject r = new JsonObject();
        r.addProperty("resultType", 1);
        r.addProperty("count", String.valueOf(found.size()));
        r.addProperty("keyWord", keyWord);
        r.add("pois", pois);
        r.add("status", status);
        return Raw.json(r);
    }

    private Object reverseGeocode(Call c) {
        JsonObject q = JsonParser.parseString(c.param("postStr", "{}")).getAsJsonObject();
        String point = str(q, "lon") + "," + str(q, "lat");
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonElement e : seed("places")) {
            double d = distance(point, str(e.getAsJsonObject(), "lonlat"));
            if (d < best) {
                best = d;
                nearest = e.getAsJsonObject();
            }
        }
        JsonObject r = new JsonObject();
        if (nearest == null) {
            r.addProperty("status", "404");
            r.addProperty("msg", "无结果");
            return Raw.json(r);
        }
        JsonObject location = new JsonObject();
        location.addProperty("lon", q.get("lon").getAsDouble());
        location.addProperty("lat", q.get("lat").getAsDouble());
        JsonObject component = new JsonObject();
        component.addProperty("address", str(nearest, "address"));
        component.addProperty("address_distance", Math.round(best));
        component.addProperty("poi", str(nearest, "name"));
        component.addProperty("poi_distance", String.valueOf(Math.round(best)));
        component.addProperty("province", str(nearest, "province"));
        component.addProperty("city", str(nearest, "city"));
        component.addProperty("county", str(nearest, "county"));
        component.addProperty("city_code", str(nearest, "cityCode"));
        JsonObject result = new JsonObject();
        result.addProperty("formatted_address", str(nearest, "province") + str(nearest, "city") + str(nearest, "county") + str(nearest, "address") + str(nearest, "name"));
        result.add("location", location);
        result.add("addressComponent", component);
        r.add("result", result);
        r.addProperty("msg", "ok");
        r.addProperty("status", "0");
        return Raw.json(r);
    }

    // ---- paging ----

    private static <T> List<T> page(List<T> list, int from, int size) {
        return from >= list.size() || from < 0 ? new ArrayList<>() : list.subList(from, Math.min(list.size(), from + size));
    }

    private static JsonObject pagination(int page, int size, int total) {
        JsonObject p = new JsonObject();
        p.addProperty("currentPage", page);
        p.addProperty("pageSize", size);
        p.addProperty("total", total);
        return p;
    }
}
