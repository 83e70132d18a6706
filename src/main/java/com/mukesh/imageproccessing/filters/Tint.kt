/*
 * Filter subtype holding one mutable packed ARGB color int, defaulting to magenta.
 */
package com.mukesh.imageproccessing.filters

import android.graphics.Color

data class Tint(var tint: Int = Color.MAGENTA) : Filter()
