/*
 * A mutable pair of float coordinates, x and y.
 */
package com.dorberia.library;

public class CGPoint {
	public float x;
	public float y;

	public CGPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
