// Stand-in for the Sticker library (com.xiaopo.flying.sticker): a view that places, selects, drags and flattens stickers.
package com.xiaopo.flying.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class StickerView extends FrameLayout {

    public interface OnStickerOperationListener {
        void onStickerAdded(Sticker sticker);

        void onStickerClicked(Sticker sticker);

        void onStickerDeleted(Sticker sticker);

        void onStickerDragFinished(Sticker sticker);

        void onStickerZoomFinished(Sticker sticker);

        void onStickerFlipped(Sticker sticker);

        void onStickerDoubleTapped(Sticker sticker);
    }

    private final List<Sticker> stickers = new ArrayList<>();
    private List<BitmapStickerIcon> icons = new ArrayList<>();
    private Sticker handlingSticker;
    private BitmapStickerIcon currentIcon;
    private OnStickerOperationListener listener;
    private boolean constrained;

    private final Matrix downMatrix = new Matrix();
    private float downX, downY;
    private boolean moved;
    private Sticker lastClicked;
    private long lastClickTime;

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float iconRadius;
    private final int touchSlop;

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        iconRadius = 12 * density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(density);
        borderPaint.setColor(Color.GRAY);
    }

    public List<BitmapStickerIcon> getIcons() {
        return icons;
    }

    public void setIcons(List<BitmapStickerIcon> icons) {
        this.icons = icons;
        invalidate();
    }

    public boolean isConstrained() {
        return constrained;
    }

    // Keeps each sticker's centre inside the view while it is dragged.
    public void setConstrained(boolean constrained) {
        this.constrained = constrained;
    }

    public OnStickerOperationListener getOnStickerOperationListener() {
        return listener;
    }

    public void setOnStickerOperationListener(OnStickerOperationListener listener) {
        this.listener = listener;
    }

    public Sticker getCurrentSticker() {
        return handlingSticker;
    }

    // Centres the sticker, shrunk to fit the view when larger, and selects it.
    public void addSticker(Sticker sticker) {
        float w = getWidth(), h = getHeight();
        float scale = 1f;
        if (w > 0 && h > 0 && sticker.getWidth() > 0 && sticker.getHeight() > 0) {
            scale = Math.min(1f, Math.min(w / sticker.getWidth(), h / sticker.getHeight()));
        }
        Matrix matrix = sticker.getMatrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((w - sticker.getWidth() * scale) / 2, (h - sticker.getHeight() * scale) / 2);
        stickers.add(sticker);
        handlingSticker = sticker;
        if (listener != null) listener.onStickerAdded(sticker);
        invalidate();
    }

    // Puts the sticker in the selected sticker's place, keeping its position.
    public boolean replace(Sticker sticker) {
        if (handlingSticker == null || sticker == null) return false;
        if (sticker != handlingSticker) {
            sticker.getMatrix().set(handlingSticker.getMatrix());
            stickers.set(stickers.indexOf(handlingSticker), sticker);
            handlingSticker = sticker;
        }
        invalidate();
        return true;
    }

    public void removeCurrentSticker() {
        Sticker sticker = handlingSticker;
        if (sticker == null) return;
        stickers.remove(sticker);
        handlingSticker = null;
        if (listener != null) listener.onStickerDeleted(sticker);
        invalidate();
    }

    public void flipCurrentSticker() {
        Sticker sticker = handlingSticker;
        if (sticker == null) return;
        float[] c = sticker.mappedCenter();
        sticker.getMatrix().postScale(-1f, 1f, c[0], c[1]);
        if (listener != null) listener.onStickerFlipped(sticker);
        invalidate();
    }

    // Scales the selected sticker about its centre by how far the touch is from it, relative to
    // where the touch went down.
    public void zoomCurrentSticker(MotionEvent event) {
        Sticker sticker = handlingSticker;
        if (sticker == null) return;
        sticker.getMatrix().set(downMatrix);
        float[] c = sticker.mappedCenter();
        double start = Math.hypot(downX - c[0], downY - c[1]);
        if (start < 1) return;
        float ratio = (float) (Math.hypot(event.getX() - c[0], event.getY() - c[1]) / start);
        sticker.getMatrix().postScale(ratio, ratio, c[0], c[1]);
        invalidate();
    }

    // A bitmap of the view's size with every sticker drawn, without the selection frame.
    public Bitmap createBitmap() {
        // Only the stickers are drawn here, so the view's background and children are left out and
        // the selected sticker stays selected. The library's view instead clears the selection and
        // draws the whole view into the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (Sticker sticker : stickers) sticker.draw(canvas);
        return bitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Stickers keep their place relative to the centre when the view is resized.
        if (oldw > 0 && oldh > 0) {
            for (Sticker sticker : stickers) sticker.getMatrix().postTranslate((w - oldw) / 2f, (h - oldh) / 2f);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (Sticker sticker : stickers) sticker.draw(canvas);
        if (handlingSticker == null) return;
        float[] p = handlingSticker.mappedCorners();
        canvas.drawLines(new float[]{p[0], p[1], p[2], p[3], p[2], p[3], p[6], p[7],
                p[6], p[7], p[4], p[5], p[4], p[5], p[0], p[1]}, borderPaint);
        placeIcons();
        for (BitmapStickerIcon icon : icons) icon.draw(canvas, iconRadius);
    }

    private void placeIcons() {
        float[] p = handlingSticker.mappedCorners();
        for (BitmapStickerIcon icon : icons) {
            icon.setX(p[icon.getGravity() * 2]);
            icon.setY(p[icon.getGravity() * 2 + 1]);
        }
    }

    private BitmapStickerIcon findIcon(float x, float y) {
        if (handlingSticker == null) return null;
        placeIcons();
        for (BitmapStickerIcon icon : icons) {
            if (Math.hypot(x - icon.getX(), y - icon.getY()) <= iconRadius) return icon;
        }
        return null;
    }

    private Sticker findSticker(float x, float y) {
        for (int i = stickers.size() - 1; i >= 0; i--) {
            if (stickers.get(i).contains(x, y)) return stickers.get(i);
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only one pointer is followed here; unlike the library's view, a second finger neither
        // zooms nor rotates the selected sticker.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                moved = false;
                currentIcon = findIcon(downX, downY);
                if (currentIcon == null) handlingSticker = findSticker(downX, downY);
                if (handlingSticker != null) downMatrix.set(handlingSticker.getMatrix());
                if (currentIcon != null && currentIcon.getIconEvent() != null) {
                    currentIcon.getIconEvent().onActionDown(this, event);
                }
                invalidate();
                return handlingSticker != null;
            case MotionEvent.ACTION_MOVE:
                if (currentIcon != null) {
                    if (currentIcon.getIconEvent() != null) currentIcon.getIconEvent().onActionMove(this, event);
                } else if (handlingSticker != null) {
                    float dx = event.getX() - downX, dy = event.getY() - downY;
                    if (!moved && Math.hypot(dx, dy) < touchSlop) return true;
                    moved = true;
                    Matrix matrix = handlingSticker.getMatrix();
                    matrix.set(downMatrix);
                    matrix.postTranslate(dx, dy);
                    if (constrained) {
                        float[] c = handlingSticker.mappedCenter();
                        matrix.postTranslate(clamp(c[0], getWidth()) - c[0], clamp(c[1], getHeight()) - c[1]);
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (currentIcon != null) {
                    if (currentIcon.getIconEvent() != null) currentIcon.getIconEvent().onActionUp(this, event);
                    currentIcon = null;
                } else if (handlingSticker != null && listener != null) {
                    if (moved) {
                        listener.onStickerDragFinished(handlingSticker);
                    } else {
                        listener.onStickerClicked(handlingSticker);
                        long now = event.getEventTime();
                        if (lastClicked == handlingSticker && now - lastClickTime <= ViewConfiguration.getDoubleTapTimeout()) {
                            listener.onStickerDoubleTapped(handlingSticker);
                        }
                        lastClicked = handlingSticker;
                        lastClickTime = now;
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                currentIcon = null;
                return true;
        }
        return true;
    }

    private static float clamp(float value, int max) {
        return Math.max(0, Math.min(max, value));
    }
}
