/*
 * Saves two packs, each with one WebP sticker, queries the sticker content provider's metadata,
 * stickers and asset paths through the content resolver, and checks the whitelist answer before
 * and after registering WhatsAppWhitelistProvider. The provider's static added set is shared
 * across tests, so it is emptied in a finally block.
 */
package com.talvalia.stickerstoreindia

import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.net.Uri
import com.talvalia.stickerstoreindia.WhatsAppCode.Sticker
import com.talvalia.stickerstoreindia.WhatsAppCode.StickerPack
import com.talvalia.stickerstoreindia.WhatsAppCode.WhitelistCheck
import com.talvalia.stickerstoreindia.host.WhatsAppWhitelistProvider
import com.talvalia.stickerstoreindia.stickerOperations.convertBitmapToWebP
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProviderTest {

    @Test
    fun whatsAppReadsSavedPacksAndAnswersWhitelist() {
        val app = RuntimeEnvironment.getApplication()
        val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        Prefs(app).allStickerPacks = ArrayList(listOf("party_pack", "solo").map { id ->
            StickerPack(id, "$id name", "me", "tray.png", "", "", "", "").apply {
                // convertBitmapToWebP writes the sticker under each pack's own folder and returns
                // "a.webp".
                stickers = listOf(Sticker(convertBitmapToWebP(app, bitmap, id, "a.png"), listOf("\uD83C\uDF89", "\uD83D\uDE00")))
            }
        })
        val base = "content://com.talvalia.stickerstoreindia.stickercontentprovider/"
        // Reads one named column from every row until moveToNext returns false.
        fun column(path: String, name: String) = app.contentResolver.query(Uri.parse(base + path), null, null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow(name)) else null }.toList()
        }
        assertEquals(listOf("party_pack", "solo"), column("metadata", "sticker_pack_identifier"))
        assertEquals(listOf("solo name"), column("metadata/solo", "sticker_pack_name"))
        assertEquals(listOf("tray.png"), column("metadata/solo", "sticker_pack_icon"))
        assertEquals(listOf("a.webp"), column("stickers/party_pack", "sticker_file_name"))
        // A sticker's emoji list comes back as one comma-joined value.
        assertEquals(listOf("\uD83C\uDF89,\uD83D\uDE00"), column("stickers/party_pack", "sticker_emoji"))
        assertArrayEquals(File(app.filesDir, "solo/a.webp").readBytes(),
            app.contentResolver.openInputStream(Uri.parse(base + "stickers_asset/solo/a.webp"))!!.use { it.readBytes() })
        // An unknown path makes the query throw IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { column("packs", "x") }

        val whitelisted = { WhitelistCheck.isWhitelisted(app, "party_pack") to WhitelistCheck.isWhitelisted(app, "solo") }
        // Before the provider exists, neither pack counts as whitelisted.
        assertEquals(false to false, whitelisted())
        Robolectric.buildContentProvider(WhatsAppWhitelistProvider::class.java)
            .create(ProviderInfo().apply { authority = "com.whatsapp.w4b.provider.sticker_whitelist_check" })
        // Only party_pack is marked, so only it should report true.
        WhatsAppWhitelistProvider.added += "party_pack"
        try {
            assertEquals(true to false, whitelisted())
        } finally {
            WhatsAppWhitelistProvider.added.clear()
        }
    }
}
