// Stand-in for the calls server's direct calls: requests over the socket or REST, acks, pushes to
// the peer, the call log, per-user frame lists for the command-list replay, and custom items.
// Every method runs with the CallsServer lock held.
package local.calls.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import local.calls.server.CallsServer.ApiError;
import local.calls.server.CallsServer.Frame;
import local.calls.server.CallsServer.Req;

import static local.calls.server.CallsServer.bool;
import static local.calls.server.CallsServer.callFrame;
import static local.calls.server.CallsServer.need;
import static local.calls.server.CallsServer.obj;
import static local.calls.server.CallsServer.str;

final class DirectCalls {
    private static final Map<String, String> END_RESULTS = Map.of("cancel", "canceled", "decline", "declined",
        "end", "completed", "no_answer", "no_answer", "timeout", "timed_out", "connection_lost", "connection_lost",
        "unknown_end", "unknown");
    private static final Set<String> RELAYED = Set.of("SGNL/offer", "SGNL/answer", "SGNL/candidate",
        "SGNL/remove_candidate", "COMM/audio", "COMM/video", "COMM/recording");

    private final CallsServer server;
    /**
     * Calls, their frames and their custom items live only in this map for as long as the process
     * runs, so call logs and command lists are empty after a restart. The Sendbird Calls service
     * keeps call logs on the server, where they can still be fetched later.
     */
    private final Map<String, Call> calls = new LinkedHashMap<>();
    private long count;

    DirectCalls(CallsServer server) {
        this.server = server;
    }

    private static final class Call {
        String id, caller, callee, callerClient, calleeClient = "", endedBy = "", endResult = "none";
        boolean video;
        long seq, startedAt, endedAt, affectedAt;
        JsonObject custom = new JsonObject();
        final Map<String, List<Frame>> frames = new HashMap<>();

        boolean ended() {
            return endedAt != 0;
        }

        String role(String user) {
            return user.equals(caller) ? "dc_caller" : "dc_callee";
        }
    }

    JsonObject route(Req r) {
        if (r.at("POST", "v1/direct_calls/commands")) {
            Frame ack = command(r.user, r.client, r.body);
            return ack == null ? new JsonObject() : ack.to(r.client);
        }
        if (r.at("POST", "v1/direct_calls/command_lists")) return commandLists(r);
        if (r.at("GET", "v1/users/*/direct_calls/logs")) return logs(r.arg(0), r.query);
        if (r.at("PUT", "v1/direct_calls/*/custom_items")) return customItems(r, true);
        if (r.at("DELETE", "v1/direct_calls/*/custom_items")) return customItems(r, false);
        return null;
    }

    /** Handles one request frame from a client; returns the ack for the sender, or null. */
    Frame command(String user, String client, JsonObject req) {
        String cmd = need(req, "cmd"), type = need(req, "type"), rid = str(req, "request_id");
        if (rid == null) rid = "";
        JsonObject p = req.has("payload") ? req.getAsJsonObject("payload") : new JsonObject();
        if (cmd.equals("CALL") && type.equals("dial")) return dial(user, client, rid, p);
        Call c = call(need(p, "call_id"), user);
        boolean fromCaller = user.equals(c.caller);
        String key = cmd + "/" + type;
        if (RELAYED.contains(key)) {
            toPeer(c, fromCaller, callFrame(cmd, type, "", p.deepCopy()));
            return null;
        }
        if (key.equals("SGNL/alive")) return callFrame("SGNL", "alive_ack", rid, obj("call_id", c.id));
        if (key.equals("CALL/accept")) {
            if (fromCaller) throw new ApiError(1400105, "only the callee can accept");
            if (c.ended() || !c.calleeClient.isEmpty()) throw new ApiError(1400101, "the call is not ringing");
            c.startedAt = System.currentTimeMillis();
            c.calleeClient = client;
            Frame ack = keep(c, user, callFrame("CALL", "accept_ack", rid, obj("call_id", c.id)));
            toPeer(c, false, callFrame("CALL", "accept", "", obj("call_id", c.id,
                "constraints", obj("audio", true, "video", c.video), "capabilities", List.of("turn_changed"))));
            server.toUser(c.callee, keep(c, c.callee, callFrame("CALL", "other_device_accepted", "", obj("call_id", c.id))), client);
            return ack;
        }
        if (key.equals("CALL/hold")) {
            if (c.ended()) throw new ApiError(1400101, "the call has ended");
            boolean hold = bool(p, "is_on_hold", false);
            toPeer(c, fromCaller, callFrame("CALL", "hold", "", obj("call_id", c.id, "is_on_hold", hold)));
            return keep(c, user, callFrame("CALL", "hold_ack", rid, obj("call_id", c.id, "is_on_hold", hold)));
        }
        if (!cmd.equals("CALL") || !END_RESULTS.containsKey(type)) throw new ApiError(400100, "unknown command " + key);
        if (!c.ended()) {
            c.endedAt = System.currentTimeMillis();
            c.endedBy = user;
            c.endResult = END_RESULTS.get(type);
            String peer = fromCaller ? c.callee : c.caller;
            Frame push = callFrame("CALL", type, "", obj("call_id", c.id, "call_log", log(c, peer)));
            toPeer(c, fromCaller, push);
            server.toFcm(peer, push);
        }
        return keep(c, user, callFrame("CALL", type + "_ack", rid, obj("call_id", c.id, "call_log", log(c, user))));
    }

    private Frame dial(String user, String client, String rid, JsonObject p) {
        String callee = need(p, "callee_id");
        if (callee.equals(user)) throw new ApiError(1400104, "a user cannot dial themselves");
        Call c = new Call();
        c.id = UUID.randomUUID().toString();
        c.seq = ++count;
        c.caller = user;
        c.callerClient = client;
        c.callee = callee;
        c.video = bool(p, "is_video_call", false);
        JsonElement items = p.get("custom_items");
        if (items != null && items.isJsonObject()) CallsServer.changeItems(c.custom, obj("custom_items", items), true);
        calls.put(c.id, c);
        Frame ack = keep(c, user, callFrame("CALL", "dial_ack", rid, describe(c)));
        Frame push = keep(c, callee, callFrame("CALL", "dial", "", describe(c)));
        server.toFcm(callee, push);
        if (server.toUser(callee, push, null)) server.toClient(client, keep(c, user, callFrame("CALL", "dial_rcv", "", obj("call_id", c.id))));
        return ack;
    }

    private Call call(String id, String user) {
        Call c = calls.get(id);
        if (c == null) throw new ApiError(1400102, "call not found: " + id);
        if (!user.equals(c.caller) && !user.equals(c.callee)) throw new ApiError(1400105, "not a participant of the call");
        return c;
    }

    private JsonObject describe(Call c) {
        return obj("call_id", c.id, "is_video_call", c.video, "caller", obj("user_id", c.caller, "role", "dc_caller"),
            "callee", obj("user_id", c.callee, "role", "dc_callee"), "custom_items", c.custom.deepCopy());
    }

    private JsonObject log(Call c, String user) {
        return obj("call_id", c.id, "started_at", c.startedAt, "ended_at", c.endedAt,
            "duration", c.startedAt == 0 ? 0 : c.endedAt - c.startedAt, "user_role", c.role(user), "ended_by", c.endedBy,
            "participants", List.of(obj("user_id", c.caller, "role", "dc_caller"), obj("user_id", c.callee, "role", "dc_callee")),
            "end_result", c.endResult, "is_video_call", c.video, "custom_items", c.custom.deepCopy());
    }

    /** Keeps a frame addressed to the user for the command-list replay. */
    private Frame keep(Call c, String user, Frame f) {
        c.frames.computeIfAbsent(user, k -> new ArrayList<>()).add(f);
        return f;
    }

    /** To the callee: the accepting client, or every callee socket before an accept; to the caller: the dialing client. */
    private void toPeer(Call c, boolean fromCaller, Frame f) {
        if (!fromCaller) server.toClient(c.callerClient, keep(c, c.caller, f));
        else if (c.calleeClient.isEmpty()) server.toUser(c.callee, keep(c, c.callee, f), null);
        else server.toClient(c.calleeClient, keep(c, c.callee, f));
    }

    private JsonObject commandLists(Req r) {
        List<String> ids = new ArrayList<>();
        if (str(r.body, "call_ids") != null) r.body.getAsJsonArray("call_ids").forEach(e -> ids.add(e.getAsString()));
        JsonArray lists = new JsonArray();
        for (Call c : calls.values()) {
            if (!r.user.equals(c.caller) && !r.user.equals(c.callee) || c.ended() && !ids.contains(c.id)) continue;
            JsonArray seq = new JsonArray();
            for (Frame f : c.frames.getOrDefault(r.user, List.of())) seq.add(f.to(r.client));
            lists.add(obj("call_id", c.id, "caller_client_id", c.callerClient, "callee_client_id", c.calleeClient,
                "user_role", c.role(r.user), "signal_seq", seq));
        }
        return obj("command_lists", lists);
    }

    private JsonObject logs(String user, Map<String, String> q) {
        int limit = CallsServer.limit(q);
        String token = q.get("token"), role = q.get("my_role"), results = q.get("end_results");
        long before = token == null || token.isEmpty() ? Long.MAX_VALUE : Long.parseLong(token);
        List<String> wanted = results == null || results.isEmpty() ? null : List.of(results.split(","));
        List<Call> page = new ArrayList<>();
        List<Call> all = new ArrayList<>(calls.values());
        boolean more = false;
        for (int i = all.size() - 1; i >= 0; i--) {
            Call c = all.get(i);
            if (!c.ended() || c.seq >= before || !user.equals(c.caller) && !user.equals(c.callee)) continue;
            if (role != null && !role.isEmpty() && !role.equals(c.role(user))) continue;
            if (wanted != null && !wanted.contains(c.endResult)) continue;
            if (page.size() == limit) {
                more = true;
                break;
            }
            page.add(c);
        }
        JsonArray out = new JsonArray();
        page.forEach(c -> out.add(log(c, user)));
        return obj("call_logs", out, "next", more ? String.valueOf(page.get(page.size() - 1).seq) : null, "has_next", more);
    }

    private JsonObject customItems(Req r, boolean update) {
        Call c = call(r.arg(0), r.user);
        List<String> keys = CallsServer.changeItems(c.custom, r.body, update);
        c.affectedAt = Math.max(System.currentTimeMillis(), c.affectedAt + 1);
        JsonObject body = obj("call_id", c.id, "custom_items", c.custom.deepCopy(), update ? "updated_keys" : "deleted_keys", keys,
            "affected_at", c.affectedAt);
        Frame f = callFrame("COMM", update ? "custom_items_update" : "custom_items_delete", "", body.deepCopy());
        server.toUser(c.caller, keep(c, c.caller, f), r.client);
        server.toUser(c.callee, keep(c, c.callee, f), r.client);
        return body;
    }
}
