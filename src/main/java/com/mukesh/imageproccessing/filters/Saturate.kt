/*
 * Filter subtype holding one mutable scale value, defaulting to 0.5f.
 */
package com.mukesh.imageproccessing.filters

data class Saturate(var scale: Float = 0.5f) : Filter()
