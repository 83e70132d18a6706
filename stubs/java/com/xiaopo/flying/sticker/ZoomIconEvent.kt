// Stand-in for the Sticker library (com.xiaopo.flying.sticker): the icon event that scales the selected sticker by the drag.
package com.xiaopo.flying.sticker

import android.view.MotionEvent

class ZoomIconEvent : StickerIconEvent {
    override fun onActionDown(stickerView: StickerView?, event: MotionEvent?) {}

    override fun onActionMove(stickerView: StickerView?, event: MotionEvent?) {
        if (event != null) stickerView?.zoomCurrentSticker(event)
    }

    override fun onActionUp(stickerView: StickerView?, event: MotionEvent?) {
        val sticker = stickerView?.currentSticker ?: return
        stickerView.onStickerOperationListener?.onStickerZoomFinished(sticker)
    }
}
