/*
 * Reports whether the device's active network is one of the kinds selected by a bit mask built
 * from the CONNECTION_FLAG constants. isConnectionMatching asks ConnectivityManager for the active
 * network, then compares its type with each flagged kind in turn and returns on the first match.
 */
package com.pelsavia.FnPS;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.lang.reflect.Field;

public class NetworkConnectivity {

    /**
     * Each flag is a distinct bit, and flags combine with |; for example, CONNECTION_FLAG_WIFI |
     * CONNECTION_FLAG_ETHERNET is 34 and matches Wi-Fi or Ethernet.
     */
    public static int CONNECTION_FLAG_BLUETOOTH = 1 << 0;
    public static int CONNECTION_FLAG_ETHERNET = 1 << 1;
    public static int CONNECTION_FLAG_MOBILE = 1 << 2;
    public static int CONNECTION_FLAG_MOBILE_DUN = 1 << 3;
    public static int CONNECTION_FLAG_VPN = 1 << 4;
    public static int CONNECTION_FLAG_WIFI = 1 << 5;
    public static int CONNECTION_FLAG_WIMAX = 1 << 6;

    private static String TAG = "NetworkConnectivity";

    /**
     * Returns false when there is no active network or no flagged kind matches, so a zero mask
     * always gives false.
     */
    public static boolean isConnectionMatching(Context context, int mask) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null)
            return false;

        int type = -1;

        // Lollipop (API 21): look up TYPE_VPN by reflection
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Class cls = connectivityManager.getClass();
            try {
                Field field = cls.getDeclaredField("TYPE_VPN");
                type = field.getInt(null);

                if ((CONNECTION_FLAG_VPN & mask) != 0 && activeNetworkInfo.getType() == type) {
                    return true;
                }
            } catch (Exception e) {
                FnPLog.e(TAG, "Could not fetch TYPE_VPN value from " + cls.getSimpleName());
            }
        }

        // type is reassigned before each check, so every comparison uses that kind's
        // ConnectivityManager constant.
        type = ConnectivityManager.TYPE_BLUETOOTH;
        if ((CONNECTION_FLAG_BLUETOOTH & mask) != 0 && activeNetworkInfo.getType() == type) {
            return true;
        }

        type = ConnectivityManager.TYPE_ETHERNET;
        if ((CONNECTION_FLAG_ETHERNET & mask) != 0 && activeNetworkInfo.getType() == type) {
            return true;
        }

        type = ConnectivityManager.TYPE_MOBILE;
        if ((CONNECTION_FLAG_MOBILE & mask) != 0 && activeNetworkInfo.getType() == type) {
            return true;
        }

        type = ConnectivityManager.TYPE_MOBILE_DUN;
        if ((CONNECTION_FLAG_MOBILE_DUN & mask) != 0 && activeNetworkInfo.getType() == type) {
            return true;
        }

        type = ConnectivityManager.TYPE_WIFI;
        if ((CONNECTION_FLAG_WIFI & mask) != 0 && activeNetworkInfo.getType() == type) {
            return true;
        }

        type = ConnectivityManager.TYPE_WIMAX;
        if ((CONNECTION_FLAG_WIMAX & mask) != 0 && activeNetworkInfo.getType() == type) {
            return true;
        }

        return false;
    }

}
