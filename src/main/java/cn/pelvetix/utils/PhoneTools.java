/*
 * Reads the device IMEI and subscriber IMSI through the system TelephonyManager; both calls need
 * the READ_PHONE_STATE permission.
 */
package cn.pelvetix.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class PhoneTools {

    public static String getIMEI(Context context) {
        return getTelephonyManager(context).getDeviceId();
    }

    public static String getIMSI(Context context) {
        return getTelephonyManager(context).getSubscriberId();
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
