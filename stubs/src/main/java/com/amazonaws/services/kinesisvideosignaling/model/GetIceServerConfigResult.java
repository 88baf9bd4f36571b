package com.amazonaws.services.kinesisvideosignaling.model;

import java.util.List;

/** STAND-IN (see AWSKinesisVideoSignalingClient): the result members the app calls. */
public class GetIceServerConfigResult {
    private List<IceServer> iceServerList;

    public List<IceServer> getIceServerList() { return iceServerList; }
    public GetIceServerConfigResult withIceServerList(List<IceServer> list) { this.iceServerList = list; return this; }
}
