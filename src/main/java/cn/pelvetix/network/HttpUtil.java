/*
 * Sends HTTP requests on a new thread per call and hands the reply body, or a fixed Chinese error
 * message, to a ResponseDelegate on that same worker thread, so callbacks that touch views must
 * switch to the UI thread themselves. post builds a URL-encoded form, writes it through a
 * connection from open and reads the reply with read; PortalRequest also uses open directly.
 */
package cn.pelvetix.network;

import cn.pelvetix.delegate.ResponseDelegate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 在工作线程中发送HTTP请求,结果在该线程中交给ResponseDelegate
 */
class HttpUtil {
    private static final int TIMEOUT = 10000;
    static final String ERROR_MESSAGE = "网络连接失败,请重试";

    /**
     * POST表单,params依次为参数名和参数值
     */
    static void post(final String url, final ResponseDelegate delegate, final String... params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder form = new StringBuilder();
                    // Params come in name/value pairs, and a null value is sent empty: ("mobile",
                    // "138", "userIp", null) becomes mobile=138&userIp=. An odd count throws
                    // outside the catch, so no callback runs.
                    for (int i = 0; i < params.length; i += 2) {
                        form.append(i == 0 ? "" : "&").append(params[i]).append('=')
                                .append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
                    }
                    HttpURLConnection conn = open(url);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = conn.getOutputStream();
                    out.write(form.toString().getBytes("UTF-8"));
                    out.close();
                    // getInputStream throws an IOException for 4xx and 5xx answers, so those also
                    // end in OnError rather than OnSuccess.
                    delegate.OnSuccess(read(conn.getInputStream()));
                } catch (IOException e) {
                    delegate.OnError(ERROR_MESSAGE);
                }
            }
        }).start();
    }

    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    /**
     * Collects the whole body in 4 KB chunks and decodes it as UTF-8 only at the end, so
     * multi-byte characters split across chunks stay intact.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
