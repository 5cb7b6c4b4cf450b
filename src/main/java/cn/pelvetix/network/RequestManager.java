/*
 * Wraps each app server call in a static method that names the server action and its form fields,
 * then hands off to HttpUtil.post, so every reply arrives on a worker thread through the given
 * ResponseDelegate.
 */
package cn.pelvetix.network;

import cn.pelvetix.delegate.ResponseDelegate;
import cn.pelvetix.models.UserEntity;
import cn.pelvetix.utils.Constants;

/**
 * 应用服务器接口:每个接口以表单POST到SERVER_URL + action,返回JSON
 */
public class RequestManager {

    //请求短信验证码
    public static void requestSMSCode(String phone, ResponseDelegate delegate) {
        post("addUserAction", delegate, "mobile", phone);
    }

    //手机号码和验证码登录
    public static void requestLogin(UserEntity user, ResponseDelegate delegate) {
        post("userAuthAction", delegate, "mobile", user.getMobile(), "password", user.getPassword(),
                "apMac", user.getApMac(), "userMac", user.getUserMac(), "userIp", user.getUserIp());
    }

    //意见反馈
    public static void feedback(String contact, String content, ResponseDelegate delegate) {
        post("addFeedbackAction", delegate, "contact", contact, "content", content);
    }

    //版本更新
    public static void appUpdate(String versionName, int versionCode, String appCode, ResponseDelegate delegate) {
        // versionCode is sent as its decimal text, for example 2 becomes "2".
        post("getAppversionUpdateAction", delegate, "versionName", versionName,
                "versionCode", String.valueOf(versionCode), "appCode", appCode);
    }

    //附近WiFi
    public static void requestNearbyWifi(String lat, String lng, int pageNum, ResponseDelegate delegate) {
        post("getNearbyWifiAction", delegate, "lat", lat, "lng", lng, "pageNum", String.valueOf(pageNum));
    }

    //便民服务
    public static void requestConvenience(ResponseDelegate delegate) {
        // No fields are given, so the POST goes out with an empty body.
        post("getConvenienceListAction", delegate);
    }

    private static void post(String action, ResponseDelegate delegate, String... params) {
        // The action is appended with no separator, which relies on SERVER_URL ending in a slash
        // as its default does; addUserAction posts to SERVER_URL + "addUserAction".
        HttpUtil.post(Constants.SERVER_URL + action, delegate, params);
    }
}
