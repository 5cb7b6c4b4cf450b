/*
 * Carries one parsed server answer (state code, message and a key/value data map), set once by the
 * constructor and only read afterwards; PortalResponse fills it from the JSON keys code, message
 * and data.
 */
package cn.pelvetix.models;

import java.util.Map;

/**
 * 认证服务器的应答
 */
public class ResponseEntity {
    private String stateCode;
    private String message;
    private Map<String, Object> dataMap;

    public ResponseEntity(String stateCode, String message, Map<String, Object> dataMap) {
        this.stateCode = stateCode;
        this.message = message;
        this.dataMap = dataMap;
    }

    public String getStateCode() {
        return stateCode;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }
}
