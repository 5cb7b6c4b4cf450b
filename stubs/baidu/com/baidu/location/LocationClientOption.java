// Stand-in for Baidu's location SDK: only stores the options; LocationClient ignores them here.
package com.baidu.location;

public class LocationClientOption {
    public boolean isIgnoreCacheException;
    private String coorType;
    private boolean isNeedAddress;
    private boolean openGps;

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }
}
