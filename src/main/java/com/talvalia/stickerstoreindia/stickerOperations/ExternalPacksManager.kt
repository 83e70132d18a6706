/*
 * Shares one sticker pack's zip with other apps: after handleCopyFilesToSdCard runs, it builds the
 * zip's path under external storage and sends it in a share intent.
 */
package com.talvalia.stickerstoreindia.stickerOperations

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.StrictMode

import com.talvalia.stickerstoreindia.R

import java.io.File

fun sendStickerPackZipThroughWhatsApp(
    context: Context,
    id: String
) {
    val builder = StrictMode.VmPolicy.Builder()
    StrictMode.setVmPolicy(builder.build())
    handleCopyFilesToSdCard(context, id)
    val extStorageDirectory = Environment.getExternalStorageDirectory().absolutePath
    // For example, id "abc" gives <external storage>/<app name>/abc.zip.
    val whatsAppZipFile = extStorageDirectory + "/" +
            context.getString(R.string.app_name) + "/" + id + ".zip"
    val zipFile = File(whatsAppZipFile)
    val zipUri = Uri.fromFile(zipFile)
    val shareIntent = Intent()
    shareIntent.action = Intent.ACTION_SEND_MULTIPLE
    shareIntent.type = "*/*"
    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    // ACTION_SEND_MULTIPLE reads EXTRA_STREAM as a list, even for a single file.
    val uris: ArrayList<Uri> = ArrayList()
    uris.add(zipUri)
    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
    context.startActivity(shareIntent)
}
