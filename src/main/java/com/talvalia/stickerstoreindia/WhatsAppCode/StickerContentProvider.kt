/*
 * Builds WhatsApp's answers from the packs saved in Prefs. query turns them into MatrixCursors of
 * metadata rows or of one pack's sticker rows, getType names the MIME type for the same URI
 * shapes, and openFile opens a sticker or tray file read-only. Each query reads the packs again,
 * so anything saved through Prefs shows on the next call. Writes are refused.
 */
package com.talvalia.stickerstoreindia.WhatsAppCode

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.talvalia.stickerstoreindia.Prefs
import java.io.File
import java.io.FileNotFoundException

/**
 * Serves the saved packs to WhatsApp: metadata, metadata/<id>, stickers/<id> and the files as
 * stickers_asset/<id>/<file>, read from filesDir/<id>/<file>.
 */
class StickerContentProvider : ContentProvider() {

    companion object {
        const val AUTHORITY = "com.talvalia.stickerstoreindia.stickercontentprovider"
        private const val METADATA = 1
        private const val METADATA_SINGLE = 2
        private const val STICKERS = 3
        private const val STICKERS_ASSET = 4
        private val METADATA_COLUMNS = arrayOf(
            "sticker_pack_identifier", "sticker_pack_name", "sticker_pack_publisher",
            "sticker_pack_icon", "android_play_store_link", "ios_app_download_link",
            "sticker_pack_publisher_email", "sticker_pack_publisher_website",
            "sticker_pack_privacy_policy_website", "sticker_pack_license_agreement_website",
            "image_data_version", "whatsapp_will_not_cache_stickers"
        )
    }

    /**
     * '*' matches one segment, so stickers_asset needs exactly an id and a file name; other shapes
     * get NO_MATCH and are rejected.
     */
    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI(AUTHORITY, "metadata", METADATA)
        addURI(AUTHORITY, "metadata/*", METADATA_SINGLE)
        addURI(AUTHORITY, "stickers/*", STICKERS)
        addURI(AUTHORITY, "stickers_asset/*/*", STICKERS_ASSET)
    }

    override fun onCreate(): Boolean = true

    // Read through a Prefs of its own: WhatsApp may start this provider before the application
    // has set up the shared one.
    private fun packs(): List<StickerPack> = Prefs(context!!).allStickerPacks

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?,
        selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor {
        return when (matcher.match(uri)) {
            METADATA -> metadataCursor(packs())
            // An unknown id gives a cursor with the columns but no rows, not an error.
            METADATA_SINGLE -> metadataCursor(packs().filter { it.identifier == uri.lastPathSegment })
            STICKERS -> {
                val cursor = MatrixCursor(arrayOf("sticker_file_name", "sticker_emoji"))
                // An unknown id, or a pack whose stickers list is null, likewise gives no rows.
                packs().firstOrNull { it.identifier == uri.lastPathSegment }?.stickers?.forEach {
                    // Emojis are comma-joined; a null list gives an empty string.
                    cursor.addRow(arrayOf(it.imageFileName, (it.emojis ?: listOf()).joinToString(",")))
                }
                cursor
            }
            else -> throw IllegalArgumentException("Unknown URI: $uri")
        }
    }

    private fun metadataCursor(packs: List<StickerPack>): Cursor {
        val cursor = MatrixCursor(METADATA_COLUMNS)
        // Built once from this app's package name and put in every row.
        val storeLink = "https://play.google.com/store/apps/details?id=" + context!!.packageName
        for (pack in packs) {
            // Values must follow METADATA_COLUMNS in order: an empty iOS link, image_data_version
            // "1" and 0 for whatsapp_will_not_cache_stickers.
            cursor.addRow(arrayOf<Any?>(
                pack.identifier, pack.name, pack.publisher, pack.trayImageFile, storeLink, "",
                pack.publisherEmail, pack.publisherWebsite, pack.privacyPolicyWebsite,
                pack.licenseAgreementWebsite, "1", 0
            ))
        }
        return cursor
    }

    override fun getType(uri: Uri): String {
        return when (matcher.match(uri)) {
            METADATA -> "vnd.android.cursor.dir/vnd.$AUTHORITY.metadata"
            METADATA_SINGLE -> "vnd.android.cursor.item/vnd.$AUTHORITY.metadata"
            STICKERS -> "vnd.android.cursor.dir/vnd.$AUTHORITY.stickers"
            // Only the ending decides: .png is reported as PNG and every other name as WebP.
            STICKERS_ASSET -> if (uri.lastPathSegment!!.endsWith(".png")) "image/png" else "image/webp"
            else -> throw IllegalArgumentException("Unknown URI: $uri")
        }
    }

    // openAssetFile and openInputStream reach the file through this.
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val segments = uri.pathSegments
        // Checked before indexing segments, so indices 1 and 2 exist.
        if (matcher.match(uri) != STICKERS_ASSET) throw FileNotFoundException("Unknown URI: $uri")
        // Segment 1 is the pack id and segment 2 the file name; mode is ignored, and a missing
        // file makes open throw FileNotFoundException.
        val file = File(context!!.filesDir, segments[1] + "/" + segments[2])
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException()
}
