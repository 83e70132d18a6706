/*
 * Data holder for a category and its sticker packs.
 */
package com.talvalia.stickerstoreindia.models

import java.util.ArrayList

data class CategoryModel (
        var id: String,
        var name: String,
        var folderName: String,
        var stickerPackModels: ArrayList<StickerPackModel>) {

}
