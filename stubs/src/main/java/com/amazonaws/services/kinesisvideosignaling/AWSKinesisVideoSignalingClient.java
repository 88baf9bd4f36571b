package com.amazonaws.services.kinesisvideosignaling;

import com.amazonaws.AmazonWebServiceClient;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.kinesisvideosignaling.model.GetIceServerConfigRequest;
import com.amazonaws.services.kinesisvideosignaling.model.GetIceServerConfigResult;
import com.amazonaws.services.kinesisvideosignaling.model.IceServer;

import java.util.Collections;

/**
 * STAND-IN for com.amazonaws:aws-android-sdk-kinesisvideo-signaling (not served by any reachable
 * registry; the Kinesis Video signalling service can't be reached from here). Only the members the
 * app calls. Region, signer and endpoint setters come from the served AmazonWebServiceClient.
 * getIceServerConfig answers without a network call: one TURN server on the channel's HTTPS
 * endpoint host, with credentials derived from the caller's access key, as the service would hand out.
 */
public class AWSKinesisVideoSignalingClient extends AmazonWebServiceClient {

    private final AWSCredentials credentials;

    public AWSKinesisVideoSignalingClient(AWSCredentials credentials) {
        super(new ClientConfiguration());
        this.credentials = credentials;
    }

    /**
     * Answers locally with one made-up TURN server and makes no network call, whereas the AWS SDK
     * client sends a GetIceServerConfig request and returns the servers the service gives.
     */
    public GetIceServerConfigResult getIceServerConfig(GetIceServerConfigRequest request) {
        String host = endpoint == null ? "localhost" : endpoint.getHost();
        IceServer server = new IceServer()
                .withUsername(System.currentTimeMillis() / 1000 + 300 + ":" + request.getChannelARN())
                .withPassword(Integer.toHexString((credentials.getAWSAccessKeyId() + request.getClientId()).hashCode()))
                .withTtl(300)
                .withUris(Collections.singletonList("turn:" + host + ":443?transport=udp"));
        return new GetIceServerConfigResult().withIceServerList(Collections.singletonList(server));
    }
}
