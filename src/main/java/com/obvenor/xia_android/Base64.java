/*
 * Encodes bytes as one line of standard Base64 through Android's encoder with NO_WRAP.
 */
package com.obvenor.xia_android;

/**
 * Standard Base64 text without line breaks, as the payment passthrough carries it.
 */
public class Base64 {
	public String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
