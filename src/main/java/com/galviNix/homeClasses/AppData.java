/*
 * Builds a snapshot that describes this device. loadFromMemory reads the stored device id and push
 * id from the activity's shared memory. It then reads the Wi-Fi MAC address, the OS release and
 * the app's versionName from the system. storeDeviceId and storePushId write the two ids under the
 * same keys that loadFromMemory reads, so a later load sees them. An instance already loaded never
 * changes, because only loadFromMemory sets its fields, and any value that cannot be read stays
 * null.
 */
package com.galviNix.homeClasses;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.galviNix.utilityPackage.baseApplication.ActivityBase;

/**
 * What the web services are told about this device: ids kept in the shared memory, plus the
 * hardware, OS and app versions read from the system.
 */
public class AppData {

    // ------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------
    private static final String MEMORY_DEVICE_ID = "idDevice";
    /**
     * This key is shared by storePushId and loadFromMemory, and MainView checks a value stored
     * under it to decide whether to send the push id.
     */
    private static final String MEMORY_PUSH_ID   = "idRegistration";
    private static final String OS_NAME          = "Android";

    // ------------------------------------------------------------------------
    // Variables
    // ------------------------------------------------------------------------
    private String deviceId;
    /**
     * Stays null when there is no Wi-Fi service or no connection info.
     */
    private String macAddress;
    private String osVersion;
    private String appVersion;
    private String pushId;

    /**
     * Returns a new instance on each call, so a caller that needs the ids after a store call must
     * load again.
     */
    public static AppData loadFromMemory(final ActivityBase activity) {
        final AppData appData = new AppData();
        final SharedPreferences memory = activity.getSharedMemoryRead();
        // Null until storeDeviceId has run, for example after a refused welcome.
        appData.deviceId = memory.getString(MEMORY_DEVICE_ID, null);
        appData.pushId = memory.getString(MEMORY_PUSH_ID, null);

        final WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        if (wifiInfo != null) {
            appData.macAddress = wifiInfo.getMacAddress();
        }
        // Sent as the OS version; an empty release makes the welcome refuse the device.
        appData.osVersion = Build.VERSION.RELEASE;
        try {
            // Flag 0 asks for no extra package details; only versionName is used.
            appData.appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            // The failure is only logged: appVersion stays null and the snapshot is still
            // returned.
            ActivityBase.log("app version not found " + e);
        }
        return appData;
    }

    /**
     * The write goes through the activity's editor and then commitMemoryChange, so it needs an
     * ActivityBase, unlike storePushId.
     */
    public static void storeDeviceId(final String deviceId, final ActivityBase activity) {
        activity.getSharedMemoryEditor().putString(MEMORY_DEVICE_ID, deviceId);
        activity.commitMemoryChange();
    }

    /**
     * For callers that are no ActivityBase (the push service): writes the same default shared
     * preferences that loadFromMemory reads.
     */
    public static void storePushId(final String pushId, final Context context) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(MEMORY_PUSH_ID, pushId).apply();
    }

    // --------------------------------------------------------------------------------
    // Getter
    // --------------------------------------------------------------------------------
    public String getDeviceId() {
        return this.deviceId;
    }

    public String getMacAddress() {
        return this.macAddress;
    }

    /**
     * Fixed, not read from the system.
     */
    public String getOsName() {
        return OS_NAME;
    }

    public String getOsVersion() {
        return this.osVersion;
    }

    public String getAppVersion() {
        return this.appVersion;
    }

    public String getPushId() {
        return this.pushId;
    }
}
