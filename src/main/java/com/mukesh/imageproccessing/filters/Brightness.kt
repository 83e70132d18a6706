/*
 * Filter subtype holding one mutable brightness value, defaulting to 2f.
 */
package com.mukesh.imageproccessing.filters

data class Brightness(var brightness: Float = 2f) : Filter()
