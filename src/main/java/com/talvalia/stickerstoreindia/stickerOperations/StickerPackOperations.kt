package com.talvalia.stickerstoreindia.stickerOperations

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView
import com.talvalia.stickerstoreindia.R
import com.talvalia.stickerstoreindia.WhatsAppCode.StickerPack
import com.talvalia.stickerstoreindia.activities.MainActivity
import com.talvalia.stickerstoreindia.createSquaredBitmap
import com.talvalia.stickerstoreindia.prefs
import com.talvalia.stickerstoreindia.saveBitmapToInternalPath
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import kotlin.concurrent.thread

/**
 * Every change reads prefs.allStickerPacks and assigns the list back, which is what persists it.
 */
fun getStickerPackById(id: String): StickerPack? {
    return prefs.allStickerPacks.firstOrNull { it.identifier == id }
}

fun addStickerPack(pack: StickerPack) {
    val packs = prefs.allStickerPacks
    packs.add(pack)
    prefs.allStickerPacks = packs
}

/** Replaces the pack with the same identifier, or adds it when there is none. */
fun updateStickerPack(pack: StickerPack) {
    val packs = prefs.allStickerPacks
    val index = packs.indexOfFirst { it.identifier == pack.identifier }
    if (index == -1) packs.add(pack) else packs[index] = pack
    prefs.allStickerPacks = packs
}

/** Removes the pack and its folder filesDir/<id>/. */
fun deleteStickerPackById(context: Context, id: String) {
    val packs = prefs.allStickerPacks
    packs.removeAll { it.identifier == id }
    prefs.allStickerPacks = packs
    // An empty id would name filesDir itself.
    if (id.isNotEmpty()) File(context.filesDir, id).deleteRecursively()
}

/**
 * Writes a 512x512 WebP sticker to filesDir/<identifier>/<fileName without extension>.webp and
 * returns that file name, so "x.png" always maps to "x.webp". A null bitmap writes nothing.
 */
fun convertBitmapToWebP(context: Context, bitmap: Bitmap?, identifier: String, fileName: String): String {
    val name = File(fileName).nameWithoutExtension + ".webp"
    if (bitmap != null) {
        val sticker = Bitmap.createScaledBitmap(createSquaredBitmap(bitmap), 512, 512, true)
        writeBitmap(context, sticker, identifier, name, webPFormat())
    }
    return name
}

/** Writes a 96x96 tray icon to filesDir/<identifier>/<fileName>, PNG for .png names, else WebP. */
fun convertTrayBitmapToWebP(context: Context, bitmap: Bitmap?, identifier: String, fileName: String): String {
    if (bitmap != null) {
        val tray = Bitmap.createScaledBitmap(createSquaredBitmap(bitmap), 96, 96, true)
        val format = if (fileName.endsWith(".png", true)) Bitmap.CompressFormat.PNG else webPFormat()
        writeBitmap(context, tray, identifier, fileName, format)
    }
    return fileName
}

@Suppress("DEPRECATION")
private fun webPFormat(): Bitmap.CompressFormat {
    return if (Build.VERSION.SDK_INT >= 30) Bitmap.CompressFormat.WEBP_LOSSY else Bitmap.CompressFormat.WEBP
}

private fun writeBitmap(context: Context, bitmap: Bitmap, identifier: String, fileName: String, format: Bitmap.CompressFormat) {
    try {
        val dir = File(context.filesDir, identifier)
        dir.mkdirs()
        // Quality 90 keeps a 512x512 sticker well under WhatsApp's 100 KB limit.
        FileOutputStream(File(dir, fileName)).use { bitmap.compress(format, 90, it) }
    } catch (e: IOException) {
        e.printStackTrace()
    }
}

/**
 * Returns the bitmap padded by the stroke width, with every pixel within that width of an opaque
 * pixel painted white under the original. The width is 1/64 of the larger side (8 px at 512); a
 * bitmap larger than the 512 px sticker is first scaled down to it, which bounds the cost.
 */
fun addWhiteStrokeToBitmap(bitmap: Bitmap): Bitmap {
    val scale = Math.min(1f, 512f / Math.max(bitmap.width, bitmap.height))
    val source = if (scale < 1f) Bitmap.createScaledBitmap(bitmap,
        Math.max(1, (bitmap.width * scale).toInt()), Math.max(1, (bitmap.height * scale).toInt()), true) else bitmap
    val stroke = Math.max(2, Math.max(source.width, source.height) / 64)
    val result = Bitmap.createBitmap(source.width + 2 * stroke, source.height + 2 * stroke, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(result)
    // An alpha-only bitmap is drawn in the paint's colour, so each copy is a white silhouette.
    val silhouette = source.extractAlpha()
    val paint = Paint()
    paint.color = Color.WHITE
    for (dx in -stroke..stroke) {
        for (dy in -stroke..stroke) {
            if (dx * dx + dy * dy <= stroke * stroke) {
                canvas.drawBitmap(silhouette, (stroke + dx).toFloat(), (stroke + dy).toFloat(), paint)
            }
        }
    }
    canvas.drawBitmap(source, stroke.toFloat(), stroke.toFloat(), null)
    return result
}

/**
 * Downloads the image on a worker thread, caches it as stored_assets/<imagePath> and shows it on
 * the main thread. A failed download is logged and leaves the view as it was.
 */
fun downloadAndSetImage(context: Context, url: String, imageView: ImageView, imagePath: String) {
    thread(start = true) {
        try {
            val bitmap = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            if (bitmap != null) {
                File(context.filesDir, "stored_assets/$imagePath").parentFile?.mkdirs()
                saveBitmapToInternalPath(context, bitmap, imagePath)
                Handler(Looper.getMainLooper()).post { imageView.setImageBitmap(bitmap) }
            }
        } catch (e: IOException) {
            Log.e("downloadAndSetImage", "$url: $e")
        }
    }
}

/**
 * Writes filesDir/<id>/<id>.json, zips it with the tray and the stickers into
 * filesDir/<id>/<id>.zip, then shares the zip.
 */
class createZip(private val context: Context, private val pack: StickerPack) : AsyncTask<Void, Void, Void>() {
    override fun doInBackground(vararg params: Void?): Void? {
        val dir = File(context.filesDir, pack.identifier)
        dir.mkdirs()
        stickerPackToJSONFile(pack, dir.path, context)
        val files = ArrayList<String>()
        files.add(File(dir, pack.identifier + ".json").path)
        // A pack with no sticker saved yet has no tray.
        if (pack.trayImageFile.isNotEmpty()) files.add(File(dir, pack.trayImageFile).path)
        pack.stickers?.forEach { files.add(File(dir, it.imageFileName).path) }
        zip(files, File(dir, pack.identifier + ".zip").path)
        return null
    }

    override fun onPostExecute(result: Void?) {
        sendStickerPackZipThroughWhatsApp(context, pack.identifier)
    }
}

/**
 * Unzips a shared pack into a temporary folder, reads its <id>.json, moves the tray and stickers
 * to filesDir/<id>/ and saves the pack, replacing one with the same identifier.
 */
class parseZip(private val context: Context, private val zipPath: String) : AsyncTask<Void, Void, Void>() {
    override fun doInBackground(vararg params: Void?): Void? {
        val tempDir = File(context.filesDir, "temp_unzip_" + System.currentTimeMillis())
        // unzip appends entry names to the target, so it needs the trailing separator.
        unzip(zipPath, tempDir.path + "/")
        val json = tempDir.listFiles()?.firstOrNull { it.extension == "json" }
        val pack = json?.let { JSONFileToStickerPack(it.nameWithoutExtension, tempDir.path, context) }
        if (pack != null) {
            if (pack.stickers == null) pack.stickers = ArrayList()
            val dir = File(context.filesDir, pack.identifier)
            dir.mkdirs()
            val names = pack.stickers.map { it.imageFileName } + pack.trayImageFile
            for (name in names) {
                val file = File(tempDir, name)
                if (name.isNotEmpty() && file.isFile) file.copyTo(File(dir, name), true)
            }
            updateStickerPack(pack)
        }
        tempDir.deleteRecursively()
        File(zipPath).delete()
        return null
    }

    override fun onPostExecute(result: Void?) {
        if (context is MainActivity) context.updateSavedFragment()
    }
}

/** Writes the stream to filesDir/<fileName> and returns the file's absolute path. */
fun inputStreamToSavedFile(stream: InputStream?, context: Context, fileName: String): String {
    val file = File(context.filesDir, fileName)
    stream?.use { input -> FileOutputStream(file).use { input.copyTo(it) } }
    return file.absolutePath
}

/** Copies filesDir/<id>/<id>.zip to <external storage>/<app_name>/<id>.zip. */
fun handleCopyFilesToSdCard(context: Context, id: String) {
    val dir = File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name))
    dir.mkdirs()
    try {
        File(context.filesDir, "$id/$id.zip").copyTo(File(dir, "$id.zip"), true)
    } catch (e: IOException) {
        e.printStackTrace()
    }
}
