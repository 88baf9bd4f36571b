package com.amazonaws.services.kinesisvideosignaling.model;

import java.util.List;

/** STAND-IN (see AWSKinesisVideoSignalingClient): one ICE server of the result. */
public class IceServer {
    private List<String> uris;
    private String username;
    private String password;
    private Integer ttl;

    public List<String> getUris() { return uris; }
    public String getUsername() { return username; }
    public String getPassword() { return password; }
    public Integer getTtl() { return ttl; }
    public IceServer withUris(List<String> uris) { this.uris = uris; return this; }
    public IceServer withUsername(String username) { this.username = username; return this; }
    public IceServer withPassword(String password) { this.password = password; return this; }
    public IceServer withTtl(Integer ttl) { this.ttl = ttl; return this; }
}
