/*
 * Declares the message codes this package uses, every integer from 10400 to 10502 as a named
 * constant whose value equals its suffix. The class adds no methods of its own and relies on
 * BaseLocalMessages for anything beyond these numbers.
 */
package com.zalmeto.aperturedatastudio.jdbc.oracle;

import com.zalmeto.aperturedatastudio.jdbc.oracle.base.BaseLocalMessages;

/**
 * The 103 codes form one unbroken run, so a new code fits at 10503 unless a number is reused; each
 * name is only its number and says nothing about the condition it reports.
 */
public class OracleLocalMessages extends BaseLocalMessages {

	/**
	 * These are compile-time constants, so Java inlines the values into every class that uses
	 * them; changing a value means recompiling all callers, or they keep the old number.
	 */
	public static final int ERROR_10400 = 10400;

	public static final int ERROR_10401 = 10401;

	public static final int ERROR_10402 = 10402;

	public static final int ERROR_10403 = 10403;

	public static final int ERROR_10404 = 10404;

	public static final int ERROR_10405 = 10405;

	public static final int ERROR_10406 = 10406;

	public static final int ERROR_10407 = 10407;

	public static final int ERROR_10408 = 10408;

	public static final int ERROR_10409 = 10409;

	public static final int ERROR_10410 = 10410;

	public static final int ERROR_10411 = 10411;

	public static final int ERROR_10412 = 10412;

	public static final int ERROR_10413 = 10413;

	public static final int ERROR_10414 = 10414;

	public static final int ERROR_10415 = 10415;

	public static final int ERROR_10416 = 10416;

	public static final int ERROR_10417 = 10417;

	public static final int ERROR_10418 = 10418;

	public static final int ERROR_10419 = 10419;

	public static final int ERROR_10420 = 10420;

	public static final int ERROR_10421 = 10421;

	public static final int ERROR_10422 = 10422;

	public static final int ERROR_10423 = 10423;

	public static final int ERROR_10424 = 10424;

	public static final int ERROR_10425 = 10425;

	public static final int ERROR_10426 = 10426;

	public static final int ERROR_10427 = 10427;

	public static final int ERROR_10428 = 10428;

	public static final int ERROR_10429 = 10429;

	public static final int ERROR_10430 = 10430;

	public static final int ERROR_10431 = 10431;

	public static final int ERROR_10432 = 10432;

	public static final int ERROR_10433 = 10433;

	public static final int ERROR_10434 = 10434;

	public static final int ERROR_10435 = 10435;

	public static final int ERROR_10436 = 10436;

	public static final int ERROR_10437 = 10437;

	public static final int ERROR_10438 = 10438;

	public static final int ERROR_10439 = 10439;

	public static final int ERROR_10440 = 10440;

	public static final int ERROR_10441 = 10441;

	public static final int ERROR_10442 = 10442;

	public static final int ERROR_10443 = 10443;

	public static final int ERROR_10444 = 10444;

	public static final int ERROR_10445 = 10445;

	public static final int ERROR_10446 = 10446;

	public static final int ERROR_10447 = 10447;

	public static final int ERROR_10448 = 10448;

	public static final int ERROR_10449 = 10449;

	public static final int ERROR_10450 = 10450;

	public static final int ERROR_10451 = 10451;

	public static final int ERROR_10452 = 10452;

	public static final int ERROR_10453 = 10453;

	public static final int ERROR_10454 = 10454;

	public static final int ERROR_10455 = 10455;

	public static final int ERROR_10456 = 10456;

	public static final int ERROR_10457 = 10457;

	public static final int ERROR_10458 = 10458;

	public static final int ERROR_10459 = 10459;

	public static final int ERROR_10460 = 10460;

	public static final int ERROR_10461 = 10461;

	public static final int ERROR_10462 = 10462;

	public static final int ERROR_10463 = 10463;

	public static final int ERROR_10464 = 10464;

	public static final int ERROR_10465 = 10465;

	public static final int ERROR_10466 = 10466;

	public static final int ERROR_10467 = 10467;

	public static final int ERROR_10468 = 10468;

	public static final int ERROR_10469 = 10469;

	public static final int ERROR_10470 = 10470;

	public static final int ERROR_10471 = 10471;

	public static final int ERROR_10472 = 10472;

	public static final int ERROR_10473 = 10473;

	public static final int ERROR_10474 = 10474;

	public static final int ERROR_10475 = 10475;

	public static final int ERROR_10476 = 10476;

	public static final int ERROR_10477 = 10477;

	public static final int ERROR_10478 = 10478;

	public static final int ERROR_10479 = 10479;

	public static final int ERROR_10480 = 10480;

	public static final int ERROR_10481 = 10481;

	public static final int ERROR_10482 = 10482;

	public static final int ERROR_10483 = 10483;

	public static final int ERROR_10484 = 10484;

	public static final int ERROR_10485 = 10485;

	public static final int ERROR_10486 = 10486;

	public static final int ERROR_10487 = 10487;

	public static final int ERROR_10488 = 10488;

	public static final int ERROR_10489 = 10489;

	public static final int ERROR_10490 = 10490;

	public static final int ERROR_10491 = 10491;

	public static final int ERROR_10492 = 10492;

	public static final int ERROR_10493 = 10493;

	public static final int ERROR_10494 = 10494;

	public static final int ERROR_10495 = 10495;

	public static final int ERROR_10496 = 10496;

	public static final int ERROR_10497 = 10497;

	public static final int ERROR_10498 = 10498;

	public static final int ERROR_10499 = 10499;

	public static final int ERROR_10500 = 10500;

	public static final int ERROR_10501 = 10501;

	/**
	 * Last code in the run; a caller that checks whether a number belongs to this set by range
	 * needs the upper bound moved when codes are added after this one.
	 */
	public static final int ERROR_10502 = 10502;

}
