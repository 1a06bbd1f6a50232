/*
 * Converts bytes to and from hexadecimal text. A static block fills the uppercase and lowercase
 * digit alphabets and a decode table indexed by character code up to 'z', with -1 for every
 * non-hex character. Encoding always writes uppercase, two characters per byte, high nibble first.
 * Decoding accepts either case, takes a CharSequence or char[], can write into a caller buffer at
 * an offset, and raises a PhoenixException through ExceptionFactory for an odd length or a non-hex
 * character.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.TextFormat;

import java.util.Arrays;

/**
 * Hex encoder/decoder.
 */
public class HexCodec
{
    private HexCodec()
    {
        // static utility class
    }

	public static final char[] HEX_UPPER = new char[16];
	public static final char[] HEX_LOWER = new char[16];
	
	/**
	 * 123 entries cover codes 0 through 'z'; the decoders check for codes above 'z' before
	 * indexing.
	 */
	private static final int[] HEX_DECODE_TABLE = new int[123];

	static {
		Arrays.fill(HEX_DECODE_TABLE, -1);
		int hexOffsetUC= 0;
		int hexOffsetLC= 0;
		for (int i = '0'; i <= '9'; i++) {
			HEX_UPPER[hexOffsetUC++] = (char)i;		
			HEX_LOWER[hexOffsetLC++] = (char)i;	
			HEX_DECODE_TABLE[i] = i - '0';
		}
		for (int i = 'A'; i <= 'F'; i++) {
			HEX_UPPER[hexOffsetUC++] = (char)i;		
			HEX_DECODE_TABLE[i] = i - 'A' + 10;
		}
		for (int i = 'a'; i <= 'f'; i++) {
			HEX_LOWER[hexOffsetLC++] = (char)i;		
			HEX_DECODE_TABLE[i] = i - 'a' + 10;
		}
	}

	/**
	 * Gives the same result as the decode table but uses range checks, so it accepts any int and
	 * returns -1 for non-hex input.
	 */
	public static final int digitValue(int hexDigit)
	{
		if(hexDigit >= '0' && hexDigit <= '9')
			return hexDigit - '0';
		if(hexDigit >= 'A' && hexDigit <= 'F')
			return hexDigit - 'A' + 10;
		if(hexDigit >= 'a' && hexDigit <= 'f')
			return hexDigit - 'a' + 10;
		return -1;
	}

	/**
	 * Only the low 8 bits are used; for example 0x1AB gives "AB".
	 */
	public static final String toHexByte(final int value)
	{
		return String.valueOf (new char[] { HEX_UPPER[(value >> 4) & 0xf], HEX_UPPER[value & 0xf] });
	}

	/**
	 * Only the low 16 bits are used, written as four digits.
	 */
	public static final String toHexShort(final int value)
	{
		return String.valueOf (new char[] { HEX_UPPER[(value >> 12) & 0xf], HEX_UPPER[(value >> 8) & 0xf], 
										    HEX_UPPER[(value >> 4) & 0xf], HEX_UPPER[value & 0xf] });
	}

	public static final String toHexString(final byte[] bytes)
	{
        return new String(encodeToChars(bytes, 0, null, 0, bytes.length));
	}

	/**
	 * Encodes the first length() bytes of getBytes(), with the length narrowed to int.
	 */
	public static final String encodeBinary (final BinaryValue value)
    {
        return new String((encodeToChars(value.getBytes(), 0, null, 0, (int)value.length())));
    }

	/**
	 * A null target is allocated as length*2+targetPos, so output still starts at targetPos. A
	 * supplied target must hold targetPos+2*length chars. The mask strips sign extension, so byte
	 * -1 encodes as "FF".
	 */
	public static final char[] encodeToChars(final byte[] src, final int srcPos, char[] target, final int targetPos, final int length)
	{
        if (target == null) target = new char[length * 2 + targetPos];    // two chars per byte

        for (int pos = 0; pos < length; pos++)
        {
        	final int currentByte = src[pos + srcPos];
        	target[targetPos + 2 * pos] = HEX_UPPER[(currentByte >> 4) & 0xF];
        	target[targetPos + 2 * pos + 1] = HEX_UPPER[currentByte & 0xF];
        }
        return target;
    }

	public static final byte[] decodeHex(final CharSequence s)
	{
        return decodeToBytes(s, 0, null, 0, s.length());
	}

	/**
	 * The odd-length check runs before any byte is written. A bad character fails partway through,
	 * after earlier bytes are already stored. The reported position is the index after the bad
	 * character; for example "0G" reports 2.
	 */
	public static final byte[] decodeToBytes(final CharSequence src, final int srcPos, final byte[] target, final int targetPos, final int srcLength) throws PhoenixException
	{
		if (srcLength % 2 == 1)
        {
			throw ExceptionFactory.newException(9966, new Object []{Integer.valueOf (srcLength)});
		}
        byte [] output = (target) == null ? new byte[srcLength / 2 + targetPos] : target;
        int end = srcPos + srcLength;
        int pos = srcPos;
        int outPos = targetPos;
        while (pos < end)
        {
            final int nyb = src.charAt (pos++);
            // Codes above 'z' would index past the table, so they are mapped to -1 here. Lower
            // non-hex codes already hold -1 from the fill.
            final int nyb1 = ((nyb <= 'z') ? HEX_DECODE_TABLE[nyb] : -1);
            if (nyb1 == -1)
            {
                throw ExceptionFactory.newException(9967, new Object [] {
                    Integer.valueOf (pos), TextFormat.quoteChar ((char) nyb) });
            }
            final int nyb2 = src.charAt (pos++);
            final int nyb3 = ((nyb2 <= 'z') ? HEX_DECODE_TABLE[nyb2] : -1);
            if (nyb3 == -1)
            {
                throw ExceptionFactory.newException(9967, new Object [] {
                    Integer.valueOf (pos), TextFormat.quoteChar ((char) nyb2) });
            }

            // For example "a5" gives (10 << 4) | 5 = 0xA5, stored as byte -91.
            output[outPos++] = ((byte) ((nyb1 << 4) | nyb3));
        }
		return output;
	}

    /**
     * Same rules and error reporting as decodeToBytes, but reads from a char array.
     */
    public static final byte[] decodeCharsToBytes(final char[] src, final int srcPos, final byte[] target, final int targetPos, final int srcLength) throws PhoenixException
    {
        if (srcLength % 2 == 1)
        {
			throw ExceptionFactory.newException(9966, new Object []{Integer.valueOf (srcLength)});
		}
        byte [] output = (target) == null ? new byte[srcLength / 2 + targetPos] : target;
        int end = srcPos + srcLength;
        int pos = srcPos;
        int outPos = targetPos;
        while (pos < end)
        {
            final int nyb = src[pos++];
            final int nyb1 = ((nyb <= 'z') ? HEX_DECODE_TABLE[nyb] : -1);
            if (nyb1 == -1)
            {
                throw ExceptionFactory.newException(9967, new Object [] {
                    Integer.valueOf (pos), TextFormat.quoteChar ((char) nyb) });
            }
            final int nyb2 = src[pos++];
            final int nyb3 = ((nyb2 <= 'z') ? HEX_DECODE_TABLE[nyb2] : -1);
            if (nyb3 == -1)
            {
                throw ExceptionFactory.newException(9967, new Object [] {
                    Integer.valueOf (pos), TextFormat.quoteChar ((char) nyb2) });
            }

            output[outPos++] = ((byte) ((nyb1 << 4) | nyb3));
        }
		return output;
	}
}
