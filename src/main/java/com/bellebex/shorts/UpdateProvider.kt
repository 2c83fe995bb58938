/*
 * Serves the downloaded update to the installer at content://<package>.updates/update.apk, the URI
 * that AppUpdater hands over with a read grant. The file is
 * getExternalFilesDir(DIRECTORY_DOWNLOADS)/update.apk; nothing else is served and nothing is
 * written.
 */
package com.bellebex.shorts

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

class UpdateProvider : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = "application/vnd.android.package-archive"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (uri.path != "/update.apk" || mode != "r") throw FileNotFoundException(uri.toString())
        val apk = File(context!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk")
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
