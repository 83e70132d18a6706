/*
 * Holds a mutable pair of float x and y values.
 */
package com.talvalia.stickerstoreindia.fragments

data class CropModel(var x: Float, var y: Float)
