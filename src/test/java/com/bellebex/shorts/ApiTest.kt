/*
 * Robolectric tests that drive Api against the stub server, which start() launches before any Api
 * is built. PickedMedia is registered under the authority "picked" and serves files from filesDir
 * by their last path segment, so uploads read real bytes with a real name, size and type. The
 * tests cover install registration and invite binding, cache lifetime with an offline fallback,
 * migration of saved credentials, video and avatar uploads, the host check on images, and
 * ResponseCache's trimming and generation rule.
 */
package com.bellebex.shorts

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The album as a picker hands it out: display name, size, MIME type and bytes of a file. */
class PickedMedia : ContentProvider() {
    /**
     * The URI's last segment names a file under filesDir, so each test writes that file before
     * handing out its URI.
     */
    private fun file(uri: Uri) = File(context!!.filesDir, uri.lastPathSegment!!)
    override fun onCreate() = true
    /**
     * Only paths ending in ".mov" report a video type. Every other path, such as face.png, reports
     * PNG.
     */
    override fun getType(uri: Uri) = if (uri.path!!.endsWith(".mov")) "video/quicktime" else "image/png"
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * The SIZE column is the file's current length, so AlbumMedia.info finds the size in the query
     * and never opens a descriptor for it.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file(uri).name, file(uri).length())) }
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}

/** Api against the stand-in server: install and referral, requests and cache, migration, uploads, images. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ApiTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var api: Api

    @Before
    fun start() {
        StubServer.start()
        api = Api(context)
        Robolectric.setupContentProvider(PickedMedia::class.java, "picked")
    }

    private fun me() = api.request("/api/me") as JSONObject

    @Test
    fun initializeRegistersAnInstallThatRequestsCarryAndBindsACode() {
        // Before initialize has run, no credentials exist and the server answers 401.
        assertEquals(401, assertThrows(ApiError::class.java) { me() }.status)
        api.initialize()
        val inviter = me().apply { assertEquals(api.prefs.getString("install_id", ""), getString("install_id")) }.getString("invite_code")
        // Clearing the prefs makes the next initialize register a second install, which can then
        // bind the first install's invite code.
        api.prefs.edit().clear().apply()
        api.initialize()
        // The scope is taken before the binding write, so the later lookup shows that the write
        // removed entries under it.
        val scope = api.cacheScope()
        assertNotNull(me())
        // The lowercased code is accepted, yet the bound code is reported and stored in its
        // original case.
        api.initialize(inviter.lowercase())
        assertNull("a write clears the cache", api.responses.get(scope, "/api/me", 60_000))
        assertEquals(inviter, me().getString("bound_invite_code"))
        assertEquals(inviter, api.prefs.getString("bound_invite_code", ""))
        // An unknown code yields 404, with the server's detail text as the exception message.
        val error = assertThrows(ApiError::class.java) { api.initialize("nosuch") }
        assertEquals(404, error.status)
        assertEquals("邀请码不存在", error.message)
    }

    @Test
    fun cachedAnswersServeWithinTheirLifetimeAndWhileTheServerIsDownButNotForTheWallet() {
        api.initialize()
        // An entry that is still young is served in place of the network answer.
        api.responses.put(api.cacheScope(), "/api/me", JSONObject().put("install_id", "cached"))
        assertEquals("cached", me().getString("install_id"))
        // fresh = true bypasses the cache and returns the server's own install_id.
        assertEquals(api.prefs.getString("install_id", ""), (api.request("/api/me", fresh = true) as JSONObject).getString("install_id"))
        api.responses.put(api.cacheScope(), "/api/wallet", JSONObject().put("balance", 1))
        // Both entries are made older than their lifetimes, so only a failing network lets them serve.
        val stored = context.getSharedPreferences("caca-response-cache-v019", Context.MODE_PRIVATE)
        stored.all.forEach { (key, value) ->
            val entry = JSONObject(value.toString())
            // 120_000 ms is taken off each stored "at" timestamp.
            stored.edit().putString(key, entry.put("at", entry.getLong("at") - 120_000).toString()).commit()
        }
        // With the server stopped, /api/me falls back to its stale entry, while /api/wallet fails
        // even though it is cached.
        StubServer.stop()
        try {
            assertEquals(api.prefs.getString("install_id", ""), me().getString("install_id"))
            assertThrows(IOException::class.java) { api.request("/api/wallet") }
        } finally {
            // The restart sits in finally, so later tests still find a server.
            StubServer.start()
        }
    }

    @Test
    fun migrationsDropCredentialsOfAPrivateBaseOnceAndKeepThoseOfTheFixedBase() {
        // commit() writes synchronously, so the Api built on the next line reads these values.
        fun saved(base: String) = api.prefs.edit().putString("base", base).putString("install_id", "i").putString("token", "t").commit()
        api.prefs.edit().clear().putBoolean("fixed_endpoint_v019", true).commit()
        saved("http://192.168.1.20:8000")
        // The first construction with a private base clears install_id and token.
        Api(context)
        assertEquals("" to "", api.prefs.getString("install_id", "") to api.prefs.getString("token", ""))
        saved("http://192.168.1.20:8000")
        // A second construction with the same private base keeps the credentials, so the drop
        // happens only once.
        Api(context)
        assertEquals("i", api.prefs.getString("install_id", ""))
        api.prefs.edit().clear().commit()
        // A base on the fixed host keeps both credentials.
        saved("https://api.shorts.example")
        Api(context)
        assertEquals("i" to "t", api.prefs.getString("install_id", "") to api.prefs.getString("token", ""))
    }

    @Test
    fun uploadSendsTheVideoWithItsTitleNameTypeAndSizeAndRefusesOneOverTheLimit() {
        // The repeating 0..250 pattern makes any shift or truncation show up in the byte
        // comparison.
        val bytes = ByteArray(300_000) { (it % 251).toByte() }
        File(context.filesDir, "clip.mov").writeBytes(bytes)
        // 1,500,000 bytes exceeds maxMb = 1 whether a megabyte counts 10^6 or 2^20 bytes.
        File(context.filesDir, "big.mov").writeBytes(ByteArray(1_500_000))
        api.initialize()
        val answer = api.upload(Uri.parse("content://picked/clip.mov"), "我的视频") as JSONObject
        assertEquals(listOf("我的视频", "clip.mov", "video/quicktime", 300_000), listOf("title", "name", "mime", "size").map(answer::get))
        // The stored file is fetched back from the returned url and compared byte for byte.
        assertArrayEquals(bytes, api.imageBytes(answer.getString("url")))
        assertThrows(IllegalArgumentException::class.java) { api.upload(Uri.parse("content://picked/big.mov"), "big", maxMb = 1) }
    }

    @Test
    fun avatarIsSentAsAScaledJpegThatMeNamesAndImagesComeOnlyFromTheBase() {
        File(context.filesDir, "face.png").outputStream().use {
            // A 1200x900 source becomes 512x384 through sample 2 and then a 512/600 scale.
            Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        api.initialize()
        api.uploadAvatar(Uri.parse("content://picked/face.png"))
        val jpeg = api.imageBytes(me().getString("avatar"))
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals(listOf(0xff, 0xd8), listOf(jpeg[0].toInt() and 0xff, jpeg[1].toInt() and 0xff))
        val image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(512 to 384, image.width to image.height)
        assertThrows(IllegalArgumentException::class.java) { api.imageBytes("https://elsewhere.example/a.jpg") }
        // A host that only begins with the base host is refused too, so the check is not a prefix
        // match.
        assertThrows(IllegalArgumentException::class.java) { api.imageBytes("https://api.shorts.example.elsewhere.example/a.jpg") }
    }

    @Test
    fun responseCacheKeepsTheNewest31EntriesAndDropsWritesMadeStaleByAClear() {
        val cache = ResponseCache(context)
        // The 2 ms sleep gives each put a distinct time. Of 40 entries the newest 31, /p9 to /p39,
        // survive.
        repeat(40) { cache.put("scope", "/p$it", JSONObject().put("n", it)); Thread.sleep(2) }
        assertEquals((9 until 40).toList(), (0 until 40).filter { cache.get("scope", "/p$it", 60_000) != null })
        // The generation is read before clear(). A put that carries that older generation is then
        // dropped.
        val generation = cache.generation
        cache.clear()
        cache.put("scope", "/late", JSONObject(), generation)
        assertNull(cache.get("scope", "/late", 60_000))
    }
}
