/*
 * Filter subtype holding one mutable contrast value, defaulting to 1.4f.
 */
package com.mukesh.imageproccessing.filters

data class Contrast(var contrast: Float = 1.4f) : Filter()
