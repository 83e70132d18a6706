// Stand-in for the Sticker library (com.xiaopo.flying.sticker): the icon event that mirrors the selected sticker.
package com.xiaopo.flying.sticker

import android.view.MotionEvent

class FlipHorizontallyEvent : StickerIconEvent {
    override fun onActionDown(stickerView: StickerView?, event: MotionEvent?) {}

    override fun onActionMove(stickerView: StickerView?, event: MotionEvent?) {}

    override fun onActionUp(stickerView: StickerView?, event: MotionEvent?) {
        stickerView?.flipCurrentSticker()
    }
}
