/*
 * Parameterless filter: saturation cut to 0.2, contrast raised, then a 0.6 vignette.
 */
package com.mukesh.imageproccessing.filters

class Documentary : Filter()
