/*
 * A mutable float width and height, both zero by default.
 */
package com.dorberia.library;

public class CGSize {
	public float width;
	public float height;

	public CGSize() {
		this(0.0f, 0.0f);
	}

	public CGSize(float width, float height) {
		this.width = width;
		this.height = height;
	}
}
