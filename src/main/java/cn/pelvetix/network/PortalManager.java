/*
 * Maps each SSID in Constants.FILTER_SSIDS to a PortalRequest and a PortalResponse, built once in
 * the static initializer. Every listed SSID shares the same two instances, and an SSID outside the
 * list yields null from both getters, which callers must check.
 */
package cn.pelvetix.network;

import cn.pelvetix.utils.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 按热点的SSID给出其Portal认证的请求和应答处理
 */
public class PortalManager {
    private static final Map<String, PortalRequest> requests = new HashMap<String, PortalRequest>();
    private static final Map<String, PortalResponse> responses = new HashMap<String, PortalResponse>();

    static {
        PortalRequest request = new PortalRequest();
        PortalResponse response = new PortalResponse();
        for (String ssid : Constants.FILTER_SSIDS) {
            requests.put(ssid, request);
            responses.put(ssid, response);
        }
    }

    public static PortalRequest getPortalRequest(String ssid) {
        return requests.get(ssid);
    }

    public static PortalResponse getPortalResponse(String ssid) {
        return responses.get(ssid);
    }
}
