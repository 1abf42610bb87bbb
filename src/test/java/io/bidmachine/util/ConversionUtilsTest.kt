/*
 * Robolectric tests for ConversionUtils, run at xhdpi so density is 2.0 and every size can be
 * traced by hand. Each test covers one family of helpers, checking the normal result and the
 * fallback for null, empty, unparseable, missing or failing input. Tests that rely on shared
 * Robolectric state, such as permissions, sticky broadcasts, location providers and storage state,
 * set it themselves before asserting.
 */
package io.bidmachine.util

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class ConversionUtilsTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Values differ from names, so lookups must go by value.
     */
    enum class Kind(override val value: String) : NamedEnum { FIRST("a"), SECOND("b") }

    @Test
    fun jsonAndCollectionsConvertBothWaysKeepingNulls() {
        // "b" is an explicit null and "c" nests a null and an object, checking nulls survive at
        // every level.
        val json = JSONObject("""{"a":1,"b":null,"c":[true,null,{"d":"x"}]}""")
        val map = ConversionUtils.toMap(json)
        assertEquals(mapOf("a" to 1, "b" to null, "c" to listOf(true, null, mapOf("d" to "x"))), map)
        // Comparing text also checks that key order is kept through the round trip.
        assertEquals(json.toString(), ConversionUtils.toJsonObject(map).toString())
        val array = JSONArray("""[1,[2],null]""")
        assertEquals(listOf(1, listOf(2), null), ConversionUtils.toList(array))
        assertEquals(array.toString(), ConversionUtils.toJsonArray(ConversionUtils.toList(array)).toString())
        assertNull(ConversionUtils.fromJson(JSONObject.NULL))
        assertEquals("x", ConversionUtils.toJson("x"))
    }

    @Test
    fun valuesAreCoercedOrGiveTheDefault() {
        assertEquals("5", ConversionUtils.asString(5))
        assertEquals("d", ConversionUtils.asStringOrDefault(null, "d"))
        // Case is ignored, but "yes" is not a boolean; a number such as 1 gives the default.
        assertEquals(true, ConversionUtils.asBoolean("TRUE"))
        assertNull(ConversionUtils.asBoolean("yes"))
        assertEquals(false, ConversionUtils.asBooleanOrDefault(1, false))
        assertEquals(1.5f, ConversionUtils.asFloat("1.5"))
        assertEquals(2.0, ConversionUtils.asDouble(2))
        assertEquals(7L, ConversionUtils.asLongOrDefault("x", 7L))
        // 3.9 is truncated, not rounded.
        assertEquals(3, ConversionUtils.asInteger(3.9))
        assertEquals(4, ConversionUtils.asIntegerOrDefault(listOf(1), 4))
    }

    @Test
    fun stringsAndEnumsAndActions() {
        // An empty string counts as missing.
        assertEquals("d", ConversionUtils.getStringOrDefault("", "d"))
        assertEquals("x", ConversionUtils.getStringOrDefault("x", "d"))
        assertEquals("[1,\"a\"]", ConversionUtils.stringify(listOf(1, "a")))
        assertEquals("{\"k\":1}", ConversionUtils.stringify(mapOf("k" to 1)))
        assertEquals("5", ConversionUtils.stringify(5))
        assertSame(Kind.SECOND, ConversionUtils.findByValue("b", Kind.values()))
        assertNull(ConversionUtils.findByValue("z", Kind.values()))
        assertNull(ConversionUtils.findByValue(null, Kind.values()))
        val seen = mutableListOf<String>()
        val action = object : ValueAction<String> {
            override fun execute(value: String) { seen += value }
        }
        ConversionUtils.executeIfNotNull("v", action)
        // The null call must not run the action, so only "v" is seen.
        ConversionUtils.executeIfNotNull(null, action)
        assertEquals(listOf("v"), seen)
    }

    @Test
    fun textIsCapitalizedEscapedAndSanitized() {
        assertEquals("Hello", ConversionUtils.capitalize("hELLO"))
        assertEquals("a\\\"b\\\\c\\n\\t\\u0001/", ConversionUtils.escapeValue("a\"b\\c\n\t\u0001/"))
        assertEquals("a_b_c.d_e-f9", ConversionUtils.sanitizeString("a b/c.d_e-f9"))
    }

    @Test
    fun colorsAreParsedAndRead() {
        assertEquals(Color.RED, ConversionUtils.parseColorOrNull("red"))
        assertNull(ConversionUtils.parseColorOrNull("nope"))
        assertNull(ConversionUtils.parseColorOrNull(null))
        // The input's last two hex digits become the alpha byte of the ARGB result.
        assertEquals(0x44112233, ConversionUtils.parseHexColor("#11223344"))
        val color = Color.rgb(51, 0, 255)
        // 51 / 255 = 0.2, 0 / 255 = 0 and 255 / 255 = 1.
        assertEquals(0.2f, ConversionUtils.redFraction(color), 1e-6f)
        assertEquals(0f, ConversionUtils.greenFraction(color), 1e-6f)
        assertEquals(1f, ConversionUtils.blueFraction(color), 1e-6f)
        assertEquals(Color.BLACK, ConversionUtils.getColor(context, android.R.color.black))
        // 0.5 × 255 = 127.5 rounds to 128, i.e. 0x80 over white.
        assertEquals(0x80FFFFFF.toInt(), ConversionUtils.getColorWithAlpha(context, android.R.color.white, 0.5f))
    }

    @Test
    fun sizesFollowTheDensity() {
        // 10 / 4 = 2.5 rounds up to 3.
        assertEquals(3, ConversionUtils.divideRounded(4f, 10))
        assertEquals(3, ConversionUtils.divideRoundedFloat(3f, 10.9f))
        // At density 2.0: 11 / 2 = 5.5 gives 6, 1.3 × 2 = 2.6 gives 3, 10 sp at font scale 1 gives
        // 20, and the 48 dp icon size gives 96.
        assertEquals(6, ConversionUtils.pxToDp(context, 11f))
        assertEquals(3, ConversionUtils.dpToPx(context, 1.3f))
        assertEquals(20, ConversionUtils.spToPx(context, 10f))
        assertEquals(96, ConversionUtils.getDimensionSize(context, android.R.dimen.app_icon_size))
    }

    @Test
    fun receiversGetTheStickyIntent() {
        // The sticky broadcast stays held after sending, so a null-receiver lookup can read its
        // extra back.
        context.sendStickyBroadcast(Intent("test.STICKY").putExtra("n", 1))
        assertEquals(1, ConversionUtils.getStickyIntent(context, IntentFilter("test.STICKY"))?.getIntExtra("n", 0))
        val received = mutableListOf<String?>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) { received += intent.action }
        }
        // Registration returns the matching sticky intent, so non-null shows the filter matched.
        assertNotNull(ConversionUtils.registerReceiver(receiver, context, IntentFilter("test.STICKY")))
        // setPackage targets the app itself, which a receiver registered as not exported still
        // accepts.
        context.sendBroadcast(Intent("test.STICKY").setPackage(context.packageName))
        // Delivery waits on the main looper until Robolectric idles it.
        shadowOf(Looper.getMainLooper()).idle()
        // last() is used because the sticky intent may also arrive on registration.
        assertEquals("test.STICKY", received.last())
    }

    @Test
    fun systemServicesAreFound() {
        listOf(
            ConversionUtils.getSensorManager(context), ConversionUtils.getWindowManager(context),
            ConversionUtils.getTelephonyManager(context), ConversionUtils.getInputMethodManager(context),
            ConversionUtils.getConnectivityManager(context), ConversionUtils.getAudioManager(context),
            ConversionUtils.getPowerManager(context), ConversionUtils.getLocationManager(context),
            ConversionUtils.getDownloadManager(context), ConversionUtils.getBluetoothManager(context),
            ConversionUtils.getClipboardManager(context)
        ).forEach { assertNotNull(it) }
    }

    @Test
    fun locationIsTheNewestKnownOne() {
        val manager = shadowOf(context.getSystemService(LocationManager::class.java))
        fun at(provider: String, time: Long) = Location(provider).apply { this.time = time }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // No cached fix has been set yet, so the result is null despite the permission.
        assertNull(ConversionUtils.getLocation(context))
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(LocationManager.GPS_PROVIDER, 5))
        manager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(LocationManager.NETWORK_PROVIDER, 9))
        // The network fix has time 9, newer than the GPS fix at 5.
        assertEquals(LocationManager.NETWORK_PROVIDER, ConversionUtils.getLocation(context)?.provider)
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Fine is denied and coarse was never granted, so the permission check returns null.
        assertNull(ConversionUtils.getLocation(context))
    }

    @Test
    fun appIsInstalledOnlyWhenKnown() {
        assertTrue(ConversionUtils.isAppInstalled(context, context.packageName))
        assertFalse(ConversionUtils.isAppInstalled(context, "com.example.unknown"))
        assertFalse(ConversionUtils.isAppInstalled(context, null))
        assertFalse(ConversionUtils.isAppInstalled(context, ""))
    }

    @Test
    fun coverageIsTheUncoveredShare() {
        // The overlap is a 50 × 100 strip, 5,000 of the first rectangle's 10,000 square pixels,
        // giving 0.5.
        assertEquals(0.5f, ConversionUtils.coverageRatio(Rect(0, 0, 100, 100), Rect(50, 0, 150, 100)), 1e-6f)
    }

    @Test
    fun streamsAreCopiedAndRead() {
        // "héllo" is 6 bytes in UTF-8 since é takes two.
        val bytes = "héllo".toByteArray()
        val out = ByteArrayOutputStream()
        // A 2-byte buffer forces three reads, yet the count must still total 6.
        assertEquals(bytes.size.toLong(), ConversionUtils.copyStream(ByteArrayInputStream(bytes), out, 2))
        assertArrayEquals(bytes, out.toByteArray())
        val file = File.createTempFile("copy", ".txt")
        assertEquals(bytes.size.toLong(), ConversionUtils.copyStreamToFile(ByteArrayInputStream(bytes), file))
        assertArrayEquals(bytes, file.readBytes())
        // A directory cannot be opened for writing, so -1 is expected.
        assertEquals(-1L, ConversionUtils.copyStreamToFile(ByteArrayInputStream(bytes), file.parentFile!!))
        assertEquals("héllo", ConversionUtils.readStreamToString(ByteArrayInputStream(bytes)))
        val failing = object : InputStream() {
            override fun read(): Int = throw IOException()
        }
        assertNull(ConversionUtils.readStreamToString(failing))
        // The asset greeting.txt is expected to hold this text with a trailing newline.
        assertEquals("héllo asset\n", ConversionUtils.readAssetText(context.assets, "greeting.txt"))
        assertNull(ConversionUtils.readAssetText(context.assets, "missing.txt"))
    }

    @Test
    fun flushAndCloseIgnoreTheirIOException() {
        val calls = mutableListOf<String>()
        val out = object : OutputStream() {
            override fun write(b: Int) {}
            override fun flush() { calls += "flush"; throw IOException() }
            override fun close() { calls += "close"; throw IOException() }
        }
        // Each helper calls only its own method, closeStream calls both in order and null calls
        // nothing, giving four entries.
        ConversionUtils.flushQuietly(out)
        ConversionUtils.closeQuietly(out)
        ConversionUtils.closeStream(out)
        ConversionUtils.closeQuietly(null)
        assertEquals(listOf("flush", "close", "flush", "close"), calls)
    }

    @Test
    fun urlsAreDecodedAndChecked() {
        assertEquals("a b c", ConversionUtils.decodeUrl("a%20b+c"))
        // Text with a scheme comes back undecoded, a malformed escape is returned unchanged, and
        // empty input gives null.
        assertEquals("http://x/a%20b", ConversionUtils.decodeUrl("http://x/a%20b"))
        assertEquals("%zz", ConversionUtils.decodeUrl("%zz"))
        assertNull(ConversionUtils.decodeUrl(""))
        assertEquals("a/b", ConversionUtils.parseUri("a%2Fb").toString())
        assertNull(ConversionUtils.parseUri(null))
        // Any scheme counts as valid, but only http and https, in any case, as web addresses.
        assertTrue(ConversionUtils.isValidUrl("ftp://x"))
        assertFalse(ConversionUtils.isValidUrl("x/y"))
        assertTrue(ConversionUtils.isWebUrl("HTTPS://x"))
        assertFalse(ConversionUtils.isWebUrl("ftp://x"))
        assertTrue(ConversionUtils.isWebUri(Uri.parse("http://x")))
        assertFalse(ConversionUtils.isWebUri(null))
    }

    @Test
    fun storageStateAndMainHandler() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        assertTrue(ConversionUtils.isExternalStorageMounted())
        // Read-only mounted does not count as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY)
        assertFalse(ConversionUtils.isExternalStorageMounted())
        var looper: Looper? = null
        // The thread has its own looper, yet the handler must still be bound to the main one.
        Thread { Looper.prepare(); looper = ConversionUtils.getMainHandler().looper }.apply { start(); join() }
        assertSame(Looper.getMainLooper(), looper)
    }

    @Test
    fun collectionsAreFilledUnlessNullOrUnmodifiable() {
        val list = mutableListOf(1)
        ConversionUtils.addAllNullable(list, null)
        ConversionUtils.addAllNullable(list, listOf(2))
        assertEquals(listOf(1, 2), list)
        // The unmodifiable list throws inside, but nothing may escape and the list stays [1, 2].
        ConversionUtils.addAllSafely(Collections.unmodifiableList(list), listOf(3))
        val map = mutableMapOf<String, Int?>("a" to 1)
        ConversionUtils.putAllNullable(map, null)
        ConversionUtils.putAllNullable(map, mapOf("b" to null))
        // null values are copied by putAllNullable but "d" is dropped by putAllIfNotNull.
        ConversionUtils.putAllIfNotNull(map, mapOf("c" to 3, "d" to null))
        assertEquals(mapOf("a" to 1, "b" to null, "c" to 3), map)
        ConversionUtils.putAllSafely(Collections.unmodifiableMap(map), mapOf("e" to 5))
        val sorted = CopyOnWriteArrayList(listOf(3, 1, 2))
        ConversionUtils.sortCopyOnWriteList(sorted, naturalOrder())
        assertEquals(listOf(1, 2, 3), sorted)
    }

    @Test
    fun bytesAreGzippedEncodedAndHexed() {
        // These bytes make standard Base64 contain '/', so the URL-safe form shows '_' instead.
        val bytes = "hi?>".toByteArray()
        assertArrayEquals(bytes, GZIPInputStream(ByteArrayInputStream(ConversionUtils.processBytes(bytes))).readBytes())
        assertEquals("aGk/Pg==", ConversionUtils.encodeBase64String(bytes))
        assertArrayEquals("aGk/Pg==".toByteArray(), ConversionUtils.encodeBase64(bytes))
        assertEquals("aGk_Pg==", ConversionUtils.encodeUrlSafe(bytes))
        // DEFAULT ends the output with a newline, unlike the plain string form.
        assertEquals("aGk/Pg==\n", ConversionUtils.encodeBase64StringWithFlags(bytes, Base64.DEFAULT))
        assertArrayEquals(bytes, ConversionUtils.decodeBase64("aGk/Pg=="))
        assertEquals("hi?>", ConversionUtils.decodeBase64TextWithFlags("aGk_Pg==", Base64.URL_SAFE))
        // One or five characters cannot form whole Base64 groups, so decoding fails and gives
        // null.
        assertNull(ConversionUtils.decodeBase64("a"))
        assertNull(ConversionUtils.decodeBase64Text("abcde"))
        // 10 is 0a and -1 is read as unsigned 0xff; the colon form is upper case and null gives
        // null.
        assertEquals("0aff", ConversionUtils.toHexString(byteArrayOf(10, -1)))
        assertEquals("0A:FF", ConversionUtils.toColonHexString(byteArrayOf(10, -1)))
        assertNull(ConversionUtils.toColonHexString(null))
    }
}
