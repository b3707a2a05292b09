/*
 * A mutable float rectangle made of an origin point and a size, all zero by default.
 */
package com.dorberia.library;

public class CGRect {
	public CGPoint origin;
	public CGSize size;

	public CGRect() {
		this(0.0f, 0.0f, 0.0f, 0.0f);
	}

	public CGRect(float x, float y, float width, float height) {
		origin = new CGPoint(x, y);
		size = new CGSize(width, height);
	}
}
