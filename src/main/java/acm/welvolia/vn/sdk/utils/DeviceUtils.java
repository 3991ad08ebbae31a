/*
 * Static lookups of device facts for request context: language from the JVM default locale, the
 * first non-loopback IPv4 address from the network interfaces, and model and OS release from
 * android.os.Build.
 */
package acm.welvolia.vn.sdk.utils;

import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Locale;

/**
 * Device fields for DataRequest.
 */
public class DeviceUtils {

    public static String deviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The first IPv4 address that is not loopback, or "" when there is none.
     */
    public static String ip() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // IPv6 and loopback addresses are skipped, and the first match in interface
                    // enumeration order is returned at once.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // A failure to list interfaces is logged and ends in the empty result instead of
            // throwing.
            LogMe.ex(e);
        }
        return "";
    }

    public static String modelName() {
        return Build.MODEL;
    }

    public static String OSVersion() {
        return Build.VERSION.RELEASE;
    }
}
