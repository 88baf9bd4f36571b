/*
 * Talks to the web service over HTTP. Each instance reads the base URL, API key and OEM code from
 * default shared preferences and builds a TLS context once, and every connection it opens carries
 * the same user agent and timeouts. Requests go through openConnection, then readResponse for a
 * plain read or postForm for a form POST. postPayload and checkInBadge first encrypt a JSON body
 * with the API key and wrap it as form fields. Both readers store the last status code and message
 * on the instance, so getResponseCode reflects only the most recent call and an instance should
 * not be shared across threads.
 */
package app.workorders.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.lanralor.customer.model.IdBadge;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.CryptoUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Core HTTP client for the Lanralor web services, including various utility functions.
 */
public class WebApiClient {

    private String userAgent;
    private String baseUrl;
    private String apiKey;
    private String oemCode;
    private SSLContext sslContext;
    /**
     * Stays 0 until a read succeeds, and keeps the earlier value when a later call throws before
     * reaching the status lines.
     */
    private int responseCode;
    private String responseMessage;
    private Context context;

    /**
     * Reads the base URL, API key, and OEM code from app preferences.
     * @param context the application's context
     */
    public WebApiClient(Context context) {
        userAgent = "LanralorMobile";
        this.context = context;
        try {
            // Appends "/" and the versionName; if the lookup fails, the agent stays the bare
            // product string.
            userAgent += "/" + context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            DbLogger.logWarning("LanralorWebApi", "Could not retrieve app version from PackageInfo:" + ex);
        }

        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(this.context);
        // Each value is null when its preference is unset; baseUrl is joined to relative names by
        // plain concatenation, so it needs a trailing slash.
        baseUrl = preferences.getString(LanralorConfig.ConfigKey.web_api_base_url.name(), null);
        apiKey = preferences.getString(LanralorConfig.ConfigKey.lanralor_api_key.name(), null);
        oemCode = preferences.getString(LanralorConfig.ConfigKey.oem_code.name(), null);

        try {
            sslContext = SSLContext.getInstance("TLS");
            // Null arguments make init use the default key managers, trust managers and random
            // source.
            sslContext.init(null, null, null);
        } catch (GeneralSecurityException gse) {
            DbLogger.logError("LanralorWebApi", "SSL configuration failed for HttpUrlConnection: " + gse.getMessage());
        }
    }

    /**
     * Reads the first line of the response from a {@link HttpURLConnection} and records its status code and status
     * message, which can be retrieved with the getResponse() methods. The connection is disconnected afterwards.
     * @param urlConnection a connection created with {@link #openConnection(java.net.URL)} or similar
     * @return the first line of the response body, or null if it is empty
     * @throws IOException HTTP error
     */
    public String readResponse(HttpURLConnection urlConnection) throws IOException {
        // Opening the input stream sends the request, and HttpURLConnection throws IOException
        // here for statuses of 400 and above, so PingTask sees such servers as unreachable.
        BufferedReader urlReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
        String line;

        try {
            line = urlReader.readLine();
            urlReader.close();
            // Only the first line is consumed, so a multi-line body is cut short; status is
            // recorded only after that read succeeds.
            responseCode = urlConnection.getResponseCode();
            responseMessage = urlConnection.getResponseMessage();
        } catch (IOException ioex) {
            DbLogger.logWarning("LanralorWebApi", "lanralorWebApi::getHttp error: " + ioex);
            throw ioex;
        } finally {
            // Disconnecting in finally releases the connection after success or failure, so it
            // cannot be reused afterwards.
            urlConnection.disconnect();
        }

        return line;
    }

    /**
     * Encrypts a block of text using the OEM's API key, then builds a URL-encoded "payload" key-value pair
     * that can be posted to a Lanralor web service.
     * @param json the text to encrypt and submit in the "payload" param
     * @return a URL-encoded key-value pair (payload=encryptedText&oemCode=oemCodeValue)
     * @throws UnsupportedEncodingException
     */
    public String buildPayload(JSONObject json) throws UnsupportedEncodingException {

        // The whole JSON text is encrypted with apiKey through CryptoUtils.encrypt3Des, and then
        // both fields are URL-encoded, so the server receives one opaque payload field plus the
        // plain oemCode.
        String encryptedPayload = CryptoUtils.encrypt3Des(apiKey, json.toString());
        String legacyPayload = "payload=" + URLEncoder.encode(encryptedPayload, "UTF-8") +
                "&oemCode=" + URLEncoder.encode(oemCode, "UTF-8");
        return legacyPayload;
    }


    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * Returns an {@link HttpURLConnection} using the base URL preference and the supplied uri.
     * @param uri the URI, appended to the base URL
     * @return the configured http URL Connection
     * @throws IOException
     */
    public HttpURLConnection openConnection(String uri) throws IOException {
        // Uses string concatenation rather than URL resolution, so with no trailing slash on
        // baseUrl the last path segment runs straight into uri.
        return openConnection(new URL(baseUrl + uri));
    }

    /**
     * Opens an {@link HttpURLConnection} to the supplied URL and sets the user agent, timeouts and TLS socket factory.
     * @param url the URL to connect to
     * @return the configured http URL Connection
     * @throws IOException
     */
    public HttpURLConnection openConnection(URL url) throws IOException {

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException ioex) {
            DbLogger.logWarning("LanralorWebApi", "lanralorWebApi::openConnection error: " + ioex);
            throw ioex;
        }

        // The socket factory is swapped only for HTTPS connections and only when the TLS context
        // was created; plain HTTP connections are left unchanged.
        if (urlConnection instanceof HttpsURLConnection && sslContext != null) {
            ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslContext.getSocketFactory());
        }

        urlConnection.addRequestProperty("User-Agent", userAgent);
        // Every request gets 60-second defaults; callers such as PingTask change them after this
        // returns.
        urlConnection.setConnectTimeout(60000);
        urlConnection.setReadTimeout(60000);

        return urlConnection;
    }

    /**
     * Posts a key-value pair to a web service and returns the response. It is up to the caller to build the key-value
     * pair, translate that to a string, and if necessary, url-encode it.
     *
     * @param urlConnection a connection created with {@link #openConnection(java.net.URL)} or similar
     * @param formDataText  the key-value pair to submit via HTTP POST, formatted properly and encoded if required
     * @return the response body, with its lines joined without separators
     * @throws IOException HTTP error
     */
    public String postForm(HttpURLConnection urlConnection, String formDataText) throws IOException {
        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        urlConnection.setDoOutput(true);
        // A chunk length of 0 lets the platform choose its default size, so the body is streamed
        // without a Content-Length header; setDoOutput must come before getOutputStream.
        urlConnection.setChunkedStreamingMode(0);
        StringBuilder responseBuilder = new StringBuilder();

        try {
            // The body must be fully written and the writer closed before getInputStream, which
            // completes the request and waits for the reply.
            BufferedWriter urlWriter = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream()));
            urlWriter.write(formDataText);
            urlWriter.close();

            BufferedReader urlReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            String line;
            // Lines are appended without separators, so a two-line reply a, b comes back as ab;
            // JSON survives this because its line breaks are only whitespace between tokens.
            while ((line = urlReader.readLine()) != null) {
                responseBuilder.append(line);
            }
            urlReader.close();

            responseCode = urlConnection.getResponseCode();
            responseMessage = urlConnection.getResponseMessage();

        } catch (IOException ioex) {
            DbLogger.logWarning("LanralorWebApi", "lanralorWebApi::postForm error: " + ioex);
            throw ioex;
        } finally {
            urlConnection.disconnect();
        }

        // Never null; an empty body yields the empty string.
        return responseBuilder.toString();
    }

    /**
     * Convenience method that calls postForm with property names and encrypted property values assembled as legacy payload
     * @param urlConnection connection to the to the web service method
     * @param json the JSON object to encrypt and submit to the web service
     * @return the HTTP response body as a String
     * @throws IOException
     */
    public String postPayload(HttpURLConnection urlConnection, JSONObject json) throws IOException {

        try {
            String formData = buildPayload(json);
            return postForm(urlConnection, formData);
        } catch (UnsupportedEncodingException uex) {
            DbLogger.logWarning("LanralorWebApi", "lanralorWebApi::postLegacyPayload error: " + uex);
            throw new IOException("payload encoding failed");
        }
    }

    /**
     * Submits login credentials to the Lanralor web service, updating the UserInfo instance if the login was successful
     * @param email the user's email address
     * @param password the user's password
     * @param deviceUid device's UID (stored in preferences)
     * @param serialNumber the device's serial number, if applicable
     * @param nickname the device's nickname (stored in preferences)
     * @param gcmRegId the device's registration ID, sent as the notification ID if present
     * @return the UserInfo instance, with its fields updated from the response, or null if there was no response
     * @throws IOException
     * @throws JSONException
     */
    public UserInfo validateUser(String email, String password, String deviceUid, String serialNumber, String nickname,
                                       String gcmRegId) throws IOException, JSONException {

        // Credentials are written into the shared UserInfo instance before the request, so they
        // remain set even if the request then fails.
        UserInfo accountManager = UserInfo.getInstance(context);
        accountManager.email = email;
        accountManager.password = password;
        String gcmNotifyIdString;

        // A null or empty registration id sends an empty notificationId; otherwise the id gets the
        // "android::" prefix.
        if (!TextUtils.isEmpty(gcmRegId)) {
            gcmNotifyIdString = "android::" + gcmRegId;
        } else {
            gcmNotifyIdString = "";
        }

        JSONObject payload = new JSONObject();
        payload.put("email", email);
        payload.put("password", CryptoUtils.sha1Hex(password));
        payload.put("pwd", password);
        payload.put("deviceUuid", deviceUid);
        payload.put("serialNumber", serialNumber);
        payload.put("deviceNickname", nickname);
        payload.put("notificationId", gcmNotifyIdString);

        URL validateUrl = new URL(baseUrl + "validate.html");
        HttpURLConnection conn = openConnection(validateUrl);
        String responseBody = postPayload(conn, payload);
        if (responseBody == null) {
            return null;
        }

        // applyLoginResponse parses the body into the account, and callers then treat the returned
        // instance as the signed-in user.
        accountManager = UserInfo.applyLoginResponse(context, accountManager, responseBody);
        return accountManager;
    }

    /**
     * Performs a remote check-in for an ID badge, saving any returned photo to the "badges" directory
     * @param badge an IdBadge instance whose ID number and check-in provider are submitted
     * @return an IdBadge instance updated with check-in results
     * @throws IOException
     * @throws JSONException
     */
    public IdBadge checkInBadge(IdBadge badge) throws IOException, JSONException {
        JSONObject payloadJson = new JSONObject();
        payloadJson.put("idNumber", badge.getIdNumber());
        payloadJson.put("checkInProvider", badge.getCheckInProvider());

        // Same encryption and encoding as buildPayload, done inline and then sent with postForm.
        String encryptedPayload = CryptoUtils.encrypt3Des(apiKey, payloadJson.toString());
        String legacyPayload = "payload=" + URLEncoder.encode(encryptedPayload, "UTF-8") + "&oemCode=" + URLEncoder.encode(oemCode, "UTF-8");

        URL checkInUrl = new URL(baseUrl + "checkIn.html");
        HttpURLConnection conn = openConnection(checkInUrl);
        String responseBody = postForm(conn, legacyPayload);
        if (responseBody == null) {
            throw new IllegalStateException("Response body is empty");
        }

        // Results are written into a copy, leaving the caller's badge unchanged; fields missing
        // from checkInResults are cleared to null rather than kept from the copy.
        IdBadge updatedBadge = new IdBadge(badge);
        JSONObject json = new JSONObject(responseBody);

        // A response carrying neither checkInResults nor errors returns the copy unchanged.
        if (json.has("checkInResults") && !json.isNull("checkInResults")) {
            JSONObject results = json.getJSONObject("checkInResults");

            if (results.has("photo")) {
                String photoString = results.getString("photo");
                if (!TextUtils.isEmpty(photoString)) {
                    byte[] photoBytes = Base64.decode(photoString, Base64.DEFAULT);
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // inJustDecodeBounds reads only the image header and allocates no bitmap;
                    // outHeight and outWidth stay -1 when the bytes are not a readable image.
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length, opts);

                    // only save the photo if its bounds could be decoded
                    if (opts.outHeight != -1 && opts.outWidth != -1) {
                        File photoDir = context.getDir("badges", Context.MODE_PRIVATE);
                        // The name joins provider and id number with "::", so a repeat check-in
                        // for the same badge overwrites its earlier photo; an empty or undecodable
                        // photo keeps the copied path.
                        File photoFile = new File(photoDir, badge.getCheckInProvider() + "::" + badge.getIdNumber() + ".jpg");
                        FileOutputStream fos = new FileOutputStream(photoFile);
                        fos.write(photoBytes);
                        fos.close();
                        updatedBadge.setPhotoPath(photoFile.getAbsolutePath());
                    }
                }
            } else {
                updatedBadge.setPhotoPath(null);
            }

            if (results.has("status")) {
                try {
                    // Upper-casing with a fixed locale keeps the enum lookup independent of the
                    // device language, so "valid" maps to VALID, while an unknown status throws
                    // and is stored as OFFLINE.
                    updatedBadge.setValidationState(IdBadge.ValidationState.valueOf(results.getString("status").toUpperCase(Locale.ENGLISH)));
                } catch (IllegalArgumentException iax) {
                    DbLogger.logNotice("LanralorWebApi", "LanralorWebApi::validateBadge failed to set status: " + "invalid status");
                    updatedBadge.setValidationState(IdBadge.ValidationState.OFFLINE);
                }
            } else {
                updatedBadge.setValidationState(null);
            }

            if (IdBadge.ValidationState.VALID.equals(updatedBadge.getValidationState())) {
                updatedBadge.setLastValidation(System.currentTimeMillis());

                // The creation date is stamped only on a VALID result and only when none was
                // stored or it is 0.
                if (badge.getCreationDate() == null || badge.getCreationDate() == 0) {
                    updatedBadge.setCreationDate(System.currentTimeMillis());
                }
            }

            if (results.has("statusMessage")) {
                updatedBadge.setValidationStateMessage(results.getString("statusMessage"));
            } else {
                updatedBadge.setValidationStateMessage(null);
            }

            if (!results.has("firstName")) {
                updatedBadge.setFirstName(null);
            } else {
                updatedBadge.setFirstName(results.getString("firstName"));
            }

            if (!results.has("lastName")) {
                updatedBadge.setSurname(null);
            } else {
                updatedBadge.setSurname(results.getString("lastName"));
            }

            // getString throws JSONException when parameters is missing, so every checkInResults
            // object has to include it.
            updatedBadge.setParameters(results.getString("parameters"));

        } else if (json.has("errors")) {
            // Server errors are recorded as OFFLINE, with the error array text as the message,
            // rather than thrown.
            JSONArray errors = json.getJSONArray("errors");
            DbLogger.logWarning("LanralorWebApi", "LanralorWebApi::validateBadge received error(s) from webservice: " + errors.toString());
            updatedBadge.setValidationState(IdBadge.ValidationState.OFFLINE);
            updatedBadge.setValidationStateMessage(errors.toString());
        }

        return updatedBadge;
    }
}
