package com.talvalia.stickerstoreindia.stickerOperations

import android.content.Context
import android.net.Uri
import android.util.Log

import com.google.gson.GsonBuilder
import com.talvalia.stickerstoreindia.Prefs.UriDeserializer
import com.talvalia.stickerstoreindia.Prefs.UriSerializer
import com.talvalia.stickerstoreindia.WhatsAppCode.StickerPack

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

private const val BUFFER: Int = 8192
/**
 * Creates zip file from sticker pack.
 *
 * @param sp sticker pack
 * @param context application context
 * @return zip file path
 */
fun createZipFileFromStickerPack(sp: StickerPack, context: Context): String {
    val dirPath:String = context.filesDir.toString() + "/" + sp.identifier

    // The returned path is built from the identifier alone and is not checked against what
    // createZip produces.
    createZip(context, sp).execute()

    // For identifier abc this gives <filesDir>/abc/abc.zip.
    return dirPath + "/" + sp.identifier + ".zip"
}


/** Parses zip file.
 * @param uri zip file Uri
 * @param context application context
*/
fun importZipFileToStickerPack(uri: Uri, context: Context){
    var savedFilePath = ""

    try {
        val inputStream = context.contentResolver.openInputStream(uri)
        // A random name keeps repeated imports from overwriting each other's saved copy.
        val filename: String = UUID.randomUUID().toString() + ".zip"
        savedFilePath = inputStreamToSavedFile(inputStream, context, filename)
    } catch (e: FileNotFoundException) {
        e.printStackTrace()
        return
    }

    parseZip(context, savedFilePath).execute()
}


/** Writes sticker pack to a json file.
 * @param sp sticker pack
 * @param jsonFilePath directory of the json file
 * @param context application context
 */
internal fun stickerPackToJSONFile(sp: StickerPack,jsonFilePath: String,context: Context){
    try
    {
        // Uri fields go through UriSerializer; JSONFileToStickerPack registers the matching
        // UriDeserializer, so change both together.
        val gsonBuilder = GsonBuilder().registerTypeAdapter(Uri::class.java, UriSerializer())
        val stickerPackJSON: String = gsonBuilder.create().toJson(sp, StickerPack::class.java)

        // The file is named <identifier>.json, the same name JSONFileToStickerPack reads back.
        OutputStreamWriter(FileOutputStream(File(jsonFilePath, sp.identifier + ".json"))).use { it.write(stickerPackJSON) }
    }
    catch (e: IOException) {
        Log.e("Exception", "File write failed: $e")
    }
}


/**Zips files.
 * @param _files input file paths
 * @param zipFileName zip file name
*/
fun zip(_files: ArrayList<String>, zipFileName: String) {
    var origin: BufferedInputStream? = null
    var out: ZipOutputStream? = null
    try {
        val dest = FileOutputStream(zipFileName)
        out = ZipOutputStream(BufferedOutputStream(
            dest))
        val data = ByteArray(BUFFER)
        for (i in _files.indices) {
            Log.v("Compress", "Adding: " + _files[i])
            val fi = FileInputStream(_files[i])
            origin = BufferedInputStream(fi, BUFFER)
            // Entries are flat: /a/b/tray.png becomes tray.png. Two inputs with the same file name
            // give a duplicate entry, which ZipOutputStream rejects with a ZipException.
            val entry = ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1))
            out.putNextEntry(entry)
            var count: Int
            // Copies up to 8192 bytes per pass until read returns -1.
            while (origin.read(data, 0, BUFFER).also { count = it } != -1) {
                out.write(data, 0, count)
            }
            origin.close()
        }
        out.close()
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        origin?.close()
        out?.close()
    }
}

/** Unzips file.
 * @param _zipFile zip file path
 * @param _targetLocation target location for entries
 */
fun unzip(_zipFile: String, _targetLocation: String) {

    //create target location folder if not exist
    dirChecker(_targetLocation)
    var zin: ZipInputStream? = null
    var fout: FileOutputStream? = null
    try {
        var fin = FileInputStream(_zipFile)
        zin = ZipInputStream(fin)
        // Entry names are appended straight onto _targetLocation, so it is expected to end with a
        // separator. Canonical paths resolve ".." so the containment check compares real
        // locations; the separator added here keeps out a sibling folder whose name starts with
        // the target's.
        val targetDir = File(_targetLocation).canonicalPath + File.separator
        var ze: ZipEntry? = null
        while (zin.nextEntry.also { ze = it } != null) {
            Log.w("DECOMPRESSING FILE", ze!!.name)

            // skip entries that would end up outside the target location
            if (!File(_targetLocation + ze!!.name).canonicalPath.startsWith(targetDir)) {
                continue
            }

            //create dir if required while unzipping
            if (ze!!.isDirectory) {
                dirChecker(_targetLocation + ze!!.name)
            } else {
                // archives often hold files in folders with no entry of their own for the folder
                dirChecker(File(_targetLocation + ze!!.name).parent!!)
                fout = FileOutputStream(_targetLocation + ze!!.name)
                var c: Int
                // Reading from zin stops at the end of the current entry, not the end of the
                // archive.
                while (zin.read().also { c = it } != -1) {
                    fout.write(c)
                }
                zin.closeEntry()
                fout.close()
            }
        }
        zin.close()

        Log.w("ENDED DECOMPRESSING", "DONEEEEEE")
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        fout?.close()
        zin?.close()
    }
}

private fun dirChecker(dir: String) {
    val f = File(dir)
    if (!f.isDirectory) {
        f.mkdirs()
    }
}

/**
 * Converts JSON file to sticker pack.
 * @param id sticker pack identifire
 * @param path directory of the json file
 * @return sticker pack, or null when the file is missing, unreadable or empty
 */
internal fun JSONFileToStickerPack(id: String,path: String,context: Context): StickerPack? {
    var ret = ""
    try {
        val inputStream: InputStream = FileInputStream(File(path, "$id.json"))
        val inputStreamReader = InputStreamReader(inputStream)
        val bufferedReader = BufferedReader(inputStreamReader)
        var receiveString: String? = ""
        val stringBuilder = StringBuilder()
        // readLine drops line breaks, and Gson still parses because breaks between JSON tokens
        // carry no meaning.
        while (bufferedReader.readLine().also { receiveString = it } != null) {
            stringBuilder.append(receiveString)
        }
        inputStream.close()
        ret = stringBuilder.toString()
    } catch (e: FileNotFoundException) {
        Log.e("login activity", "File not found: $e")
    } catch (e: IOException) {
        Log.e("login activity", "Can not read file: $e")
    }

    val gsonBuilder = GsonBuilder().registerTypeAdapter(Uri::class.java, UriDeserializer())
    return gsonBuilder.create().fromJson(ret, StickerPack::class.java)
}
