/*
 * Callbacks for when an animation starts and when it stops.
 */
package com.dorberia.library;

public interface ToyAnimPlistListener {
	void animationDidStart();
	void animationDidStop();
}
