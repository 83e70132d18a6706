/*
 * Parameterless filter; PhotoFilter applies a zero-saturation colour matrix, keeping each pixel's
 * alpha.
 */
package com.mukesh.imageproccessing.filters

class Grayscale : Filter()
