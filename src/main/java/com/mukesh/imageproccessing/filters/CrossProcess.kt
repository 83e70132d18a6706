/*
 * Parameterless filter; PhotoFilter scales red 1.2, green 1.1 and blue 0.8 with offsets.
 */
package com.mukesh.imageproccessing.filters

class CrossProcess : Filter()
