/*
 * Exposes a top-level prefs that takes StickerApplication's instance on first access.
 */
@file:JvmName("StickerApplicationKt")

package com.talvalia.stickerstoreindia

val prefs: Prefs by lazy {
    StickerApplication.prefs
}
