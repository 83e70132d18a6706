package com.talvalia.stickerstoreindia.WhatsAppCode

import android.content.Context
import android.net.Uri
import android.util.Log

/**
 * Asks WhatsApp (consumer and business app) whether it already has a pack. An app that is not
 * installed gives no cursor, so with neither app the answer is false.
 */
object WhitelistCheck {
    private const val AUTHORITY = "com.talvalia.stickerstoreindia.stickercontentprovider"
    private val WHITELIST_PROVIDERS = listOf(
        "com.whatsapp.provider.sticker_whitelist_check",
        "com.whatsapp.w4b.provider.sticker_whitelist_check"
    )

    @JvmStatic
    fun isWhitelisted(context: Context, identifier: String): Boolean {
        return WHITELIST_PROVIDERS.any { isWhitelistedBy(context, it, identifier) }
    }

    private fun isWhitelistedBy(context: Context, provider: String, identifier: String): Boolean {
        val uri = Uri.Builder().scheme("content").authority(provider).appendPath("is_whitelisted")
            .appendQueryParameter("authority", AUTHORITY)
            .appendQueryParameter("identifier", identifier).build()
        return try {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow("result")) == 1
            } ?: false
        } catch (e: Exception) {
            Log.e("WhitelistCheck", "$provider: $e")
            false
        }
    }
}
