/*
 * Declares thirty-nine message code constants in a subclass of CloudLocalMessages, 10200 through
 * 10238, each equal to the number in its name.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.CloudLocalMessages;

public class MongoDBLocalMessages extends CloudLocalMessages
{
    /**
     * Each field is a public static final int initialised with a literal, so the compiler copies
     * the number into every class that reads it. A changed value here reaches those classes only
     * after they are recompiled, and until then they keep using the old number.
     */
    public static final int errorCode10200 = 10200;

    public static final int errorCode10201 = 10201;

    public static final int errorCode10202 = 10202;
   
    public static final int errorCode10203 = 10203;
    
    public static final int errorCode10204 = 10204;
    
    public static final int errorCode10205 = 10205;

    public static final int errorCode10206 = 10206;

    public static final int errorCode10207 = 10207;

    public static final int errorCode10208 = 10208;

    public static final int errorCode10209 = 10209;
    
    public static final int errorCode10210 = 10210;
    
    public static final int errorCode10211 = 10211;
    
    public static final int errorCode10212 = 10212;
    
    public static final int errorCode10213 = 10213;
    
    public static final int errorCode10214 = 10214;
    
    public static final int errorCode10215 = 10215;
    
    public static final int errorCode10216 = 10216;
    
    public static final int errorCode10217 = 10217;
    
    public static final int errorCode10218 = 10218;
    
    /**
     * The values form one unbroken run, one apart with no repeats, so no two constants here share
     * a code.
     */
    public static final int errorCode10219 = 10219;
    
    public static final int errorCode10220 = 10220;
    
    public static final int errorCode10221 = 10221;
    
    public static final int errorCode10222 = 10222;
    
    public static final int errorCode10223 = 10223;
    
    public static final int errorCode10224 = 10224;
    
    public static final int errorCode10225 = 10225;
    
    public static final int errorCode10226 = 10226;
    
    public static final int errorCode10227 = 10227;
    
    public static final int errorCode10228 = 10228;
    
    public static final int errorCode10229 = 10229;
    
    public static final int errorCode10230 = 10230;
    
    public static final int errorCode10231 = 10231;
    
    public static final int errorCode10232 = 10232; 

    public static final int errorCode10233 = 10233;
    
    public static final int errorCode10234 = 10234;
       
    public static final int errorCode10235 = 10235;
    
    public static final int errorCode10236 = 10236;
    
    public static final int errorCode10237 = 10237;
    
    /**
     * Highest code in this class; the run ends here at 10238.
     */
    public static final int errorCode10238 = 10238;

}
