/*
 * Turns portal answers into models: the redirect Location becomes a partly filled UserEntity, and
 * password and login replies become ResponseEntity objects through one shared JSON parser.
 */
package cn.pelvetix.network;

import android.net.Uri;

import cn.pelvetix.models.ResponseEntity;
import cn.pelvetix.models.UserEntity;

import com.alibaba.fastjson.JSONObject;

/**
 * Portal认证应答的解析
 */
public class PortalResponse {

    /**
     * 从Portal跳转地址中取得认证地址和用户信息
     */
    public UserEntity responsePortalInfo(String location) {
        Uri uri = Uri.parse(location);
        UserEntity user = new UserEntity();
        user.setPortalIp(uri.getScheme() + "://" + uri.getEncodedAuthority());
        user.setSsid(uri.getQueryParameter("ssid"));
        user.setUserIp(uri.getQueryParameter("userip"));
        user.setUserMac(uri.getQueryParameter("usermac"));
        user.setApMac(uri.getQueryParameter("apmac"));
        return user;
    }

    public ResponseEntity responsePassword(String data) {
        return parse(data);
    }

    public ResponseEntity responseLogin(String data) {
        return parse(data);
    }

    private ResponseEntity parse(String data) {
        JSONObject json = JSONObject.parseObject(data);
        // Keys missing from the reply come back as null fields.
        return new ResponseEntity(json.getString("code"), json.getString("message"), json.getJSONObject("data"));
    }
}
