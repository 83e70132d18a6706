/*
 * Filter subtype holding one mutable scale value, defaulting to 0.9f.
 */
package com.mukesh.imageproccessing.filters

data class Temperature(var scale: Float = 0.9f) : Filter()
