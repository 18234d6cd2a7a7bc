/*
 * Declares only a private log tag and has no methods.
 */
package com.talvetix.util;

public class StringLoader {
	private static final String TAG = "StringLoader";
}
