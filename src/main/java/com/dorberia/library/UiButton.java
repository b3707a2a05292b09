/*
 * Draws a push button whose background is a solid rounded rectangle that changes color with touch
 * and enabled state. Every setter and the touch handler change a field and then call UpdateShape,
 * which picks the color and installs a new drawable from GetShape. Each corner's radius is its
 * multiplier in mRadii times mCornerRadius.
 */
package com.dorberia.library;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.widget.Button;

public class UiButton
		extends Button
{

    /**
     * The field initializers (radius 8, unit multipliers) have already run before this body, so
     * the first UpdateShape builds the default rounded shape in the default color.
     */
    public UiButton(Context context, int nDefaultColor, int nPressedColor)
    {
        super(context);
        mColorDefault = nDefaultColor;
        mColorPressed = nPressedColor;

        mPressed = false;
        mEnabled = true;
        UpdateShape();
    }

    /**
     * Sets the multipliers for the top-left, top-right, bottom-right and bottom-left corners,
     * which are scaled by mCornerRadius. For example, (1, 1, 0, 0) with radius 8 rounds only the
     * top corners to 8.
     */
    public void SetCorners(float v0, float v1, float v2, float v3)
    {
        mRadii[0] = v0;
        mRadii[1] = v1;
        mRadii[2] = v2;
        mRadii[3] = v3;
        UpdateShape();
    }

    public void SetCornerRadius(float v)
    {
        mCornerRadius = v;
        UpdateShape();
    }

    /**
     * Stores the flag that UpdateShape and IsEnabled read. A disabled button is painted 0xFF888888
     * gray whatever its press state.
     */
    public void SetEnabled(boolean v)
    {
	    mEnabled = v;
        UpdateShape();
    }

    public boolean IsEnabled()
    {
	    return mEnabled;
    }

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void UpdateShape()
    {
        int color;
        if (mEnabled)
           color = (mPressed) ? mColorPressed : mColorDefault;
        else
           color = 0xFF888888;

        // setBackground exists only from JELLY_BEAN, so older devices use setBackgroundDrawable.
        // The @TargetApi annotation lets the newer call compile.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            setBackgroundDrawable(GetShape(color));
        else
            setBackground(GetShape(color));
    }

    /**
     * Tracks the press for coloring, then always passes the event to Button so click handling
     * still runs. ACTION_CANCEL also clears the press, so an interrupted gesture does not leave
     * the pressed color showing.
     */
    public boolean onTouchEvent(MotionEvent ev)
    {
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
	            {
		            mPressed = true;
		            UpdateShape();
		            break;
	            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
	            {
		            mPressed = false;
		            UpdateShape();
		            break;
	            }
        }
        return super.onTouchEvent(ev);
    }

    private Drawable GetShape(int nColor)
    {
        // Three identical color stops turn the gradient into a solid fill.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{ nColor, nColor, nColor });
        gd.setGradientType(GradientDrawable.RECTANGLE);
        // setCornerRadii takes an x and a y radius per corner, so each product is repeated to keep
        // every corner circular.
        float[] radii = {
            mRadii[0] * mCornerRadius, mRadii[0] * mCornerRadius,
            mRadii[1] * mCornerRadius, mRadii[1] * mCornerRadius,
            mRadii[2] * mCornerRadius, mRadii[2] * mCornerRadius,
            mRadii[3] * mCornerRadius, mRadii[3] * mCornerRadius};
        gd.setCornerRadii(radii);
        return gd;
    }

    private float mCornerRadius = 8.0f;
    private float[] mRadii = { 1.0f, 1.0f, 1.0f, 1.0f };
    private int mColorPressed = 0;
    private int mColorDefault = 0;
    private boolean mPressed;
    private boolean mEnabled;
}
