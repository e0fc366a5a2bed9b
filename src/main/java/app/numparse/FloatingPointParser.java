/*
 * Parses Java-style floating-point text into a raw long bit pattern whose final encoding is left
 * to subclasses. parse skips leading whitespace and a sign, then sends the text to parseSpecial
 * for NaN and Infinity, to parseHex after 0x, or to parseDecimal otherwise. The two numeric
 * scanners gather the significand into a long plus an exponent, check the rest of the string, and
 * pass the pieces to buildDecimal or buildHex. The nan and infinity methods supply the special
 * values.
 */
package app.numparse;

abstract class FloatingPointParser extends ParserBase {
	/**
	 * Digits are folded into fpDec as they arrive, even past what a long holds. That overflowed
	 * value is replaced below when more than 19 digits were seen.
	 */
	private long parseDecimal(CharSequence str, int offset, int originalOffset, int end, boolean isNegative, boolean hasLeadingZero) {
		long fpDec = 0;
		int mark = offset;
		int decimalExponent = 0;
		int dotPos = -1;
		char ch = 0;
		boolean bad = false;
		for (; offset < end; offset++) {
			ch = str.charAt(offset);
			if (DigitParseUtil.isDigit(ch)) {
				fpDec = fpDec * 10 + (ch - '0');
			} else if (ch == '.') {
				// A second dot only marks the input bad, so the error is thrown once, after the
				// scan.
				bad |= dotPos >= 0;
				dotPos = offset;
			} else {
				break;
			}
		}
		
		int digitCount;
		if (dotPos < 0) {
			digitCount = offset - mark;
			dotPos = offset;
		} else {
			// For "12.34": the dot is at 2 and the scan ends at 5, so the exponent is -2, four
			// digits are counted, and fpDec is 1234.
			decimalExponent = dotPos - offset + 1;
			digitCount = offset - mark - 1;
		}
		int significandEnd = offset;
		int exp = 0;
		
		if ((ch | 0x20) == 'e') {
			offset++;
			ch = CharDigitUtil.charAtOrZero(str, offset, end);
			boolean negExp = ch == '-';
			if (negExp || ch == '+') {
				offset++;
				ch = CharDigitUtil.charAtOrZero(str, offset, end);
			}
			bad |= !DigitParseUtil.isDigit(ch);			

			do {
				if (exp < 1024) { // Stop value exponent processing to avoid overflow 
					exp = (exp * 10) + (ch - '0');
				}
				offset++;
				ch = CharDigitUtil.charAtOrZero(str, offset, end);
			} while (DigitParseUtil.isDigit(ch));
			
			if (negExp) {
				exp = -exp;
			}
			decimalExponent += exp;
		}
		
		// An optional d, D, f or F suffix is skipped before trailing whitespace.
		boolean hasD = ch == 'd'| ch == 'D'| ch == 'f' | ch == 'F';
		
		if (hasD) {
			offset++; 
		}
		
		offset = skipWhitespace(str, offset, end);
		
		// A lone leading zero counts as a number with no further digits, since mark sits after it.
		// A bare "." gives a digit count of 0 and fails.
		if (bad || (offset < end) || (!hasLeadingZero && digitCount == 0)) { 
			throw new NumberFormatException("illegal syntax");
		 }
		
        boolean rounded = false;
        int truncatedExponent = 0;
        
        // Too many digits: re-read only the leading digits that fit and mark the significand as truncated
        if (digitCount > 19) {
            fpDec = 0;
            int dotCount = 0;

            int k;
            for (k = mark; k < significandEnd; ++k) {
                ch = str.charAt(k);
                if (ch == '.') {
                    dotCount++;
                } else {
                    // Stops before a digit would be appended to a value already at 10^18 or more,
                    // so at most 19 digits are kept.
                    if (Long.compareUnsigned(fpDec, 1_000_000_000_000_000_000L) >= 0) {
                        break;
                    }
                    fpDec = fpDec * 10 + (ch - '0');
                }
            }

            rounded = k < significandEnd;
            // For "12345678901234567890", dotPos is 20 and k stops at 19, so rounded is true and
            // the exponent is 1: 1234567890123456789 × 10^1.
            truncatedExponent = (dotPos - k) + dotCount + exp;
        } 
		return buildDecimal(str, originalOffset, end, isNegative, fpDec, decimalExponent, rounded, truncatedExponent);
	}
	
	abstract long nan();
	abstract long negativeInfinity();
	abstract long positiveInfinity();
	/**
	 * truncated tells the builder that digits were dropped; truncatedExponent scales the shortened
	 * significand.
	 */
	abstract long buildDecimal(CharSequence str, int offset, int end, boolean isNegative, long significand, int exponent,boolean truncated, int truncatedExponent);
	abstract long buildHex(CharSequence in,int origOffset, int endOffset, boolean isNeg, long fpDec, int binExp,boolean rounded, int truncatedBinExp);
	
	/**
	 * Follows the same scheme as parseDecimal in base 16, but the p exponent is required and
	 * counts powers of two.
	 */
	private long parseHex(CharSequence str, int startOffset, int originalOffset, int end, boolean isNegative) {
		long fpDec = 0;
		int mark = startOffset;
		int binexp = 0;
		int dotPos = -1;
		char ch = 0;
		int digit = 0;
		boolean bad = false;

		for (; startOffset < end; ++startOffset) {
			ch = str.charAt(startOffset);
			digit = CharDigitUtil.digitValue(ch);
			if (digit < 0) {
				if (digit == -4) { // '.'
					bad |= dotPos >= 0;
					dotPos = startOffset;
					int digitEnd = end - 8;

					// Partial unroll
					int i;
					// After a dot, fraction digits are read eight at a time while more than eight
					// characters remain. The first group containing a non-hex character stops this
					// unrolled read.
					for (i = startOffset; i < digitEnd; i += 8) {
						long eightDigit = DigitParseUtil.parseEightHexDigits(str, i +1);

						if (eightDigit < 0) {
							break;
						}
						fpDec = (fpDec << 32) + eightDigit;
					}
					// Leaves startOffset on the last consumed character, so the loop's increment
					// lands on the first unread one.
					startOffset = i;
				} else {
					break;
				}

			} else {
				fpDec = (fpDec << 4) | digit;
			}
		}

       boolean rounded = false;
       int digitCount;
        
        // dotPos < 0: 0x123456
        // dotPos >= 0: 0x123.456
		if (dotPos < 0) {
			digitCount = startOffset - mark;
			dotPos = startOffset;
			binexp = 0;
		} else {
			// For "1.8p1": the dot is at 1 and the scan ends at 3, so binexp starts at -4 with
			// fpDec 0x18. Adding p1 gives 24 × 2^-3 = 3.
			int nonZeroFractLen = Math.min(dotPos - startOffset + 1, 1024);
			binexp = nonZeroFractLen * 4;
			digitCount = startOffset - mark - 1;
		}
		int significandEnd = startOffset;
		int exp = 0;
		
		boolean hasBinExp = (ch | 0x20) == 'p';
		
		if (hasBinExp) {
			startOffset++;
			ch = CharDigitUtil.charAtOrZero(str, startOffset, end);
			boolean negBinExp = ch == '-';
			if (negBinExp || ch == '+') {
				startOffset++;
				ch = CharDigitUtil.charAtOrZero(str, startOffset, end);
			}

			bad |= !DigitParseUtil.isDigit(ch);

			do {
				if (exp < 1024) {
					exp = (exp * 10) + (ch - '0');
				}
				startOffset++;
				ch = CharDigitUtil.charAtOrZero(str, startOffset, end);
			} while (DigitParseUtil.isDigit(ch));
			if (negBinExp) {
				exp = -exp;
			}
			binexp += exp;
		}

		boolean hasD = ch == 'd'| ch == 'D'| ch == 'f' | ch == 'F';
		
		if (hasD) {
			startOffset++; 
		}
		
		startOffset = skipWhitespace(str, startOffset, end);
		
		// Unlike decimal input, "0x" with no digits, or with no p exponent, is rejected.
		if (bad || (startOffset < end) || (digitCount == 0) || !hasBinExp) { 
			throw new NumberFormatException("illegal syntax");
		 }
		
		int dotCount = 0;
		
		if (digitCount > 16) {
			
			fpDec = 0;
					
			for (startOffset = mark; startOffset < significandEnd; ++startOffset) {
				digit = CharDigitUtil.digitValue(str.charAt(startOffset));
				if (digit >= 0) { // not '.'
					if (Long.compareUnsigned(fpDec, 1_000_000_000_000_000_000L) >= 0) {
						break;
					}
					fpDec = (fpDec << 4) | digit;
				} else {
					dotCount++;
				}
			}
			
			rounded = startOffset < significandEnd;
		}
		
		// The last argument is four bits per character from the stop point to the dot, with dots
		// excluded, plus the written exponent.
		return buildHex(str, originalOffset, end, isNegative, fpDec, binexp, rounded, ((dotPos - startOffset) + dotCount) * 4 + exp);
	}
	
	/**
	 * The sign affects only Infinity, so "-NaN" still returns nan(). Only exact, case-sensitive
	 * spellings followed by nothing but whitespace are accepted.
	 */
	private long parseSpecial(CharSequence str, int offset, int end, boolean isNegative) {
		char c = str.charAt(offset);
		if (c == 'N') {
			if (offset + 2 < end && str.charAt(offset + 1) == 'a' && str.charAt(offset + 2) == 'N'
					&& skipWhitespace(str, offset + 3, end) == end) {
				return nan();
			}
		} else { // expects "Infinity"
			if (offset + 7 < end && str.charAt(offset) == 'I' && str.charAt(offset + 1) == 'n'
					&& str.charAt(offset + 2) == 'f' && str.charAt(offset + 3) == 'i' && str.charAt(offset + 4) == 'n'
					&& str.charAt(offset + 5) == 'i' && str.charAt(offset + 6) == 't' && str.charAt(offset + 7) == 'y'
					&& skipWhitespace(str, offset + 8, end) == end) {
				return isNegative ? negativeInfinity() : positiveInfinity();
			}
		}
		
		throw new NumberFormatException("illegal syntax");
	}
	
	private static int skipWhitespace(CharSequence str, int offset, int end) {
		while (offset < end && str.charAt(offset) <= ' ') {
			++offset;
		}
		return offset;
	}
	
	public final long parse(CharSequence str, int offset, int len) {
		int end = offset + len;
		if ((offset < 0) || (end < offset) || (end > str.length()) || (len > 0x7FFFFFFB)) {
			throw new IllegalArgumentException("offset < 0 or length > str.length");
		}
		
		int originalOffset = offset;
		offset = skipWhitespace(str, offset, end);
		
		if (offset == end) {
			throw new NumberFormatException("illegal syntax");
		}
		
        char ch = str.charAt(offset);
        
        boolean isNegative = ch == '-' ;
		
        if (isNegative || ch == '+') {
			offset++;
			ch = CharDigitUtil.charAtOrZero(str, offset, end);
			// A sign with nothing after it, such as "-", is rejected here.
			if (ch == 0) {
				throw new NumberFormatException("illegal syntax");
			}
		}

		
		// Any character from 'I' upward, lowercase letters included, goes to parseSpecial, which
		// throws for anything but NaN or Infinity.
		if (ch >= 'I') { // "NaN" or "Infinity"
			return parseSpecial(str, offset, end, isNegative);
		}
		
		boolean hasLeadingZero = ch == '0';
		
		// The zero is consumed here, so parseDecimal starts after it and relies on hasLeadingZero
		// to accept a plain "0".
		if (hasLeadingZero) {
			offset++;
			char xCh = CharDigitUtil.charAtOrZero(str, offset, end);
			if (xCh == 'x' | xCh == 'X') {
				return parseHex(str, offset + 1, originalOffset, end, isNegative);
			}
		}
		
		return parseDecimal(str, offset, originalOffset, end, isNegative, hasLeadingZero);
	}
}
