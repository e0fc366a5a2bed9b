/*
 * Converts runs of decimal digits to BigInteger, directly for short runs and by divide and conquer
 * for long ones.
 */
package app.numparse;

import java.math.BigInteger;
import java.util.Map;

class BigIntegerParser {
	static BigInteger parseDigits(CharSequence str, int offset, int end) {
		int length = end - offset;
		long numBits = DigitMath.estimateNumBits(length);
		MutableBigInteger mbi = new MutableBigInteger(numBits);
		
		// The leading chunk takes length mod 8 digits so the rest splits into whole groups of
		// eight. For example, 21 digits give 5, then 8 and 8.
		int start = offset + (length & 7);
		int val = DigitParseUtil.parseUpToEightDigits(str, offset, start);
		boolean good = val >= 0;
		
		mbi.addInt(val);
		
		while (start < end) {
			val = DigitParseUtil.parseEightDigits(str, start);
			good &= val >= 0;
			mbi.multiplyAddInt(100000000, val);
			start += 8;
		}
		
		if (!good) {
			throw new NumberFormatException("illegal syntax");
		}
		
		return mbi.toBigInteger();
	}
	static BigInteger parseDigitsRecursive(CharSequence str, int offset, int end, Map<Integer, BigInteger> powers) {
		int length = end - offset;
		if (length <= 400) {
			return parseDigits(str, offset, end);
		}
		int mid = DigitMath.splitPoint(offset, end);
		BigInteger left = parseDigitsRecursive(str, offset, mid, powers);
		BigInteger right = parseDigitsRecursive(str, mid, end, powers);
		
		int power = end - mid;
		
		// left is scaled by 10^(end-mid), read from powers, which must already hold that key.
		return right.add(BigIntegerOps.multiply(left, powers.get(power)));
	}
}
