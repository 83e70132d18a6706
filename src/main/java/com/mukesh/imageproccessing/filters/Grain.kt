/*
 * Filter subtype holding one mutable strength value, defaulting to 1f.
 */
package com.mukesh.imageproccessing.filters

data class Grain(var strength: Float = 1f) : Filter()
