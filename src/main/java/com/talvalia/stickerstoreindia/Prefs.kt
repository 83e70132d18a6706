/*
 * Stores the whole list of sticker packs as one JSON string in private shared preferences, using
 * Gson. Each read of allStickerPacks parses the stored string again, and each assignment rewrites
 * the entire list. Changes made to a returned list are lost unless the list is assigned back. Uri
 * fields go through the nested serializer and deserializer pair, which write each Uri as its
 * string form and parse it back.
 */
package com.talvalia.stickerstoreindia

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import com.talvalia.stickerstoreindia.WhatsAppCode.StickerPack
import java.lang.reflect.Type

class Prefs(
    context: Context
) {
    val PREFS_FILENAME = "com.talvalia.stickerstoreindia.prefs"
    val prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
    val ALL_STICKER_PACKS = "all_sticker_packs"

    class UriSerializer : JsonSerializer<Uri> {

        override fun serialize(src: Uri, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
            return JsonPrimitive(src.toString())
        }
    }

    class UriDeserializer : JsonDeserializer<Uri> {

        // The stored value is a JSON string literal, so its quotes are stripped before parsing.
        @Throws(JsonParseException::class)
        override fun deserialize(src: JsonElement, srcType: Type, context: JsonDeserializationContext): Uri {
            val json = src.toString()

            return Uri.parse(json.replace("\"", ""))
        }
    }

    var allStickerPacks: ArrayList<StickerPack>
        get() {
            val json = prefs.getString(ALL_STICKER_PACKS, "")
            // The anonymous TypeToken subclass keeps the ArrayList<StickerPack> element type,
            // which type erasure would otherwise lose.
            val type = object : TypeToken<ArrayList<StickerPack>>() {

            }.type
            // A missing key returns the empty-string default, so the first read gives an empty
            // list without parsing anything.
            return if (json == "")
                ArrayList()
            else
                GsonBuilder().registerTypeAdapter(Uri::class.java, UriDeserializer()).create().fromJson(json, type)
        }
        set(value) {
            val type = object : TypeToken<ArrayList<StickerPack>>() {

            }.type
            val json = GsonBuilder().registerTypeAdapter(Uri::class.java, UriSerializer()).create().toJson(value, type)
            // apply() writes asynchronously, so the write is not yet on disk when the setter
            // returns.
            prefs.edit().putString(ALL_STICKER_PACKS, json).apply()
        }

}
