package com.dorberia.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * The needle of the mic's sound meter. It pivots at the bottom centre of the view and swings from
 * pointing left (silence) to pointing right (full energy), following the engine's mic energy level.
 */
public class MicNeedle extends View {

    public MicNeedle(Context context, int width, int height)
    {
        super(context);
        mWidth = width;
        mHeight = height;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(Math.max(2.f, width / 40.f));
        mPaint.setColor(0xFFE0201B);
    }

    /**
     * Reads the current mic energy level (0 to 1, clamped) and redraws the needle at its angle.
     */
    public void update()
    {
        AppController app = (AppController) AppController.getContext();
        float level = app.nativeGetCurrentMicEnergyLevel();
        mLevel = Math.max(0.f, Math.min(1.f, level));
        invalidate();
    }

    /**
     * The needle's angle in degrees from the left horizontal: 0 for silence, 180 at full energy.
     */
    public float getAngle()
    {
        return 180.f * mLevel;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pivotX = mWidth / 2.f;
        float pivotY = mHeight;
        float length = Math.min(mWidth / 2.f, mHeight) * 0.9f;
        double theta = Math.toRadians(getAngle());
        canvas.drawLine(pivotX, pivotY,
                (float)(pivotX - length * Math.cos(theta)),
                (float)(pivotY - length * Math.sin(theta)), mPaint);
    }

    Paint mPaint;
    int mWidth;
    int mHeight;
    float mLevel = 0.0f;
}
