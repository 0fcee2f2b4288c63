/*
 * Stateless helpers that gather device, app and environment facts for a report, plus a screenshot
 * of a view. Most read a system service, Build or the default Locale. Several turn a missing
 * permission, an I/O failure or an absent value into an empty string instead of throwing. Location
 * and signal strength answer through listener interfaces. getLocation posts its answer to the main
 * looper, while getNetworkStrength calls its listener at once.
 */
package am.appwise.reportingtool.utils

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.telephony.TelephonyManager
import android.view.View
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.sqrt

interface OnLocationGetListener {
    fun onLocationGet(fusedLocation: android.location.Location?)
}

interface OnStrengthGetListener {
    fun onSignalStrengthGet(strength: String)
}

fun screenshot(view: View): Bitmap {
    // This captures the view at its current size in ARGB_8888, 4 bytes a pixel, so 1080x1920 takes
    // about 8.3 MB. A view not yet laid out has width or height 0, and createBitmap throws on
    // that.
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    return bitmap
}

// The newest last known location, or null; posted, so that the caller finishes setting up first.
fun getLocation(context: Context, listener: OnLocationGetListener) {
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val location = try {
        // Only enabled providers are asked, providers with no fix drop out, and the fix with the
        // largest time wins: gps at time 100 beats network at time 90.
        locationManager.getProviders(true)
            .mapNotNull { locationManager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
    } catch (e: SecurityException) {
        // Without location permission getLastKnownLocation throws SecurityException; that case
        // reports null, the same as having no fix.
        null
    }
    Handler(Looper.getMainLooper()).post { listener.onLocationGet(location) }
}

// The mobile signal level, 0 (none) to 4 (great), or "" when there is none.
fun getNetworkStrength(context: Context, listener: OnStrengthGetListener) {
    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    listener.onSignalStrengthGet(telephonyManager.signalStrength?.level?.toString() ?: "")
}

fun getAppVersion(context: Context): String =
    context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

fun getBattery(context: Context): Int =
    (context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
        .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

fun getCPUName(): String = Build.HARDWARE

/**
 * Time in the device's default zone, with no zone marker; Locale.US keeps the digits ASCII
 * whatever the user's locale.
 */
fun getCurrentDate(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

fun getDeviceCodename(): String = Build.DEVICE

fun getDeviceLanguage(): String = Locale.getDefault().displayLanguage

fun getDeviceLanguageCode(): String = Locale.getDefault().language

fun getDeviceLocale(): String = Locale.getDefault().toString()

fun getDeviceModel(): String = Build.MODEL

fun getDeviceName(): String = Build.PRODUCT

fun getDeviceVendor(): String = Build.MANUFACTURER

/**
 * Without phone-state permission the call throws SecurityException, which yields "".
 */
fun getImei(context: Context): String = try {
    (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).imei ?: ""
} catch (e: SecurityException) {
    ""
}

fun getLogs(): String = try {
    // -d dumps the buffer and exits, and --pid keeps only this process's lines. readText blocks
    // until logcat closes its output.
    Runtime.getRuntime().exec(arrayOf("logcat", "-d", "--pid=${Process.myPid()}"))
        .inputStream.bufferedReader().use { it.readText() }
} catch (e: IOException) {
    ""
}

fun getNetworkType(context: Context): String = try {
    (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        .activeNetworkInfo?.typeName ?: ""
} catch (e: SecurityException) {
    ""
}

/**
 * This is the JVM property, "Linux" on Android, not the Android release.
 */
fun getOSName(): String = System.getProperty("os.name") ?: ""

fun getOSVersion(): String = Build.VERSION.RELEASE

fun getSDKVersion(): Int = Build.VERSION.SDK_INT

fun getRamSize(context: Context): Long {
    val memoryInfo = ActivityManager.MemoryInfo()
    (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoryInfo)
    // Total RAM in bytes, as the kernel reports it.
    return memoryInfo.totalMem
}

fun getScreenResolution(context: Context): String {
    val metrics = context.resources.displayMetrics
    // Current display metrics, so the two numbers swap with orientation, e.g. "1080x1920" in
    // portrait.
    return "${metrics.widthPixels}x${metrics.heightPixels}"
}

// The screen's diagonal in inches.
fun getScreenSize(context: Context): String {
    val metrics = context.resources.displayMetrics
    val width = metrics.widthPixels / metrics.xdpi
    val height = metrics.heightPixels / metrics.ydpi
    // Pixels over dpi give inches on each axis: 1080/420 = 2.57 and 1920/420 = 4.57, so sqrt(6.61
    // + 20.90) = 5.24, formatted as "5.2".
    return String.format(Locale.US, "%.1f", sqrt(width * width + height * height))
}
