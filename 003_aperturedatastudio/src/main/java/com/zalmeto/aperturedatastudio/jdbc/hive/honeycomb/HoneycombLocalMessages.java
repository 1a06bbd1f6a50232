/*
 * Defines numeric message identifiers for this driver layer, extending the base message class with
 * its own constants. Each constant is a plain int whose value equals the number in its name, so
 * together they form one unbroken block from 7000 to 7023.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseLocalMessages;

public class HoneycombLocalMessages extends BaseLocalMessages
{
    /**
     * Twenty-four identifiers, 7000 through 7023 with no gaps, each value repeating the digits of
     * its name.
     */
    public static final int MESSAGE_7000 = 7000;
    public static final int MESSAGE_7001 = 7001;
    public static final int MESSAGE_7002 = 7002;
    public static final int MESSAGE_7003 = 7003;
    public static final int MESSAGE_7004 = 7004;
    public static final int MESSAGE_7005 = 7005;
    public static final int MESSAGE_7006 = 7006;
    public static final int MESSAGE_7007 = 7007;
    public static final int MESSAGE_7008 = 7008;
    public static final int MESSAGE_7009 = 7009;
    public static final int MESSAGE_7010 = 7010;
    public static final int MESSAGE_7011 = 7011;
    public static final int MESSAGE_7012 = 7012;
    public static final int MESSAGE_7013 = 7013;
    public static final int MESSAGE_7014 = 7014;
    public static final int MESSAGE_7015 = 7015;
    public static final int MESSAGE_7016 = 7016;
    public static final int MESSAGE_7017 = 7017;
    public static final int MESSAGE_7018 = 7018;
    public static final int MESSAGE_7019 = 7019;
    public static final int MESSAGE_7020 = 7020;
    public static final int MESSAGE_7021 = 7021;
    public static final int MESSAGE_7022 = 7022;
    public static final int MESSAGE_7023 = 7023;
}
