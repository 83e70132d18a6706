/*
 * Loads, saves and reshapes sticker bitmaps kept in two places: the app's bundled assets and a
 * "stored_assets" tree under the internal files directory, plus a flat "temp_files" folder for
 * scratch images. getBitmap checks bundled assets first and only then the stored tree, so the same
 * relative name resolves to the bundled copy when both exist. Names passed to the stored-tree
 * helpers follow the category/pack/file layout that saveBitmapToInternalAssets creates. The file
 * also reads color and font lists from JSON assets and shares a bitmap through MediaStore after a
 * storage permission check.
 */
package com.talvalia.stickerstoreindia

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import android.provider.MediaStore
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import java.util.Arrays

import org.json.JSONException
import org.json.JSONObject

/**
 * Returns null when the name is found in neither location.
 */
fun getBitmap(context: Context, fileName: String): Bitmap? {
    if (isInAssets(context, fileName)) {
        return getBitmapFromAsset(context, fileName)
    } else if (isInInternalAssets(context, fileName)) {
        return getBitmapFromInternalAssets(context, fileName)
    }
    return null
}

fun getBitmapFromAsset(context: Context, strName: String): Bitmap {
    val assetManager = context.assets
    var istr: InputStream? = null
    try {
        istr = assetManager.open(strName)
    } catch (e: IOException) {
        e.printStackTrace()
    }

    return BitmapFactory.decodeStream(istr).also { istr?.close() }
}

fun getBitmapFromInternalAssets(context: Context, fileName: String): Bitmap? {
    var bitmap: Bitmap? = null
    try {
        // Reads from the same stored_assets/category/pack/file layout that
        // saveBitmapToInternalAssets writes, so fileName here carries the folder parts.
        bitmap = FileInputStream(File("${context.filesDir}/stored_assets/$fileName" )).use { BitmapFactory.decodeStream(it) }
    } catch (e: FileNotFoundException) {
        e.printStackTrace()
    }
    return bitmap
}

fun getBitmapFromInternalPath(context: Context, fileName: String): Bitmap? {
    var bitmap: Bitmap? = null
    try {
        // Resolves against the root of filesDir, not stored_assets, unlike the method above.
        bitmap = FileInputStream(File("${context.filesDir}/$fileName" )).use { BitmapFactory.decodeStream(it) }
    } catch (e: FileNotFoundException) {
        e.printStackTrace()
    }
    return bitmap
}

/**
 * Creates each missing folder level before opening the stream, giving
 * stored_assets/categoryFolder/stickerPackFolder/fileName.
 */
fun saveBitmapToInternalAssets(context: Context, bitmap: Bitmap, categoryFolder: String, stickerPackFolder: String, fileName: String) {
    val filesDir = context.filesDir

    try {
        val root = File(filesDir, "stored_assets")
        root.mkdirs()

        val packFolder = File(root, categoryFolder)
        packFolder.mkdirs()

        val packSubFolder = File(packFolder, stickerPackFolder)
        packSubFolder.mkdirs()

        val fos = FileOutputStream("$packSubFolder/" + fileName)

        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
        fos.close()
    } catch (e: FileNotFoundException) {
        e.printStackTrace()
    } catch (e: IOException) {
        e.printStackTrace()
    }
}

fun saveBitmapToInternalPath(context: Context, bitmap: Bitmap?, path: String) {
    val filesDir = context.filesDir

    try {
        val root = File(filesDir, "stored_assets")
        // No mkdirs here, so every folder in path must already exist under stored_assets or the
        // stream fails with FileNotFoundException.
        val file = File(root,path)
        val fos = FileOutputStream(file)
        // FileOutputStream has already created or emptied the file, so a null bitmap leaves an
        // empty file behind.
        bitmap?.compress(Bitmap.CompressFormat.PNG, 100, fos)
        fos.close()
    } catch (e: FileNotFoundException) {
        e.printStackTrace()
    } catch (e: IOException) {
        e.printStackTrace()
    }
}

fun saveTempBitmapToInternalAssets(context: Context, bitmap: Bitmap?, fileName: String) {
    val filesDir = context.filesDir
    try {
        // Flat scratch folder that getTempBitmapFromInternalAssets reads back by the same
        // fileName.
        val packFolder = File(filesDir, "temp_files")
        packFolder.mkdirs()
        val fos = FileOutputStream("$packFolder/" + fileName)
        bitmap?.compress(Bitmap.CompressFormat.PNG, 100, fos)

        fos.close()
    } catch (e: IOException) {
        e.printStackTrace()
    }
}

/**
 * Pads the shorter side with transparent pixels and centres the image; a 100x60 source gives a
 * 100x100 bitmap with the source drawn at (0, 20).
 */
fun createSquaredBitmap(srcBmp: Bitmap): Bitmap {
    val dim = Math.max(srcBmp.width, srcBmp.height)
    val dstBmp = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(dstBmp)
    canvas.drawBitmap(
        srcBmp, ((dim - srcBmp.width) / 2).toFloat(),
        ((dim - srcBmp.height) / 2).toFloat(), null)

    return dstBmp
}

/**
 * Adds a transparent border of space pixels on every side; a 100x60 source with space 10 gives
 * 120x80 drawn at (10, 10).
 */
fun AddExtraSpace(srcBmp: Bitmap, space: Int): Bitmap {
    val maxWidth = srcBmp.width + space + space
    val maxHeight = srcBmp.height + space + space
    val squaredBmp = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888)

    val canvas = Canvas(squaredBmp)
    canvas.drawBitmap(srcBmp, space.toFloat(), space.toFloat(), null)

    return squaredBmp
}

fun getTempBitmapFromInternalAssets(context: Context, fileName: String): Bitmap? {
    var bitmap: Bitmap? = null
    try {
        bitmap = FileInputStream(File("${context.filesDir}/temp_files/$fileName" )).use { BitmapFactory.decodeStream(it) }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    // Copying to ARGB_8888 with the mutable flag lets callers draw on the result.
    return bitmap?.copy(Bitmap.Config.ARGB_8888, true)
}

fun isInAssets(context: Context, fileName: String): Boolean {
    try {
        // Existence test only: the stream is opened and closed at once.
        context.assets.open(fileName).close()
        return true
    } catch (e: IOException) {
    }

    return false
}

fun isInInternalAssets(context: Context, fileName: String): Boolean {
    // fileName must contain a slash; "cat/pack/a.png" gives path "cat/pack" and name "a.png".
    val last = fileName.lastIndexOf("/")
    val path = fileName.substring(0, last)
    val dir = File(context.filesDir, "stored_assets/$path" )
    // Creating the directory first means list() gets an existing directory to read; a side effect
    // is that empty folders appear for names that were never saved.
    dir.mkdirs()
    val fileNames = dir.list()
    val name = fileName.substring(last+1)

    if (Arrays.asList(*fileNames).contains(name)) {
        return true
    } else {
        return false
    }
}

/**
 * Expects an object whose "colors" array holds objects with a "color" string; a JSON error stops
 * parsing and returns the entries read so far.
 */
fun getColorCodes(context: Context): ArrayList<String> {
    val colorList = ArrayList<String>()
    val jsonData = loadJSONFromAsset(context, "color.json")

    try {
        val ja = JSONObject(jsonData).getJSONArray("colors")
        val size = ja.length()

        for (i in 0 until size) {
            val jo = ja.getJSONObject(i)
            colorList.add(jo.getString("color"))
        }
    } catch (e: JSONException) {
        e.printStackTrace()
    }
    return colorList
}

private fun loadJSONFromAsset(context: Context, fileName: String): String? {
    val json: String?

    try {

        val inStream = context.assets.open(fileName)
        // The buffer is sized from available() and filled by a single read, so the whole asset is
        // expected to arrive in that one call.
        val size = inStream.available()
        val buffer = ByteArray(size)

        inStream.read(buffer)
        inStream.close()

        val charset: Charset = Charsets.UTF_8
        json = buffer.toString(charset)

    } catch (e: IOException) {
        e.printStackTrace()
        return null
    }
    return json
}

fun getFontFileNames(context: Context): ArrayList<String> {
    val fontList = ArrayList<String>()
    val jsonData = loadJSONFromAsset(context, "fonts.json")

    try {
        val ja = JSONObject(jsonData).getJSONArray("fonts")
        val size = ja.length()

        (0 until size).forEach {
            val jo = ja.getJSONObject(it)
            // Only HoboStd maps to an .otf file; any other name, such as "Abc", becomes "Abc.ttf".
            if (jo.getString("name").equals("HoboStd", ignoreCase = true)) {
                fontList.add(jo.getString("name") + ".otf")
            } else {
                fontList.add(jo.getString("name") + ".ttf")
            }
        }
    } catch (e: JSONException) {
        e.printStackTrace()
    }
    return fontList
}

fun rotateBitmap(source: Bitmap): Bitmap {
    val matrix = Matrix()
    // A quarter turn swaps width and height, so a 100x60 source comes back as 60x100, with
    // filtering enabled for the resampling.
    matrix.postRotate(90f)
    return Bitmap.createBitmap(source, 0, 0, source.width, source.height,
        matrix, true)
}

fun isPermissionGranted(context: Context, permission: String): Boolean {
    return ContextCompat.checkSelfPermission(
        context,
        permission
    ) == PackageManager.PERMISSION_GRANTED
}

fun shareImageBitmap(context: Context, tBitmap: Bitmap) {
    if (isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        val bitmap = Bitmap.createBitmap(tBitmap.width, tBitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Flattens transparent pixels onto white before the image is stored and shared.
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(tBitmap, 0f, 0f, Paint())

        val bitmapPath = MediaStore.Images.Media.insertImage(
            context.contentResolver,
            bitmap, "share_sticker", null
        )
        Log.d("check", "bitmap path is $bitmapPath")
        val uri = Uri.parse(bitmapPath)

        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.type = "image/png"
        context.startActivity(intent)
    } else {
        // context must be an Activity on this path; nothing is shared in this call, so sharing has
        // to be triggered again once the permission is granted.
        ActivityCompat.requestPermissions(
            context as Activity, arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ), Constants.WRITE_PERMISSION_NO_RESULT
        )
    }
}
