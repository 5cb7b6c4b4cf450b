/*
 * Talks to a hotspot's captive portal: requestPotalInfo probes a URL to catch the portal redirect,
 * and requestPassword and requestLogin post the user's data to paths under the portal address.
 * Each call answers asynchronously through the ResponseDelegate on a worker thread.
 */
package cn.pelvetix.network;

import cn.pelvetix.delegate.ResponseDelegate;
import cn.pelvetix.models.UserEntity;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Portal认证请求
 */
public class PortalRequest {

    /**
     * 不跟随跳转访问url,应答为{"StatusCode": 状态码, "Location": 跳转地址}
     */
    public void requestPotalInfo(final String url, final ResponseDelegate delegate) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = HttpUtil.open(url);
                    // Redirects are not followed, so a 3xx status and its Location header, which
                    // PortalResponse.responsePortalInfo parses, stay visible; without a redirect
                    // the Location value is null.
                    conn.setInstanceFollowRedirects(false);
                    JSONObject json = new JSONObject();
                    // The status is stored as text, for example a 302 redirect gives "302".
                    json.put("StatusCode", String.valueOf(conn.getResponseCode()));
                    json.put("Location", conn.getHeaderField("Location"));
                    conn.disconnect();
                    delegate.OnSuccess(json.toJSONString());
                } catch (IOException e) {
                    delegate.OnError(HttpUtil.ERROR_MESSAGE);
                }
            }
        }).start();
    }

    public void requestPassword(String url, UserEntity user, ResponseDelegate delegate) {
        HttpUtil.post(url + "/password", delegate, "mobile", user.getMobile(), "userIp", user.getUserIp());
    }

    public void requestLogin(String url, UserEntity user, ResponseDelegate delegate) {
        HttpUtil.post(url + "/login", delegate, "mobile", user.getMobile(), "password", user.getPassword(),
                "ssid", user.getSsid(), "userIp", user.getUserIp(), "userMac", user.getUserMac(),
                "apMac", user.getApMac(), "bssid", user.getBssid(), "imei", user.getImei(), "imsi", user.getImsi());
    }
}
