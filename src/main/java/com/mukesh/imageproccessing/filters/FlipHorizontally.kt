/*
 * Parameterless filter; PhotoFilter mirrors the image left to right into a new bitmap.
 */
package com.mukesh.imageproccessing.filters

class FlipHorizontally : Filter()
