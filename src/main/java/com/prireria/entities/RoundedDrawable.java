/*
 * Paints a bitmap through a BitmapShader clamped at its edges, so the image fills the shape
 * without tiling. onBoundsChange rebuilds the shader matrix to stretch the bitmap over the bounds
 * and move it to their corner. draw then fills a rounded rectangle whose radius is half the
 * shorter side, so square bounds give a circle. draw depends on bounds having been set; until then
 * mRect is empty.
 */
package com.prireria.entities;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap scaled to the bounds, with corners rounded by half the shorter side.
 */
public class RoundedDrawable extends Drawable {

    private final Bitmap mBitmap;
    private final Paint mPaint;
    private final BitmapShader mShader;
    private final RectF mRect = new RectF();

    public RoundedDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
        mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setShader(mShader);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mRect.set(bounds);
        Matrix matrix = new Matrix();
        // Each axis scales on its own, so the aspect ratio is not kept: a 100x50 bitmap in 200x200
        // bounds scales x by 2 and y by 4.
        matrix.setScale(mRect.width() / mBitmap.getWidth(), mRect.height() / mBitmap.getHeight());
        // postTranslate applies after the scale, so the bitmap's origin lands on the bounds'
        // top-left in canvas coordinates.
        matrix.postTranslate(mRect.left, mRect.top);
        mShader.setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        // Bounds of 200x120 give radius 60, turning the short ends into semicircles.
        float radius = Math.min(mRect.width(), mRect.height()) / 2;
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the pixels outside the rounded corners stay unpainted.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }
}
