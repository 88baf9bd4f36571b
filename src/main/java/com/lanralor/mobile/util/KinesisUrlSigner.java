/*
 * Presigns a Kinesis Video GET URL with AWS Signature Version 4 query parameters. signUri takes
 * one timestamp, builds the credential scope and the sorted canonical query from the auth
 * parameters plus the URI's own query, hashes the canonical request into a string to sign, and
 * signs that with a key derived by chained HMAC-SHA256 over date, region and service. The result
 * keeps uri's path and the signed query but takes scheme and authority from wssUri, while the
 * signature covers uri's host.
 */
package com.lanralor.mobile.util;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.StringJoiner;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.amazonaws.util.BinaryUtils;
import com.amazonaws.util.DateUtils;
import com.google.common.collect.ImmutableMap;
import com.google.common.hash.Hashing;

/**
 * Util for signing aws kinesis video urls
 */
public class KinesisUrlSigner {
    private static final Logger LOG = LoggerFactory.getLogger(KinesisUrlSigner.class);

    public static URI signUri(URI uri, String accessKey, String secretKey, String sessionToken, URI wssUri, String region) {
        // One clock reading feeds both the timestamp and the date stamp, so they cannot fall on
        // different days.
        long time = new Date().getTime();
        String amzDate = formatDateTime(time);
        String dateStamp = formatDate(time);
        String credentialScope = buildCredentialScope(region, dateStamp);
        String canonicalQuery = buildCanonicalQuery(buildQueryParams(uri, accessKey, sessionToken, region, amzDate, dateStamp));
        String canonicalRequest = buildCanonicalRequest(uri, canonicalQuery);
        String stringToSign = buildStringToSign(amzDate, credentialScope, canonicalRequest);
        URI signedUri = null;
        byte[] signature = hmacSha256(stringToSign, deriveSigningKey(secretKey, dateStamp, region, "kinesisvideo"));
        String signedQuery = canonicalQuery + "&" + "X-Amz-Signature" + "=" + BinaryUtils.toHex(signature);
        try {
            signedUri = new URI(wssUri.getScheme(), wssUri.getRawAuthority(), getCanonicalPath(uri), signedQuery, null);
        } catch (URISyntaxException e) {
            // A URISyntaxException is logged and the method returns null.
            LOG.error(e.getMessage());
        }
        return signedUri;
    }

    private static String formatDate(long time) {
        return DateUtils.format("yyyyMMdd", new Date(time));
    }

    private static String formatDateTime(long time) {
        return DateUtils.format("yyyyMMdd'T'HHmmss'Z'", new Date(time));
    }

    private static Map<String, String> buildQueryParams(URI uri, String accessKey, String sessionToken, String region, String amzDate, String dateStamp) {
        // The credential is accessKey/scope URL-encoded, so its slashes become %2F; X-Amz-Expires
        // sets a 299-second validity and only the host header is signed.
        ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String>builder().put("X-Amz-Algorithm", "AWS4-HMAC-SHA256").put("X-Amz-Credential", urlEncode(accessKey + "/" + buildCredentialScope(region, dateStamp))).put("X-Amz-Date", amzDate).put("X-Amz-Expires", "299").put("X-Amz-SignedHeaders", "host");
        if (StringUtils.isNotEmpty(sessionToken)) {
            builder.put("X-Amz-Security-Token", urlEncode(sessionToken));
        }
        // Each name=value pair of uri's query joins the map with its value re-encoded and its name
        // kept as is; pairs with no name before the first '=' are dropped, and a name repeating an
        // existing key makes build() throw IllegalArgumentException.
        if (StringUtils.isNotEmpty(uri.getQuery())) {
            for (String param : uri.getQuery().split("&")) {
                int indexOf = param.indexOf(61);
                if (indexOf > 0) {
                    builder.put(param.substring(0, indexOf), urlEncode(param.substring(indexOf + 1)));
                }
            }
        }
        return builder.build();
    }

    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static String buildCredentialScope(String region, String dateStamp) {
        // Both branches build date/region/kinesisvideo/aws4_request; StringJoiner is used only
        // from API 24.
        return Build.VERSION.SDK_INT >= 24 ? new StringJoiner("/").add(dateStamp).add(region).add("kinesisvideo").add("aws4_request").toString() : dateStamp + "/" + region + "/" + "kinesisvideo" + "/aws4_request";
    }

    static String buildStringToSign(String amzDate, String credentialScope, String canonicalRequest) {
        String requestHash = Hashing.sha256().hashString(canonicalRequest, StandardCharsets.UTF_8).toString();
        // Four newline-joined lines: the algorithm, the timestamp, the scope and the lowercase hex
        // SHA-256 of the canonical request.
        return Build.VERSION.SDK_INT >= 24 ? new StringJoiner("\n").add("AWS4-HMAC-SHA256").add(amzDate).add(credentialScope).add(requestHash).toString() : "AWS4-HMAC-SHA256\n" + amzDate + "\n" + credentialScope + "\n" + requestHash;
    }

    static String buildCanonicalQuery(Map<String, String> map) {
        ArrayList keys = new ArrayList(map.keySet());
        // Keys sort by String.compareTo and values are inserted as given; {b=2, a=1} becomes
        // a=1&b=2 and an empty map gives an empty string.
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            sb.append((String) keys.get(i));
            sb.append("=");
            sb.append(map.get(keys.get(i)));
            if (keys.size() - 1 > i) {
                sb.append("&");
            }
        }
        return sb.toString();
    }

    static String buildCanonicalRequest(URI uri, String canonicalQuery) {
        String payloadHash = Hashing.sha256().hashString("", StandardCharsets.UTF_8).toString();
        String canonicalPath = getCanonicalPath(uri);
        // The header line carries its own \n, so joining adds a blank line after the headers
        // before the signed-header list host; the payload hash is that of an empty body.
        String hostHeader = "host:" + uri.getHost() + "\n";
        if (Build.VERSION.SDK_INT >= 24) {
            return new StringJoiner("\n").add("GET").add(canonicalPath).add(canonicalQuery).add(hostHeader).add("host").add(payloadHash).toString();
        }
        return "GET\n" + canonicalPath + "\n" + canonicalQuery + "\n" + hostHeader + "\nhost\n" + payloadHash;
    }

    private static String getCanonicalPath(URI uri) {
        return StringUtils.isEmpty(uri.getPath()) ? "/" : uri.getPath();
    }

    static byte[] deriveSigningKey(String secretKey, String dateStamp, String region, String service) {
        // Applied innermost first: the key AWS4 plus secret signs the date, that result signs the
        // region, then the service, then aws4_request.
        return hmacSha256("aws4_request", hmacSha256(service, hmacSha256(region, hmacSha256(dateStamp, ("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8)))));
    }

    static byte[] hmacSha256(String data, byte[] key) {
        try {
            // A fresh Mac per call avoids sharing one between threads; a bad key or missing
            // algorithm surfaces as IllegalArgumentException.
            Mac instance = Mac.getInstance("HmacSHA256");
            instance.init(new SecretKeySpec(key, "HmacSHA256"));
            return instance.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
