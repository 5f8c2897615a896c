/*
 * Destroys Parse's current setup; DorrinexActivityTest calls it after each test.
 */
package com.parse;

/** Resets Parse's statics, which Robolectric keeps between tests, so that the next app may initialize it. */
public class ParseReset {
	public static void reset() {
		Parse.destroy();
	}
}
