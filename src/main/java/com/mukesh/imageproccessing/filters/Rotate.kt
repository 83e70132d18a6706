package com.mukesh.imageproccessing.filters

/**
 * Angle in degrees, a multiple of 90.
 */
data class Rotate(var angle: Int = 180) : Filter()
