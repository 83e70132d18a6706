// Stand-in for the ShapedImageView library (cn.gavinliu.android.lib.shapedimageview): an ImageView in a layout.
package cn.gavinliu.android.lib.shapedimageview

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class ShapedImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs)
