// Stand-in for Baidu's map SDK: initialization is a no-op here (there is no native engine to start).
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    public static void initialize(Context context) {
        // Nothing to initialize in the stand-in.
    }
}
