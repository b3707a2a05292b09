/*
 * Draws a closed wavy ring: a circle whose radius rises and falls with a sine of the angle,
 * stroked 2 px wide in white. Reset sets the center and size, and Update sets the wave count,
 * depth and rotation and asks for a redraw. Both drop the cached Path, and onDraw rebuilds it
 * through RefreshPath only when it is null.
 */
package com.dorberia.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class UiCircularWaveView extends View {

    public UiCircularWaveView(Context context)
    {
        super(context);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2.f);
        mPaint.setColor(Color.WHITE);
    }

    /**
     * The center is at (fOffset, fOffset), and the wave may swing up to a tenth of fOuterRadius
     * (100 gives 10). Nothing here invalidates the view, so the change appears on the next redraw.
     */
    void Reset(float fOffset, float fOuterRadius)
    {
        mOffset = fOffset;
        mOuterRadius = fOuterRadius;
        mAmplitudeMax = mOuterRadius / 10.0f;
        mPath = null;
    }

    /**
     * fAmplitude is a fraction of the maximum: with outer radius 100, a value of 0.5 gives an
     * amplitude of 5.
     */
    void Update(float fFrequency, float fAmplitude, float fAngularOffset)
    {
        mFrequency = fFrequency;
        mAmplitude = mAmplitudeMax * fAmplitude;
        mAngularOffset = fAngularOffset;
        mPath = null;
        invalidate();
    }

    void Clear()
    {
        mPath = null;
    }

    void RefreshPath(boolean forceInvalidateForLargePaths)
    {
        if(forceInvalidateForLargePaths)
            mPath = null;

        if(mPath == null)
        {
            float fCenterX = mOffset;
            float fCenterY = mOffset;
            // The base radius is reduced by the maximum amplitude so that peaks stay inside
            // mOuterRadius. With radius 100 and amplitude 5, the ring runs from 85 to 95.
            float fOuterRadius = mOuterRadius - mAmplitudeMax;
            float fFrequency = mFrequency;
            mPath = new Path();
            // Takes 360 samples, one per degree. fFrequency is the number of wave cycles around
            // the ring, so 6 gives six bumps.
            for(float v = 0; v < 360.0f; v += 1.0f )
            {
                float s = v;
                float r = (float)(mAmplitude * Math.sin(fFrequency * s * 2.0 * Math.PI / 360.0f));
                float x = (float)(fCenterX + (fOuterRadius + r) * Math.cos(2.0f * s * Math.PI / 360.0f));
                float y = (float)(fCenterY + (fOuterRadius + r) * Math.sin(2.0f * s * Math.PI / 360.0f));
                if(v == 0 )
                    mPath.moveTo(x, y);
                else
                    mPath.lineTo(x, y);
            }
            mPath.close();
            // The rotation, in degrees, turns the whole view rather than the path, and it is
            // applied only when the path is rebuilt.
            setRotation(mAngularOffset);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RefreshPath(false);
        canvas.drawPath(mPath, mPaint);
    }

     /**
      * Cached outline; null tells RefreshPath to rebuild it.
      */
     Path mPath = null;
     Paint mPaint;
     float mOffset = 0.0f;
     float mOuterRadius = 100.0f;
     /**
      * Derived from the default radius of 100 when the object is created; Reset recomputes it.
      */
     float mAmplitudeMax = mOuterRadius / 10.0f;
     float mFrequency = 100.0f;
     float mAmplitude = 1.0f;
     float mAngularOffset = 100.0f;
}
