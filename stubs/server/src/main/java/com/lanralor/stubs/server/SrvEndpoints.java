package com.lanralor.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import static com.lanralor.stubs.server.StandInServer.Response;
import static com.lanralor.stubs.server.StandInServer.errors;
import static com.lanralor.stubs.server.StandInServer.str;

/** The stand-in's /srv/*.html calls (payload posts, uploads, plain GETs) and the branding logo. */
final class SrvEndpoints {
    private SrvEndpoints() {
    }

    static final String BAD_LOGIN = "Invalid e-mail address or password";

    static void register(StandInServer s) {
        s.on("/srv/ping.html", r -> Response.text(200, "text/plain", "OK"));
        s.on("/srv/serverTime.html", r -> Response.text(200, "application/json",
                "{\"result\":{\"serverTime\":\"" + s.serverTimeSeconds() + "\"}}\n"));
        s.on("/srv/validate.html", r -> validate(s, r));
        s.on("/srv/getMobileWorkOrders.html", r -> workOrders(s, r));
        s.on("/srv/surveys.html", r -> surveys(s, r));
        s.on("/srv/checkIn.html", r -> checkIn(s, r));
        s.on("/srv/upload.html", r -> upload(s, r));
        s.on("/srv/requestSupport.html", r -> requestSupport(s, r));
        s.on("/srv/systemStatus.html", r -> systemStatus(s));
        s.on("/srv/rpc.html", r -> rpc(s, r));
        s.on("/branding/", r -> new Response(200, "image/png", image(r.path, "png")));
    }

    /** A login answer for the user: auth, privileges, subscription, labels and options. */
    static JsonObject loginResponse(StandInServer s, JsonObject user) {
        JsonObject o = errors();
        JsonObject auth = new JsonObject();
        auth.addProperty("type", user.get("type").getAsString());
        auth.addProperty("entity", user.get("entity").getAsString());
        auth.addProperty("rank", user.get("rank").getAsInt());
        auth.addProperty("partnerCode", user.get("partnerCode").getAsString());
        auth.addProperty("check_in_number", user.get("check_in_number").getAsString());
        o.add("auth", auth);
        o.add("privs", user.get("privs"));
        o.add("subscription", user.get("subscription"));
        o.add("uiConfig", s.data.get("uiConfig"));
        o.add("mobileConfig", user.get("mobileConfig"));
        return o;
    }

    private static Response validate(StandInServer s, StandInServer.Request r) throws Exception {
        JsonObject user = s.payloadUser(r);
        if (user == null) return Response.json(errors(BAD_LOGIN));
        JsonObject devices = s.data.has("devices") ? s.data.getAsJsonObject("devices") : new JsonObject();
        s.data.add("devices", devices);
        String deviceUuid = str(r.payload, "deviceUuid");
        if (deviceUuid != null) {
            JsonObject device = new JsonObject();
            device.addProperty("email", user.get("email").getAsString());
            device.addProperty("deviceNickname", str(r.payload, "deviceNickname"));
            device.addProperty("notificationId", str(r.payload, "notificationId"));
            devices.add(deviceUuid, device);
        }
        return Response.json(loginResponse(s, user));
    }

    /** A header, then one JSON object per work order of the user (all, or those asked for by id or number). */
    private static Response workOrders(StandInServer s, StandInServer.Request r) throws Exception {
        JsonObject user = s.payloadUser(r);
        if (user == null) {
            JsonObject header = errors(BAD_LOGIN);
            header.addProperty("count", 0);
            return Response.json(header);
        }
        Set<String> ids = strings(r.payload.get("workItemId"));
        Set<String> numbers = strings(r.payload.get("workOrderArray"));
        List<JsonObject> selected = new ArrayList<>();
        for (JsonElement e : s.data.getAsJsonArray("workOrders")) {
            JsonObject wo = e.getAsJsonObject();
            String assignedTo = str(wo, "assignedTo");
            if (assignedTo != null && !assignedTo.equalsIgnoreCase(user.get("email").getAsString())) continue;
            if (!ids.isEmpty() && !ids.contains(wo.get("workOrderId").getAsString())) continue;
            if (!numbers.isEmpty() && !numbers.contains(str(wo, "workOrderNumber"))) continue;
            selected.add(wo);
        }
        JsonObject header = errors();
        header.addProperty("count", selected.size());
        header.addProperty("serverTime", String.valueOf(s.serverTimeSeconds()));
        StringBuilder body = new StringBuilder(header.toString()).append('\n');
        for (JsonObject wo : selected) {
            body.append(wo).append('\n');
        }
        return Response.text(200, "application/json", body.toString());
    }

    private static Set<String> strings(JsonElement e) {
        Set<String> out = new HashSet<>();
        if (e != null && e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsString());
        }
        return out;
    }

    private static Response surveys(StandInServer s, StandInServer.Request r) throws Exception {
        if (s.payloadUser(r) == null) return Response.json(errors(BAD_LOGIN));
        if (!"loadTemplates".equals(str(r.payload, "operation"))) return Response.json(errors("Unknown operation"));
        Set<String> include = strings(r.payload.get("include"));
        Set<String> exclude = strings(r.payload.get("exclude"));
        JsonObject templates = new JsonObject();
        for (Map.Entry<String, JsonElement> t : s.data.getAsJsonObject("surveyTemplates").entrySet()) {
            if ((include.isEmpty() || include.contains(t.getKey())) && !exclude.contains(t.getKey())) {
                templates.add(t.getKey(), t.getValue());
            }
        }
        JsonObject o = errors();
        o.add("loadTemplates", templates);
        return Response.json(o);
    }

    /** Validates a badge number against the badge data of its check-in provider. */
    private static Response checkIn(StandInServer s, StandInServer.Request r) throws Exception {
        String idNumber = str(r.payload, "idNumber");
        String provider = str(r.payload, "checkInProvider");
        if (idNumber == null) return Response.json(errors("idNumber is required"));
        JsonObject result = new JsonObject();
        result.addProperty("status", "invalid");
        result.addProperty("statusMessage", "Badge " + idNumber + " is not on record");
        result.add("parameters", new JsonObject());
        for (JsonElement e : s.data.getAsJsonArray("badges")) {
            JsonObject badge = e.getAsJsonObject();
            if (!idNumber.equals(str(badge, "idNumber"))) continue;
            if (provider != null && str(badge, "checkInProvider") != null && !provider.equals(str(badge, "checkInProvider"))) continue;
            result.addProperty("status", str(badge, "status"));
            result.addProperty("statusMessage", str(badge, "statusMessage"));
            result.addProperty("firstName", str(badge, "firstName"));
            result.addProperty("lastName", str(badge, "lastName"));
            result.add("parameters", badge.has("parameters") ? badge.get("parameters") : new JsonObject());
            result.addProperty("photo", Base64.getEncoder().encodeToString(image(idNumber, "jpg")));
        }
        JsonObject o = new JsonObject();
        o.add("checkInResults", result);
        return Response.json(o);
    }

    /**
     * Keeps an upload (its parts and decrypted payload) under storage/uploads/N/ and answers as
     * the app reads it: errors[], uploaded, serverTime; for a work order, the stored work order;
     * for a line or note, code and the stored row.
     */
    private static Response upload(StandInServer s, StandInServer.Request r) throws Exception {
        if (!s.data.get("oemCode").getAsString().equals(r.part("oemCode"))) {
            return Response.json(errors("Unknown OEM code"));
        }
        if (r.payload == null) return Response.json(errors("payload is required"));
        if (s.uploadError != null) return Response.json(errors(s.uploadError));
        Path dir;
        synchronized (s) {
            Path uploads = Files.createDirectories(s.storage.resolve("uploads"));
            try (var list = Files.list(uploads)) {
                dir = Files.createDirectory(uploads.resolve(String.valueOf(list.count() + 1)));
            }
        }
        Files.writeString(dir.resolve("payload.json"), r.payload.toString());
        for (Map.Entry<String, byte[]> part : r.parts.entrySet()) {
            String fileName = r.partFileNames.get(part.getKey());
            if (fileName != null) Files.write(dir.resolve(fileName.replaceAll("[^A-Za-z0-9._-]", "_")), part.getValue());
        }
        JsonObject o = errors();
        o.addProperty("uploaded", true);
        o.addProperty("serverTime", String.valueOf(s.serverTimeSeconds()));
        String fileType = str(r.payload, "fileType");
        JsonObject parameters = parameters(r.payload);
        if ("workOrder".equals(fileType)) {
            o.add("workOrder", storeWorkOrder(s, parameters));
        } else if ("line".equals(fileType) || "note".equals(fileType)) {
            storeRow(s, r.payload, "line".equals(fileType) ? "lines" : "woNotes",
                    parameters.getAsJsonObject("line".equals(fileType) ? "line" : "data"), str(parameters, "method"), o);
        } else if ("completion".equals(fileType)) {
            // "Mark Complete" completes the order; "status X" sets its status and field status to X,
            // "field status X" its field status only (WorkOrderActions, LanralorExtensionDirect).
            JsonObject wo = s.workOrder(str(r.payload, "key1"));
            String evidenceType = String.valueOf(str(r.payload, "evidenceType")).replace("Mark Complete", "status complete");
            if (wo != null && evidenceType.startsWith("status ")) wo.addProperty("status", evidenceType.substring(7));
            if (wo != null && evidenceType.matches("(field )?status .*")) wo.addProperty("fieldStatus", evidenceType.replaceFirst("(field )?status ", ""));
        }
        return Response.json(o);
    }

    /**
     * A line ({line, method}) or note ({data, method}) kept on its work order (key1) by uuid, as
     * data.json holds them: create gets a server id, edit updates the row, delete removes it.
     */
    private static void storeRow(StandInServer s, JsonObject payload, String key, JsonObject posted, String method, JsonObject o) {
        JsonObject wo = s.workOrder(str(payload, "key1"));
        JsonArray rows = wo != null && wo.has(key) ? wo.getAsJsonArray(key) : new JsonArray();
        if (wo != null) wo.add(key, rows);
        JsonObject row = null;
        for (JsonElement e : rows) {
            if (e.getAsJsonObject().get("uuid").getAsString().equals(str(posted, "uuid"))) row = e.getAsJsonObject();
        }
        if ("delete".equals(method)) {
            if (row != null) rows.remove(row);
            o.addProperty("code", 204);
            o.add("data", posted);
            return;
        }
        boolean created = row == null;
        if (created) {
            row = new JsonObject();
            row.addProperty("id", s.nextId());
            row.addProperty("creationDate", String.valueOf(s.serverTimeSeconds()));
            row.addProperty("createdBy", str(payload, "createdBy"));
            row.addProperty("createdBySubUser", str(payload, "createdBySubUser"));
            rows.add(row);
        }
        for (Map.Entry<String, JsonElement> e : posted.entrySet()) row.add(e.getKey(), e.getValue());
        row.addProperty("lastUpdateDate", String.valueOf(s.serverTimeSeconds()));
        row.addProperty("lastUpdateId", UUID.randomUUID().toString());
        o.addProperty("code", created ? 201 : 200);
        o.add("data", row.deepCopy());
        // The app posts complete as 0/1; a synced line carries it as a boolean (data.json).
        if (posted.has("complete")) row.addProperty("complete", posted.get("complete").getAsInt() != 0);
    }

    static JsonObject parameters(JsonObject payload) {
        JsonElement p = payload.get("parameters");
        if (p == null || p.isJsonNull()) return new JsonObject();
        return p.isJsonObject() ? p.getAsJsonObject() : JsonParser.parseString(p.getAsString()).getAsJsonObject();
    }

    /** A new or edited work order from the app: it gets a server id, and its tasks get theirs. */
    private static JsonObject storeWorkOrder(StandInServer s, JsonObject posted) {
        JsonObject wo = posted.deepCopy();
        JsonObject existing = s.workOrder(str(wo, "workOrderId"));
        if (existing == null || wo.get("workOrderId").getAsLong() < 0) {
            wo.addProperty("workOrderId", s.nextId());
            s.data.getAsJsonArray("workOrders").add(wo);
        } else {
            for (Map.Entry<String, JsonElement> e : wo.entrySet()) existing.add(e.getKey(), e.getValue());
            wo = existing;
        }
        optionsAsText(wo);
        for (String key : new String[] {"address1", "address2", "city", "state", "zip", "country"}) {
            if (!wo.has(key)) wo.addProperty(key, "");
        }
        for (int i = 7; i <= 15; i++) {
            if (!wo.has("attribute" + i)) wo.addProperty("attribute" + i, "");
        }
        JsonArray services = wo.has("services") ? wo.getAsJsonArray("services") : new JsonArray();
        for (JsonElement e : services) {
            JsonObject service = e.getAsJsonObject();
            if (!service.has("serviceId") || !service.get("serviceId").getAsString().matches("[1-9][0-9]*")) service.addProperty("serviceId", s.nextId());
            optionsAsText(service);
            for (int i = 1; i <= 15; i++) {
                if (!service.has("attribute" + i)) service.addProperty("attribute" + i, "");
            }
        }
        wo.add("services", services);
        return wo;
    }

    /** The app reads "options" as a JSON text: an object posted as such is stored as its text. */
    private static void optionsAsText(JsonObject o) {
        if (!o.has("options") || o.get("options").isJsonObject()) {
            o.addProperty("options", o.has("options") ? o.get("options").toString() : "{}");
        }
    }

    private static Response requestSupport(StandInServer s, StandInServer.Request r) throws Exception {
        if (r.payload == null || str(r.payload, "message") == null) return Response.json(errors("message is required"));
        s.supportRequests.add(r.payload);
        return Response.json(errors());
    }

    private static Response systemStatus(StandInServer s) {
        String html = "<html><body><h1>System status</h1><p>All systems operational</p><ul>"
                + "<li>Work orders: " + s.data.getAsJsonArray("workOrders").size() + "</li>"
                + "<li>Calls received: " + s.received.size() + "</li>"
                + "<li>Support requests: " + s.supportRequests.size() + "</li>"
                + "</ul></body></html>";
        return Response.text(200, "text/html", html);
    }

    /** rpc={"rpcClass":"KinesisController","rpcMethod":"getTemporaryCredentialsUx","args":{"roomID":..}} */
    private static Response rpc(StandInServer s, StandInServer.Request r) {
        String rpc = r.part("rpc");
        if (rpc == null) return Response.text(400, "text/plain", "rpc is required");
        JsonObject call = JsonParser.parseString(rpc).getAsJsonObject();
        JsonObject o = new JsonObject();
        String roomId = call.has("args") ? str(call.getAsJsonObject("args"), "roomID") : null;
        if (!"getTemporaryCredentialsUx".equals(str(call, "rpcMethod")) || roomId == null || s.meetingByRoom(roomId) == null) {
            o.addProperty("error", "No meeting room " + roomId);
            return Response.json(o);
        }
        JsonObject result = new JsonObject();
        String token = UUID.nameUUIDFromBytes((roomId + s.serverTimeSeconds()).getBytes(StandardCharsets.UTF_8)).toString();
        result.addProperty("accessKeyId", "ASIA" + token.substring(0, 16).replace("-", "").toUpperCase());
        result.addProperty("secretAccessKey", token.replace("-", ""));
        result.addProperty("sessionToken", Base64.getEncoder().encodeToString(("room:" + roomId + ":" + token).getBytes(StandardCharsets.UTF_8)));
        result.addProperty("expiration", s.serverTimeSeconds() + 3600);
        o.add("result", result);
        return Response.json(o);
    }

    /** A small solid image whose colour follows the name it stands for. */
    static byte[] image(String name, String format) throws IOException {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f)));
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }
}
