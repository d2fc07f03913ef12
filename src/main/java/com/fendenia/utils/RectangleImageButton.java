/*
 * An ImageButton that crops its image to a centered square and scales that square into a square of
 * the view's shorter side. The square sits top-left or bottom-right, as set by setPosition. onDraw
 * uses one getRectangle overload for the source crop and the other for the destination; without a
 * drawable, ImageButton draws normally.
 */
package com.fendenia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

class RectangleImageButton extends ImageButton {


    public static int RECT_LEFT_POSITION = 0;

    public static int RECT_RIGHT_POSITION = 1;

    private int position = RECT_LEFT_POSITION;

    /**
     * Pixel inset applied on every side of the destination square, but only when twice this value
     * is shorter than the square's edge.
     */
    private int paddingLength = 24;

    private Paint paint = new Paint();

    public RectangleImageButton(Context context) {
        this(context, null);
    }

    public RectangleImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RectangleImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Any value other than RECT_LEFT_POSITION places the square bottom-right. The view is not
     * invalidated here, so the change shows at the next draw.
     */
    public void setPosition(int position){
        this.position = position;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = this.getDrawable();
        if (drawable!=null){
            // The cast requires the drawable to be a BitmapDrawable.
            Bitmap srcBitmap = ((BitmapDrawable) drawable).getBitmap();
            Rect srcRect = getRectangle(srcBitmap.getWidth(), srcBitmap.getHeight());
            Rect dstRect = getRectangle(this.getWidth(),this.getHeight(), position);
            paint.reset();
            canvas.drawBitmap(srcBitmap,srcRect,dstRect,paint);
        }else{
            super.onDraw(canvas);
        }

    }

    /**
     * Returns a new bitmap holding the same centered square that onDraw crops from the source.
     */
    protected Bitmap getRectangleBitmap(Bitmap bitmap) {
        Rect rect = getRectangle(bitmap.getWidth(), bitmap.getHeight());
        Bitmap newBitmap = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
        return newBitmap;
    }

    private Rect getRectangle(int width, int height) {
        int edgeLen;
        if (width < height) {
            edgeLen = width;
        } else {
            edgeLen = height;
        }
        // For a 200x100 bitmap, edge 100, left 50, top 0, giving Rect(50,0,150,100).
        int left = (width - edgeLen) / 2;
        int top = (height - edgeLen) / 2;
        return new Rect(left, top, left + edgeLen, top + edgeLen);
    }

    // Square of the shorter edge, anchored top-left or bottom-right, inset by the padding when it fits
    private Rect getRectangle(int width, int height, int position){
        int edgeLen;
        if (width < height) {
            edgeLen = width;
        } else {
            edgeLen = height;
        }

        // For a 300x200 view, edge 200 and 48 < 200, so padding is 24.
        int padding = ((paddingLength*2) < edgeLen)?paddingLength:0;

        int left,top,right,bottom;
        if (position == RECT_LEFT_POSITION){
            left = padding;
            top = padding;
            right = left + edgeLen-(2*padding);
            bottom = top + edgeLen-(2*padding);
        }else {
            // Continuing 300x200 bottom-right: left 124, top 24, right 276, bottom 176.
            left = (width - edgeLen) + padding;
            top = (height - edgeLen) + padding;
            right = left + edgeLen - (2*padding);
            bottom = top + edgeLen - (2*padding);
        }
        return new Rect(left,top,right,bottom);
    }
}
