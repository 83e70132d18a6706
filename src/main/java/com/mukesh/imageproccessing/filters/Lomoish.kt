/*
 * Parameterless filter: saturation 1.4, contrast 1.3 with offset -38, then a 0.8 vignette.
 */
package com.mukesh.imageproccessing.filters

class Lomoish : Filter()
