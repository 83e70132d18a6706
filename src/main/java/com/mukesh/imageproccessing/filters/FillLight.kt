/*
 * Filter subtype holding one mutable strength value, defaulting to 0.8f.
 */
package com.mukesh.imageproccessing.filters

data class FillLight(var strength: Float = 0.8f) : Filter()
