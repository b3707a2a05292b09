/*
 * Holds mutable font settings; size copies the static defaultSize as each instance is created.
 */
package com.dorberia.library;

import android.graphics.Color;

public class UiFont 
{
	public static int defaultSize = 24;

    public String name = null;
    public int color = Color.BLACK;
    public int size = defaultSize;
    public float scale = 1.0f;
}
