// Stand-in for the calls server's rooms: rooms, participants, alive checks, custom items and media
// endpoints answered with a plain SDP answer (no media flows). Every method runs with the
// CallsServer lock held.
package local.calls.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import local.calls.server.CallsServer.ApiError;
import local.calls.server.CallsServer.Frame;
import local.calls.server.CallsServer.Req;

import static local.calls.server.CallsServer.bool;
import static local.calls.server.CallsServer.need;
import static local.calls.server.CallsServer.obj;
import static local.calls.server.CallsServer.str;

final class Rooms {
    static final long ALIVE_TIMEOUT_MS = 20_000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final CallsServer server;
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private long count;
    private int port = 50000;

    Rooms(CallsServer server) {
        this.server = server;
    }

    private static final class Room {
        String id, createdBy, type, state = "open", deletedBy = "";
        long seq, createdAt, updatedAt, affectedAt;
        JsonObject custom = new JsonObject();
        final Map<String, Part> parts = new LinkedHashMap<>();
    }

    private static final class Part {
        String id, user, client, state = "entered";
        boolean audio, video;
        long lastAlive;
        final Map<String, Endpoint> endpoints = new LinkedHashMap<>();

        boolean in() {
            return !state.equals("exited");
        }

        void exit() {
            state = "exited";
            endpoints.clear();
        }
    }

    private static final class Endpoint {
        final String id = UUID.randomUUID().toString();
        final boolean send;
        String target = "";

        Endpoint(boolean send) {
            this.send = send;
        }
    }

    JsonObject route(Req r) {
        if (r.seg.length < 2 || !r.seg[1].equals("rooms")) return null;
        if (r.at("POST", "v1/rooms")) return create(r);
        if (r.at("GET", "v1/rooms")) return list(r);
        if (r.at("GET", "v1/rooms/*")) return obj("room", json(room(r.arg(0), false)));
        if (r.at("DELETE", "v1/rooms/*")) return delete(r);
        if (r.at("POST", "v1/rooms/*/participants")) return enter(r);
        if (r.at("DELETE", "v1/rooms/*/participants/*")) {
            Room rm = room(r.arg(0), false);
            Part p = part(rm, r.arg(1), true);
            if (p.in()) {
                p.exit();
                rm.updatedAt = System.currentTimeMillis();
                push(rm, p, "participant_exited", obj("participant", json(p)));
            }
            return obj("participant", json(p));
        }
        if (r.at("POST", "v1/rooms/*/participants/*/alive")) {
            part(room(r.arg(0), true), r.arg(1), false).lastAlive = System.currentTimeMillis();
            return new JsonObject();
        }
        if (r.at("PUT", "v1/rooms/*/participants/*")) return change(r);
        if (r.at("PUT", "v1/rooms/*/custom_items")) return customItems(r, true);
        if (r.at("DELETE", "v1/rooms/*/custom_items")) return customItems(r, false);
        if (r.at("GET", "v1/rooms/*/custom_items")) {
            Room rm = room(r.arg(0), false);
            return obj("custom_items", rm.custom.deepCopy(), "affected_at", rm.affectedAt);
        }
        if (r.at("POST", "v1/rooms/*/participants/*/endpoints")) return createEndpoint(r);
        if (r.at("PUT", "v1/rooms/*/participants/*/endpoints/*")) {
            Endpoint e = endpoint(r);
            return obj("endpoint_id", e.id, "sdp", answer(need(r.body, "sdp"), e.id));
        }
        if (r.at("POST", "v1/rooms/*/participants/*/endpoints/*/attach")) {
            Endpoint e = endpoint(r);
            e.target = part(room(r.arg(0), true), need(r.body, "target_participant_id"), false).id;
            return new JsonObject();
        }
        if (r.at("DELETE", "v1/rooms/*/participants/*/endpoints/*")) {
            part(room(r.arg(0), true), r.arg(1), false).endpoints.remove(endpoint(r).id);
            return new JsonObject();
        }
        return null;
    }

    private JsonObject create(Req r) {
        String type = need(r.body, "type");
        if (!type.equals("small_room_for_video") && !type.equals("large_room_for_audio_only")) {
            throw new ApiError(400100, "invalid room type: " + type);
        }
        Room rm = new Room();
        rm.id = UUID.randomUUID().toString();
        rm.seq = ++count;
        rm.type = type;
        rm.createdBy = r.user;
        rm.createdAt = rm.updatedAt = System.currentTimeMillis();
        if (r.body.has("custom_items")) CallsServer.changeItems(rm.custom, r.body, true);
        rooms.put(rm.id, rm);
        return obj("room", json(rm));
    }

    private JsonObject list(Req r) {
        int limit = CallsServer.limit(r.query);
        String token = r.query.get("token");
        long before = token == null || token.isEmpty() ? Long.MAX_VALUE : Long.parseLong(token);
        List<Room> all = new ArrayList<>(rooms.values());
        JsonArray out = new JsonArray();
        long last = 0;
        boolean more = false;
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).seq >= before) continue;
            if (out.size() == limit) {
                more = true;
                break;
            }
            out.add(json(all.get(i)));
            last = all.get(i).seq;
        }
        return obj("rooms", out, "next", more ? String.valueOf(last) : null, "has_next", more);
    }

    private JsonObject delete(Req r) {
        Room rm = room(r.arg(0), true);
        long now = System.currentTimeMillis();
        rm.state = "deleted";
        rm.deletedBy = r.user;
        rm.updatedAt = now;
        push(rm, null, "room_deleted", obj("deleted_by", r.user, "deleted_at", now));
        rm.parts.values().forEach(Part::exit);
        return obj("room", json(rm));
    }

    private JsonObject enter(Req r) {
        Room rm = room(r.arg(0), true);
        Part p = new Part();
        p.id = UUID.randomUUID().toString();
        p.user = r.user;
        p.client = r.client;
        p.audio = bool(r.body, "is_audio_on", true);
        p.video = bool(r.body, "is_video_on", true);
        p.lastAlive = rm.updatedAt = System.currentTimeMillis();
        rm.parts.put(p.id, p);
        push(rm, p, "participant_entered", obj("participant", json(p)));
        return obj("room", json(rm), "participant", json(p));
    }

    private JsonObject change(Req r) {
        Room rm = room(r.arg(0), true);
        Part p = part(rm, r.arg(1), false);
        if (str(r.body, "is_video_on") == null && str(r.body, "is_audio_on") == null) {
            throw new ApiError(400111, "missing is_video_on or is_audio_on");
        }
        if (bool(r.body, "is_video_on", p.video) != p.video) {
            p.video = !p.video;
            push(rm, p, "participant_video_status_changed", obj("participant", json(p)));
        }
        if (bool(r.body, "is_audio_on", p.audio) != p.audio) {
            p.audio = !p.audio;
            push(rm, p, "participant_audio_status_changed", obj("participant", json(p)));
        }
        return obj("participant", json(p));
    }

    private JsonObject customItems(Req r, boolean update) {
        Room rm = room(r.arg(0), true);
        List<String> keys = CallsServer.changeItems(rm.custom, r.body, update);
        rm.affectedAt = Math.max(System.currentTimeMillis(), rm.affectedAt + 1);
        rm.updatedAt = System.currentTimeMillis();
        JsonObject body = obj("custom_items", rm.custom.deepCopy(), update ? "updated_keys" : "deleted_keys", keys,
            "affected_at", rm.affectedAt);
        push(rm, null, update ? "custom_items_update" : "custom_items_delete", body.deepCopy());
        return body;
    }

    private JsonObject createEndpoint(Req r) {
        Room rm = room(r.arg(0), true);
        Part p = part(rm, r.arg(1), false);
        String sdp = need(r.body, "sdp");
        boolean send = sends(str(r.body, "audio_direction")) || sends(str(r.body, "video_direction"));
        if (send && p.endpoints.values().stream().anyMatch(e -> e.send)) {
            throw new ApiError(1400124, "the participant already has an endpoint to send its stream");
        }
        Endpoint e = new Endpoint(send);
        String answer = answer(sdp, e.id);
        p.endpoints.put(e.id, e);
        if (send && p.state.equals("entered")) {
            p.state = "connected";
            push(rm, p, "participant_connected", obj("participant", json(p)));
        }
        return obj("endpoint_id", e.id, "sdp", answer);
    }

    private static boolean sends(String direction) {
        return direction != null && direction.startsWith("send");
    }

    /** Sets participants whose alive requests stopped exited, and tells the others and themselves. */
    void reap(long now) {
        for (Room rm : rooms.values()) {
            for (Part p : rm.parts.values()) {
                if (!p.in() || now - p.lastAlive <= ALIVE_TIMEOUT_MS) continue;
                p.exit();
                rm.updatedAt = now;
                Frame f = push(rm, p, "participant_disconnected", obj("participant", json(p)));
                server.toClient(p.client, f);
            }
        }
    }

    private Room room(String id, boolean open) {
        Room rm = rooms.get(id);
        if (rm == null || open && !rm.state.equals("open")) throw new ApiError(1400126, "room not found: " + id);
        return rm;
    }

    private Part part(Room rm, String id, boolean orExited) {
        Part p = rm.parts.get(id);
        if (p == null || !orExited && !p.in()) throw new ApiError(1400121, "participant not found: " + id);
        return p;
    }

    private Endpoint endpoint(Req r) {
        Endpoint e = part(room(r.arg(0), true), r.arg(1), false).endpoints.get(r.arg(2));
        if (e == null) throw new ApiError(400200, "endpoint not found: " + r.arg(2));
        return e;
    }

    /** A room push to the participants in the room but one (or all when except is null). */
    private Frame push(Room rm, Part except, String type, JsonObject payload) {
        JsonObject body = obj("room_id", rm.id);
        payload.entrySet().forEach(en -> body.add(en.getKey(), en.getValue()));
        Frame f = new Frame(obj("version", 1, "call_type", "room", "type", type, "payload", body));
        for (Part p : rm.parts.values()) if (p.in() && p != except) server.toClient(p.client, f);
        return f;
    }

    private static JsonObject json(Part p) {
        return obj("participant_id", p.id, "user_id", p.user, "state", p.state, "is_audio_on", p.audio, "is_video_on", p.video);
    }

    private static JsonObject json(Room rm) {
        JsonArray parts = new JsonArray();
        rm.parts.values().stream().filter(Part::in).forEach(p -> parts.add(json(p)));
        return obj("room_id", rm.id, "created_at", rm.createdAt, "created_by", rm.createdBy, "state", rm.state,
            "type", rm.type, "updated_at", rm.updatedAt, "deleted_by", rm.deletedBy, "participants", parts,
            "custom_items", rm.custom.deepCopy());
    }

    /** The answer to an offer: the same m-lines and mids, directions reversed, the server's ICE and a host candidate. */
    private String answer(String offer, String endpointId) {
        List<List<String>> sections = new ArrayList<>();
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) sections.add(new ArrayList<>());
            if (!sections.isEmpty() && !line.isEmpty()) sections.get(sections.size() - 1).add(line);
        }
        if (sections.isEmpty()) throw new ApiError(400100, "the offer has no media section");
        String ufrag = random("abcdefghijklmnopqrstuvwxyz0123456789", 8);
        String pwd = random("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", 24);
        StringBuilder fp = new StringBuilder();
        // The fingerprint is 32 random bytes, not the SHA-256 hash of a DTLS certificate, so a
        // WebRTC peer that checks it during the DTLS handshake finds no match.
        for (int i = 0; i < 32; i++) fp.append(i == 0 ? "" : ":").append(random("0123456789ABCDEF", 2));
        int candidatePort = port++;
        if (port > 59999) port = 50000;
        List<String> mids = new ArrayList<>();
        List<String> body = new ArrayList<>();
        for (List<String> sec : sections) {
            String m = sec.get(0);
            String kind = m.substring(2, m.indexOf(' ') > 0 ? m.indexOf(' ') : m.length());
            String mid = String.valueOf(mids.size()), dir = "sendrecv";
            List<String> rtpmaps = new ArrayList<>();
            for (String l : sec) {
                if (l.startsWith("a=mid:")) mid = l.substring(6);
                if (l.equals("a=sendrecv") || l.equals("a=sendonly") || l.equals("a=recvonly") || l.equals("a=inactive")) dir = l.substring(2);
                if (l.startsWith("a=rtpmap:")) rtpmaps.add(l);
            }
            dir = dir.equals("sendonly") ? "recvonly" : dir.equals("recvonly") ? "sendonly" : dir;
            mids.add(mid);
            body.addAll(List.of(m, "c=IN IP4 0.0.0.0", "a=mid:" + mid, "a=ice-ufrag:" + ufrag, "a=ice-pwd:" + pwd,
                "a=fingerprint:sha-256 " + fp, "a=setup:active", "a=rtcp-mux", "a=" + dir));
            if (dir.startsWith("send")) body.add("a=msid:server-" + endpointId + " " + kind + "-" + endpointId);
            body.addAll(rtpmaps);
            body.add("a=candidate:1 1 udp 2122260223 127.0.0.1 " + candidatePort + " typ host generation 0");
        }
        List<String> lines = new ArrayList<>(List.of("v=0", "o=- " + (RANDOM.nextLong() & Long.MAX_VALUE) + " 2 IN IP4 127.0.0.1",
            "s=-", "t=0 0", "a=group:BUNDLE " + String.join(" ", mids)));
        lines.addAll(body);
        return String.join("\r\n", lines);
    }

    private static String random(String alphabet, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return b.toString();
    }
}
