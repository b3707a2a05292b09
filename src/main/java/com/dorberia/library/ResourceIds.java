package com.dorberia.library;

/**
 * Ids of the application resources that the library uses; the values are the ones aapt gives them.
 */
public class ResourceIds {
	public static final class drawable {
		public static final int splash = 0x7f020001;
	}
	public static final class string {
		public static final int app_name = 0x7f030000;
	}
}
