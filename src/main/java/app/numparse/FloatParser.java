/*
 * Parses text to a float by taking FloatBitsParser's bit pattern and reinterpreting its low 32
 * bits.
 */
package app.numparse;

public class FloatParser {
	private static final DoubleBitsParser doubleParser = new DoubleBitsParser();
	private static final DecimalParser decimalParser = new DecimalParser();
	private static final FloatBitsParser floatParser = new FloatBitsParser();

	public static float parseFloat(CharSequence in) throws NumberFormatException {
		return parseFloatRange(in, 0, in.length());
	}

	/**
	 * The third argument is a length, not an end index.
	 */
	public static float parseFloatRange(CharSequence in, int offset, int length) throws NumberFormatException {
		return Float.intBitsToFloat((int) floatParser.parse(in, offset, length));
	}
}
