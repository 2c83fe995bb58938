/*
 * Tests AppUpdater end to end with a real Activity. The stub server serves release.properties and
 * update.apk from StubServer.release, Robolectric's DownloadManager records each request, and the
 * test sets its status. Completion reaches the updater by broadcasting ACTION_DOWNLOAD_COMPLETE.
 * The helpers run in order: release() writes the release, offered() runs an automatic check until
 * the dialog shows, download() accepts it and returns the newest request id, and finish() settles
 * that request. SignedArchives lets the updater read a downloaded package's signer.
 */
package com.bellebex.shorts

import android.app.Activity
import android.app.AlertDialog
import android.app.ApplicationPackageManager
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import java.io.File
import java.security.KeyStore
import java.util.jar.JarFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowToast

/**
 * The device's part of reading a package's signers, which Robolectric's framework code can't run on
 * the JVM: the package is parsed as usual and its v1 signers are read with the JDK's JarFile.
 */
@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class SignedArchives : ShadowApplicationPackageManager() {
    /**
     * Flags 0 are passed to super, so the framework parse skips signer collection and signingInfo
     * is filled in here.
     */
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? =
        super.getPackageArchiveInfo(archiveFilePath, 0)?.apply {
            JarFile(archiveFilePath).use { jar ->
                val entry = jar.getJarEntry("AndroidManifest.xml")
                // The entry must be read to its end before JarEntry.codeSigners is populated.
                jar.getInputStream(entry).use { it.readBytes() }
                // An unsigned manifest entry makes the whole call return null, as for an
                // unreadable archive.
                val signer = entry.codeSigners?.firstOrNull()?.signerCertPath?.certificates?.first() ?: return null
                signingInfo = signedBy(signer.encoded)
            }
        }
}

/**
 * SigningInfo has no public way to set signatures, so its shadow gets one certificate.
 */
fun signedBy(certificate: ByteArray) = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(certificate))) }

/** AppUpdater with a real Activity, the stand-in server, and Robolectric's DownloadManager. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SignedArchives::class])
class AppUpdaterTest {
    /**
     * The activity is built at field initialisation, so each test gets a fresh one.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val manager = activity.getSystemService(DownloadManager::class.java)
    /**
     * This is the same file that UpdateProvider serves as update.apk.
     */
    private val destination = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk")
    private lateinit var updater: AppUpdater

    @Before
    fun start() {
        StubServer.start()
        StubServer.release.mkdirs()
        // The server must be running before the Api and the updater are built.
        updater = AppUpdater(activity, Api(activity))
    }

    /**
     * versionCode 21 is above the app's 20, so every release written here counts as newer. mirrors
     * adds further download URLs after the base one.
     */
    private fun release(apk: ByteArray, required: Boolean = false, mirrors: String = "") {
        File(StubServer.release, "update.apk").writeBytes(apk)
        File(StubServer.release, "release.properties").writeText("versionCode=21\nversionName=0.1.19\nnotes=修复\nrequired=$required\nmirrors=$mirrors\n")
    }

    private fun toasted(text: String) = settle { ShadowToast.getTextOfLatestToast() == text }

    private fun offered(): AlertDialog {
        updater.check(false)
        settle { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** The newest enqueued download's id. */
    private fun latest() = manager.query(DownloadManager.Query()).use { cursor ->
        generateSequence { if (cursor.moveToNext()) cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) else null }.max()
    }

    /**
     * Clicking the positive button enqueues the download, and idle() runs the work posted to the
     * main looper.
     */
    private fun download(): Long {
        offered().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return latest()
    }

    private fun url(id: Long) = shadowOf(shadowOf(manager).getRequest(id)).uri.toString()

    /**
     * The status is set on the recorded request before the broadcast, so the receiver reads the
     * intended outcome.
     */
    private fun finish(id: Long, status: Int) {
        shadowOf(shadowOf(manager).getRequest(id)).status = status
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun manualCheckRegistersTheInstallAndSaysWhenNothingIsNewer() {
        // With no release.properties, the server reports no newer version.
        File(StubServer.release, "release.properties").delete()
        updater.check(true)
        toasted("当前已是可用的最新版本")
        // Even a manual check registers the install, leaving an install_id in the "caca" prefs.
        assertTrue(activity.getSharedPreferences("caca", 0).getString("install_id", "")!!.isNotEmpty())
    }

    @Test
    fun offerShowsVersionAndSizeAndARequiredOneHasNoLaterAndCannotBeCancelled() {
        // 12,345,678 bytes shows as "12.35 MB", in decimal megabytes with two decimals.
        release(ByteArray(12_345_678))
        val optional = offered()
        assertEquals("发现新版本 0.1.19", shadowOf(optional).title)
        assertTrue(shadowOf(optional).message.contains("安装包约 12.35 MB"))
        assertEquals(View.VISIBLE, optional.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        assertTrue(shadowOf(optional).isCancelable)
        optional.dismiss()
        // A required release hides the negative button and cannot be dismissed.
        release(ByteArray(100), required = true)
        val required = offered()
        assertEquals(View.GONE, required.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        assertFalse(shadowOf(required).isCancelable)
    }

    @Test
    fun failedDownloadMovesToTheNextUrlAndGivesUpAfterTheLast() {
        // The base URL is tried first and the mirror second.
        release(ByteArray(100), mirrors = "https://api.shorts.example/releases/update.apk?mirror=1")
        val first = download()
        assertEquals("https://api.shorts.example/releases/update.apk", url(first))
        assertEquals(Uri.fromFile(destination), shadowOf(shadowOf(manager).getRequest(first)).destination)
        finish(first, DownloadManager.STATUS_FAILED)
        val second = latest()
        assertEquals("https://api.shorts.example/releases/update.apk?mirror=1", url(second))
        finish(second, DownloadManager.STATUS_FAILED)
        // After the last URL fails, the updater stops and shows this toast.
        toasted("下载失败，请稍后重试，或从官网下载安装")
    }

    @Test
    fun aUrlThatIsNotHttpsIsRefused() {
        // The mirror uses plain http, so once the first download fails the updater refuses it with
        // the invalid-address message.
        release(ByteArray(100), mirrors = "http://api.shorts.example/releases/update.apk")
        finish(download(), DownloadManager.STATUS_FAILED)
        toasted("更新地址无效")
        assertEquals(0, shadowOf(manager).requestCount)
    }

    @Test
    fun aDownloadWhoseHashDiffersIsDeletedAndNotInstalled() {
        release(ByteArray(100) { 1 })
        val request = download()
        // The file on disk differs from what the server published, so the hash check fails.
        destination.writeBytes(ByteArray(100) { 2 })
        finish(request, DownloadManager.STATUS_SUCCESSFUL)
        toasted("安装包校验失败")
        // The mismatching file is deleted and no installer is started.
        assertFalse(destination.exists())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aPassingPackageGoesToSettingsUntilInstallsAreAllowedThenToTheInstallerThroughTheProvider() {
        // The update is signed with the "api" key from server.p12, and the installed package is
        // given the same certificate so the signer check passes.
        val apk = signedUpdate()
        val keys = KeyStore.getInstance("PKCS12").apply { File(StubServer.data, "server.p12").inputStream().use { load(it, "changeit".toCharArray()) } }
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signingInfo =
            signedBy(keys.getCertificate("api").encoded)
        release(apk)
        val request = download()
        destination.writeBytes(apk)
        finish(request, DownloadManager.STATUS_SUCCESSFUL)
        // Installs from this app are not yet allowed, so a dialog appears, and its positive button
        // opens that setting for this package.
        settle { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title } == "允许安装擦擦更新" }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.bellebex.shorts", settings.dataString)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // With installs allowed, a manual check goes straight to the installer for the package
        // already downloaded.
        updater.check(true)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.bellebex.shorts.updates/update.apk", install.dataString)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading the content URI through UpdateProvider returns exactly the signed bytes.
        assertArrayEquals(apk, activity.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun closeUnregistersTheReceiver() {
        release(ByteArray(100))
        download()
        // Only receivers for download completion are counted.
        val receivers = { shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.count { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) } }
        assertEquals(1, receivers())
        updater.close()
        assertEquals(0, receivers())
    }

    /** The app's manifest at versionCode 21, linked by aapt and signed (v1) with the stand-in's key. */
    private fun signedUpdate(): ByteArray {
        // The paths are relative to the test's working directory.
        val folder = File("target/update-apk").apply { mkdirs() }
        // versionCode is raised from 20 to 21 to match release.properties.
        File(folder, "AndroidManifest.xml").writeText(File("src/main/AndroidManifest.xml").readText().replace("versionCode=\"20\"", "versionCode=\"21\""))
        val jarsigner = File(System.getProperty("java.home"), "bin/jarsigner").path
        // aapt links the manifest against framework-res, then the JDK's jarsigner signs it (v1)
        // with alias "api". Each command must exit with 0.
        for (command in listOf(
            listOf("aapt", "package", "-f", "-M", "$folder/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "$folder/update.apk"),
            listOf(jarsigner, "-keystore", "${StubServer.data}/server.p12", "-storepass", "changeit", "$folder/update.apk", "api"),
        )) assertEquals(0, ProcessBuilder(command).inheritIO().start().waitFor())
        return File(folder, "update.apk").readBytes()
    }
}
