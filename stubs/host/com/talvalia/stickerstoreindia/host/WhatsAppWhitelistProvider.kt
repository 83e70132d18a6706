// Stands in for WhatsApp's sticker whitelist provider (com.whatsapp.provider.sticker_whitelist_check).
package com.talvalia.stickerstoreindia.host

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

/**
 * Answers is_whitelisted?authority=<a>&identifier=<id> with one row whose "result" is 1 when the
 * identifier is in [added], else 0.
 */
class WhatsAppWhitelistProvider : ContentProvider() {

    companion object {
        val added = mutableSetOf<String>()
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        if (uri.lastPathSegment != "is_whitelisted") return null
        // The authority parameter is ignored here, so any app's pack counts once its identifier is
        // in added; WhatsApp matches both authority and identifier.
        val result = if (uri.getQueryParameter("identifier") in added) 1 else 0
        return MatrixCursor(arrayOf("result")).apply { addRow(arrayOf(result)) }
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
