/*
 * Data holder for one sticker pack and its parent category.
 */
package com.talvalia.stickerstoreindia.models

data class StickerPackModel (
        var id: String,
        var catid: String,
        var name: String,
        var folderName: String,
        var isPro: String) {
}
