/*
 * Converts UUIDs between java.util.UUID, 16-byte big-endian arrays, hex strings with or without
 * dashes, and Base64 text. Parsing is lenient and collects hex digits through HexCodec.digitValue,
 * while isUuid strictly matches the dashed 8-4-4-4-12 form. Formatting writes uppercase digits.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Conversions between UUIDs and their byte and string forms.
 */
public class UuidUtil
{
    private UuidUtil()
    {
        // static utility class
    }

    /**
     * Takes the first 32 hex digits and skips any other character, with the first 16 forming the
     * most significant long. Short input is padded with zero nibbles, which also ends the loop.
     * For example "ab" gives upper 0xAB00000000000000 and lower 0.
     */
    public static UUID parseUuid(final String uuidStr)
    {
        long upper = 0;
        long lower = 0;

        int s = uuidStr.length();
        int i = 0;
        int nibbles = 0;

        // non-hex characters are skipped; missing digits are taken as zero
        while (nibbles < 32)
        {
            final int nibble = i < s ? HexCodec.digitValue(uuidStr.charAt(i)) : 0;

            if (nibble > -1)
            {
                if (nibbles < 16)
                    upper = (upper << 4) | nibble;
                else
                    lower = (lower << 4) | nibble;
                nibbles++;
            }
            i++;
        }
        return new UUID(upper, lower);
    }

    /**
     * Needs at least 16 bytes. Bytes 0 to 7 form the most significant long in big-endian order,
     * and & 0xffL stops negative bytes from sign-extending.
     */
    public static UUID fromBytes (byte[] uuidBytes)
    {
        return new UUID (((uuidBytes[0] & 0xffL) << 56) | ((uuidBytes[1] & 0xffL) << 48) | ((uuidBytes[2] & 0xffL) << 40) | ((uuidBytes[3] & 0xffL) << 32) | 
                         ((uuidBytes[4] & 0xffL) << 24) | ((uuidBytes[5] & 0xffL) << 16) | ((uuidBytes[6] & 0xffL) <<  8) |  (uuidBytes[7] & 0xffL),
                         ((uuidBytes[8] & 0xffL) << 56) | ((uuidBytes[9] & 0xffL) << 48) | ((uuidBytes[10] & 0xffL) << 40) | ((uuidBytes[11] & 0xffL) << 32) | 
                         ((uuidBytes[12] & 0xffL) << 24) | ((uuidBytes[13] & 0xffL) << 16) | ((uuidBytes[14] & 0xffL) <<  8) |  (uuidBytes[15] & 0xffL));
    }

    /**
     * Writes 36 characters, putting dashes before bytes 4, 6, 8 and 10 to get the 8-4-4-4-12
     * layout. Shorter arrays are padded with zero bytes, and bytes past 16 are ignored.
     */
    public static String toUuidString(final byte[] value)
    {
    	if (value == null) {
    		return null;
    	}
    	final char[] data = new char[36];
    	int write = 0;
    	int read = 0;
    	while((write < data.length)) {
    		if( read == 4 || read == 6 || read == 8 || read == 10) {
    			data[write++] = '-';
    		}
    		byte b = read >= value.length ? 0 : value[read];
    		read++;
    		data[write++] = (HexCodec.HEX_UPPER[(b & 0xf0) >> 4]);
    		data[write++] = (HexCodec.HEX_UPPER[b & 0x0f]);
    	}
    	return new String(data);
    }

    private static final Pattern UUID_PATTERN = Pattern.compile("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}");

    public static boolean isUuid(final CharSequence charSequence)
    {
        if (charSequence == null) return false;
        return UUID_PATTERN.matcher(charSequence).matches();
    }

    /**
     * Produces 32 uppercase digits with no dashes, filled from the right four bits at a time. The
     * sign-extending shift does no harm because only 16 nibbles are read from each long.
     */
    public static String toHexString(final UUID uuid)
    {
    	long mask = 0x0F;
        long msb = uuid.getMostSignificantBits();
        long lsb = uuid.getLeastSignificantBits();

        final char[] chars = new char[32];
        for(int i=0;i<16;++i) {
           chars[15-i] = ("0123456789ABCDEF".charAt((int)(msb & mask)));
           chars[(15-i)+16] = ("0123456789ABCDEF".charAt((int)(lsb & mask)));
           msb >>= 4;
           lsb >>= 4;
        }
        return new String(chars);
    }

    /**
     * Inverse of fromBytes: the most significant long becomes bytes 0 to 7 in big-endian order,
     * starting from the low byte at index 7.
     */
    public static byte[] toBytes(final UUID uuid)
    {
    	final long high = uuid.getMostSignificantBits();
    	final long low = uuid.getLeastSignificantBits();
    	long hl = high;
    	long ll = low;
    	final byte[] bytes = new byte[16];
    	for (int i = 0; i < 8; ++i) {
    		bytes[7 - i] = (byte)hl;
    		bytes[15 - i] = (byte)ll;
    		hl >>= 8;
    		ll >>= 8;
    	}
    	return bytes;
    }

    public static String toEncodedString(final UUID uuid)
    {
        return Base64Codec.encode(toBytes(uuid));
    }
}
