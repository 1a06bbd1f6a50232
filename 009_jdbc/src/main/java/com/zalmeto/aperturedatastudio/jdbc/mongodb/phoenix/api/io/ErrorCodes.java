/*
 * Gathers numeric error codes as constants whose values equal the numbers in their names, on top
 * of those inherited from SqlErrorCodes and ErrorAPI. Classes that implement or import this
 * interface refer to each code by name, and its fields are implicitly public, static and final.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io;

import com.ddtek.portal.api.ErrorAPI;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.SqlErrorCodes;

/**
 * Error codes
 *
 */
public interface ErrorCodes extends SqlErrorCodes, ErrorAPI {
    /**
     * As compile-time constants these values are copied into every class that uses them, so
     * changing one takes effect only after those classes are recompiled.
     */
    int ERROR_9024 = 9024;
    int ERROR_9027 = 9027;
    int ERROR_9037 = 9037;
    int ERROR_9038 = 9038;
    int ERROR_9046 = 9046;
    int ERROR_9054 = 9054;
    int ERROR_9055 = 9055;
    int ERROR_9073 = 9073;
    int ERROR_9077 = 9077;
    int ERROR_9082 = 9082;
    int ERROR_9083 = 9083;
    int ERROR_9084 = 9084;
    int ERROR_9086 = 9086;
    int ERROR_9087 = 9087;
    int ERROR_9088 = 9088;
    int ERROR_9089 = 9089;
    int ERROR_9091 = 9091;
    int ERROR_9092 = 9092;
    int ERROR_9093 = 9093;
    int ERROR_9094 = 9094;

    /**
     * Blank lines split the codes into numeric runs but mean nothing to the compiler; the sequence
     * has gaps, and a missing number may already be declared in a superinterface.
     */
    int ERROR_9108 = 9108;
    int ERROR_9109 = 9109;
    int ERROR_9110 = 9110;

    int ERROR_9111 = 9111;
    int ERROR_9112 = 9112;
    int ERROR_9127 = 9127;
    int ERROR_9128 = 9128;
    int ERROR_9130 = 9130;
    int ERROR_9132 = 9132;
    int ERROR_9134 = 9134;
    int ERROR_9140 = 9140;
    int ERROR_9141 = 9141;
    int ERROR_9151 = 9151;

    int ERROR_9178 = 9178;
    int ERROR_9179 = 9179;

    int ERROR_9224 = 9224;

    int ERROR_9258 = 9258;
    int ERROR_9259 = 9259;
    int ERROR_9260 = 9260;
    int ERROR_9261 = 9261;
    int ERROR_9262 = 9262;
    int ERROR_9263 = 9263;
    int ERROR_9264 = 9264;

    int ERROR_9265 = 9265;
    int ERROR_9266 = 9266;
    int ERROR_9267 = 9267;
    int ERROR_9268 = 9268;
    int ERROR_9269 = 9269;
    int ERROR_9270 = 9270;
    int ERROR_9271 = 9271;
    int ERROR_9272 = 9272;
    int ERROR_9273 = 9273;
    int ERROR_9274 = 9274;
    int ERROR_9275 = 9275;
    int ERROR_9276 = 9276;
    int ERROR_9277 = 9277;
    int ERROR_9278 = 9278;
    int ERROR_9279 = 9279;
    int ERROR_9280 = 9280;
    int ERROR_9281 = 9281;
    int ERROR_9282 = 9282;
    int ERROR_9283 = 9283;

    /**
     * Before adding a constant, check SqlErrorCodes and ErrorAPI too: a name redeclared here hides
     * the inherited one, and a name declared in both superinterfaces but not here makes an
     * unqualified reference ambiguous.
     */
    int ERROR_9504 = 9504;
    int ERROR_9505 = 9505;
    int ERROR_9506 = 9506;
    int ERROR_9507 = 9507;
    int ERROR_9508 = 9508;
    int ERROR_9509 = 9509;

    int ERROR_9510 = 9510;
    int ERROR_9511 = 9511;
    int ERROR_9512 = 9512;
    int ERROR_9513 = 9513;
    int ERROR_9514 = 9514;
    int ERROR_9515 = 9515;
    int ERROR_9516 = 9516;
    int ERROR_9517 = 9517;
    int ERROR_9518 = 9518;
    int ERROR_9519 = 9519;
    int ERROR_9520 = 9520;
    int ERROR_9521 = 9521;
    int ERROR_9522 = 9522;
    int ERROR_9523 = 9523;
    int ERROR_9524 = 9524;
    int ERROR_9525 = 9525;
    int ERROR_9526 = 9526;
    int ERROR_9527 = 9527;
    int ERROR_9528 = 9528;
    int ERROR_9529 = 9529;
    int ERROR_9530 = 9530;
    int ERROR_9531 = 9531;
    int ERROR_9532 = 9532;
    int ERROR_9533 = 9533;
    int ERROR_9534 = 9534;
    int ERROR_9535 = 9535;

    int ERROR_9536 = 9536;
    int ERROR_9537 = 9537;
    int ERROR_9538 = 9538;
    int ERROR_9539 = 9539;

    int ERROR_9540 = 9540;
    int ERROR_9541 = 9541;
    int ERROR_9542 = 9542;
    int ERROR_9543 = 9543;
    int ERROR_9544 = 9544;

    int ERROR_9545 = 9545;
    int ERROR_9546 = 9546;
    int ERROR_9547 = 9547;
    int ERROR_9548 = 9548;

    int ERROR_9549 = 9549;
    int ERROR_9550 = 9550;

    int ERROR_9552 = 9552;
    int ERROR_9553 = 9553;
    int ERROR_9554 = 9554;
    int ERROR_9555 = 9555;

    int ERROR_9561 = 9561;
    int ERROR_9564 = 9564;
    int ERROR_9565 = 9565;

    int ERROR_9600 = 9600;

    /**
     * These lower codes come after the 9000 range, so the list is not sorted and a search by name
     * is needed to spot duplicates.
     */
    int ERROR_5581 = 5581;
    int ERROR_5592 = 5592;
    int ERROR_5599 = 5599;

    int ERROR_5564 = 5564;

    int ERROR_6620 = 6620;
    int ERROR_423 = 423;
}
