/*
 * Parameterless filter; PhotoFilter mixes each channel from all three through fixed sepia weights.
 */
package com.mukesh.imageproccessing.filters

class Sepia : Filter()
