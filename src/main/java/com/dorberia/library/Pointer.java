package com.dorberia.library;

/**
 * An opaque handle to a native object. Java code only hands it back to native calls.
 */
public class Pointer {
	public byte[] mValue;

	public Pointer(byte[] value) {
		mValue = value;
	}
}
