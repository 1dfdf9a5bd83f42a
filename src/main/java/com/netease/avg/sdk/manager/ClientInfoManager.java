/*
 * Static helpers that read device facts. init stores the application context used by getIsp and
 * getNetWork, while getIPAddress takes its own context and getDeModel needs none. Each helper
 * returns a string, and getIsp and getIPAddress fall back to "" instead of throwing.
 */
package com.netease.avg.sdk.manager;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.netease.avg.sdk.util.NetWorkUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * Device and network facts for the reports.
 */
public class ClientInfoManager {
    private static Context sContext;

    public static void init(Context context) {
        if (context != null) {
            // The application context is preferred so that no Activity is held in this static
            // field.
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /**
     * The mobile operator's name, "" when there is none or before init.
     */
    public static String getIsp() {
        if (sContext == null) {
            return "";
        }
        try {
            // Any exception from the telephony service, such as a denied permission, is turned
            // into "".
            TelephonyManager manager = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
            String name = manager != null ? manager.getNetworkOperatorName() : null;
            return name != null ? name : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The device's first IPv4 address outside loopback, "" without a connection.
     */
    public static String getIPAddress(Context context) {
        if (NetWorkUtils.getNetWorkType(context) == NetWorkUtils.NetWorkType.NONE) {
            return "";
        }
        try {
            // getNetworkInterfaces can return null; Collections.list then throws, and the catch
            // below turns this into "". Interfaces are walked in the order they are enumerated, so
            // on a device with several interfaces the first match wins, and an IPv6-only device
            // gets "".
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * The network kind in lower case, such as "wifi", "mobile_4g" or "none".
     */
    public static String getNetWork() {
        // Uses the context stored by init, which is null before init runs.
        return NetWorkUtils.getNetWorkType(sContext).name().toLowerCase(Locale.US);
    }

    public static String getDeModel() {
        return Build.MODEL;
    }
}
