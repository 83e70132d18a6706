package com.talvalia.stickerstoreindia.fragments

/**
 * The constructor takes y before x, so positional arguments must follow that order.
 */
data class CropModel(var y: Float, var x: Float)
