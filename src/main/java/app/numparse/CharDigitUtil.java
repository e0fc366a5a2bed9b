/*
 * Shared character helpers: a lookup table giving hex digit values, with -1 for other characters
 * and -4 for a dot.
 */
package app.numparse;

import java.util.Arrays;

abstract class CharDigitUtil {
	static final byte[] digitTable = new byte[256];
	static {
		Arrays.fill(digitTable, (byte)-1);
		// '0'..'9' -> 0..9
		for (char ch='0', i=0; ch<='9'; ch++, i++)  CharDigitUtil.digitTable[ch] = (byte)i;
		// 'A'..'F' -> 10..15
		for (char ch='A', i=10; ch<='F'; ch++, i++)  CharDigitUtil.digitTable[ch] = (byte)i;
		// 'a'..'f' -> 10..15
		for (char ch='a', i=10; ch<='f'; ch++, i++)  CharDigitUtil.digitTable[ch] = (byte)i;
		// '.' -> -4
		CharDigitUtil.digitTable['.'] = (byte)-4;
	}
	/**
	 * Returns 0 past end, which callers treat as a non-digit stop.
	 */
	protected static char charAtOrZero(CharSequence str, int offset, int end) {
		return (offset < end) ? str.charAt(offset) : 0;
	}
	/**
	 * Characters 128 and above map to -1 without touching the table.
	 */
	protected static int digitValue(char ch) {
		if (ch < 128) {
			return CharDigitUtil.digitTable[ch];
		}
		
		return -1;
	}
}
