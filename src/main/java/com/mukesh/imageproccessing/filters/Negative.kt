/*
 * Parameterless filter; PhotoFilter maps every channel value v to 255 minus v.
 */
package com.mukesh.imageproccessing.filters

class Negative : Filter()
