// Stand-in for Baidu's location SDK: receives fixes from LocationClient on the main thread.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
