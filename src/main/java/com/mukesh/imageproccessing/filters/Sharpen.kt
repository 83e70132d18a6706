package com.mukesh.imageproccessing.filters

/**
 * Scale from 0 (unchanged) to 1 (strongest).
 */
data class Sharpen(var scale: Float = 0.5f) : Filter()
