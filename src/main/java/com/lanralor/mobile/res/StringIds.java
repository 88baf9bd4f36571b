package com.lanralor.mobile.res;

/**
 * Every field is a compile-time constant copied into the classes that read it, so a changed value
 * needs those classes recompiled. All values are distinct, as switch case labels require, and lie
 * between 2131886082 and 2131886528. That places them above ViewIds and below StyleIds, so no
 * string id equals an id from the other classes here.
 */
public final class StringIds {
    /**
     * Values are grouped by suffix, not by letter. stringLowA–Z run from 2131886082 to 2131886197
     * and stringCapA–Z from 2131886202 to 2131886272. stringLowA0–Z0 run from 2131886276 to
     * 2131886396 and stringCapA0–Z0 from 2131886398 to 2131886485. stringLowA1–Q1 run from
     * 2131886486 to 2131886528.
     */
    public static final int stringLowA = 2131886082;
    public static final int stringLowA0 = 2131886276;
    /**
     * Suffix 1 exists only for stringLowA1 through stringLowQ1. stringLowR onward and every
     * stringCap letter have no suffix-1 field.
     */
    public static final int stringLowA1 = 2131886486;
    /**
     * stringLowB is 29 above stringLowA, while stringLowC is only 2 above stringLowB. A string id
     * cannot be reached from its neighbour by a fixed step.
     */
    public static final int stringLowB = 2131886111;
    public static final int stringLowB0 = 2131886277;
    public static final int stringLowB1 = 2131886487;
    public static final int stringLowC = 2131886113;
    public static final int stringLowC0 = 2131886278;
    public static final int stringLowC1 = 2131886488;
    /**
     * stringLowD is 15 above stringLowC, but stringLowE is just 1 above stringLowD.
     */
    public static final int stringLowD = 2131886128;
    public static final int stringLowD0 = 2131886281;
    public static final int stringLowD1 = 2131886490;
    /**
     * stringLowE0 (2131886347) jumps 66 above stringLowD0 (2131886281), the widest gap in the
     * suffix-0 band.
     */
    public static final int stringLowE = 2131886129;
    public static final int stringLowE0 = 2131886347;
    public static final int stringLowE1 = 2131886491;
    public static final int stringLowF = 2131886131;
    public static final int stringLowF0 = 2131886348;
    public static final int stringLowF1 = 2131886499;
    public static final int stringLowG = 2131886132;
    public static final int stringLowG0 = 2131886350;
    public static final int stringLowG1 = 2131886501;
    public static final int stringLowH = 2131886133;
    public static final int stringLowH0 = 2131886351;
    public static final int stringLowH1 = 2131886504;
    public static final int stringLowI = 2131886134;
    public static final int stringLowI0 = 2131886352;
    public static final int stringLowI1 = 2131886517;
    public static final int stringLowJ = 2131886135;
    public static final int stringLowJ0 = 2131886353;
    public static final int stringLowJ1 = 2131886518;
    public static final int stringLowK = 2131886136;
    public static final int stringLowK0 = 2131886355;
    public static final int stringLowK1 = 2131886520;
    public static final int stringLowL = 2131886137;
    public static final int stringLowL0 = 2131886356;
    public static final int stringLowL1 = 2131886521;
    public static final int stringLowM = 2131886138;
    public static final int stringLowM0 = 2131886357;
    public static final int stringLowM1 = 2131886522;
    public static final int stringLowN = 2131886139;
    public static final int stringLowN0 = 2131886358;
    public static final int stringLowN1 = 2131886524;
    public static final int stringLowO = 2131886140;
    public static final int stringLowO0 = 2131886362;
    public static final int stringLowO1 = 2131886525;
    public static final int stringLowP = 2131886141;
    public static final int stringLowP0 = 2131886363;
    public static final int stringLowP1 = 2131886526;
    public static final int stringLowQ = 2131886142;
    public static final int stringLowQ0 = 2131886364;
    public static final int stringLowQ1 = 2131886528;
    /**
     * stringLowR is the last letter with a suffix-1 partner missing; from here through stringLowZ
     * only the base and suffix-0 fields exist.
     */
    public static final int stringLowR = 2131886143;
    public static final int stringLowR0 = 2131886365;
    public static final int stringLowS = 2131886157;
    public static final int stringLowS0 = 2131886366;
    public static final int stringLowT = 2131886162;
    public static final int stringLowT0 = 2131886379;
    public static final int stringLowU = 2131886163;
    public static final int stringLowU0 = 2131886380;
    public static final int stringLowV = 2131886164;
    public static final int stringLowV0 = 2131886383;
    public static final int stringLowW = 2131886188;
    public static final int stringLowW0 = 2131886384;
    public static final int stringLowX = 2131886192;
    public static final int stringLowX0 = 2131886385;
    public static final int stringLowY = 2131886195;
    public static final int stringLowY0 = 2131886391;
    public static final int stringLowZ = 2131886197;
    public static final int stringLowZ0 = 2131886396;
    /**
     * stringCapA (2131886202) starts above stringLowZ (2131886197), so every stringCap base value
     * is higher than every stringLow base value.
     */
    public static final int stringCapA = 2131886202;
    public static final int stringCapA0 = 2131886398;
    public static final int stringCapB = 2131886203;
    public static final int stringCapB0 = 2131886399;
    public static final int stringCapC = 2131886208;
    public static final int stringCapC0 = 2131886400;
    public static final int stringCapD = 2131886209;
    public static final int stringCapD0 = 2131886401;
    public static final int stringCapE = 2131886210;
    public static final int stringCapE0 = 2131886402;
    public static final int stringCapF = 2131886213;
    public static final int stringCapF0 = 2131886408;
    public static final int stringCapG = 2131886217;
    public static final int stringCapG0 = 2131886409;
    public static final int stringCapH = 2131886224;
    public static final int stringCapH0 = 2131886412;
    public static final int stringCapI = 2131886225;
    public static final int stringCapI0 = 2131886415;
    public static final int stringCapJ = 2131886226;
    public static final int stringCapJ0 = 2131886416;
    public static final int stringCapK = 2131886231;
    public static final int stringCapK0 = 2131886422;
    public static final int stringCapL = 2131886237;
    public static final int stringCapL0 = 2131886423;
    public static final int stringCapM = 2131886238;
    public static final int stringCapM0 = 2131886425;
    public static final int stringCapN = 2131886239;
    /**
     * stringCapN0 (2131886458) is 33 above stringCapM0, another uneven gap within a band.
     */
    public static final int stringCapN0 = 2131886458;
    public static final int stringCapO = 2131886244;
    public static final int stringCapO0 = 2131886459;
    public static final int stringCapP = 2131886245;
    public static final int stringCapP0 = 2131886460;
    public static final int stringCapQ = 2131886246;
    public static final int stringCapQ0 = 2131886461;
    public static final int stringCapR = 2131886247;
    public static final int stringCapR0 = 2131886462;
    public static final int stringCapS = 2131886248;
    public static final int stringCapS0 = 2131886463;
    public static final int stringCapT = 2131886249;
    public static final int stringCapT0 = 2131886464;
    public static final int stringCapU = 2131886255;
    public static final int stringCapU0 = 2131886479;
    public static final int stringCapV = 2131886256;
    public static final int stringCapV0 = 2131886480;
    public static final int stringCapW = 2131886263;
    public static final int stringCapW0 = 2131886481;
    public static final int stringCapX = 2131886267;
    public static final int stringCapX0 = 2131886483;
    public static final int stringCapY = 2131886271;
    public static final int stringCapY0 = 2131886484;
    public static final int stringCapZ = 2131886272;
    public static final int stringCapZ0 = 2131886485;
}
