/*
 * Matches no case in PhotoFilter.process, so the image passes through unfiltered.
 */
package com.mukesh.imageproccessing.filters

class None : Filter()
