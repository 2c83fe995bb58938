/*
 * Checks a server for a newer build, offers it in a dialog, downloads the package with the system
 * DownloadManager and checks it before handing it to the installer. Network and hashing work runs
 * on a single background thread, and every UI step goes through ui(). Flow is check → download →
 * (receiver → verify | retry) → install. The shared state is offer, source, id, busy and verified,
 * and it is reset only when a new offer is shown. close() must be called when the activity goes
 * away, so the receiver is unregistered and pending UI work is dropped.
 */
package com.bellebex.shorts

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONObject

class AppUpdater(private val activity: Activity, private val api: Api) {
    /**
     * A single thread runs the update request and verify() one after another, off the main thread.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val manager = activity.getSystemService(DownloadManager::class.java)
    private var receiverRegistered = false
    private var closed = false
    /**
     * -1 means nothing is enqueued. The receiver's missing-extra default of -2 therefore never
     * matches it.
     */
    private var id = -1L
    private var offer = JSONObject()
    /**
     * Index into the offer's downloadUrls. It is reset to 0 for each new offer and advanced only
     * by retry().
     */
    private var source = 0
    /**
     * Stays true from enqueue or reuse until verify ends or all URLs fail, so repeated checks
     * don't start a second download.
     */
    private var busy = false
    private var verified = false
    private val apk get() = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk")
    /**
     * Late callbacks from the executor or the receiver are dropped once close() ran or the
     * activity is destroyed.
     */
    private fun ui(action: () -> Unit) = activity.runOnUiThread { if (!closed && !activity.isDestroyed) action() }
    private fun toast(value: String) = ui { Toast.makeText(activity, value, Toast.LENGTH_LONG).show() }

    fun check(manual: Boolean) {
        // A manual check with an already verified file skips the network and installs directly.
        if (manual && verified && apk.exists()) { install(); return }
        if (busy) { if (manual) toast("更新正在下载，请查看系统通知"); return }
        // Errors are shown only for manual checks, so automatic checks fail silently.
        executor.execute {
            try {
                api.initialize()
                // This build's version code is also the floor that verify() requires the package's
                // version code to exceed.
                val update = api.request("/api/app-update?version_code=${BuildConfig.VERSION_CODE}") as JSONObject
                ui {
                    if (!update.optBoolean("available")) { if (manual) toast("当前已是可用的最新版本"); return@ui }
                    offer = update
                    source = 0
                    // The size shown is apkBytes in decimal megabytes, so 12_345_678 shows as
                    // "12.35". A required update has no "later" button and can't be dismissed.
                    AlertDialog.Builder(activity)
                        .setTitle("发现新版本 ${update.getString("versionName")}")
                        .setMessage("${update.optString("notes")}\n\n安装包约 ${"%.2f".format(update.getLong("apkBytes") / 1_000_000.0)} MB，下载完成后确认安装。")
                        .setPositiveButton("下载更新") { _, _ -> download() }
                        .apply { if (!update.optBoolean("required")) setNegativeButton("稍后", null) }
                        .setCancelable(!update.optBoolean("required"))
                        .show()
                }
            } catch (error: Exception) { if (manual) toast("检测更新失败：${error.message}") }
        }
    }

    private fun download() {
        // A leftover file of the offered size is reused without downloading. verify() still checks
        // its hash.
        if (apk.exists() && apk.length() == offer.optLong("apkBytes")) { busy = true; verify(); return }
        val url = offer.getJSONArray("downloadUrls").optString(source)
        // Only https URLs are enqueued.
        if (Uri.parse(url).scheme != "https") { busy = false; toast("更新地址无效"); return }
        try {
            if (!receiverRegistered) {
                val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                // The receiver is registered once and kept until close(). API 33 and later need an
                // explicit export flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED) else activity.registerReceiver(receiver, filter)
                receiverRegistered = true
            }
            apk.parentFile?.mkdirs()
            // A stale file is deleted so that the download writes a fresh copy at the same path.
            apk.delete()
            busy = true
            id = manager.enqueue(DownloadManager.Request(Uri.parse(url))
                .setTitle("擦擦 ${offer.getString("versionName")}")
                .setDescription("正在下载官方更新")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationUri(Uri.fromFile(apk))
                .setAllowedOverMetered(true))
            toast("开始下载更新，完成后会校验安装包")
        } catch (error: Exception) {
            busy = false
            toast("无法下载更新：${error.message}")
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts for other downloads are ignored.
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -2L) != id) return
            manager.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
                if (!cursor.moveToFirst()) return
                val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                // Statuses other than success or failure are ignored.
                if (status == DownloadManager.STATUS_SUCCESSFUL) verify()
                else if (status == DownloadManager.STATUS_FAILED) retry()
            }
        }
    }

    private fun retry() {
        manager.remove(id)
        // With two URLs, a failure on index 0 downloads index 1. A failure on index 1 moves source
        // to 2, which is not below 2, so the update gives up.
        source += 1
        if (source < offer.getJSONArray("downloadUrls").length()) download()
        else {
            busy = false
            toast("下载失败，请稍后重试，或从官网下载安装")
        }
    }

    // The downloaded package must match the offered size and hash, this app's signers and the offered version.
    private fun verify() {
        executor.execute {
            try {
                val digest = MessageDigest.getInstance("SHA-256")
                // The file is hashed in 64 KiB blocks so the whole package is never held in
                // memory.
                apk.inputStream().use { input -> val buffer = ByteArray(65536); while (true) { val n = input.read(buffer); if (n < 0) break; digest.update(buffer, 0, n) } }
                // Each byte is masked to 0..255 and printed as two lowercase hex digits, so -1
                // becomes "ff".
                val sha = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
                // Kotlin's check throws IllegalStateException with this message, which the catch
                // below turns into a retry or a toast.
                check(apk.length() == offer.getLong("apkBytes") && sha == offer.getString("sha256")) { "安装包校验失败" }
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
                val info = activity.packageManager.getPackageArchiveInfo(apk.absolutePath, flags) ?: error("安装包无效")
                val current = activity.packageManager.getPackageInfo(activity.packageName, flags)
                fun signers(value: PackageInfo) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) value.signingInfo!!.apkContentsSigners else @Suppress("DEPRECATION") value.signatures!!
                // Signers are compared as sets of strings, so their order doesn't matter, and the
                // package name must equal this app's.
                check(info.packageName == activity.packageName && signers(info).map { it.toCharsString() }.toSet() == signers(current).map { it.toCharsString() }.toSet()) { "安装包签名不匹配" }
                val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
                check(code == offer.getLong("versionCode") && code > BuildConfig.VERSION_CODE) { "安装包版本不匹配" }
                busy = false
                verified = true
                ui { install() }
            } catch (error: Exception) {
                busy = false
                // The file is removed so that the next attempt downloads it again instead of
                // reusing it.
                apk.delete()
                // If another URL remains, it is retried. Otherwise only the error message is
                // shown.
                if (source + 1 < offer.getJSONArray("downloadUrls").length()) ui { retry() }
                else toast(error.message ?: "安装包校验失败")
            }
        }
    }

    private fun install() {
        // Without install permission the user is sent to settings. verified stays true, so a later
        // manual check resumes at install.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(activity).setTitle("允许安装擦擦更新")
                .setMessage("请在系统设置中允许此来源安装应用，开启后返回「我的 → 在线更新」继续安装。")
                .setPositiveButton("打开设置") { _, _ ->
                    activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
                }
                .setNegativeButton("稍后", null)
                .show()
            return
        }
        try {
            // The installer receives a content URI under the packageName.updates authority with a
            // read grant, not a file path.
            activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://${activity.packageName}.updates/update.apk"), "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (_: Exception) { toast("请从官网下载安装：official-site.example") }
    }

    /**
     * Setting closed first makes queued UI actions no-ops. shutdownNow interrupts any pending
     * verify.
     */
    fun close() {
        closed = true
        if (receiverRegistered) activity.unregisterReceiver(receiver)
        executor.shutdownNow()
    }
}
