/*
 * Gathers static helpers for a few jobs: converting between org.json values and Kotlin maps and
 * lists, coercing loosely typed values, parsing colors and splitting out their channels, measuring
 * how much of one rectangle another covers, copying streams, decoding URLs, and encoding bytes as
 * Base64 or hex. Most public methods forward straight to top-level helper functions, sometimes in
 * a different argument order. @JvmStatic on each lets Java callers use them as static methods.
 * parseHexColor hands its result to parseColorOrNull, and parseUri runs decodeUrl, which calls
 * isValidUrl. The only fields are the two hex digit tables, which are written once and then only
 * read.
 */
package io.bidmachine.util

import android.app.DownloadManager
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.AssetManager
import android.graphics.Color
import android.graphics.Rect
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.telephony.TelephonyManager
import android.util.Base64
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import androidx.annotation.ColorRes
import androidx.annotation.RequiresPermission

import java.io.Closeable
import java.io.File
import java.io.Flushable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.net.URL
import java.net.URLDecoder
import java.util.Arrays
import java.util.Comparator
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.math.max
import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject

object ConversionUtils {

    /**
     * Lookup table indexed by a nibble value from 0 to 15; toHexString uses it to get lowercase
     * digits.
     */
    private val HEX_LOWER_DIGITS = "0123456789abcdef".toCharArray()
    /**
     * Uppercase counterpart of the table above; only toColonHexString reads it.
     */
    private val HEX_UPPER_DIGITS = "0123456789ABCDEF".toCharArray()

    @JvmStatic
    fun <T : NamedEnum> findByValue(value: String?, from: Array<T>): T? {
        return enumByValue(from, value)
    }

    @JvmStatic
    fun fromJson(value: Any?): Any? {
        // Nulls are folded into one form. JSONObject.NULL, the org.json marker for a JSON null,
        // comes back as a plain Kotlin null. Objects become maps, arrays become lists, and
        // strings, numbers and booleans are returned unchanged.
        return when (value) {
            null, JSONObject.NULL -> null
            is JSONObject -> jsonObjectToMap(value)
            is JSONArray -> jsonArrayToList(value)
            else -> value
        }
    }

    @JvmStatic
    fun toJson(value: Any?): Any? {
        // Only List and Map are converted. A Set, an array or any other collection is returned as
        // it is, and null stays a Kotlin null rather than becoming JSONObject.NULL.
        return when (value) {
            null -> null
            is List<*> -> listToJsonArray(value)
            is Map<*, *> -> mapToJsonObject(value)
            else -> value
        }
    }

    @JvmStatic
    fun asString(value: Any?): String? {
        return asStringOrDefault(value, null)
    }

    @JvmStatic
    fun asStringOrDefault(value: Any?, defaultValue: String? = null): String? {
        return stringOrDefault(value, defaultValue)
    }

    @JvmStatic
    fun asBoolean(value: Any?): Boolean? {
        return asBooleanOrDefault(value, null)
    }

    @JvmStatic
    fun asBooleanOrDefault(value: Any?, defaultValue: Boolean? = null): Boolean? {
        return booleanOrDefault(value, defaultValue)
    }

    @JvmStatic
    fun asFloat(value: Any?): Float? {
        return asFloatOrDefault(value, null)
    }

    @JvmStatic
    fun asFloatOrDefault(value: Any?, defaultValue: Float? = null): Float? {
        return floatOrDefault(value, defaultValue)
    }

    @JvmStatic
    fun asDouble(value: Any?): Double? {
        return asDoubleOrDefault(value, null)
    }

    @JvmStatic
    fun asDoubleOrDefault(value: Any?, defaultValue: Double? = null): Double? {
        return doubleOrDefault(value, defaultValue)
    }

    @JvmStatic
    fun asLong(value: Any?): Long? {
        return asLongOrDefault(value, null)
    }

    @JvmStatic
    fun asLongOrDefault(value: Any?, defaultValue: Long? = null): Long? {
        return longOrDefault(value, defaultValue)
    }

    @JvmStatic
    fun asInteger(value: Any?): Int? {
        return asIntegerOrDefault(value, null)
    }

    @JvmStatic
    fun asIntegerOrDefault(value: Any?, defaultValue: Int? = null): Int? {
        return integerOrDefault(value, defaultValue)
    }

    @JvmStatic
    fun readAssetText(assetManager: AssetManager, fileName: String): String? {
        return readAsset(assetManager, fileName)
    }

    @JvmStatic
    fun getStringOrDefault(value: String?, defaultValue: String): String {
        return stringOr(value, defaultValue)
    }

    @JvmStatic
    fun stringify(value: Any): String {
        return toStringValue(value)
    }

    @JvmStatic
    fun capitalize(value: String): String {
        return "${value.substring(0, 1).uppercase(Locale.getDefault())}${value.substring(1).lowercase(Locale.getDefault())}"
    }

    @JvmStatic
    fun escapeValue(value: String): String {
        return escapeString(value)
    }

    @JvmStatic
    fun sanitizeString(value: String): String {
        return sanitize(value)
    }

    @JvmStatic
    fun parseColorOrNull(color: String?): Int? {
        // Null or empty input returns null without calling Color.parseColor. Any string parseColor
        // rejects, such as "#12", throws IllegalArgumentException, and runCatching turns that into
        // null.
        return if (color.isNullOrEmpty()) {
            null
        } else {
            runCatching {
                Color.parseColor(color)
            }.getOrNull()
        }
    }

    // Converts "#RRGGBBAA" into the "#AARRGGBB" form expected by Color.parseColor
    @JvmStatic
    fun parseHexColor(color: String?): Int? {
        return parseColorOrNull(
            color?.takeIf { it.isNotEmpty() }?.let {
                // Only a 9-character string starting with '#' is reordered: "#11223344" becomes
                // "#44112233", so 44 becomes the alpha. Any other string, such as "#112233",
                // passes through unchanged and is parsed as it stands.
                if (color[0] == '#' && color.length == 9) {
                    "#${color.substring(7, 9)}${color.substring(1, 7)}"
                } else {
                    color
                }
            }
        )
    }

    @JvmStatic
    fun greenFraction(color: Int): Float {
        return fraction(Color.green(color), 255.0f)
    }

    @JvmStatic
    fun redFraction(color: Int): Float {
        return fraction(Color.red(color), 255.0f)
    }

    @JvmStatic
    fun blueFraction(color: Int): Float {
        return fraction(Color.blue(color), 255.0f)
    }

    @JvmStatic
    fun divideRounded(divisor: Float, value: Int): Int {
        // This divides value by divisor. For a non-negative quotient, adding 0.5 before toInt rounds to
        // nearest: 10 / 3f = 3.33 gives 3, and 10 / 4f = 2.5 gives 3. When divisor is 0, the Infinity
        // result converts to Int.MAX_VALUE.
        return (value / divisor + 0.5f).toInt()
    }

    @JvmStatic
    fun divideRoundedFloat(divisor: Float, value: Float): Int {
        // value is truncated toward zero before dividing, so 10.9f is used as 10.
        return divideRounded(divisor, value.toInt())
    }

    @JvmStatic
    fun pxToDp(context: Context, px: Float): Int {
        return pxToDpValue(context, px)
    }

    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int {
        return dpToPixels(context, dp)
    }

    @JvmStatic
    fun spToPx(context: Context, sp: Float): Int {
        return spToPixels(context, sp)
    }

    @JvmStatic
    fun getDimensionSize(context: Context, dimenRes: Int): Int {
        return dimensionSize(context, dimenRes)
    }

    @JvmStatic
    fun getColor(context: Context, @ColorRes colorRes: Int): Int {
        return colorOf(context, colorRes)
    }

    @JvmStatic
    fun getColorWithAlpha(context: Context, colorRes: Int, alpha: Float): Int {
        return colorWithAlpha(context, colorRes, alpha)
    }

    @JvmStatic
    fun registerReceiver(receiver: BroadcastReceiver, context: Context, intentFilter: IntentFilter): Intent? {
        return registerReceiverCompat(context, receiver, intentFilter)
    }

    @JvmStatic
    fun getStickyIntent(context: Context, intentFilter: IntentFilter): Intent? {
        return stickyIntent(context, intentFilter)
    }

    @JvmStatic
    fun getSensorManager(context: Context): SensorManager? {
        return sensorManager(context)
    }

    @JvmStatic
    @RequiresPermission(conditional = true, value = "android.permission.ACCESS_COARSE_LOCATION")
    fun getLocation(context: Context): Location? {
        return location(context)
    }

    @JvmStatic
    fun getWindowManager(context: Context): WindowManager? {
        return windowManager(context)
    }

    @JvmStatic
    fun getTelephonyManager(context: Context): TelephonyManager? {
        return telephonyManager(context)
    }

    @JvmStatic
    fun getInputMethodManager(context: Context): InputMethodManager? {
        return inputMethodManager(context)
    }

    @JvmStatic
    fun getConnectivityManager(context: Context): ConnectivityManager? {
        return connectivityManager(context)
    }

    @JvmStatic
    fun getAudioManager(context: Context): AudioManager? {
        return audioManager(context)
    }

    @JvmStatic
    fun getPowerManager(context: Context): PowerManager? {
        return powerManager(context)
    }

    @JvmStatic
    fun getLocationManager(context: Context): LocationManager? {
        return locationManager(context)
    }

    @JvmStatic
    fun getDownloadManager(context: Context): DownloadManager? {
        return downloadManager(context)
    }

    @JvmStatic
    fun getBluetoothManager(context: Context): BluetoothManager? {
        return bluetoothManager(context)
    }

    @JvmStatic
    fun getClipboardManager(context: Context): ClipboardManager? {
        return clipboardManager(context)
    }

    @JvmStatic
    fun isAppInstalled(context: Context, packageName: String?): Boolean {
        return isPackageInstalled(context, packageName)
    }

    // Share of mainRect that is not covered by coverRect
    @JvmStatic
    fun coverageRatio(mainRect: Rect, coverRect: Rect): Float {
        val square = mainRect.width() * mainRect.height()
        // An empty mainRect returns 0 here, which avoids a 0/0 division that would give NaN.
        if (square == 0) {
            return 0f
        }

        // These four lines find the overlap of the two rectangles. When they don't meet, right -
        // left or bottom - top goes negative and max(0, …) clamps the overlap area to 0.
        val right = min(mainRect.right, coverRect.right)
        val left = max(mainRect.left, coverRect.left)
        val bottom = min(mainRect.bottom, coverRect.bottom)
        val top = max(mainRect.top, coverRect.top)

        val width = max(0, right - left)
        val height = max(0, bottom - top)

        // Example: main (0,0,10,10) and cover (5,0,15,10) overlap in a 5 by 10 area, so (100 - 50)
        // / 100 = 0.5. A fully covered main gives 0 and a disjoint cover gives 1.
        return (square - width * height).toFloat() / square.toFloat()
    }

    @JvmStatic
    fun toJsonArray(list: List<*>): JSONArray = listToJsonArray(list)

    @JvmStatic
    fun toJsonObject(map: Map<*, *>): JSONObject = mapToJsonObject(map)

    @JvmStatic
    fun toList(jsonArray: JSONArray): List<Any?> = jsonArrayToList(jsonArray)

    @JvmStatic
    fun toMap(jsonObject: JSONObject): Map<String, Any?> = jsonObjectToMap(jsonObject)

    @JvmStatic
    fun <T> executeIfNotNull(value: T?, action: ValueAction<T>) {
        // action is called only with a non-null value; on null nothing happens.
        if (value != null) {
            action.execute(value)
        }
    }

    @JvmStatic
    fun flushQuietly(flushable: Flushable?) {
        flushSilently(flushable)
    }

    @JvmStatic
    fun copyStreamToFile(inputStream: InputStream, file: File): Long {
        return copyToFile(inputStream, file)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun copyStream(
        inputStream: InputStream,
        outputStream: OutputStream,
        bufferSize: Int = 1024
    ): Long {
        // Neither stream is closed or flushed here, so the caller still owns both. IOException
        // from read or write propagates to the caller.
        val buffer = ByteArray(bufferSize)
        var bytesCopied = 0L
        var bytes = inputStream.read(buffer)
        // The loop ends when read returns -1 at end of stream, and also on 0. With bufferSize 0,
        // read returns 0 at once and the method returns 0 without copying. Example: 2500 bytes
        // with the default buffer are read as 1024, 1024 and 452, so it returns 2500.
        while (bytes > 0) {
            outputStream.write(buffer, 0, bytes)
            bytesCopied += bytes
            bytes = inputStream.read(buffer)
        }
        return bytesCopied
    }

    @JvmStatic
    fun decodeUrl(url: String?): String? {
        if (url.isNullOrEmpty()) {
            return null
        }

        var result = url
        if (!isValidUrl(url)) {
            try {
                result = URLDecoder.decode(url, "UTF-8")
            } catch (ignored: UnsupportedEncodingException) {
                result = url
            } catch (ignored: IllegalArgumentException) {
                result = url
            }
        }

        return result
    }

    @JvmStatic
    fun parseUri(uri: String?): Uri? {
        // Null or empty input comes back as null from decodeUrl, and any exception thrown while
        // parsing also yields null.
        return runCatching {
            decodeUrl(uri)?.let { Uri.parse(it) }
        }.getOrNull()
    }

    @JvmStatic
    fun isExternalStorageMounted(): Boolean {
        // Only the fully mounted state counts; MEDIA_MOUNTED_READ_ONLY returns false.
        return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
    }

    @JvmStatic
    fun isWebUrl(url: String): Boolean {
        return isWebAddress(url)
    }

    @JvmStatic
    fun isWebUri(uri: Uri?): Boolean {
        return uri != null && isWebUrl(uri.toString())
    }

    @JvmStatic
    fun <T> addAllNullable(to: MutableCollection<T>, items: Collection<T>?) {
        appendAllIfPresent(to, items)
    }

    @JvmStatic
    fun <T> addAllSafely(to: MutableCollection<T>, items: Collection<T>?) {
        appendAllSafe(to, items)
    }

    @JvmStatic
    inline fun <reified T> sortCopyOnWriteList(list: CopyOnWriteArrayList<T>, comparator: Comparator<T>) {
        // The list is copied to an array, sorted, and then written back by index. reified T is
        // needed for arrayOfNulls<T>. Each write is a set on a CopyOnWriteArrayList, which may
        // copy the backing array, so sorting n elements can make up to n array copies.
        list.toArray(arrayOfNulls<T>(0)).apply {
            Arrays.sort(this, comparator)
        }.forEachIndexed { idx, item ->
            list[idx] = item as T
        }
    }

    @JvmStatic
    fun <K, V> putAllNullable(to: MutableMap<K, V>, items: Map<K, V>?) {
        putAllIfPresent(to, items)
    }

    @JvmStatic
    fun <K, V> putAllSafely(to: MutableMap<K, V>, items: Map<K, V>?) {
        putEntriesSafe(to, items)
    }

    @JvmStatic
    fun <K, V> putAllIfNotNull(to: MutableMap<K, V>, items: Map<K, V>?) {
        putEntriesIfNotNull(to, items)
    }

    @JvmStatic
    fun isValidUrl(url: String?): Boolean {
        if (url.isNullOrEmpty()) {
            return false
        }

        return runCatching {
            // Only the syntax and a known protocol are checked here; the URL constructor throws
            // MalformedURLException for input like "example.com" with no scheme, so it returns
            // false. No network access is made.
            URL(url)
            true
        }.getOrDefault(false)
    }

    @JvmStatic
    fun processBytes(bytes: ByteArray): ByteArray? {
        return processByteArray(bytes)
    }

    @JvmStatic
    fun closeQuietly(stream: Closeable?) {
        closeSilently(stream)
    }

    @JvmStatic
    fun closeStream(stream: OutputStream?) {
        closeStreamQuietly(stream)
    }

    @JvmStatic
    fun getMainHandler(): Handler {
        // A new Handler is built on each call; every one posts to the same main looper.
        return Handler(Looper.getMainLooper())
    }

    @JvmStatic
    fun readStreamToString(inputStream: InputStream): String? {
        return readStream(inputStream)
    }

    @JvmStatic
    fun encodeBase64(bytes: ByteArray): ByteArray? {
        // These Base64 variants default to NO_WRAP, so no line breaks are inserted into the
        // output, unlike Base64.DEFAULT. Pass other flags through the *WithFlags methods.
        return encodeBase64WithFlags(bytes)
    }

    @JvmStatic
    fun encodeBase64WithFlags(bytes: ByteArray, flags: Int = Base64.NO_WRAP): ByteArray? {
        return encodeBase64Flags(bytes, flags)
    }

    @JvmStatic
    fun encodeBase64String(bytes: ByteArray): String? {
        return encodeBase64StringWithFlags(bytes)
    }

    @JvmStatic
    fun encodeBase64StringWithFlags(bytes: ByteArray, flags: Int = Base64.NO_WRAP): String? {
        return encodeBase64StringFlags(bytes, flags)
    }

    @JvmStatic
    fun encodeUrlSafe(bytes: ByteArray): String? {
        return encodeUrlSafeWithFlags(bytes)
    }

    @JvmStatic
    fun encodeUrlSafeWithFlags(bytes: ByteArray, flags: Int = Base64.NO_WRAP): String? {
        return encodeUrlSafeStringFlags(bytes, flags)
    }

    @JvmStatic
    fun decodeBase64(base64: String): ByteArray? {
        return decodeBase64WithFlags(base64)
    }

    @JvmStatic
    fun decodeBase64WithFlags(base64: String, flags: Int = Base64.NO_WRAP): ByteArray? {
        return decodeBase64Flags(base64, flags)
    }

    @JvmStatic
    fun decodeBase64Text(data: String): String? {
        return decodeBase64TextWithFlags(data)
    }

    @JvmStatic
    fun decodeBase64TextWithFlags(data: String, flags: Int = Base64.NO_WRAP): String? {
        return decodeBase64TextFlags(data, flags)
    }

    @JvmStatic
    fun toHexString(bytes: ByteArray?): String? {
        if (bytes == null) return null
        if (bytes.isEmpty()) return ""

        val hexChars = CharArray(bytes.size * 2)
        for (j in bytes.indices) {
            // Masking with 0xFF removes sign extension, so byte -1 becomes 255. ushr 4 takes the
            // high nibble and and 0x0F the low one, so [0x0A, -1] gives "0aff".
            val v = bytes[j].toInt() and 0xFF
            hexChars[j * 2] = HEX_LOWER_DIGITS[v ushr 4]
            hexChars[j * 2 + 1] = HEX_LOWER_DIGITS[v and 0x0F]
        }
        return String(hexChars)
    }

    @JvmStatic
    fun toColonHexString(bytes: ByteArray?): String? {
        if (bytes == null) return null
        // This guard is needed, because for an empty array bytes.size * 3 - 1 would be -1 and the
        // array allocation below would throw.
        if (bytes.isEmpty()) return ""

        // Each byte needs two digits, plus one colon between neighbours and none after the last: 3
        // bytes give 8 chars, as in "0A:FF:10".
        val hexChars = CharArray(bytes.size * 3 - 1)

        var idx = 0
        bytes.forEachIndexed { pos, byte ->
            val v = byte.toInt() and 0xFF
            hexChars[idx++] = HEX_UPPER_DIGITS[v ushr 4]
            hexChars[idx++] = HEX_UPPER_DIGITS[v and 0x0F]
            if (pos < bytes.size - 1) hexChars[idx++] = ':'
        }

        return String(hexChars)
    }

}
