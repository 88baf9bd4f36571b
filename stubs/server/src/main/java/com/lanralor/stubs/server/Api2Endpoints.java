package com.lanralor.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import static com.lanralor.stubs.server.StandInServer.Response;
import static com.lanralor.stubs.server.StandInServer.str;

/** The stand-in's api2 REST calls (Basic authorization) and note attachments. */
final class Api2Endpoints {
    private Api2Endpoints() {
    }

    static void register(StandInServer s) {
        s.on("/api2/resourceVersions/", r -> authorized(s, r, () -> resourceVersion(s, r)));
        s.on("/api2/customers", r -> authorized(s, r, () -> page(s, r, "customers", "/api2/customers")));
        s.on("/api2/items", r -> authorized(s, r, () -> page(s, r, "items", "/api2/items")));
        s.on("/api2/streetView", r -> authorized(s, r, () -> image(r.queryParam("latitude") + "," + r.queryParam("longitude"))));
        s.on("/api2/properties/", r -> authorized(s, r, () -> image(r.path)));
        s.on("/api2/workorders/", r -> authorized(s, r, () -> bid(s, r)));
        s.on("/attachments/", r -> authorized(s, r, () -> attachment(s, r)));
    }

    private interface Answer {
        Response get() throws Exception;
    }

    private static Response authorized(StandInServer s, StandInServer.Request r, Answer answer) throws Exception {
        if (s.basicUser(r) == null) return Response.text(401, "text/plain", "Unauthorized");
        return answer.get();
    }

    /** {"<resource>": {"tag": "<version>"}}: the version changes with the resource's data. */
    private static Response resourceVersion(StandInServer s, StandInServer.Request r) {
        String resource = r.path.substring(r.path.lastIndexOf('/') + 1);
        JsonArray rows = s.data.getAsJsonArray(resource + "s");
        if (rows == null) return Response.text(404, "text/plain", "no resource " + resource);
        JsonObject version = new JsonObject();
        version.addProperty("tag", resource + "-" + Integer.toHexString(rows.toString().hashCode()));
        JsonObject o = new JsonObject();
        o.add(resource, version);
        return Response.json(o);
    }

    /** One page of rows: {data: [...], links: {next: url | null}, totalRecords}. */
    private static Response page(StandInServer s, StandInServer.Request r, String key, String path) {
        JsonArray rows = s.data.getAsJsonArray(key);
        int start = r.queryParam("start") == null ? 0 : Integer.parseInt(r.queryParam("start"));
        int length = r.queryParam("length") == null ? 10 : Integer.parseInt(r.queryParam("length"));
        JsonArray data = new JsonArray();
        for (int i = start; i < Math.min(rows.size(), start + length); i++) data.add(rows.get(i));
        JsonObject links = new JsonObject();
        if (start + length < rows.size()) {
            links.addProperty("next", "http://" + r.headers.get("host") + path + "?start=" + (start + length) + "&length=" + length);
        } else {
            links.add("next", JsonNull.INSTANCE);
        }
        JsonObject o = new JsonObject();
        o.add("data", data);
        o.add("links", links);
        o.addProperty("totalRecords", rows.size());
        return Response.json(o);
    }

    private static Response image(String name) throws Exception {
        return new Response(200, "image/png", SrvEndpoints.image(name, "png"));
    }

    /** /api2/workorders/<id>/generatebid?l[]=<line id>&...: a PDF bid listing those lines of the work order and their total. */
    private static Response bid(StandInServer s, StandInServer.Request r) {
        String[] segments = r.path.split("/");
        JsonObject wo = segments.length > 3 ? s.workOrder(segments[3]) : null;
        if (wo == null || !r.path.endsWith("/generatebid")) return Response.text(404, "text/plain", "no such work order");
        List<String> ids = r.queryParams("l[]");
        StringBuilder text = new StringBuilder();
        text.append("Bid for work order ").append(str(wo, "workOrderNumber")).append('\n');
        double total = 0;
        JsonArray lines = wo.has("lines") ? wo.getAsJsonArray("lines") : new JsonArray();
        for (JsonElement e : lines) {
            JsonObject line = e.getAsJsonObject();
            if (!ids.contains(str(line, "id"))) continue;
            double amount = line.get("price").getAsDouble() * line.get("quantity").getAsDouble();
            total += amount;
            text.append(String.format(Locale.US, "%s  %s x %s = %.2f%n", str(line, "description"),
                    str(line, "quantity"), str(line, "price"), amount));
        }
        text.append(String.format(Locale.US, "Total %.2f", total));
        return new Response(200, "application/pdf", pdf(text.toString()));
    }

    /** /attachments/...: the attachment of the note whose "attachment" is this path. */
    private static Response attachment(StandInServer s, StandInServer.Request r) {
        for (JsonElement w : s.data.getAsJsonArray("workOrders")) {
            JsonObject wo = w.getAsJsonObject();
            if (!wo.has("woNotes")) continue;
            for (JsonElement n : wo.getAsJsonArray("woNotes")) {
                JsonObject note = n.getAsJsonObject();
                String path = str(note, "attachment");
                if (path != null && r.path.endsWith(path.startsWith("/") ? path : "/" + path)) {
                    return new Response(200, "application/pdf", pdf(str(note, "attachmentName") + "\n" + str(note, "body")));
                }
            }
        }
        return Response.text(404, "text/plain", "no such attachment");
    }

    /** A one-page PDF showing the given lines of text. */
    static byte[] pdf(String text) {
        StringBuilder content = new StringBuilder("BT /F1 12 Tf 50 780 Td 16 TL\n");
        for (String line : text.split("\n")) {
            content.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        }
        content.append("ET");
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
