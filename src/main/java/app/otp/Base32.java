/*
 * Decodes Base32 text into bytes through one shared instance built on the standard 32-character
 * alphabet. The constructor derives a bit width and a lookup map from the alphabet. The static
 * decode passes the text to that instance's decodeString, which normalizes it and then packs each
 * character's bits into bytes.
 */
package app.otp;

import java.util.HashMap;
import java.util.Locale;

public class Base32 {

  /**
   * RFC 4648/3548
   */
  private static final String DEFAULT_ALPHABET =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "234567";

  private static final Base32 instance = new Base32(DEFAULT_ALPHABET);

  private char[] alphabetChars;

  private int mask;

  private int bitsPerChar;

  private String alphabet;

  private HashMap<Character, Integer> charValues;

  /**
   * Bit width comes from the alphabet size, so the size must be a power of two: 32 characters give
   * mask 31 and 5 bits per character.
   */
  protected Base32(String alphabet) {
    this.alphabet = alphabet;
    this.alphabetChars = alphabet.toCharArray();
    mask = this.alphabetChars.length - 1;
    bitsPerChar = Integer.numberOfTrailingZeros(this.alphabetChars.length);
    charValues = new HashMap<>();
    for (int i = 0; i < alphabetChars.length; i++) {
      charValues.put(alphabetChars[i], i);
    }
  }

  public static byte[] decode(String encoded) throws DecodingException {
    return getInstance().decodeString(encoded);
  }

  static Base32 getInstance() {
    return instance;
  }

  protected byte[] decodeString(String encoded) throws DecodingException {
    // Remove spaces and trailing padding
    // Also remove dash to add tolerance
    encoded =
        encoded.trim().replaceAll("-", "").replaceAll(" ", "").replaceFirst("[=]*$", "").toUpperCase(Locale.US);
    if (encoded.length() == 0) {
      return new byte[0];
    }
    // The output size rounds down to whole bytes, so leftover bits are dropped; 16 characters give
    // 80 bits and 10 bytes, while 7 characters give 35 bits and 4 bytes.
    byte[] result = new byte[((encoded.length() * bitsPerChar)) / 8];
    char[] charsInput = encoded.toCharArray();
    int buffer = 0;
    int bitsLeft = 0;
    int byteIndex = 0;
    for (char c : charsInput) {
      if (!charValues.containsKey(c))
        throw new DecodingException("Illegal character: " + c);
      buffer <<= bitsPerChar;
      buffer = buffer | (charValues.get(c) & mask);
      bitsLeft += bitsPerChar;
      if (bitsLeft >= 8) {
        // The top 8 pending bits form the next byte; the byte cast keeps only the low 8 bits of
        // the shift, so bits already written out don't matter.
        result[byteIndex] = (byte) (buffer >> (bitsLeft - 8));
        bitsLeft -= 8;
        byteIndex++;
      }
    }
    return result;
  }

  // Prevent cloning
  @Override
  public Object clone() throws CloneNotSupportedException {
    throw new java.lang.CloneNotSupportedException();
  }

  public static class DecodingException extends Exception {
    public DecodingException(String message) {
      super(message);
    }
  }
}
