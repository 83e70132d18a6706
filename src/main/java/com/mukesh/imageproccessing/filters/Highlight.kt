/*
 * Filter subtype holding mutable black and white values, defaulting to 0.1f and 0.7f.
 */
package com.mukesh.imageproccessing.filters

data class Highlight(var black: Float = 0.1f, var white: Float = 0.7f) : Filter()
