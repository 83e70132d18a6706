package com.mukesh.imageproccessing.filters

/**
 * Base of the effects PhotoFilter applies; each subclass carries its effect's parameters.
 */
abstract class Filter
