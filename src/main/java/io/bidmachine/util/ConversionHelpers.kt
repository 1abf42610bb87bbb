/*
 * Converts between JSON and plain Kotlin collections, coerces loosely typed values with fallbacks,
 * and wraps common Android and I/O chores: density and color math, receiver registration, system
 * services, last-known location, streams, gzip and Base64. The JSON helpers pass every element
 * through ConversionUtils.fromJson or ConversionUtils.toJson, so nested objects and arrays are
 * converted by that pair rather than here. Most helpers turn failure into null, a default or -1
 * instead of throwing, so callers must check results. No function keeps state; each reads only its
 * arguments, the given Context and the device's SDK level.
 */
package io.bidmachine.util

import android.Manifest
import android.app.DownloadManager
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.PowerManager
import android.telephony.TelephonyManager
import android.util.Base64
import android.util.TypedValue
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.URLUtil

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.Flushable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.GZIPOutputStream

import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONObject

interface NamedEnum {
    val value: String
}

interface ValueAction<T> {
    fun execute(value: T)
}

/**
 * Returns the first constant whose value equals the string, so duplicate values resolve to the
 * earliest in array order; a null value never matches and no match gives null.
 */
internal fun <T : NamedEnum> enumByValue(from: Array<T>, value: String?): T? {
    return from.firstOrNull { it.value == value }
}

/**
 * associateWith keeps the key order of the JSONObject iterator, and opt hands over JSONObject.NULL
 * for an explicit null, so such keys stay in the map instead of vanishing.
 */
internal fun jsonObjectToMap(jsonObject: JSONObject): Map<String, Any?> {
    return jsonObject.keys().asSequence().associateWith { ConversionUtils.fromJson(jsonObject.opt(it)) }
}

/**
 * Indices run 0 until length(), so the list has one element per array slot, null slots included.
 */
internal fun jsonArrayToList(jsonArray: JSONArray): List<Any?> {
    return List(jsonArray.length()) { ConversionUtils.fromJson(jsonArray.opt(it)) }
}

internal fun listToJsonArray(list: List<*>): JSONArray {
    return JSONArray().apply {
        // A null from toJson is stored as JSONObject.NULL so the element keeps its position.
        list.forEach { put(ConversionUtils.toJson(it) ?: JSONObject.NULL) }
    }
}

internal fun mapToJsonObject(map: Map<*, *>): JSONObject {
    return JSONObject().apply {
        // Keys go through toString, so two keys with the same text leave only the later value;
        // JSONObject.NULL is used because putting a plain null into a JSONObject removes the key.
        map.forEach { (key, value) -> put(key.toString(), ConversionUtils.toJson(value) ?: JSONObject.NULL) }
    }
}

/**
 * Only null falls back to the default; an empty string is returned as is and 5 becomes "5".
 */
internal fun stringOrDefault(value: Any?, defaultValue: String?): String? {
    return when (value) {
        null -> defaultValue
        is String -> value
        else -> value.toString()
    }
}

/**
 * Strings are lowercased before the strict parse, so "TRUE" gives true while "yes" or any number
 * such as 1 gives the default.
 */
internal fun booleanOrDefault(value: Any?, defaultValue: Boolean?): Boolean? {
    return when (value) {
        is Boolean -> value
        is String -> value.lowercase().toBooleanStrictOrNull() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * A Number is converted even if precision is lost, a String that doesn't parse gives the default,
 * and every other type, null included, gives the default.
 */
private inline fun <T> numberOrDefault(value: Any?, defaultValue: T?, convert: (Number) -> T, parse: (String) -> T?): T? {
    return when (value) {
        is Number -> convert(value)
        is String -> parse(value) ?: defaultValue
        else -> defaultValue
    }
}

internal fun floatOrDefault(value: Any?, defaultValue: Float?): Float? {
    return numberOrDefault(value, defaultValue, Number::toFloat, String::toFloatOrNull)
}

internal fun doubleOrDefault(value: Any?, defaultValue: Double?): Double? {
    return numberOrDefault(value, defaultValue, Number::toDouble, String::toDoubleOrNull)
}

internal fun longOrDefault(value: Any?, defaultValue: Long?): Long? {
    return numberOrDefault(value, defaultValue, Number::toLong, String::toLongOrNull)
}

/**
 * Number.toInt truncates toward zero, so 3.9 gives 3, but the string "3.9" does not parse as an
 * Int and gives the default.
 */
internal fun integerOrDefault(value: Any?, defaultValue: Int?): Int? {
    return numberOrDefault(value, defaultValue, Number::toInt, String::toIntOrNull)
}

/**
 * A missing asset (open throws) and a failed read (readStream returns null) both end as null; use
 * closes the asset stream either way.
 */
internal fun readAsset(assetManager: AssetManager, fileName: String): String? {
    return runCatching {
        assetManager.open(fileName).use { readStream(it) }
    }.getOrNull()
}

internal fun stringOr(value: String?, defaultValue: String): String {
    return if (value.isNullOrEmpty()) defaultValue else value
}

/**
 * A null from toJson becomes the text "null" through Kotlin's nullable toString.
 */
internal fun toStringValue(value: Any): String {
    return ConversionUtils.toJson(value).toString()
}

internal fun escapeString(value: String): String {
    return buildString {
        value.forEach { c ->
            when (c) {
                '"', '\\' -> append('\\').append(c)
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\t' -> append("\\t")
                '\b' -> append("\\b")
                '\u000C' -> append("\\f")
                else -> if (c < ' ') append("\\u%04x".format(c.code)) else append(c)
            }
        }
    }
}

internal fun sanitize(value: String): String {
    // Replacement is one for one, so "a b/c" becomes "a_b_c" with the same length; isLetterOrDigit
    // also keeps non-Latin letters.
    return value.map { if (it.isLetterOrDigit() || it in "._-") it else '_' }.joinToString("")
}

internal fun fraction(value: Int, max: Float): Float {
    // Float division: 51 over 255f gives 0.2; a max of 0 yields infinity or NaN rather than an
    // exception.
    return value / max
}

internal fun pxToDpValue(context: Context, px: Float): Int {
    // Density goes first as the divisor; at density 2.0 an 11 px value comes out as 6.
    return ConversionUtils.divideRoundedFloat(context.resources.displayMetrics.density, px)
}

internal fun dpToPixels(context: Context, dp: Float): Int {
    // Rounds to the nearest pixel: 1.3 dp at density 2.0 is 2.6 and gives 3.
    return (dp * context.resources.displayMetrics.density).roundToInt()
}

internal fun spToPixels(context: Context, sp: Float): Int {
    // applyDimension scales by density and the user's font scale, so 10 sp at density 2.0 and
    // scale 1 gives 20 px.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.resources.displayMetrics).roundToInt()
}

internal fun dimensionSize(context: Context, dimenRes: Int): Int {
    return context.resources.getDimensionPixelSize(dimenRes)
}

internal fun colorOf(context: Context, colorRes: Int): Int {
    return context.getColor(colorRes)
}

internal fun colorWithAlpha(context: Context, colorRes: Int, alpha: Float): Int {
    // Alpha, expected between 0 and 1, is scaled to 0..255 and replaces the top byte: white with
    // 0.5 gives 127.5, rounded to 128, so 0x80FFFFFF.
    return (colorOf(context, colorRes) and 0x00FFFFFF) or ((alpha * 255).roundToInt() shl 24)
}

internal fun registerReceiverCompat(context: Context, receiver: BroadcastReceiver?, intentFilter: IntentFilter): Intent? {
    // From API 33 the receiver is registered as not exported, so it only hears the app's own and
    // system broadcasts; the result is the current matching sticky intent, if any.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
    } else {
        context.registerReceiver(receiver, intentFilter)
    }
}

internal fun stickyIntent(context: Context, intentFilter: IntentFilter): Intent? {
    // A null receiver registers nothing and only returns the latest matching sticky broadcast, or
    // null.
    return registerReceiverCompat(context, null, intentFilter)
}

/**
 * getSystemService with a class gives null when that service doesn't exist on the device, hence
 * the nullable types of these lookups.
 */
internal fun sensorManager(context: Context): SensorManager? = context.getSystemService(SensorManager::class.java)

internal fun windowManager(context: Context): WindowManager? = context.getSystemService(WindowManager::class.java)

internal fun telephonyManager(context: Context): TelephonyManager? = context.getSystemService(TelephonyManager::class.java)

internal fun inputMethodManager(context: Context): InputMethodManager? = context.getSystemService(InputMethodManager::class.java)

internal fun connectivityManager(context: Context): ConnectivityManager? = context.getSystemService(ConnectivityManager::class.java)

internal fun audioManager(context: Context): AudioManager? = context.getSystemService(AudioManager::class.java)

internal fun powerManager(context: Context): PowerManager? = context.getSystemService(PowerManager::class.java)

internal fun locationManager(context: Context): LocationManager? = context.getSystemService(LocationManager::class.java)

internal fun downloadManager(context: Context): DownloadManager? = context.getSystemService(DownloadManager::class.java)

internal fun bluetoothManager(context: Context): BluetoothManager? = context.getSystemService(BluetoothManager::class.java)

internal fun clipboardManager(context: Context): ClipboardManager? = context.getSystemService(ClipboardManager::class.java)

internal fun location(context: Context): Location? {
    // Either permission suffices; with neither granted it returns null before calling
    // LocationManager, whose calls would throw SecurityException.
    if (listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
            .none { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
        return null
    }
    // Takes each enabled provider's cached fix, skips providers without one and returns the newest
    // by time, so a fix at 9 beats one at 5; no fixes give null.
    return locationManager(context)?.let { manager ->
        manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }
}

internal fun isPackageInstalled(context: Context, packageName: String?): Boolean {
    // Empty or null names short-circuit to false; getPackageInfo throws for unknown packages, so a
    // failed runCatching also gives false.
    return !packageName.isNullOrEmpty() && runCatching {
        context.packageManager.getPackageInfo(packageName, 0)
    }.isSuccess
}

/**
 * Only IOException is swallowed; other exceptions still propagate.
 */
internal fun flushSilently(flushable: Flushable?) {
    try {
        flushable?.flush()
    } catch (ignored: IOException) {
    }
}

internal fun closeSilently(stream: Closeable?) {
    try {
        stream?.close()
    } catch (ignored: IOException) {
    }
}

internal fun closeStreamQuietly(stream: OutputStream?) {
    // Flush comes first so buffered bytes are written; each step catches its own IOException, so a
    // failed flush still lets close run.
    flushSilently(stream)
    closeSilently(stream)
}

internal fun copyToFile(inputStream: InputStream, file: File): Long {
    return try {
        // use closes the file stream but not inputStream, which stays the caller's to close; any
        // IOException, including opening a directory, gives -1.
        file.outputStream().use { ConversionUtils.copyStream(inputStream, it) }
    } catch (e: IOException) {
        -1
    }
}

internal fun readStream(inputStream: InputStream): String? {
    return try {
        // Reads everything into memory without closing the stream; an IOException on any read
        // gives null.
        inputStream.readBytes().toString(Charsets.UTF_8)
    } catch (e: IOException) {
        null
    }
}

internal fun isWebAddress(url: String): Boolean {
    return URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)
}

internal fun <T> appendAllIfPresent(to: MutableCollection<T>, items: Collection<T>?) {
    items?.let { to.addAll(it) }
}

internal fun <T> appendAllSafe(to: MutableCollection<T>, items: Collection<T>?) {
    // Any exception, such as UnsupportedOperationException from an unmodifiable target, is
    // dropped, so the call never throws.
    runCatching { appendAllIfPresent(to, items) }
}

internal fun <K, V> putAllIfPresent(to: MutableMap<K, V>, items: Map<K, V>?) {
    items?.let { to.putAll(it) }
}

internal fun <K, V> putEntriesSafe(to: MutableMap<K, V>, items: Map<K, V>?) {
    runCatching { putAllIfPresent(to, items) }
}

internal fun <K, V> putEntriesIfNotNull(to: MutableMap<K, V>, items: Map<K, V>?) {
    // Null values are skipped, not removed, so an existing entry under that key survives.
    items?.forEach { (key, value) -> if (value != null) to[key] = value }
}

internal fun processByteArray(bytes: ByteArray): ByteArray? {
    return try {
        // use closes the gzip stream before toByteArray runs, because closing writes the trailer;
        // reading earlier would give an incomplete archive.
        ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()
    } catch (e: IOException) {
        null
    }
}

internal fun encodeBase64Flags(bytes: ByteArray, flags: Int): ByteArray? = Base64.encode(bytes, flags)

internal fun encodeBase64StringFlags(bytes: ByteArray, flags: Int): String? = Base64.encodeToString(bytes, flags)

/**
 * URL_SAFE turns '+' and '/' into '-' and '_'; padding stays unless the flags ask for NO_PADDING.
 */
internal fun encodeUrlSafeStringFlags(bytes: ByteArray, flags: Int): String? = encodeBase64StringFlags(bytes, flags or Base64.URL_SAFE)

internal fun decodeBase64Flags(base64: String, flags: Int): ByteArray? {
    // Base64.decode throws IllegalArgumentException for input that isn't Base64.
    return runCatching { Base64.decode(base64, flags) }.getOrNull()
}

internal fun decodeBase64TextFlags(data: String, flags: Int): String? {
    // A failed decode passes null through; bytes that aren't valid UTF-8 are replaced rather than
    // rejected.
    return decodeBase64Flags(data, flags)?.toString(Charsets.UTF_8)
}
