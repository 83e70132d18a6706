/*
 * Parameterless filter; PhotoFilter mirrors the image top to bottom into a new bitmap.
 */
package com.mukesh.imageproccessing.filters

class FlipVertically : Filter()
