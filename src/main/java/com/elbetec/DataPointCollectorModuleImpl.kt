/*
 * Gathers device, build, storage, display, sensor, battery, telephony, network and runtime facts
 * into one React Native WritableMap keyed by numeric string ids, and returns it through a Promise.
 * getDeviceData creates the map, passes it through a fixed sequence of collect helpers that each
 * add their own keys, and then resolves the promise with it. The host name and network helpers
 * share getIPAddress and getMACAddress, which walk NetworkInterface and filter through parseIp or
 * parseMac against VALID_INTERFACES. Some helpers catch their own exceptions so that only their
 * keys are left out, while an exception escaping any other helper rejects the whole call.
 * Telephony and serial reads depend on READ_PHONE_STATE, and Wi-Fi reads depend on
 * ACCESS_WIFI_STATE.
 */
package com.elbetec

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Build.SERIAL
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.os.Build.getSerial
import android.os.Environment
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.Display
import android.view.WindowManager

import androidx.annotation.RequiresPermission
import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

import java.io.BufferedReader
import java.io.FileReader
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.net.UnknownHostException
import java.util.Collections
import java.util.TimeZone

/**
 * Collects device data points into a map keyed by numeric data point ids.
 */
object DataPointCollectorModuleImpl {

    /**
     * Public module name, the value "DataPointCollector"; together with getDeviceData it is one of
     * the object's two public members.
     */
    const val NAME = "DataPointCollector"

    /**
     * Every data point is stored under one of these decimal string ids, and the caller receives
     * that string as the map key. Renumbering a constant therefore changes the key the caller
     * sees. A new data point needs its own id here and a put call in the matching collect helper.
     */
    private const val DEVICE_MANUFACTURER = "1"
    private const val DEVICE_MODEL = "2"
    private const val DEVICE_BOARD = "3"
    private const val DEVICE_BOOTLOADER = "4"
    private const val DEVICE_BRAND = "5"
    private const val DEVICE_ABIS_SUPPORT = "6"
    private const val DEVICE_INFO = "7"
    private const val DEVICE_FINGERPRINT = "8"
    private const val DEVICE_HARDWARE = "9"
    private const val DEVICE_BUILD_ID = "10"
    private const val DEVICE_RADIO_VERSION = "11"
    private const val DEVICE_SERIAL = "12"
    private const val DEVICE_SDK_VERSION = "13"
    private const val DEVICE_SDK_RELEASE = "14"

    /**
     * Ids 17 to 20 hold byte counts as decimal strings rather than numbers, because collectStorage
     * converts each Long with toString().
     */
    private const val DEVICE_DISPLAY_FONTSCALE = "16"
    private const val DEVICE_USABLE_SPACE = "17"
    private const val DEVICE_TOTAL_SPACE = "18"
    private const val DEVICE_EXT_USABLE_SPACE = "19"
    private const val DEVICE_EXT_TOTAL_SPACE = "20"

    /**
     * Density, scaled density, xdpi and ydpi are stored as doubles. Dpi, height, width and
     * rotation are stored as ints.
     */
    private const val DEVICE_DISPLAY_DENSITY = "21"
    private const val DEVICE_DISPLAY_DPI = "22"
    private const val DEVICE_DISPLAY_HEIGHT = "23"
    private const val DEVICE_DISPLAY_SCALED_DENSITY = "24"
    private const val DEVICE_DISPLAY_WIDTH = "25"
    private const val DEVICE_DISPLAY_X_DPI = "26"
    private const val DEVICE_DISPLAY_Y_DPI = "27"
    private const val DEVICE_DISPLAY_ROTATION = "28"

    /**
     * Ids 29 to 32 are written only when READ_PHONE_STATE is granted. Ids 33, 34 and 36 are
     * written without that check.
     */
    private const val DEVICE_PHONE_LINE1_NUMBER = "29"
    private const val DEVICE_PHONE_DEVICE_ID = "30"
    private const val DEVICE_PHONE_SOFTWARE_VERSION = "31"
    private const val DEVICE_PHONE_SIM_SERIAL = "32"
    private const val DEVICE_PHONE_SIM_OP = "33"
    private const val DEVICE_PHONE_SIM_NETWORK_OP = "34"
    private const val DEVICE_PHONE_ANDROID_ID = "36"
    /**
     * Ids 37 to 42 are stored as strings, except brightness, which is an int that is -1 when the
     * setting can't be read.
     */
    private const val DEVICE_SYSTEM_REAL_TIME = "37"
    private const val DEVICE_SYSTEM_UP_TIME = "38"
    private const val DEVICE_SYSTEM_BRIGHTNESS = "39"
    private const val DEVICE_SYSTEM_TOTAL_MEM = "40"
    private const val DEVICE_SYSTEM_FREE_MEM = "41"
    private const val DEVICE_SYSTEM_PROCS = "42"
    private const val DEVICE_SYSTEM_LOCALE_COUNTRY = "43"
    private const val DEVICE_SYSTEM_LOCALE_LANGUAGE = "44"
    private const val DEVICE_SYSTEM_TIMEZONE_ID = "45"
    private const val DEVICE_SYSTEM_OS_NAME = "46"
    private const val DEVICE_SYSTEM_OS_ARCH = "47"
    private const val DEVICE_SYSTEM_OS_VERSION = "48"
    /**
     * Ids 52 to 54 are stored as the raw ints from WifiInfo. In particular, the IP address is not
     * passed through intToIp.
     */
    private const val DEVICE_WIFI_BSSID = "49"
    private const val DEVICE_WIFI_SSID = "50"
    private const val DEVICE_WIFI_MAC_ADDRESS = "51"
    private const val DEVICE_WIFI_IP_ADDRESS = "52"
    private const val DEVICE_WIFI_RSSI = "53"
    private const val DEVICE_WIFI_LINK_SPEED = "54"

    /**
     * Ids 55 to 59 are dotted strings built by intToIp. Netmask and lease duration stay raw ints.
     */
    private const val DEVICE_DHCP_IP_ADDRESS = "55"
    private const val DEVICE_DHCP_GATEWAY = "56"
    private const val DEVICE_DHCP_DNS1 = "57"
    private const val DEVICE_DHCP_DNS2 = "58"
    private const val DEVICE_DHCP_SERVER_ADDRESS = "59"
    private const val DEVICE_DHCP_NETMASK = "60"
    private const val DEVICE_DHCP_LEASE_DURATION = "61"

    /**
     * Ids 65 to 67 come from NetworkInterface and not from WifiManager, so they do not depend on
     * ACCESS_WIFI_STATE.
     */
    private const val DEVICE_NETINFO_TYPENAME = "62"
    private const val DEVICE_NETINFO_SUBTYPENAME = "63"
    private const val DEVICE_NETINFO_HOSTNAME = "64"
    private const val DEVICE_NETINFO_MAC_ADDRESS_WLAN0 = "65"
    private const val DEVICE_NETINFO_IP_ADDRESS_WLAN0 = "66"
    private const val DEVICE_NETINFO_IPV4_ADDRESS_WLAN0 = "67"
    private const val DEVICE_PROC_VERSION = "68"

    /**
     * Id 69 is an array of environment variable values only, without their names.
     */
    private const val DEVICE_SYSTEM_ENV = "69"
    private const val DEVICE_SYSTEM_PROCESS_PID = "70"
    private const val DEVICE_SYSTEM_PROCESS_NAME = "71"

    /**
     * Id 72 is a nested map from sensor name to "vendor/version". Id 73 is a nested map of battery
     * extras.
     */
    private const val DEVICE_SENSORS = "72"
    private const val DEVICE_BATTERY = "73"

    private const val DEVICE_ID_V2 = "79"

    // Developer Mode/USB Debugging enabled
    private const val DEVICE_DEV_OPTIONS_ENABLED = "80"

    // Data Points
    private const val DEVICE_CELL_ID = "81"
    private const val DEVICE_LOCATION_AREA_CODE = "82"
    private const val DEVICE_MOBILE_COUNTRY_CODE = "83"
    private const val DEVICE_MOBILE_NETWORK_CODE = "84"
    private const val DEVICE_LAST_KNOWN_LAT = "85"
    private const val DEVICE_LAST_KNOWN_LNG = "86"


    /**
     * Interface name used for every host name, IP and MAC lookup in this object.
     */
    private const val WLAN = "wlan0"

    /**
     * Exact-case allow list, checked after the case-insensitive name match in parseIp and
     * parseMac. A request for "WLAN0" matches an interface named wlan0 there, but only interfaces
     * named exactly "eth0" or "wlan0" pass this list.
     */
    private val VALID_INTERFACES = listOf("eth0", WLAN)

    /**
     * Fills one fresh map and settles the promise exactly once: it resolves after every helper
     * returns, or it rejects on the first Throwable that a helper does not catch itself.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getDeviceData(reactApplicationContext: ReactApplicationContext, promise: Promise) {
        // Shared by every collect helper, which each write into it in place. Ids are distinct, so
        // no helper overwrites another helper's key.
        val dataCollection: WritableMap =
            Arguments.createMap()



        // Order matters only for failures. If a helper throws, the helpers after it never run, so
        // their keys would be absent even if they could have succeeded.
        try {
            collectHostName(dataCollection)

            collectBuild(reactApplicationContext, dataCollection)

            collectStorage(dataCollection)

            collectProc(dataCollection)

            collectDisplay(reactApplicationContext, dataCollection)

            collectSensor(reactApplicationContext, dataCollection)

            collectBattery(reactApplicationContext, dataCollection)

            collectCarrier(reactApplicationContext, dataCollection)

            collectNetwork(reactApplicationContext, dataCollection)

            collectOthers(reactApplicationContext, dataCollection)

            // Resolved only after the last helper has returned, so the caller never sees a partly
            // built map on success.
            promise.resolve(dataCollection)
        }
        catch (e: Throwable) {
            // The exception itself becomes the rejection, and the partly filled map is discarded.
            promise.reject(e)
        }
    }

    private fun collectHostName(dataCollection: WritableMap) {
        try {
            // Host name for the first IPv4 address of wlan0. Without such an address ("" would
            // name the loopback host), or if the lookup throws UnknownHostException, the key is
            // left out.
            val ipAddress = getIPAddress(WLAN, true)
            if (ipAddress.isNotEmpty()) {
                // InetAddress.getByName with a literal address does no lookup. Reading hostName
                // then does the reverse lookup, and it falls back to the literal text when no name
                // resolves.
                dataCollection.putString(
                    DEVICE_NETINFO_HOSTNAME,
                    InetAddress.getByName(ipAddress).hostName
                )
            }
        } catch (ignored: UnknownHostException) {}
    }

    /**
     * Copies Build fields without catching exceptions, so a failure here rejects getDeviceData.
     * The serial is the only value that can be left out.
     */
    private fun collectBuild(reactApplicationContext: ReactApplicationContext, dataCollection: WritableMap) {
        /* Build */

        dataCollection.putString(DEVICE_MANUFACTURER, Build.MANUFACTURER)
        dataCollection.putString(DEVICE_MODEL, Build.MODEL)
        dataCollection.putString(DEVICE_BOARD, Build.BOARD)
        dataCollection.putString(DEVICE_BOOTLOADER, Build.BOOTLOADER)
        dataCollection.putString(DEVICE_BRAND, Build.BRAND)

        // Filled in the order Build.SUPPORTED_ABIS lists the ABIs, which is the platform's
        // preference order, with the most preferred first.
        val supportedABIs: WritableArray = Arguments.createArray() // List<String>
        Build.SUPPORTED_ABIS.forEach { abi ->
            supportedABIs.pushString(abi)
        }
        dataCollection.putArray(DEVICE_ABIS_SUPPORT, supportedABIs)

        dataCollection.putString(DEVICE_INFO, Build.DEVICE)
        dataCollection.putString(DEVICE_FINGERPRINT, Build.FINGERPRINT)
        dataCollection.putString(DEVICE_HARDWARE, Build.HARDWARE)
        dataCollection.putString(DEVICE_BUILD_ID, Build.ID)
        // getRadioVersion may return null, and putString then stores a null value under the key
        // rather than leaving it out.
        dataCollection.putString(DEVICE_RADIO_VERSION, Build.getRadioVersion())

        // android.permission.READ_PHONE_STATE
        getBuildSerial(reactApplicationContext)?.let {
            // Written only when getBuildSerial returns non-null, so with the permission denied on
            // P and later the key is absent rather than empty.
            dataCollection.putString(DEVICE_SERIAL, it)
        }

        // The SDK level is an int, while the release is the platform's version string, for example
        // 13 beside "13".
        dataCollection.putInt(DEVICE_SDK_VERSION, Build.VERSION.SDK_INT)
        dataCollection.putString(DEVICE_SDK_RELEASE, Build.VERSION.RELEASE)
    }

    /**
     * Reads the data partition and then primary external storage. None of these calls is inside a
     * try, so an exception here rejects the whole getDeviceData call.
     */
    private fun collectStorage(dataCollection: WritableMap) {
        /* Storage */

        dataCollection.putString(
            DEVICE_USABLE_SPACE,
            Environment.getDataDirectory().getUsableSpace().toString()
        )
        dataCollection.putString(
            DEVICE_TOTAL_SPACE,
            Environment.getDataDirectory().getTotalSpace().toString()
        )
        dataCollection.putString(
            DEVICE_EXT_USABLE_SPACE, Environment.getExternalStorageDirectory()
                .getUsableSpace().toString()
        )
        dataCollection.putString(
            DEVICE_EXT_TOTAL_SPACE, Environment.getExternalStorageDirectory()
                .getTotalSpace().toString()
        )

        /* Storage */
    }

    /**
     * Stores only the first line of /proc/version. Any exception while opening or reading the file
     * is swallowed, so the key is absent.
     */
    @Suppress("TooGenericExceptionCaught")
    private fun collectProc(dataCollection: WritableMap) {
        // /proc files
        try {
            // 256 is the reader's buffer size and does not limit the line length. The use block
            // closes the reader on both success and failure.
            BufferedReader(FileReader("/proc/version"), 256).use { reader ->
                val line: String? = reader.readLine()
                // An empty file makes readLine return null, and that null is stored as the value.
                dataCollection.putString(DEVICE_PROC_VERSION, line)
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Font scale comes from the resource configuration. Every other display value comes from the
     * default display and is written only when a WindowManager is available.
     */
    @Suppress("DEPRECATION")
    private fun collectDisplay(reactApplicationContext: ReactApplicationContext, dataCollection: WritableMap) {
        /* Display */

        val windowManager: WindowManager? =
            reactApplicationContext.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        // Written even without a WindowManager, so this key is present whenever this helper runs.
        dataCollection.putDouble(
            DEVICE_DISPLAY_FONTSCALE,
            reactApplicationContext.getResources().getConfiguration().fontScale.toDouble()
        )
        if (windowManager != null) {
            val display: Display = windowManager.defaultDisplay
            val displayMetrics: DisplayMetrics = DisplayMetrics()
            // getMetrics fills the fresh DisplayMetrics in place, and every field read below comes
            // from that one snapshot.
            display.getMetrics(displayMetrics)
            // Rotation is the Surface constant 0 to 3, meaning 0, 90, 180 or 270 degrees, not a
            // degree value.
            dataCollection.putInt(DEVICE_DISPLAY_ROTATION, display.rotation)
            dataCollection.putDouble(
                DEVICE_DISPLAY_DENSITY,
                displayMetrics.density.toDouble()
            )
            dataCollection.putInt(DEVICE_DISPLAY_DPI, displayMetrics.densityDpi)
            dataCollection.putInt(DEVICE_DISPLAY_HEIGHT, displayMetrics.heightPixels)
            dataCollection.putDouble(
                DEVICE_DISPLAY_SCALED_DENSITY,
                displayMetrics.scaledDensity.toDouble()
            )
            dataCollection.putInt(DEVICE_DISPLAY_WIDTH, displayMetrics.widthPixels)
            dataCollection.putDouble(DEVICE_DISPLAY_X_DPI, displayMetrics.xdpi.toDouble())
            dataCollection.putDouble(DEVICE_DISPLAY_Y_DPI, displayMetrics.ydpi.toDouble())
        }

        /* Display */
    }

    /**
     * Builds the sensor map fully before adding it, so any exception leaves key 72 absent instead
     * of half filled.
     */
    @Suppress("TooGenericExceptionCaught")
    private fun collectSensor(reactApplicationContext: ReactApplicationContext, dataCollection: WritableMap) {
        /* Sensors */

        try {
            val sensorManager: SensorManager =
                reactApplicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            val sensors: List<Sensor> = sensorManager.getSensorList(Sensor.TYPE_ALL)
            val sensorMap: WritableMap = Arguments.createMap()
            for (current in sensors) {
                // Keyed by sensor name, so two sensors with the same name keep only the later one.
                // For example, vendor "X" with version 1 becomes "X/1".
                sensorMap.putString(current.name, current.vendor + "/" + current.version)
            }
            dataCollection.putMap(DEVICE_SENSORS, sensorMap)
        } catch (ignored: Exception) {
        }

        /* Sensors */
    }

    /**
     * Reads the last battery broadcast and stores its extras in a nested map. Any failure,
     * including a null intent, leaves key 73 absent.
     */
    @Suppress("TooGenericExceptionCaught")
    private fun collectBattery(reactApplicationContext: ReactApplicationContext, dataCollection: WritableMap) {
        /* Battery */

        try {
            // With a null receiver, registerReceiver registers nothing and returns the current
            // sticky ACTION_BATTERY_CHANGED intent. If that result is null, !! throws and the
            // catch below drops the battery key.
            val batteryIntent: Intent =
                reactApplicationContext.registerReceiver(
                    null,
                    IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                )!!
            // Each extra defaults to -1 when the intent lacks it, so -1 in the map means "not
            // reported".
            val level: Int = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale: Int = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            val temperature: Int =
                batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1)
            val voltage: Int = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1)
            val health: Int = batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)
            val status: Int =
                batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            // Both CHARGING and FULL count as charging. For example, a full battery on a charger
            // gives status FULL and charging true.
            val isCharging: Boolean =
                status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL
            // EXTRA_PLUGGED is 0 on battery power and otherwise names the power source.
            val chargePlug: Int =
                batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
            val batteryMap: WritableMap = Arguments.createMap()
            batteryMap.putInt("level", level)
            batteryMap.putInt("scale", scale)
            batteryMap.putInt("status", status)
            batteryMap.putBoolean("charging", isCharging)
            batteryMap.putInt("chargeplug", chargePlug)
            // Temperature is reported in tenths of a degree Celsius, so 305 means 30.5 °C.
            batteryMap.putInt("temperature", temperature)
            batteryMap.putInt("voltage", voltage)
            batteryMap.putInt("health", health)
            dataCollection.putMap(DEVICE_BATTERY, batteryMap)
        } catch (ignored: Exception) {
        }

        /* Battery */
    }

    /**
     * Reads ANDROID_ID and TelephonyManager values. Only the reads that can raise
     * SecurityException are wrapped, so other failures here reject getDeviceData.
     */
    @Suppress("DEPRECATION")
    private fun collectCarrier(reactApplicationContext: ReactApplicationContext, dataCollection: WritableMap) {
        /* Phone */
        dataCollection.putString(
            DEVICE_PHONE_ANDROID_ID, Settings.Secure.getString(
                reactApplicationContext.getContentResolver(),
                Settings.Secure.ANDROID_ID
            )
        )
        // The line number, device id, software version and SIM serial are read only with
        // READ_PHONE_STATE, and a null result becomes "", as does a read that the platform refuses
        // all the same (the device id and SIM serial from Android 10, the line number from Android
        // 11). The SIM operator and network operator name below are read whenever a
        // TelephonyManager exists.
        val manager: TelephonyManager? = reactApplicationContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        if (manager != null) {
            if (checkReadPhoneStatePermission(reactApplicationContext)) {
                dataCollection.putString(
                    DEVICE_PHONE_LINE1_NUMBER,
                    try { manager.getLine1Number() } catch (e: SecurityException) { null } ?: ""
                )
                dataCollection.putString(
                    DEVICE_PHONE_DEVICE_ID,
                    try { manager.getDeviceId() } catch (e: SecurityException) { null } ?: ""
                )
                // Unlike its neighbours, this read has no SecurityException guard, so such an
                // exception would escape to getDeviceData and reject the whole call.
                dataCollection.putString(
                    DEVICE_PHONE_SOFTWARE_VERSION,
                    manager.getDeviceSoftwareVersion() ?: ""
                )
                dataCollection.putString(
                    DEVICE_PHONE_SIM_SERIAL,
                    try { manager.getSimSerialNumber() } catch (e: SecurityException) { null } ?: ""
                )
            }
            // simOperator is the MCC and MNC digits of the SIM, and the empty string when no SIM
            // operator is known.
            dataCollection.putString(DEVICE_PHONE_SIM_OP, manager.simOperator)
            dataCollection.putString(
                DEVICE_PHONE_SIM_NETWORK_OP,
                manager.networkOperatorName
            )
        }
        /* Phone */
    }

    /**
     * Wi-Fi and DHCP values need both ACCESS_WIFI_STATE and a WifiManager. The active network and
     * wlan0 values are collected separately inside a try.
     */
    @Suppress("DEPRECATION", "TooGenericExceptionCaught")
    private fun collectNetwork(reactApplicationContext: ReactApplicationContext, dataCollection: WritableMap) {
        /* WiFi */

        val manager: WifiManager? =
            (reactApplicationContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE) as? WifiManager)
        // If either the permission or the manager is missing, keys 49 to 61 are all left out.
        // There is no partial set.
        if (ContextCompat.checkSelfPermission(
                reactApplicationContext,
                Manifest.permission.ACCESS_WIFI_STATE
            ) == PackageManager.PERMISSION_GRANTED && manager != null
        ) {
            // Each field calls getConnectionInfo again, so neighbouring values may come from
            // different snapshots if the connection changes during collection.
            dataCollection.putString(
                DEVICE_WIFI_BSSID,
                manager.getConnectionInfo().getBSSID() ?: ""
            )
            // Stored exactly as returned, so any quotes around the network name stay in the value.
            dataCollection.putString(
                DEVICE_WIFI_SSID,
                manager.getConnectionInfo().getSSID() ?: ""
            )
            dataCollection.putString(
                DEVICE_WIFI_MAC_ADDRESS,
                manager.getConnectionInfo().getMacAddress() ?: ""
            )
            // Kept as the raw int. Pass it through intToIp for dotted form, as the DHCP fields do.
            dataCollection.putInt(
                DEVICE_WIFI_IP_ADDRESS,
                manager.getConnectionInfo().getIpAddress()
            )
            dataCollection.putInt(DEVICE_WIFI_RSSI, manager.getConnectionInfo().getRssi())
            dataCollection.putInt(
                DEVICE_WIFI_LINK_SPEED,
                manager.getConnectionInfo().getLinkSpeed()
            )
            // Each DHCP field reads getDhcpInfo again and converts it with intToIp, lowest byte
            // first.
            dataCollection.putString(
                DEVICE_DHCP_IP_ADDRESS,
                intToIp(manager.getDhcpInfo().ipAddress)
            )
            dataCollection.putString(
                DEVICE_DHCP_GATEWAY,
                intToIp(manager.getDhcpInfo().gateway)
            )
            dataCollection.putString(
                DEVICE_DHCP_DNS1,
                intToIp(manager.getDhcpInfo().dns1)
            )
            dataCollection.putString(
                DEVICE_DHCP_DNS2,
                intToIp(manager.getDhcpInfo().dns2)
            )
            dataCollection.putString(
                DEVICE_DHCP_SERVER_ADDRESS,
                intToIp(manager.getDhcpInfo().serverAddress)
            )
            // Stored as the raw int, unlike the DHCP addresses above.
            dataCollection.putInt(
                DEVICE_DHCP_NETMASK,
                manager.getDhcpInfo().netmask
            )
            dataCollection.putInt(
                DEVICE_DHCP_LEASE_DURATION,
                manager.getDhcpInfo().leaseDuration
            )
        }
        // An exception here drops only the remaining network info keys. The Wi-Fi keys already
        // written stay in the map.
        try {
            val connectivityManager: ConnectivityManager? =
                reactApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (connectivityManager != null) {
                val networkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
                // With no active network, networkInfo is null, and both type keys are stored with
                // null values.
                dataCollection.putString(DEVICE_NETINFO_TYPENAME, networkInfo?.typeName)
                dataCollection.putString(
                    DEVICE_NETINFO_SUBTYPENAME,
                    networkInfo?.subtypeName
                )
                // Stored as "" when no allowed interface named wlan0 has a hardware address.
                dataCollection.putString(
                    DEVICE_NETINFO_MAC_ADDRESS_WLAN0,
                    getMACAddress(WLAN)
                )
                // Scans the interfaces twice: once for the first non-loopback IPv6 address and
                // once for the first IPv4 address. Either value is "" when not found.
                dataCollection.putString(
                    DEVICE_NETINFO_IP_ADDRESS_WLAN0,
                    getIPAddress(WLAN, false)
                )
                dataCollection.putString(
                    DEVICE_NETINFO_IPV4_ADDRESS_WLAN0,
                    getIPAddress(WLAN, true)
                )
            }
        } catch (ignored: Exception) {
        }

        /* WiFi */
    }

    /**
     * Adds clocks, brightness, JVM runtime, locale, time zone, OS properties, environment values
     * and process identity. Nothing here is inside a try, so any exception rejects getDeviceData.
     */
    @Suppress("DEPRECATION", "TooGenericExceptionCaught")
    private fun  collectOthers(reactApplicationContext: ReactApplicationContext, dataCollection: WritableMap) {
        /* Others */

        // Time since boot, including deep sleep
        dataCollection.putString(DEVICE_SYSTEM_REAL_TIME, SystemClock.elapsedRealtime().toString())
        // Time since boot, not counting deep sleep
        dataCollection.putString(DEVICE_SYSTEM_UP_TIME, SystemClock.uptimeMillis().toString())
        // Uses -1 as the default when the brightness setting is absent.
        dataCollection.putInt(
            DEVICE_SYSTEM_BRIGHTNESS,
            Settings.System.getInt(
                reactApplicationContext.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS,
                -1
            )
        )

        // These are the JVM heap figures and processor count seen by this process, not the
        // device's total RAM.
        val runtime: Runtime = Runtime.getRuntime()
        dataCollection.putString(DEVICE_SYSTEM_TOTAL_MEM, runtime.totalMemory().toString())
        dataCollection.putString(DEVICE_SYSTEM_FREE_MEM, runtime.freeMemory().toString())
        dataCollection.putString(DEVICE_SYSTEM_PROCS, runtime.availableProcessors().toString())
        // Country and language come from the configuration's primary locale. Either may be the
        // empty string.
        dataCollection.putString(
            DEVICE_SYSTEM_LOCALE_COUNTRY,
            reactApplicationContext.getResources().getConfiguration().locale.country
        )
        dataCollection.putString(
            DEVICE_SYSTEM_LOCALE_LANGUAGE,
            reactApplicationContext.getResources().getConfiguration().locale.language
        )
        dataCollection.putString(DEVICE_SYSTEM_TIMEZONE_ID, TimeZone.getDefault().id)
        // System.getProperty returns null for an unset property, and a null value is then stored
        // under the key.
        dataCollection.putString(DEVICE_SYSTEM_OS_NAME, System.getProperty("os.name"))
        dataCollection.putString(DEVICE_SYSTEM_OS_ARCH, System.getProperty("os.arch"))
        dataCollection.putString(DEVICE_SYSTEM_OS_VERSION, System.getProperty("os.version"))

        // Only the values of System.getenv() are pushed, in the map's iteration order. The
        // variable names are dropped.
        val envMap: WritableArray = Arguments.createArray()
        for (s in System.getenv().values) {
            envMap.pushString(s)
        }
        dataCollection.putArray(DEVICE_SYSTEM_ENV, envMap)

        // The same pid that getCurrentProcessName looks up, so key 70 and key 71 describe the same
        // process.
        dataCollection.putInt(DEVICE_SYSTEM_PROCESS_PID, android.os.Process.myPid())
        dataCollection.putString(
            DEVICE_SYSTEM_PROCESS_NAME,
            getCurrentProcessName(reactApplicationContext)
        )

        /* Others */
    }

    /**
     * Finds this process's name by matching its pid among the running app processes. It returns
     * the first match, or "" when the list is null or has no match.
     */
    @Suppress("NestedBlockDepth")
    @SuppressLint("DefaultLocale")
    private fun getCurrentProcessName(ctx: Context): String {
        val pid: Int = android.os.Process.myPid()

        // A hard cast, so a missing ActivityManager would throw and reject getDeviceData.
        val activityManager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningApps: List<RunningAppProcessInfo>? =
            activityManager.getRunningAppProcesses()
        if (runningApps != null) {
            for (processInfo in runningApps) {
                if (processInfo.pid == pid) {
                    return processInfo.processName
                }
            }
        }
        // "" marks "not found". No null is ever returned.
        return ""
    }

    /**
     * On P and later the serial is read only with READ_PHONE_STATE, and null is returned without
     * it, or when the platform refuses it all the same (from Q, to apps that aren't privileged).
     * Below P, Build.SERIAL is returned with no permission check.
     */
    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    @RequiresPermission(Manifest.permission.READ_PHONE_STATE)
    private fun getBuildSerial(reactApplicationContext: ReactApplicationContext): String? {
        if (VERSION.SDK_INT >= VERSION_CODES.P) {
            if (checkReadPhoneStatePermission(reactApplicationContext)) {
                return try { getSerial() } catch (e: SecurityException) { null }
            }
            return null
        }
        return SERIAL
    }

    /**
     * Returns the first non-loopback address of the chosen family on the named, allowed interface,
     * scanning interfaces in enumeration order. It returns "" when none matches or when
     * enumeration throws SocketException.
     */
    private fun getIPAddress(interfaceName: String, useIPv4: Boolean): String {
        try {
            // The first interface for which parseIp reports a match ends the search. Later
            // interfaces are not examined.
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in interfaces) {
                val (isConditionMet, address) = parseIp(intf, interfaceName, useIPv4)
                if (isConditionMet) {
                    return address
                }
            }
        } catch (ignored: SocketException) {
        } // for now eat exceptions
        return ""
    }

    private fun intToIp(addr: Int): String {
        return (addr and 0xFF).toString() + "." + (addr shr 8 and 0xFF) + "." + (addr shr 16 and 0xFF) + "." + (addr shr 24 and 0xFF)
    }

    /**
     * Returns (true, address) for the first usable address on a matching interface, and (false,
     * "") otherwise, so the caller can keep scanning.
     */
    private fun parseIp(
        interfaze: NetworkInterface,
        interfaceName: String?,
        useIPv4: Boolean
    ): Pair<Boolean, String> {
        // A null name accepts any interface, but the VALID_INTERFACES check below still applies.
        if (interfaceName == null || interfaze.getName().equals(interfaceName, ignoreCase = true)) {
            if (VALID_INTERFACES.contains(interfaze.getName())) {
                for (address in Collections.list(interfaze.inetAddresses)) {
                    // Loopback addresses are skipped. The rest are tried in the interface's own
                    // order.
                    if (!address.isLoopbackAddress) {
                        val result = parseAddress(address, useIPv4)
                        // A blank result means the address was of the other family, so the loop
                        // goes on to the next address.
                        if (result.isNotBlank()) {
                            return Pair(true, result)
                        }
                    }
                }
            }
        }
        return Pair(false, "")
    }

    /**
     * Chooses IPv4 or IPv6 text. Either branch returns "" for an address of the other family.
     */
    private fun parseAddress(address: InetAddress, useIPv4: Boolean): String {
        return if (useIPv4) parseIPv4(address) else parseIPv6(address)
    }

    /**
     * Returns the plain dotted text of an IPv4 address, or "" for any other address type.
     */
    private fun parseIPv4(address: InetAddress): String {
        if (address is Inet4Address) {
            return address.hostAddress
        }
        return ""
    }

    /**
     * Returns the IPv6 text with any "%scope" part removed, or "" for an IPv4 address.
     */
    private fun parseIPv6(address: InetAddress): String {
        return when (address) {
            is Inet6Address -> address
            else -> null
        }?.hostAddress?.removePortSuffix() ?: ""
    }

    /**
     * Check whether the IPv6 address has the port suffix of network interface
     * if so remove it and return the rest
     */
    private fun String.removePortSuffix(): String {
        // For example, "fe80::1%wlan0" has the delimiter at index 7, so it becomes "fe80::1". Text
        // without "%" is returned as is.
        val delim = this.indexOf("%")
        return if (delim < 0) {
            this
        } else {
            this.substring(startIndex = 0, endIndex = delim)
        }
    }

    /**
     * Returns the colon-separated MAC address of the first matching, allowed interface with a
     * hardware address. It returns "" otherwise, including when enumeration throws
     * SocketException.
     */
    private fun getMACAddress(interfaceName: String): String {
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in interfaces) {
                val (isConditionMet, address) = parseMac(intf, interfaceName)
                if (isConditionMet) {
                    return address
                }
            }
        } catch (ignored: SocketException) {
        } // for now eat exceptions
        return ""
    }

    /**
     * Pairs the formatted MAC address with true, or "" with false when the name does not match or
     * there is no hardware address.
     */
    private fun parseMac(
        interfaze: NetworkInterface,
        interfaceName: String?
    ): Pair<Boolean, String> {
        if (interfaceName == null || interfaze.getName().equals(interfaceName, ignoreCase = true)) {
            if (VALID_INTERFACES.contains(interfaze.getName())) {
                // A null hardware address counts as no match, so getMACAddress goes on to the next
                // interface.
                val macBytes: ByteArray = interfaze.getHardwareAddress() ?: return Pair(false, "")
                val macAddress = StringBuilder()
                for (b in macBytes) {
                    // Each byte becomes two uppercase hex digits plus a colon, and %X prints
                    // negative bytes unsigned. The last colon is dropped, so six bytes
                    // 02 00 00 00 00 01 give "02:00:00:00:00:01".
                    macAddress.append(String.format("%02X:", b))
                }
                return Pair(true, macAddress.toString().removeSuffix(":"))
            }
        }
        return Pair(false, "")
    }

    /**
     * Shared by getBuildSerial and collectCarrier, so both follow the same READ_PHONE_STATE check.
     */
    private fun checkReadPhoneStatePermission(reactApplicationContext: ReactApplicationContext): Boolean {
        return ContextCompat.checkSelfPermission(
            reactApplicationContext,
            Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED
    }
}
