package com.lanralor.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

import static com.lanralor.stubs.server.StandInServer.Response;
import static com.lanralor.stubs.server.StandInServer.str;

/**
 * STAND-IN for the two Kinesis Video control-plane calls that ScreenShareFragment makes through the
 * served AWSKinesisVideoClient (AWS can't be reached from here): JSON 1.0 posts under /kinesisvideo/.
 * A meeting's room (data.json) is an ACTIVE single-master channel; its WSS endpoint is
 * {@link StandInServer#signalingEndpoint} (the signalling peer that a run starts), its HTTPS endpoint
 * a name that the stand-in signalling client only reads.
 */
final class KinesisEndpoints {
    private KinesisEndpoints() {
    }

    static void register(StandInServer s) {
        s.on("/kinesisvideo/describeSignalingChannel", r -> describe(s, r));
        s.on("/kinesisvideo/getSignalingChannelEndpoint", r -> endpoints(s, r));
    }

    private static JsonObject body(StandInServer.Request r) {
        return JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * Only ChannelName is read, though AWS also accepts ChannelARN; no SigV4 signature is checked,
     * unlike AWS.
     */
    private static Response describe(StandInServer s, StandInServer.Request r) {
        String name = str(body(r), "ChannelName");
        if (name == null || s.meetingByRoom(name) == null) {
            JsonObject error = new JsonObject();
            error.addProperty("__type", "ResourceNotFoundException");
            error.addProperty("message", "The requested channel is not found or not active.");
            return new Response(404, "application/x-amz-json-1.0", error.toString().getBytes(StandardCharsets.UTF_8));
        }
        JsonObject info = new JsonObject();
        info.addProperty("ChannelName", name);
        info.addProperty("ChannelARN", "arn:aws:kinesisvideo:us-east-1:000000000000:channel/" + name + "/1");
        info.addProperty("ChannelType", "SINGLE_MASTER");
        info.addProperty("ChannelStatus", "ACTIVE");
        JsonObject o = new JsonObject();
        o.add("ChannelInfo", info);
        return Response.json(o);
    }

    /**
     * The body is ignored: every channel gets both endpoints, whereas AWS returns only the
     * requested protocols and fails for an unknown channel.
     */
    private static Response endpoints(StandInServer s, StandInServer.Request r) {
        JsonArray list = new JsonArray();
        list.add(endpoint("WSS", s.signalingEndpoint));
        list.add(endpoint("HTTPS", "https://r-00000000.kinesisvideo.us-east-1.amazonaws.com"));
        JsonObject o = new JsonObject();
        o.add("ResourceEndpointList", list);
        return Response.json(o);
    }

    private static JsonObject endpoint(String protocol, String url) {
        JsonObject e = new JsonObject();
        e.addProperty("Protocol", protocol);
        e.addProperty("ResourceEndpoint", url);
        return e;
    }
}
