/*
 * Sorts the active network connection into a small enum, using the context stored by init when the
 * caller passes none. getNetWorkType checks in order: connected at all, Wi-Fi, mobile, then the
 * mobile subtype code from TelephonyManager.
 */
package com.netease.avg.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetWorkUtils {
    /**
     * Holds the application context where one exists, so this static field keeps no Activity
     * alive.
     */
    private static Context sContext;

    public enum NetWorkType {
        NONE, WIFI, MOBILE_2G, MOBILE_3G, MOBILE_4G, MOBILE_5G, UNKNOWN
    }

    /**
     * The context getNetWorkType falls back on when it is given none.
     */
    public static void init(Context context) {
        if (context != null) {
            // getApplicationContext can return null, in which case the given context itself is
            // kept.
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /**
     * The kind of the active network: NONE without a connection, WIFI, the mobile generation by
     * subtype, or UNKNOWN for any other connection.
     */
    public static NetWorkType getNetWorkType(Context context) {
        if (context == null) {
            context = sContext;
        }
        // Without any context connectivity cannot be queried, so the answer is UNKNOWN rather than
        // NONE.
        if (context == null) {
            return NetWorkType.UNKNOWN;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like having no active network, giving NONE.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return NetWorkType.NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetWorkType.WIFI;
        }
        // Connected networks of other types, such as Ethernet or Bluetooth, end here as UNKNOWN.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NetWorkType.UNKNOWN;
        }
        // Subtype codes are grouped by generation; for example NETWORK_TYPE_LTE gives MOBILE_4G,
        // and IWLAN is counted with it. Codes not listed, including NETWORK_TYPE_UNKNOWN, fall to
        // the default and give UNKNOWN.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NetWorkType.MOBILE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NetWorkType.MOBILE_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return NetWorkType.MOBILE_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return NetWorkType.MOBILE_5G;
            default:
                return NetWorkType.UNKNOWN;
        }
    }
}
