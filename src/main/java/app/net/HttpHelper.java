/*
 * Sends HTTP requests with HttpURLConnection and returns the response body decoded as UTF-8. Every
 * request goes through send, which posts a body when one is given and otherwise does a GET, and
 * which turns any status outside 200 to 299 into an IOException. Each async method starts a new
 * thread that builds the request, calls send, and hands the text or the exception message to a
 * ResultHandler for delivery on the main thread. The sync methods run on the calling thread and
 * throw instead. Query strings and form bodies come from buildQuery.
 */
package app.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP 访问。异步方法在后台线程中以 HttpURLConnection 请求，结果经 ResultHandler 回到主线程。
 * 请求与应答正文都是 UTF-8 文本。
 */
public class HttpHelper {

    /**
     * The timeout is in milliseconds and applies separately to connecting and to each read, not to
     * the whole request.
     */
    private static final int TIMEOUT = 30000;

    /** GET，参数拼在 URL 后；params 可为 null。 */
    public static void httpGetAsync(final String url, final Map<String, ?> params, final ResultHandler handler) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String query = buildQuery(params);
                    // Appends with & if the URL already has a query, so a?x=1 plus y=2 gives
                    // a?x=1&y=2; an empty query leaves the URL as it is.
                    String full = query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
                    handler.postSuccess(request(full, null));
                } catch (Exception e) {
                    // valueOf turns a null message into the text "null", so onError always gets a
                    // string.
                    handler.postError(String.valueOf(e.getMessage()));
                }
            }
        }.start();
    }

    /** POST，正文为文本。 */
    public static void httpPostAsync(final String url, final String body, final ResultHandler handler) {
        new Thread() {
            @Override
            public void run() {
                try {
                    handler.postSuccess(request(url, body));
                } catch (Exception e) {
                    handler.postError(String.valueOf(e.getMessage()));
                }
            }
        }.start();
    }

    public static boolean isNotConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info == null || !info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Only a connected Wi-Fi network counts; mobile and other network types give false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The result is null when the service is missing or no network is active.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static String buildQuery(Map<String, ?> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        // Pairs follow the map's iteration order. Keys and values are form-encoded, so a space
        // becomes +, and a null value becomes the text null.
        for (Map.Entry<String, ?> item : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(item.getKey(), "UTF-8"));
            sb.append('=');
            sb.append(URLEncoder.encode(String.valueOf(item.getValue()), "UTF-8"));
        }
        return sb.toString();
    }

    /** body 为 null 时发 GET，否则 POST 文本；非 2xx 应答作为错误抛出。 */
    private static String request(String url, String body) throws IOException {
        // send ignores the content type when there is no body.
        return send(url, "text/plain; charset=utf-8", body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    }

    /** POST 表单(application/x-www-form-urlencoded);params 可为 null。 */
    public static void HttpPostAsyncByTask(final String url, final Map<String, ?> params, final ResultHandler handler) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // A null params map still sends a POST, with an empty body.
                    byte[] data = buildQuery(params).getBytes(StandardCharsets.UTF_8);
                    handler.postSuccess(send(url, "application/x-www-form-urlencoded; charset=utf-8", data));
                } catch (Exception e) {
                    handler.postError(String.valueOf(e.getMessage()));
                }
            }
        }.start();
    }

    /** 以 multipart/form-data 上传一个文件(字段名 file)。 */
    public void uploadFileAsync(final String url, final File file, final ResultHandler handler) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String boundary = "----note" + System.currentTimeMillis();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    // The part header goes first, then the raw file bytes, then the closing
                    // delimiter led by CRLF.
                    body.write(("--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                            + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    // The whole file is buffered so that send can declare a fixed Content-Length.
                    InputStream in = new FileInputStream(file);
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        body.write(buf, 0, n);
                    }
                    in.close();
                    body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                    handler.postSuccess(send(url, "multipart/form-data; boundary=" + boundary, body.toByteArray()));
                } catch (Exception e) {
                    handler.postError(String.valueOf(e.getMessage()));
                }
            }
        }.start();
    }

    /** 同步 GET(在调用线程中请求)，参数拼在 URL 后；params 可为 null。 */
    public static String httpGet(String url, Map<String, ?> params) throws IOException {
        String query = buildQuery(params);
        return request(query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query, null);
    }

    /** 同步 POST 表单(在调用线程中请求);params 可为 null。 */
    public static String httpPost(String url, Map<String, ?> params) throws IOException {
        return send(url, "application/x-www-form-urlencoded; charset=utf-8", buildQuery(params).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 同步上传一块数据(在调用线程中请求)：参数拼在 URL 后，正文为 data 的字节
     * (application/octet-stream)，返回应答文本；非 2xx 应答作为错误抛出。
     */
    public String uploadStream(String url, Map<String, ?> params, ByteArrayOutputStream data) throws IOException {
        String query = buildQuery(params);
        String full = query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
        // The data is sent as it is and is neither reset nor closed.
        return send(full, "application/octet-stream", data.toByteArray());
    }

    /** data 为 null 时发 GET，否则 POST 给定类型的正文；非 2xx 应答作为错误抛出。 */
    private static String send(String url, String contentType, byte[] data) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (data != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                // Fixed-length mode sends a Content-Length header and streams the bytes instead of
                // buffering them again.
                conn.setFixedLengthStreamingMode(data.length);
                OutputStream os = conn.getOutputStream();
                os.write(data);
                os.close();
            }
            // This call sends the request if it has not been sent yet and waits for the status
            // line.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                // The error body is not read; only the status code reaches the caller, or onError
                // in the async methods.
                throw new IOException("HTTP " + code);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // This runs after errors too, releasing the connection whether or not the body was
            // read.
            conn.disconnect();
        }
    }
}
