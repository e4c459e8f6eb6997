package com.sonyericsson.movablepanes.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Interpolator;

import com.sonyericsson.movablepanes.util.MathUtil;
import com.sonyericsson.movablepanes.util.Recyclable;
import com.sonyericsson.movablepanes.util.ViewSnapshot;

import java.util.LinkedList;

/**
 * Animation Renderer used for a simple scale and alpha animation of a view.
 */
public class ScaleAlphaRenderer implements Renderer, Recyclable {

    /**
     * Shared by every instance. obtain() takes the most recently recycled renderer first, so the
     * stack acts as LIFO.
     */
    private static final LinkedList<ScaleAlphaRenderer> mRecycleStack = new LinkedList<ScaleAlphaRenderer>();

    private final Paint mPaint = new Paint();

    private int mDuration;
    private long mStartTime;
    private Interpolator mIterpolator;
    private int mStartAlpha;
    private int mEndAlpha;
    private float mStartScale;
    private float mEndScale;

    // Last rectangle the view was drawn in
    private Rect mCurrentRect = new Rect();

    private ScaleAlphaRenderer() {
    }

    /**
     * Get a recycled or new renderer.
     *
     * @return A renderer.
     */
    public static ScaleAlphaRenderer obtain() {
        ScaleAlphaRenderer r;
        if (!mRecycleStack.isEmpty()) {
            r = mRecycleStack.removeLast();
        } else {
            r = new ScaleAlphaRenderer();
        }
        return r;
    }

    @Override
    public void recycle() {
        // Nothing is reset here. A renderer from obtain() keeps its old properties and start time,
        // so setProperties and start must be called again before draw.
        mRecycleStack.addLast(this);
    }

    /**
     * Set the animation parameters.
     *
     * @param duration The animation duration.
     * @param interpolator The interpolator used.
     * @param startAlpha The alpha value for the first frame.
     * @param endAlpha The alpha value for the last frame.
     * @param startScale The scale value for the first frame.
     * @param endScale The scale value for the last frame.
     */
    public void setProperties(final int duration, final Interpolator interpolator,
            final int startAlpha, final int endAlpha, final float startScale, final float endScale) {
        mDuration = duration;
        mIterpolator = interpolator;
        mStartAlpha = startAlpha;
        mEndAlpha = endAlpha;
        mStartScale = startScale;
        mEndScale = endScale;
    }

    @Override
    public boolean draw(final View view, final Canvas canvas, final Rect currentRect,
            final long currentTime) {
        // Progress is elapsed time over duration. For example, start 1000, now 1150 and duration
        // 300 give 0.5. Clamping holds it in 0..1 before and after the run.
        float animProgress = (float)(currentTime - mStartTime) / mDuration;
        animProgress = MathUtil.clamp(animProgress, 0f, 1f);
        animProgress = mIterpolator.getInterpolation(animProgress);

        drawView(view, canvas, currentRect, animProgress);

        // Save current rectangle for use outside the animation
        mCurrentRect.set(currentRect);

        // This stays true until the end time is reached. The frame drawn at or past the end uses
        // full progress, so the final state is shown once.
        return currentTime < mStartTime + mDuration;
    }

    private void drawView(final View view, final Canvas canvas, final Rect area,
            final float animProgress) {
        // Values are interpolated linearly and then truncated. For example, 255 to 128 at 0.5
        // gives 191.5, which becomes 191.
        int alpha = (int)(mStartAlpha + (mEndAlpha - mStartAlpha) * animProgress);
        float scale = mStartScale + (mEndScale - mStartScale) * animProgress;

        // save/restore keeps the scale from affecting later drawing on the same canvas.
        canvas.save();
        float cx = area.exactCenterX();
        float cy = area.exactCenterY();
        // Scaling about the rectangle's center makes the view grow or shrink in place.
        canvas.scale(scale, scale, cx, cy);
        mPaint.setAlpha(alpha);

        Bitmap bitmap = ViewSnapshot.getSnapshot(view);
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, null, area, mPaint);
        }

        canvas.restore();
    }

    @Override
    public void start(final Rect targetRect, final int grabPointX, final int grabPointY,
            final long startTime) {
        mStartTime = startTime;
        // Seeding the current rect lets getCurrentRect answer before the first draw.
        mCurrentRect.set(targetRect);
    }

    @Override
    public void getCurrentRect(final Rect outCurrentRect) {
        outCurrentRect.set(mCurrentRect);
    }

    @Override
    public void offset(final int offsetX, final int offsetY, final long currentTime) {
        // No real notion of offset for this animation, does nothing
    }

    @Override
    public void sendCommand(String command, int arg0, int arg1, Bundle data) {
        // No custom commands for this renderer
    }

}
