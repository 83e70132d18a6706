/*
 * Parameterless filter; PhotoFilter cuts each channel to four levels: 0, 85, 170, 255.
 */
package com.mukesh.imageproccessing.filters

class Posterize : Filter()
