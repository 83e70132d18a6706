// Stand-in for the Sticker library (com.xiaopo.flying.sticker): what touching a sticker's icon does.
package com.xiaopo.flying.sticker

import android.view.MotionEvent

interface StickerIconEvent {
    fun onActionDown(stickerView: StickerView?, event: MotionEvent?)
    fun onActionMove(stickerView: StickerView?, event: MotionEvent?)
    fun onActionUp(stickerView: StickerView?, event: MotionEvent?)
}
