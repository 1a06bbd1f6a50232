/*
 * Gathers numeric error codes as named int constants and joins them to the codes inherited from
 * ErrorCodes and ErrorAPI, so any class implementing or referring to this interface sees all three
 * sets. As interface fields they are implicitly public static final compile-time constants.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io;

import com.ddtek.portal.api.ErrorAPI;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.ErrorCodes;

/**
 * Error codes used by the Phoenix API.
 */
public interface ErrorCodeRegistry extends ErrorCodes, ErrorAPI {

    /**
     * Compile-time constants are copied into each class that uses them, so after changing a value,
     * recompile every caller or it keeps the old number.
     */
    public static final int errorCode9024 = 9024;

    public static final int errorCode9027 = 9027;

    public static final int errorCode9037 = 9037;

    /**
     * Each name is errorCode followed by its own value; renumbering one without renaming it leaves
     * a misleading name.
     */
    public static final int errorCode9038 = 9038;

    public static final int errorCode9046 = 9046;

    public static final int errorCode9054 = 9054;

    public static final int errorCode9055 = 9055;

    /**
     * A field declared here hides a same-named field from ErrorCodes or ErrorAPI, while a name
     * found in both parents but not here is ambiguous by simple name and fails to compile.
     */
    public static final int errorCode9073 = 9073;

    public static final int errorCode9077 = 9077;

    public static final int errorCode9082 = 9082;

    public static final int errorCode9083 = 9083;

    public static final int errorCode9084 = 9084;

    public static final int errorCode9086 = 9086;

    public static final int errorCode9087 = 9087;

    public static final int errorCode9088 = 9088;

    public static final int errorCode9089 = 9089;

    public static final int errorCode9091 = 9091;

    public static final int errorCode9092 = 9092;

    public static final int errorCode9093 = 9093;

    public static final int errorCode9094 = 9094;

    /**
     * Numbers skip whole ranges, such as everything between 9094 and 9108, so a free code cannot
     * be inferred from its neighbours; check the parent interfaces before reusing a number.
     */
    public static final int errorCode9108 = 9108;

    public static final int errorCode9109 = 9109;

    public static final int errorCode9110 = 9110;

    public static final int errorCode9111 = 9111;

    public static final int errorCode9112 = 9112;

    public static final int errorCode9127 = 9127;

    public static final int errorCode9128 = 9128;

    public static final int errorCode9130 = 9130;

    public static final int errorCode9132 = 9132;

    public static final int errorCode9134 = 9134;

    public static final int errorCode9140 = 9140;

    public static final int errorCode9141 = 9141;

    public static final int errorCode9151 = 9151;

    public static final int errorCode9178 = 9178;

    public static final int errorCode9179 = 9179;

    public static final int errorCode9224 = 9224;

    /**
     * 9258 through 9283 form an unbroken run of 26 codes.
     */
    public static final int errorCode9258 = 9258;

    public static final int errorCode9259 = 9259;

    public static final int errorCode9260 = 9260;

    public static final int errorCode9261 = 9261;

    public static final int errorCode9262 = 9262;

    public static final int errorCode9263 = 9263;

    public static final int errorCode9264 = 9264;

    public static final int errorCode9265 = 9265;

    public static final int errorCode9266 = 9266;

    public static final int errorCode9267 = 9267;

    public static final int errorCode9268 = 9268;

    public static final int errorCode9269 = 9269;

    public static final int errorCode9270 = 9270;

    public static final int errorCode9271 = 9271;

    public static final int errorCode9272 = 9272;

    public static final int errorCode9273 = 9273;

    public static final int errorCode9274 = 9274;

    public static final int errorCode9275 = 9275;

    public static final int errorCode9276 = 9276;

    public static final int errorCode9277 = 9277;

    public static final int errorCode9278 = 9278;

    public static final int errorCode9279 = 9279;

    public static final int errorCode9280 = 9280;

    public static final int errorCode9281 = 9281;

    public static final int errorCode9282 = 9282;

    public static final int errorCode9283 = 9283;

    /**
     * 9504 through 9550 run without a break, 47 codes in all; the next constant is 9552, so no
     * constant here holds 9551.
     */
    public static final int errorCode9504 = 9504;

    public static final int errorCode9505 = 9505;

    public static final int errorCode9506 = 9506;

    public static final int errorCode9507 = 9507;

    public static final int errorCode9508 = 9508;

    public static final int errorCode9509 = 9509;

    public static final int errorCode9510 = 9510;

    public static final int errorCode9511 = 9511;

    public static final int errorCode9512 = 9512;

    public static final int errorCode9513 = 9513;

    public static final int errorCode9514 = 9514;

    public static final int errorCode9515 = 9515;

    public static final int errorCode9516 = 9516;

    public static final int errorCode9517 = 9517;

    public static final int errorCode9518 = 9518;

    public static final int errorCode9519 = 9519;

    public static final int errorCode9520 = 9520;

    public static final int errorCode9521 = 9521;

    public static final int errorCode9522 = 9522;

    public static final int errorCode9523 = 9523;

    public static final int errorCode9524 = 9524;

    public static final int errorCode9525 = 9525;

    public static final int errorCode9526 = 9526;

    public static final int errorCode9527 = 9527;

    public static final int errorCode9528 = 9528;

    public static final int errorCode9529 = 9529;

    public static final int errorCode9530 = 9530;

    public static final int errorCode9531 = 9531;

    public static final int errorCode9532 = 9532;

    public static final int errorCode9533 = 9533;

    public static final int errorCode9534 = 9534;

    public static final int errorCode9535 = 9535;

    public static final int errorCode9536 = 9536;

    public static final int errorCode9537 = 9537;

    public static final int errorCode9538 = 9538;

    public static final int errorCode9539 = 9539;

    public static final int errorCode9540 = 9540;

    public static final int errorCode9541 = 9541;

    public static final int errorCode9542 = 9542;

    public static final int errorCode9543 = 9543;

    public static final int errorCode9544 = 9544;

    public static final int errorCode9545 = 9545;

    public static final int errorCode9546 = 9546;

    public static final int errorCode9547 = 9547;

    public static final int errorCode9548 = 9548;

    public static final int errorCode9549 = 9549;

    public static final int errorCode9550 = 9550;

    public static final int errorCode9552 = 9552;

    public static final int errorCode9553 = 9553;

    public static final int errorCode9554 = 9554;

    public static final int errorCode9555 = 9555;

    /**
     * 9561 follows 9555, so 9556 to 9560 have no constant here.
     */
    public static final int errorCode9561 = 9561;

    public static final int errorCode9564 = 9564;

    public static final int errorCode9565 = 9565;

    /**
     * 9600 is the highest value in this interface.
     */
    public static final int errorCode9600 = 9600;

    /**
     * From here the order breaks: 5581, 5592, 5599, 5564, 6620 and 423 follow the 9xxx block
     * unsorted, so a search for the smallest code must check every constant, not just the ends.
     */
    public static final int errorCode5581 = 5581;

    public static final int errorCode5592 = 5592;

    public static final int errorCode5599 = 5599;

    public static final int errorCode5564 = 5564;

    public static final int errorCode6620 = 6620;

    /**
     * 423 is the only value here below 5000.
     */
    public static final int errorCode423 = 423;

}
