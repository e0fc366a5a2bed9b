/*
 * Fixed-size big-endian array of 32-bit words used to build an integer by repeated
 * multiply-and-add before converting it to BigInteger.
 */
package app.numparse;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

class MutableBigInteger {
	final private int[] words;
    /**
     * Index of the most significant word in use; it equals wordCount while the value is zero.
     */
    private int start; 
    final private int wordCount;
	
	public MutableBigInteger(long numBits) {
		if (numBits <= 0 || numBits >= 0x7FFFFFFF) {
			throw new IllegalArgumentException("numBits" + "=" + numBits);
		}

		// The shift binds after the addition, so 100 bits gives ((163 >>> 6) + 1) << 1 = 6 words.
		this.wordCount = ((int)((numBits + 63) >>> 6)) + 1 << 1;
		this.words = new int[this.wordCount];
		this.start = this.wordCount;
	}
	
	 private int getWord(int index) {
	        return words[index];
	    }

	    private void setWord(int index, int word) {
	        words[index] = word;
	    }
	    
	    /**
	     * Adds value as unsigned from the lowest word, carrying upward until no carry is left.
	     */
	    public void addInt(int value) {
	        if (value == 0)
	            return;
	        long lValue = value & LONG_TO_INT_MASK;
	        int idx = wordCount - 1;
	        while (lValue != 0) {
	            lValue += getWord(idx) & LONG_TO_INT_MASK;
	            setWord(idx, (int) lValue);
	            lValue >>>= 32;
	            idx--;
	        }

	        start = Math.min(start, idx + 1);
	    }
	    
	    /**
	     * Computes value × m + a word by word from the low end. A final carry opens one new top
	     * word.
	     */
	    public void multiplyAddInt(int m, int a) {
	        long mVal = m & LONG_TO_INT_MASK;
	        long addVal = a;
	        int idx = wordCount - 1;
	        while (idx >= start) {
	            long product = (getWord(idx) & LONG_TO_INT_MASK) * mVal + addVal;
	            setWord(idx, (int) product);
	            addVal = product >>> 32;
	            idx--;
	        }

	        if (addVal != 0) {
	            setWord(idx, (int) addVal);
	            start = idx;
	        }
	    }
	    
	    private static final long LONG_TO_INT_MASK = 0xffffffffL;
	    
	    /**
	     * Words are laid out big-endian, matching what BigInteger's byte constructor expects.
	     */
	    public BigInteger toBigInteger() {
	    	byte[] bytes = new byte[this.words.length << 2];
	        IntBuffer intBuf =  ByteBuffer.wrap(bytes).asIntBuffer();
	        for (int x = 0; x < this.words.length; ++x) {
	            intBuf.put(x, this.words[x]);
	        }
	        return new BigInteger(bytes);
	    }
}
