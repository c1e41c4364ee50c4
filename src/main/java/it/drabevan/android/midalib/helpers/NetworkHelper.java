/*
 * Wraps HttpURLConnection for synchronous GET, form and JSON POST, and multipart POST requests,
 * plus removing query parameters from URLs and installing a default TLS socket factory. Each
 * request method opens a connection, optionally sets an Authorization header and sends its body.
 * It then reads the body only on a 200 response, decoding text with the charset named in the
 * Content-Type. Every request connection is disconnected in a finally block, and errors are
 * printed and reported as a null result instead of being thrown. The requests block the calling
 * thread until the response is read.
 */
package it.drabevan.android.midalib.helpers;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;

public class NetworkHelper {
    /**
     * Separates the parts of a multipart body. Each part starts with MULTIPART_SPLIT_LINE, which
     * is "--" plus the boundary plus CRLF, and the body ends with MULTIPART_END_LINE, which adds a
     * trailing "--".
     */
    private static final String MULTIPART_BOUNDARY = "*****AndroidMultipartBoundary*****";
    private static final String MULTIPART_ENDLINE = "\r\n";
    private static final String MULTIPART_SPLIT_LINE = "--"+MULTIPART_BOUNDARY+MULTIPART_ENDLINE;
    private static final String MULTIPART_END_LINE = "--"+MULTIPART_BOUNDARY+"--"+MULTIPART_ENDLINE;


    public static String removeQueryParameters(String url, String[] paramKeys) {
        try {
            Uri uri = Uri.parse(url);
            Set<String> params = uri.getQueryParameterNames();
            Uri.Builder builder = uri.buildUpon().clearQuery();

            for (String param : params) {
                boolean filtered = false;
                // Linear scan of paramKeys that stops at the first exact, case-sensitive match.
                for (int i=0; !filtered && i < paramKeys.length; i++) if (param.equals(paramKeys[i])) filtered=true;
                if (!filtered) builder.appendQueryParameter(param, uri.getQueryParameter(param));
            }

            return builder.build().toString();
        } catch (Exception e) { e.printStackTrace(); return url; }
    }

    public static String httpsGetRequest(String url) { return httpsGetRequest(url, 0, null); }
    public static String httpsGetRequest(String url, String authHeader) { return httpsGetRequest(url, 0, authHeader); }
    public static String httpsGetRequest(String url, long ifModifiedSince) { return httpsGetRequest(url, ifModifiedSince, null); }
    /**
     * Returns the decoded body on 200, an empty string on 304 Not Modified, and null for any other
     * status or error, so callers can tell "unchanged" from "failed". ifModifiedSince is in epoch
     * milliseconds; zero or a negative value sends no If-Modified-Since header.
     */
    public static String httpsGetRequest(String url, long ifModifiedSince, String authHeader) {
        HttpURLConnection httpsClient = null;
        String result = null;
        try {
            httpsClient = (HttpURLConnection) new URL(url).openConnection();
            if (authHeader!=null) httpsClient.setRequestProperty("Authorization", authHeader);
            if (ifModifiedSince>0) httpsClient.setIfModifiedSince(ifModifiedSince);
            // getResponseCode sends the request and caches the status, so the second call in the
            // else branch does not send the request again.
            if (httpsClient.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) result = "";
            else if (httpsClient.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = httpsClient.getInputStream();
                result = IOUtils.toString(inputStream, responseCharset(httpsClient));
                inputStream.close();
            }
        } catch (InterruptedIOException e) {
            // interrupted: silently return what was read so far
        } catch (Exception e) { e.printStackTrace(); } finally {
            if (httpsClient != null) httpsClient.disconnect();
         }

        return result;
    }


    public static byte[] httpsGetRawRequest(String url) { return httpsGetRawRequest(url, 0, null); }
    public static byte[] httpsGetRawRequest(String url, String authHeader) { return httpsGetRawRequest(url, 0, authHeader); }
    public static byte[] httpsGetRawRequest(String url, long ifModifiedSince) { return httpsGetRawRequest(url, ifModifiedSince, null); }
    /**
     * Same flow as the String variant but returns raw bytes. A 304 is signalled by a one-byte
     * array holding 0, so a caller must compare against that marker rather than test for an empty
     * array.
     */
    public static byte[] httpsGetRawRequest(String url, long ifModifiedSince, String authHeader) {
        HttpURLConnection httpsClient = null;
        byte[] result = null;
        try {
            httpsClient = (HttpURLConnection) new URL(url).openConnection();
            if (authHeader!=null) httpsClient.setRequestProperty("Authorization", authHeader);
            if (ifModifiedSince>0) httpsClient.setIfModifiedSince(ifModifiedSince);
            if (httpsClient.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) result = new byte[]{0};
            else if (httpsClient.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = httpsClient.getInputStream();
                result = IOUtils.toByteArray(inputStream);
                inputStream.close();
            }
        } catch (InterruptedIOException e) {
            // interrupted: silently return what was read so far
        } catch (Exception e) { e.printStackTrace(); } finally {
            if (httpsClient != null) httpsClient.disconnect();
        }

        return result;
    }


    public static String httpsPostRequest(String url, String postData) { return httpsPostRequest(url, postData, (String)null); }
    /**
     * Sends postData as an already-encoded form body in UTF-8 and returns the response body on
     * 200, otherwise null. A null postData throws inside the try and also gives null.
     */
    public static String httpsPostRequest(String url, String postData, String authHeader) {
        HttpURLConnection httpsClient = null;
        String result=null;

        try {
            byte[] postDataBytes = postData.getBytes(StandardCharsets.UTF_8);

            httpsClient = (HttpURLConnection) new URL(url).openConnection();
            if (authHeader!=null) httpsClient.setRequestProperty("Authorization", authHeader);
            httpsClient.setRequestMethod("POST");
            httpsClient.setDoInput(true);
            httpsClient.setDoOutput(true);
            httpsClient.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The length counts UTF-8 bytes, not chars: "a=è" is 3 chars but 4 bytes.
            httpsClient.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
            // The body must be fully written before getResponseCode, which completes the request
            // and reads the status.
            httpsClient.getOutputStream().write(postDataBytes);
            if (httpsClient.getResponseCode() == HttpURLConnection.HTTP_OK){
                InputStream inputStream = httpsClient.getInputStream();
                result = IOUtils.toString(inputStream, responseCharset(httpsClient));
                inputStream.close();
            }
        } catch (Exception e) { e.printStackTrace(); } finally { if (httpsClient != null) httpsClient.disconnect(); }
        return result;
    }


    public static String httpsPostJSONRequest(String url, String postData) { return httpsPostJSONRequest(url, postData, null); }
    /**
     * Same as the form POST except that the Content-Type is application/json; postData is sent
     * exactly as given.
     */
    public static String httpsPostJSONRequest(String url, String postData, String authHeader) {
        HttpURLConnection httpsClient = null;
        String result=null;

        try {
            byte[] postDataBytes = postData.getBytes(StandardCharsets.UTF_8);

            httpsClient = (HttpURLConnection) new URL(url).openConnection();
            if (authHeader!=null) httpsClient.setRequestProperty("Authorization", authHeader);
            httpsClient.setRequestMethod("POST");
            httpsClient.setDoInput(true);
            httpsClient.setDoOutput(true);
            httpsClient.setRequestProperty("Content-Type", "application/json");
            httpsClient.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
            httpsClient.getOutputStream().write(postDataBytes);
            if (httpsClient.getResponseCode() == HttpURLConnection.HTTP_OK){
                InputStream inputStream = httpsClient.getInputStream();
                result = IOUtils.toString(inputStream, responseCharset(httpsClient));
                inputStream.close();
            }
        } catch (Exception e) { e.printStackTrace(); } finally { if (httpsClient != null) httpsClient.disconnect(); }
        return result;
    }


    /**
     * The charset named in the response's Content-Type, or null, which reads with the platform
     * default, when it names none.
     */
    private static String responseCharset(HttpURLConnection connection) {
        String type = connection.getContentType();
        // Lower-cased only for the search; the value is cut from the original string. Example:
        // "text/html; Charset=\"UTF-8\"; q=1" finds "charset=", takes "\"UTF-8\"; q=1", splits at
        // ";" to "\"UTF-8\"" and strips the quotes, giving "UTF-8".
        int at = type == null ? -1 : type.toLowerCase(Locale.ROOT).indexOf("charset=");
        return at < 0 ? null : type.substring(at + 8).split(";")[0].replace("\"", "").trim();
    }

    /**
     * Turns "k1=v1&k2=v2" into a map. Each pair splits at its first "=" only, so a value may
     * itself contain "=". Values are kept as given, and a repeated key keeps its last value.
     */
    private static Map<String, String> extractParams(String postData) {
        Map<String,String> params = new HashMap<String,String>();

        String[] keyValuePairs = postData.split("&");

        for (String pair : keyValuePairs) {
            String[] entry = pair.split("=", 2);
            params.put(entry[0], entry[1]);
        }

        return params;
    }

    /**
     * One file part of a multipart body: the form field name, the file name used both in the
     * Content-Disposition header and for the MIME lookup, and the bytes to send.
     */
    public static class MultiPartBinaryItem {
        final String paramName;
        final String fileName;
        final byte[] rawBytes;

        public MultiPartBinaryItem(String paramName, String fileName, byte[] src) {
            this.paramName = paramName;
            this.fileName = fileName;
            this.rawBytes = src;
        }

        String extension() { return MimeTypeMap.getFileExtensionFromUrl(fileName); }
        /**
         * Maps the file name's extension through Android's MIME table, for example "photo.jpg" to
         * "image/jpeg". Unknown or missing extensions fall back to application/octet-stream.
         */
        String mimeType() {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension());
            return type != null ? type : "application/octet-stream";
        }
    }

    public static String httpsPostRequest(String url, String postData, MultiPartBinaryItem[] binaryAttachments) { return httpsPostRequest(url, postData, binaryAttachments, null); }
    /**
     * Builds a multipart/form-data body in this order: one text part per form field parsed from
     * postData, in HashMap order rather than the order given, then one part per attachment in
     * array order, then the closing boundary. Returns the response body on 200, otherwise null.
     */
    public static String httpsPostRequest(String url, String postData, MultiPartBinaryItem[] binaryAttachments, String authHeader) {
        HttpURLConnection httpsClient = null;
        String result = null;


        try {
            httpsClient = (HttpURLConnection) new URL(url).openConnection();

            if (authHeader!=null) httpsClient.setRequestProperty("Authorization", authHeader);

            httpsClient.setRequestMethod("POST");
            httpsClient.setDoInput(true);
            httpsClient.setDoOutput(true);
            httpsClient.setRequestProperty("Content-Type", "multipart/form-data; boundary="+MULTIPART_BOUNDARY);

            // Wraps the connection's output so that ASCII-only header lines can go through
            // writeBytes while other content is written as raw bytes.
            DataOutputStream multipartWriter = new DataOutputStream(httpsClient.getOutputStream());
            Map<String, String> params = extractParams(postData);


            for (String key : params.keySet()) {
                // writeBytes would emit only the low eight bits of each char, so names and values
                // are written as UTF-8 bytes.
                multipartWriter.writeBytes(MULTIPART_SPLIT_LINE);
                multipartWriter.write(("Content-Disposition: form-data; name=\"" + key + "\"" + MULTIPART_ENDLINE).getBytes(StandardCharsets.UTF_8));
                multipartWriter.writeBytes("Content-Type: text/plain" + MULTIPART_ENDLINE);
                multipartWriter.writeBytes(MULTIPART_ENDLINE);
                multipartWriter.write(params.get(key).getBytes(StandardCharsets.UTF_8));
                multipartWriter.writeBytes(MULTIPART_ENDLINE);
            }

            // The array is iterated directly, so a null binaryAttachments throws here, and the
            // method then returns null.
            for (MultiPartBinaryItem binaryAttachment : binaryAttachments) {
                multipartWriter.writeBytes(MULTIPART_SPLIT_LINE);
                multipartWriter.write(("Content-Disposition: form-data; name=\""+binaryAttachment.paramName+"\"; filename=\""+binaryAttachment.fileName+"\""+MULTIPART_ENDLINE).getBytes(StandardCharsets.UTF_8));
                multipartWriter.writeBytes("Content-Type: " + binaryAttachment.mimeType() + MULTIPART_ENDLINE);
                multipartWriter.writeBytes("Content-Transfer-Encoding: binary"+MULTIPART_ENDLINE);
                multipartWriter.writeBytes(MULTIPART_ENDLINE);
                // The bytes go out unmodified after the blank line. The CRLF written after them
                // separates this part from the next boundary.
                IOUtils.write(binaryAttachment.rawBytes, multipartWriter);
                multipartWriter.writeBytes(MULTIPART_ENDLINE);
            }

            // The closing boundary must come last, since it marks where the final part ends.
            multipartWriter.writeBytes(MULTIPART_END_LINE);

        // Reading the status sends the completed upload and waits for the server's reply.
        if (httpsClient.getResponseCode() == HttpURLConnection.HTTP_OK){
            InputStream inputStream = httpsClient.getInputStream();
            result = IOUtils.toString(inputStream, responseCharset(httpsClient));
            inputStream.close();
            }
        } catch (Exception e) { e.printStackTrace(); } finally { if (httpsClient != null) httpsClient.disconnect(); }

        return result;
    }

    /**
     * Builds a TLS context from the platform's default trust managers, which a null KeyStore makes
     * TrustManagerFactory load from the system store. Its socket factory then becomes the default
     * for every HttpsURLConnection created afterwards. Failures are printed and leave the previous
     * default in place.
     */
    public static void acceptFakeSSL() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();

            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (KeyManagementException e) { e.printStackTrace(); } catch (NoSuchAlgorithmException e) { e.printStackTrace(); } catch (KeyStoreException e) { e.printStackTrace(); }
    }
}
