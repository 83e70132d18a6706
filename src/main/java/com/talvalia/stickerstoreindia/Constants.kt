/*
 * A single object holds the intent extra keys, request codes and per-category emoji image counts
 * that the app shares, all as plain vals.
 */
package com.talvalia.stickerstoreindia

object Constants {
    val EXTRA_STICKER_PACK_ID:String = "sticker_pack_id"
    val EXTRA_STICKER_PACK_AUTHORITY:String = "sticker_pack_authority"
    val EXTRA_STICKER_PACK_NAME:String = "sticker_pack_name"
    val ADD_NEW_IMAGE:String="new_image"
    val PUBLISHER_NAME:String="ALEX MORGAN"
    val CODE_ADD_PACK = 999
    val WRITE_PERMISSION_REQ_CODE = 1
    val WRITE_PERMISSION_NO_RESULT = 2
    val REQ_CREATE_IMAGE_PICK = 3
    /**
     * This count matches the four per-category image totals that follow it.
     */
    val TOTAL_EMOJI_CATEGORY = 4
    val TOTAL_EMOJI_1_IMAGES = 72
    val TOTAL_EMOJI_2_IMAGES = 30
    val TOTAL_EMOJI_3_IMAGES = 30
    val TOTAL_EMOJI_4_IMAGES = 28
}
