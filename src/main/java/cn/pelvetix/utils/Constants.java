/*
 * Holds the app server base URL, read once at class load, and the SSIDs of the free hotspots whose
 * portal login PortalManager handles.
 */
package cn.pelvetix.utils;

public class Constants {
    /**
     * 应用服务器地址,可由系统属性server.url指定
     */
    public static final String SERVER_URL = System.getProperty("server.url", "http://localhost:8080/");

    /**
     * 免费WiFi热点的SSID,由PortalManager处理认证
     */
    public static final String[] FILTER_SSIDS = new String[]{"CMCC-WEB", "ChinaNet", "ChinaUnicom"};
}
