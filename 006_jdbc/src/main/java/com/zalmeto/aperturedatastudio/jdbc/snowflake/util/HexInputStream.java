package com.zalmeto.aperturedatastudio.jdbc.snowflake.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Yields two ASCII bytes per source byte, high nibble first, in upper case: source byte 0xA5 reads
 * as 'A' then '5'.
 */
public class HexInputStream extends InputStream {
	
	private static String footprint = "$Revision$";

    /*
        InputStream to represent a stream of ASCII bytes, where the original
        stream consisted of binary bytes, however the bytes in this stream are
        the hexadecimal values from the original stream.
    */

    InputStream source;

    private int currentByte, nibbleIndex;
    private final String hexDigits = "0123456789ABCDEF";

    /**
     * Construct a new stream to convert bytes in this stream from binary to 
     * hexadecimal, returning the hexadecimal characters of each byte.
     * @param source the stream of binary bytes
     */
    public HexInputStream(InputStream source){
        this.source = source;
        currentByte = 0;
        nibbleIndex = 0;
    }
    /**
     * Returns -1 at the end of the source stream.
     */
    @Override
    public int read() throws IOException {
        int result = -1; //-1 is EOF.
        int nibble = 0;

        //Get the contents from the source stream if needed.
        if((nibbleIndex == 0) && (currentByte != -1)){
            currentByte = source.read();
        }

        if(currentByte != -1){
            //Offer up each nibble as a byte.
            //Swap to the next nibble to be consumed.
            if(nibbleIndex == 0){
                // InputStream.read returns 0..255 for data, so the shift gives 0..15 without
                // masking.
                nibble = currentByte >> 4; //High nibble
                nibbleIndex=1;
            } else {
                nibble = currentByte & 0x0F; //Low nibble
                nibbleIndex=0;
            }

            //Convert to hex ASCII english
            result = hexDigits.charAt(nibble); //return the (hex) character as a byte
        }

        return (result);    
    }    
}
