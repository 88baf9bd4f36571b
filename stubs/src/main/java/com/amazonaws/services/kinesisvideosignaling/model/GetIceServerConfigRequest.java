/*
 * Unlike the SDK's request, it carries no service or username.
 */
package com.amazonaws.services.kinesisvideosignaling.model;

/** STAND-IN (see AWSKinesisVideoSignalingClient): the request members the app calls. */
public class GetIceServerConfigRequest {
    private String channelARN;
    private String clientId;

    public GetIceServerConfigRequest withChannelARN(String channelARN) { this.channelARN = channelARN; return this; }
    public GetIceServerConfigRequest withClientId(String clientId) { this.clientId = clientId; return this; }
    public String getChannelARN() { return channelARN; }
    public String getClientId() { return clientId; }
}
