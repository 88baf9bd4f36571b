/*
 * Holds two blocks of public int constants: literal values under the viewCap and viewLow names,
 * and aliases that copy R.id entries under those entries' own names. Nothing here runs logic, and
 * the class has no state besides these constants, which other code reads directly as ViewIds.name.
 * The literal block declares 316 fields whose values are all distinct and, sorted, run from
 * 2131361867 to 2131362791. Each alias takes its value from R at compile time or at class
 * initialization, depending on how R declares the field.
 */
package com.lanralor.mobile.res;

/**
 * Final, so no subclass can add or hide constants; every member is static, so callers never need
 * an instance.
 */
public final class ViewIds {
    /**
     * Every literal field is a static final int with a constant initializer, which makes it a
     * constant variable. javac copies the number into each class that reads it, so a changed value
     * reaches those classes only after they are recompiled. The field can also serve as a switch
     * case label or an annotation element.
     */
    public static final int viewCapA = 2131361941;
    public static final int viewCapA0 = 2131362110;
    public static final int viewCapA1 = 2131362262;
    public static final int viewCapA2 = 2131362412;
    public static final int viewCapA3 = 2131362551;
    public static final int viewCapA4 = 2131362737;
    /**
     * Within each letter's group the values rise with the suffix. For example, viewCapB is
     * 2131361942, viewCapB0 2131362111, viewCapB1 2131362264, viewCapB2 2131362413, viewCapB3
     * 2131362552 and viewCapB4 2131362738. Every viewCap and viewLow group follows the same
     * pattern.
     */
    public static final int viewCapB = 2131361942;
    public static final int viewCapB0 = 2131362111;
    public static final int viewCapB1 = 2131362264;
    public static final int viewCapB2 = 2131362413;
    public static final int viewCapB3 = 2131362552;
    public static final int viewCapB4 = 2131362738;
    public static final int viewCapC = 2131361943;
    public static final int viewCapC0 = 2131362112;
    public static final int viewCapC1 = 2131362265;
    public static final int viewCapC2 = 2131362414;
    public static final int viewCapC3 = 2131362553;
    public static final int viewCapC4 = 2131362747;
    /**
     * Neighbouring letters are not always one apart: viewCapC is 2131361943 but viewCapD is
     * 2131361945. No value here can be computed from another by adding a fixed step, so read each
     * field by name.
     */
    public static final int viewCapD = 2131361945;
    public static final int viewCapD0 = 2131362113;
    public static final int viewCapD1 = 2131362266;
    public static final int viewCapD2 = 2131362415;
    public static final int viewCapD3 = 2131362560;
    public static final int viewCapD4 = 2131362748;
    public static final int viewCapE = 2131361948;
    public static final int viewCapE0 = 2131362114;
    public static final int viewCapE1 = 2131362267;
    public static final int viewCapE2 = 2131362416;
    public static final int viewCapE3 = 2131362561;
    public static final int viewCapE4 = 2131362753;
    public static final int viewCapF = 2131361949;
    /**
     * viewCapF0, at 2131362116, is two above viewCapE0 at 2131362114. Gaps grow larger elsewhere,
     * such as 2131362134 for viewCapM0 against 2131362156 for viewCapN0.
     */
    public static final int viewCapF0 = 2131362116;
    public static final int viewCapF1 = 2131362269;
    public static final int viewCapF2 = 2131362418;
    public static final int viewCapF3 = 2131362562;
    public static final int viewCapF4 = 2131362755;
    public static final int viewCapG = 2131361950;
    public static final int viewCapG0 = 2131362117;
    public static final int viewCapG1 = 2131362274;
    public static final int viewCapG2 = 2131362419;
    public static final int viewCapG3 = 2131362563;
    public static final int viewCapG4 = 2131362757;
    public static final int viewCapH = 2131361953;
    public static final int viewCapH0 = 2131362119;
    public static final int viewCapH1 = 2131362275;
    public static final int viewCapH2 = 2131362422;
    public static final int viewCapH3 = 2131362564;
    public static final int viewCapH4 = 2131362758;
    /**
     * The viewCap block holds 156 fields, six per letter from viewCapA to viewCapZ: one unsuffixed
     * field and one each for suffixes 0 through 4.
     */
    public static final int viewCapI = 2131361954;
    public static final int viewCapI0 = 2131362120;
    public static final int viewCapI1 = 2131362276;
    public static final int viewCapI2 = 2131362423;
    public static final int viewCapI3 = 2131362566;
    public static final int viewCapI4 = 2131362759;
    /**
     * viewCapJ, at 2131361964, lies ten above viewCapI at 2131361954. That is the widest step
     * between adjacent unsuffixed viewCap values.
     */
    public static final int viewCapJ = 2131361964;
    public static final int viewCapJ0 = 2131362121;
    public static final int viewCapJ1 = 2131362277;
    public static final int viewCapJ2 = 2131362424;
    public static final int viewCapJ3 = 2131362569;
    public static final int viewCapJ4 = 2131362760;
    public static final int viewCapK = 2131361966;
    public static final int viewCapK0 = 2131362123;
    public static final int viewCapK1 = 2131362278;
    public static final int viewCapK2 = 2131362427;
    public static final int viewCapK3 = 2131362570;
    public static final int viewCapK4 = 2131362761;
    public static final int viewCapL = 2131361967;
    public static final int viewCapL0 = 2131362129;
    public static final int viewCapL1 = 2131362279;
    public static final int viewCapL2 = 2131362428;
    public static final int viewCapL3 = 2131362572;
    public static final int viewCapL4 = 2131362762;
    public static final int viewCapM = 2131361968;
    public static final int viewCapM0 = 2131362134;
    public static final int viewCapM1 = 2131362282;
    public static final int viewCapM2 = 2131362432;
    public static final int viewCapM3 = 2131362573;
    public static final int viewCapM4 = 2131362763;
    public static final int viewCapN = 2131361970;
    public static final int viewCapN0 = 2131362156;
    public static final int viewCapN1 = 2131362285;
    public static final int viewCapN2 = 2131362433;
    /**
     * viewCapN3 stands 29 above viewCapM3, going from 2131362573 to 2131362602, so the suffix-3
     * series is sparse here too.
     */
    public static final int viewCapN3 = 2131362602;
    public static final int viewCapN4 = 2131362765;
    public static final int viewCapO = 2131361971;
    public static final int viewCapO0 = 2131362162;
    public static final int viewCapO1 = 2131362288;
    public static final int viewCapO2 = 2131362434;
    public static final int viewCapO3 = 2131362603;
    public static final int viewCapO4 = 2131362767;
    public static final int viewCapP = 2131361972;
    public static final int viewCapP0 = 2131362163;
    public static final int viewCapP1 = 2131362290;
    /**
     * viewCapP2, at 2131362442, lies eight above viewCapO2 at 2131362434, while viewCapQ2 and
     * viewCapR2 then follow at steps of one.
     */
    public static final int viewCapP2 = 2131362442;
    public static final int viewCapP3 = 2131362613;
    public static final int viewCapP4 = 2131362769;
    public static final int viewCapQ = 2131361973;
    public static final int viewCapQ0 = 2131362168;
    public static final int viewCapQ1 = 2131362291;
    public static final int viewCapQ2 = 2131362443;
    public static final int viewCapQ3 = 2131362616;
    public static final int viewCapQ4 = 2131362770;
    public static final int viewCapR = 2131361974;
    public static final int viewCapR0 = 2131362169;
    public static final int viewCapR1 = 2131362292;
    public static final int viewCapR2 = 2131362444;
    public static final int viewCapR3 = 2131362617;
    public static final int viewCapR4 = 2131362771;
    public static final int viewCapS = 2131361975;
    public static final int viewCapS0 = 2131362173;
    /**
     * viewCapS1, at 2131362318, is 26 above viewCapR1's 2131362292. The series still rises, which
     * keeps every value unique.
     */
    public static final int viewCapS1 = 2131362318;
    public static final int viewCapS2 = 2131362449;
    public static final int viewCapS3 = 2131362627;
    public static final int viewCapS4 = 2131362772;
    public static final int viewCapT = 2131361981;
    public static final int viewCapT0 = 2131362177;
    public static final int viewCapT1 = 2131362319;
    public static final int viewCapT2 = 2131362450;
    public static final int viewCapT3 = 2131362628;
    public static final int viewCapT4 = 2131362773;
    public static final int viewCapU = 2131361984;
    public static final int viewCapU0 = 2131362183;
    public static final int viewCapU1 = 2131362320;
    public static final int viewCapU2 = 2131362457;
    public static final int viewCapU3 = 2131362632;
    public static final int viewCapU4 = 2131362774;
    public static final int viewCapV = 2131361985;
    public static final int viewCapV0 = 2131362188;
    public static final int viewCapV1 = 2131362321;
    public static final int viewCapV2 = 2131362466;
    public static final int viewCapV3 = 2131362634;
    public static final int viewCapV4 = 2131362775;
    /**
     * All values in this class are positive and below Integer.MAX_VALUE, 2147483647. The largest,
     * 2131362791, leaves a margin of 16120856.
     */
    public static final int viewCapW = 2131361987;
    public static final int viewCapW0 = 2131362190;
    public static final int viewCapW1 = 2131362322;
    public static final int viewCapW2 = 2131362467;
    public static final int viewCapW3 = 2131362635;
    public static final int viewCapW4 = 2131362776;
    public static final int viewCapX = 2131361995;
    /**
     * viewCapX0, at 2131362202, is twelve above viewCapW0 at 2131362190. viewCapY0 and viewCapZ0
     * follow at 2131362205 and 2131362207.
     */
    public static final int viewCapX0 = 2131362202;
    public static final int viewCapX1 = 2131362323;
    public static final int viewCapX2 = 2131362468;
    public static final int viewCapX3 = 2131362637;
    public static final int viewCapX4 = 2131362777;
    public static final int viewCapY = 2131361996;
    public static final int viewCapY0 = 2131362205;
    public static final int viewCapY1 = 2131362325;
    public static final int viewCapY2 = 2131362470;
    public static final int viewCapY3 = 2131362639;
    public static final int viewCapY4 = 2131362778;
    /**
     * The viewCapZ group closes the viewCap block. viewCapZ4, at 2131362781, is the largest
     * viewCap value, yet viewLowA5 through viewLowD5, declared below, still exceed it.
     */
    public static final int viewCapZ = 2131361997;
    public static final int viewCapZ0 = 2131362207;
    public static final int viewCapZ1 = 2131362326;
    public static final int viewCapZ2 = 2131362471;
    public static final int viewCapZ3 = 2131362640;
    public static final int viewCapZ4 = 2131362781;
    /**
     * The viewLow block is declared after the viewCap block but starts lower. viewLowA, at
     * 2131361867, is the smallest value in the class and 74 below viewCapA at 2131361941, so
     * declaration order says nothing about numeric order.
     */
    public static final int viewLowA = 2131361867;
    /**
     * viewLowA0, at 2131361998, is one above viewCapZ at 2131361997. All unsuffixed fields,
     * viewLow first and then viewCap, sit below all suffix-0 fields.
     */
    public static final int viewLowA0 = 2131361998;
    public static final int viewLowA1 = 2131362208;
    public static final int viewLowA2 = 2131362333;
    public static final int viewLowA3 = 2131362473;
    public static final int viewLowA4 = 2131362643;
    /**
     * Only viewLowA through viewLowD carry a suffix-5 field, four in all. viewLowA5, at
     * 2131362782, is the first value above every suffix-4 field, the last of which is viewCapZ4 at
     * 2131362781.
     */
    public static final int viewLowA5 = 2131362782;
    public static final int viewLowB = 2131361868;
    public static final int viewLowB0 = 2131362004;
    public static final int viewLowB1 = 2131362213;
    public static final int viewLowB2 = 2131362334;
    public static final int viewLowB3 = 2131362474;
    public static final int viewLowB4 = 2131362646;
    /**
     * viewLowB5, at 2131362788, is six above viewLowA5, so the suffix-5 series has gaps like the
     * others.
     */
    public static final int viewLowB5 = 2131362788;
    public static final int viewLowC = 2131361869;
    public static final int viewLowC0 = 2131362010;
    public static final int viewLowC1 = 2131362214;
    public static final int viewLowC2 = 2131362335;
    public static final int viewLowC3 = 2131362475;
    public static final int viewLowC4 = 2131362661;
    public static final int viewLowC5 = 2131362790;
    public static final int viewLowD = 2131361871;
    public static final int viewLowD0 = 2131362013;
    public static final int viewLowD1 = 2131362215;
    public static final int viewLowD2 = 2131362336;
    public static final int viewLowD3 = 2131362476;
    public static final int viewLowD4 = 2131362670;
    /**
     * viewLowD5, at 2131362791, is the largest value in the class and the last of the suffix-5
     * fields.
     */
    public static final int viewLowD5 = 2131362791;
    /**
     * The viewLowE group stops at viewLowE4 with no suffix-5 field, as do all later viewLow
     * groups. Each group from viewLowE onward therefore has six fields and the first four have
     * seven, giving 160 viewLow fields.
     */
    public static final int viewLowE = 2131361872;
    public static final int viewLowE0 = 2131362015;
    public static final int viewLowE1 = 2131362217;
    public static final int viewLowE2 = 2131362337;
    public static final int viewLowE3 = 2131362481;
    public static final int viewLowE4 = 2131362671;
    public static final int viewLowF = 2131361873;
    public static final int viewLowF0 = 2131362016;
    public static final int viewLowF1 = 2131362220;
    public static final int viewLowF2 = 2131362338;
    public static final int viewLowF3 = 2131362483;
    public static final int viewLowF4 = 2131362688;
    public static final int viewLowG = 2131361875;
    /**
     * viewLowG0, at 2131362026, is ten above viewLowF0 at 2131362016. viewLowH0 and viewLowI0 then
     * follow at steps of one.
     */
    public static final int viewLowG0 = 2131362026;
    public static final int viewLowG1 = 2131362222;
    public static final int viewLowG2 = 2131362339;
    public static final int viewLowG3 = 2131362484;
    public static final int viewLowG4 = 2131362689;
    public static final int viewLowH = 2131361876;
    public static final int viewLowH0 = 2131362027;
    public static final int viewLowH1 = 2131362223;
    public static final int viewLowH2 = 2131362340;
    public static final int viewLowH3 = 2131362488;
    public static final int viewLowH4 = 2131362694;
    public static final int viewLowI = 2131361877;
    public static final int viewLowI0 = 2131362028;
    public static final int viewLowI1 = 2131362224;
    public static final int viewLowI2 = 2131362341;
    public static final int viewLowI3 = 2131362489;
    /**
     * viewLowI4, at 2131362697, is eleven below viewLowJ4 at 2131362708.
     */
    public static final int viewLowI4 = 2131362697;
    public static final int viewLowJ = 2131361879;
    public static final int viewLowJ0 = 2131362032;
    public static final int viewLowJ1 = 2131362225;
    public static final int viewLowJ2 = 2131362342;
    public static final int viewLowJ3 = 2131362490;
    public static final int viewLowJ4 = 2131362708;
    public static final int viewLowK = 2131361886;
    public static final int viewLowK0 = 2131362060;
    public static final int viewLowK1 = 2131362232;
    public static final int viewLowK2 = 2131362343;
    public static final int viewLowK3 = 2131362494;
    public static final int viewLowK4 = 2131362709;
    /**
     * viewLowL, at 2131361897, is eleven above viewLowK at 2131361886, and viewLowN, at
     * 2131361907, is nine above viewLowM at 2131361898.
     */
    public static final int viewLowL = 2131361897;
    public static final int viewLowL0 = 2131362061;
    public static final int viewLowL1 = 2131362235;
    /**
     * viewLowA2 to viewLowK2 run at steps of one, from 2131362333 to 2131362343. The series then
     * jumps eleven to viewLowL2 at 2131362354 and 26 to viewLowM2 at 2131362380.
     */
    public static final int viewLowL2 = 2131362354;
    public static final int viewLowL3 = 2131362497;
    public static final int viewLowL4 = 2131362710;
    public static final int viewLowM = 2131361898;
    public static final int viewLowM0 = 2131362071;
    public static final int viewLowM1 = 2131362236;
    public static final int viewLowM2 = 2131362380;
    public static final int viewLowM3 = 2131362498;
    public static final int viewLowM4 = 2131362711;
    public static final int viewLowN = 2131361907;
    public static final int viewLowN0 = 2131362072;
    public static final int viewLowN1 = 2131362237;
    public static final int viewLowN2 = 2131362381;
    public static final int viewLowN3 = 2131362500;
    public static final int viewLowN4 = 2131362712;
    public static final int viewLowO = 2131361909;
    public static final int viewLowO0 = 2131362073;
    public static final int viewLowO1 = 2131362238;
    public static final int viewLowO2 = 2131362382;
    public static final int viewLowO3 = 2131362501;
    public static final int viewLowO4 = 2131362720;
    public static final int viewLowP = 2131361910;
    public static final int viewLowP0 = 2131362075;
    public static final int viewLowP1 = 2131362246;
    public static final int viewLowP2 = 2131362383;
    public static final int viewLowP3 = 2131362502;
    public static final int viewLowP4 = 2131362722;
    public static final int viewLowQ = 2131361911;
    public static final int viewLowQ0 = 2131362076;
    public static final int viewLowQ1 = 2131362248;
    public static final int viewLowQ2 = 2131362384;
    public static final int viewLowQ3 = 2131362504;
    public static final int viewLowQ4 = 2131362723;
    public static final int viewLowR = 2131361912;
    public static final int viewLowR0 = 2131362077;
    public static final int viewLowR1 = 2131362250;
    public static final int viewLowR2 = 2131362385;
    public static final int viewLowR3 = 2131362507;
    public static final int viewLowR4 = 2131362724;
    public static final int viewLowS = 2131361913;
    public static final int viewLowS0 = 2131362078;
    public static final int viewLowS1 = 2131362251;
    public static final int viewLowS2 = 2131362394;
    public static final int viewLowS3 = 2131362509;
    public static final int viewLowS4 = 2131362726;
    public static final int viewLowT = 2131361929;
    /**
     * viewLowT0, at 2131362097, is 19 above viewLowS0's 2131362078.
     */
    public static final int viewLowT0 = 2131362097;
    public static final int viewLowT1 = 2131362252;
    public static final int viewLowT2 = 2131362403;
    public static final int viewLowT3 = 2131362512;
    public static final int viewLowT4 = 2131362727;
    public static final int viewLowU = 2131361930;
    public static final int viewLowU0 = 2131362099;
    public static final int viewLowU1 = 2131362253;
    public static final int viewLowU2 = 2131362404;
    public static final int viewLowU3 = 2131362514;
    public static final int viewLowU4 = 2131362729;
    public static final int viewLowV = 2131361934;
    public static final int viewLowV0 = 2131362100;
    public static final int viewLowV1 = 2131362254;
    public static final int viewLowV2 = 2131362405;
    public static final int viewLowV3 = 2131362515;
    public static final int viewLowV4 = 2131362732;
    public static final int viewLowW = 2131361935;
    public static final int viewLowW0 = 2131362101;
    public static final int viewLowW1 = 2131362257;
    public static final int viewLowW2 = 2131362406;
    public static final int viewLowW3 = 2131362516;
    public static final int viewLowW4 = 2131362733;
    public static final int viewLowX = 2131361936;
    public static final int viewLowX0 = 2131362103;
    public static final int viewLowX1 = 2131362259;
    public static final int viewLowX2 = 2131362409;
    /**
     * viewLowX3, at 2131362527, is eleven above viewLowW3 at 2131362516.
     */
    public static final int viewLowX3 = 2131362527;
    public static final int viewLowX4 = 2131362734;
    public static final int viewLowY = 2131361937;
    public static final int viewLowY0 = 2131362108;
    public static final int viewLowY1 = 2131362260;
    public static final int viewLowY2 = 2131362410;
    public static final int viewLowY3 = 2131362529;
    public static final int viewLowY4 = 2131362735;
    public static final int viewLowZ = 2131361938;
    public static final int viewLowZ0 = 2131362109;
    public static final int viewLowZ1 = 2131362261;
    /**
     * viewLowZ2, at 2131362411, sits one below viewCapA2 at 2131362412, and viewCapZ2, at
     * 2131362471, sits two below viewLowA3 at 2131362473. Within a suffix the viewLow fields come
     * first, and each suffix tops the one before it.
     */
    public static final int viewLowZ2 = 2131362411;
    public static final int viewLowZ3 = 2131362533;
    /**
     * viewLowZ4, at 2131362736, is one below viewCapA4 at 2131362737. The matching step is also
     * one for suffixes 0, 1 and 2, but it is 18 for suffix 3, from viewLowZ3 at 2131362533 to
     * viewCapA3 at 2131362551.
     */
    public static final int viewLowZ4 = 2131362736;

    // Named ids, each equal to its resource's id in the linked R class.
    public static final int action_close = R.id.action_close;
    /**
     * Each alias below repeats the exact name of its R.id entry, underscores and digits included,
     * so a search for the R name also finds the alias. The aliases run in code-point order of
     * their names, which puts an uppercase letter, then an underscore, ahead of lowercase letters,
     * as with fragmentContainer before fragment_container.
     */
    public static final int addLineButton = R.id.addLineButton;
    /**
     * Whether an alias is a compile-time constant depends on R. If R.id declares constant
     * variables, the value is copied in when this class compiles; otherwise it is read from R when
     * ViewIds initializes.
     */
    public static final int addNoteButton = R.id.addNoteButton;
    public static final int addWorkOrderButton = R.id.addWorkOrderButton;
    public static final int address = R.id.address;
    /**
     * address, address1 and address2 alias three separate R.id entries. The digit is part of each
     * entry's name, so address1 is not derived from address.
     */
    public static final int address1 = R.id.address1;
    public static final int address2 = R.id.address2;
    public static final int app_version = R.id.app_version;
    public static final int attachmentNotesFilter = R.id.attachmentNotesFilter;
    public static final int badgeList = R.id.badgeList;
    public static final int badgeListContainer = R.id.badgeListContainer;
    public static final int brandingLogo = R.id.brandingLogo;
    /**
     * The btn_ aliases keep the snake case of their R entries while neighbours such as
     * checkinButton use camel case. checkinButton and btn_checkin name different R entries.
     */
    public static final int btn_checkin = R.id.btn_checkin;
    public static final int btn_join_meeting = R.id.btn_join_meeting;
    public static final int btn_mark_complete = R.id.btn_mark_complete;
    public static final int btn_open_lines = R.id.btn_open_lines;
    public static final int btn_open_notes = R.id.btn_open_notes;
    public static final int btn_service = R.id.btn_service;
    public static final int cameraFrame = R.id.cameraFrame;
    public static final int cancelButton = R.id.cancelButton;
    public static final int captureModeToggle = R.id.captureModeToggle;
    public static final int checkinButton = R.id.checkinButton;
    public static final int city = R.id.city;
    public static final int clearCustomerButton = R.id.clearCustomerButton;
    public static final int clear_surveys_button = R.id.clear_surveys_button;
    public static final int clientCode = R.id.clientCode;
    public static final int commentInput = R.id.commentInput;
    public static final int completeCheckBox = R.id.completeCheckBox;
    public static final int configInfoFragment = R.id.configInfoFragment;
    /**
     * connectionStatus, fieldStatus, icon_status, locationStatus, statusText, uploadStatus,
     * upload_status and wo_status are eight separate R.id entries. Pick the one whose R name
     * matches the element wanted.
     */
    public static final int connectionStatus = R.id.connectionStatus;
    public static final int contactContainer = R.id.contactContainer;
    public static final int costInput = R.id.costInput;
    public static final int customerLayout = R.id.customerLayout;
    public static final int customerListView = R.id.customerListView;
    public static final int customerName = R.id.customerName;
    public static final int customersButton = R.id.customersButton;
    public static final int deleteButton = R.id.deleteButton;
    public static final int descriptionInput = R.id.descriptionInput;
    public static final int detailsText = R.id.detailsText;
    public static final int detailsToggle = R.id.detailsToggle;
    public static final int device_nickname = R.id.device_nickname;
    public static final int device_nickname_label = R.id.device_nickname_label;
    public static final int device_uid = R.id.device_uid;
    public static final int downloadItem = R.id.downloadItem;
    public static final int drawerLayout = R.id.drawerLayout;
    public static final int dueDate = R.id.dueDate;
    public static final int dueSoonEmpty = R.id.dueSoonEmpty;
    public static final int dueSoonFragment = R.id.dueSoonFragment;
    public static final int emailEditText = R.id.emailEditText;
    public static final int endCallButton = R.id.endCallButton;
    public static final int exposureSpinner = R.id.exposureSpinner;
    public static final int fieldStatus = R.id.fieldStatus;
    public static final int filterItem = R.id.filterItem;
    public static final int forgotPinButton = R.id.forgotPinButton;
    /**
     * fragmentContainer and fragment_container differ only in naming style, yet they alias two
     * distinct R.id entries, so swapping one for the other points at a different id.
     */
    public static final int fragmentContainer = R.id.fragmentContainer;
    public static final int fragment_container = R.id.fragment_container;
    public static final int generateNumberButton = R.id.generateNumberButton;
    public static final int greetingText = R.id.greetingText;
    public static final int groupArrow = R.id.groupArrow;
    public static final int groupTitle = R.id.groupTitle;
    public static final int guestPanel = R.id.guestPanel;
    public static final int hideComplete = R.id.hideComplete;
    public static final int home_button = R.id.home_button;
    public static final int icon_status = R.id.icon_status;
    public static final int importPhotos = R.id.importPhotos;
    public static final int infoToggleButton = R.id.infoToggleButton;
    public static final int instructions = R.id.instructions;
    public static final int instructions_label = R.id.instructions_label;
    public static final int intervalSpinner = R.id.intervalSpinner;
    public static final int inviteButton = R.id.inviteButton;
    public static final int itemCost = R.id.itemCost;
    public static final int itemList = R.id.itemList;
    public static final int itemName = R.id.itemName;
    public static final int itemPrice = R.id.itemPrice;
    public static final int itemsButton = R.id.itemsButton;
    public static final int lbl_distance = R.id.lbl_distance;
    public static final int lbl_show_instructions = R.id.lbl_show_instructions;
    public static final int lineTotal = R.id.lineTotal;
    public static final int locateButton = R.id.locateButton;
    public static final int locationInfoTable = R.id.locationInfoTable;
    public static final int locationSettingsButton = R.id.locationSettingsButton;
    public static final int locationStatus = R.id.locationStatus;
    /**
     * The location_ aliases are separate from locationInfoTable, locationSettingsButton and
     * locationStatus above them. The underscore sorts after uppercase letters, which is why this
     * run follows locationStatus.
     */
    public static final int location_accuracy = R.id.location_accuracy;
    public static final int location_distance = R.id.location_distance;
    public static final int location_gps_status = R.id.location_gps_status;
    public static final int location_message = R.id.location_message;
    public static final int location_network_status = R.id.location_network_status;
    public static final int location_passive_status = R.id.location_passive_status;
    public static final int logoutButton = R.id.logoutButton;
    public static final int meetingDate = R.id.meetingDate;
    public static final int meetingDay = R.id.meetingDay;
    public static final int meetingDescription = R.id.meetingDescription;
    public static final int meetingEndTime = R.id.meetingEndTime;
    public static final int meetingStartTime = R.id.meetingStartTime;
    public static final int meetingTitle = R.id.meetingTitle;
    public static final int menuButton = R.id.menuButton;
    /**
     * The six menu_view_ aliases follow menuButton because the underscore sorts after the
     * uppercase B; menuButton is a separate entry.
     */
    public static final int menu_view_camera = R.id.menu_view_camera;
    public static final int menu_view_complete = R.id.menu_view_complete;
    public static final int menu_view_config = R.id.menu_view_config;
    public static final int menu_view_delete = R.id.menu_view_delete;
    public static final int menu_view_map = R.id.menu_view_map;
    public static final int menu_view_uploads = R.id.menu_view_uploads;
    public static final int micButton = R.id.micButton;
    public static final int navHeaderEmail = R.id.navHeaderEmail;
    public static final int navMeetings = R.id.navMeetings;
    public static final int navSettings = R.id.navSettings;
    public static final int navSupport = R.id.navSupport;
    public static final int navUploads = R.id.navUploads;
    /**
     * navigationView follows navUploads because uppercase U sorts before lowercase i.
     */
    public static final int navigationView = R.id.navigationView;
    public static final int newWorkOrderButton = R.id.newWorkOrderButton;
    public static final int noRecentPhotosText = R.id.noRecentPhotosText;
    public static final int noRecentlyViewedText = R.id.noRecentlyViewedText;
    public static final int noteCc = R.id.noteCc;
    public static final int noteMessage = R.id.noteMessage;
    public static final int notePager = R.id.notePager;
    public static final int noteType = R.id.noteType;
    public static final int noteVisibility = R.id.noteVisibility;
    /**
     * noteVisibility precedes notesText because uppercase V sorts before lowercase s.
     * notes_lines_label and notes_row come after notesText because the underscore sorts after
     * uppercase T.
     */
    public static final int notesText = R.id.notesText;
    public static final int notes_lines_label = R.id.notes_lines_label;
    public static final int notes_row = R.id.notes_row;
    public static final int open_site_button = R.id.open_site_button;
    public static final int optionIcon = R.id.optionIcon;
    public static final int optionName = R.id.optionName;
    public static final int optionSwitch = R.id.optionSwitch;
    public static final int optionValue = R.id.optionValue;
    public static final int overlay = R.id.overlay;
    public static final int pager = R.id.pager;
    public static final int phoneEditText = R.id.phoneEditText;
    public static final int photoCount = R.id.photoCount;
    public static final int photoDetails = R.id.photoDetails;
    public static final int photoEditView = R.id.photoEditView;
    public static final int photoEditorFragment = R.id.photoEditorFragment;
    public static final int photoView = R.id.photoView;
    public static final int pictureNotes = R.id.pictureNotes;
    /**
     * pinDigit1 to pinDigit4 are four independent R.id entries. Nothing in this class groups them
     * as an array, so code that walks them has to name each alias.
     */
    public static final int pinDigit1 = R.id.pinDigit1;
    public static final int pinDigit2 = R.id.pinDigit2;
    public static final int pinDigit3 = R.id.pinDigit3;
    public static final int pinDigit4 = R.id.pinDigit4;
    public static final int preferencesContainer = R.id.preferencesContainer;
    public static final int previewBackground = R.id.previewBackground;
    public static final int priceInput = R.id.priceInput;
    public static final int priceLabel = R.id.priceLabel;
    public static final int progressBar = R.id.progressBar;
    public static final int projectNotesFilter = R.id.projectNotesFilter;
    public static final int propertyNotesFilter = R.id.propertyNotesFilter;
    public static final int propertyPhoto = R.id.propertyPhoto;
    public static final int quantityInput = R.id.quantityInput;
    public static final int questionContainer = R.id.questionContainer;
    public static final int recentPhotosFragment = R.id.recentPhotosFragment;
    public static final int recentPhotosList = R.id.recentPhotosList;
    public static final int recentlyViewedEmpty = R.id.recentlyViewedEmpty;
    public static final int recentlyViewedFragment = R.id.recentlyViewedFragment;
    public static final int recentlyViewedList = R.id.recentlyViewedList;
    public static final int recordIcon = R.id.recordIcon;
    public static final int recordProgress = R.id.recordProgress;
    public static final int reviewAccept = R.id.reviewAccept;
    public static final int reviewControls = R.id.reviewControls;
    public static final int reviewDiscard = R.id.reviewDiscard;
    public static final int reviewImage = R.id.reviewImage;
    public static final int reviewRetake = R.id.reviewRetake;
    public static final int saveButton = R.id.saveButton;
    public static final int saveFilterItem = R.id.saveFilterItem;
    public static final int scroll_wrap = R.id.scroll_wrap;
    public static final int search = R.id.search;
    public static final int searchText = R.id.searchText;
    public static final int seekBar = R.id.seekBar;
    public static final int sendRequestItem = R.id.sendRequestItem;
    public static final int server_url = R.id.server_url;
    public static final int serviceIcon = R.id.serviceIcon;
    public static final int serviceInstructions = R.id.serviceInstructions;
    public static final int serviceName = R.id.serviceName;
    public static final int services = R.id.services;
    public static final int services_label = R.id.services_label;
    public static final int shareButton = R.id.shareButton;
    public static final int shutter = R.id.shutter;
    public static final int startButton = R.id.startButton;
    public static final int startDate = R.id.startDate;
    public static final int startPreview = R.id.startPreview;
    public static final int state = R.id.state;
    public static final int statusText = R.id.statusText;
    /**
     * status_web_view, webView and workOrderDetailWebView are three separate entries.
     */
    public static final int status_web_view = R.id.status_web_view;
    public static final int supportRequestEditText = R.id.supportRequestEditText;
    public static final int support_request_button = R.id.support_request_button;
    public static final int surfaceView = R.id.surfaceView;
    public static final int surveyTemplateId = R.id.surveyTemplateId;
    public static final int swipeRefresh = R.id.swipeRefresh;
    public static final int switchCamera = R.id.switchCamera;
    public static final int syncButton = R.id.syncButton;
    public static final int tab_layout = R.id.tab_layout;
    public static final int text_customer = R.id.text_customer;
    public static final int text_due_date = R.id.text_due_date;
    public static final int text_new_counter = R.id.text_new_counter;
    public static final int thumbnail = R.id.thumbnail;
    public static final int timerText = R.id.timerText;
    public static final int toolbar = R.id.toolbar;
    public static final int toolbarTitle = R.id.toolbarTitle;
    public static final int unreadNotesFilter = R.id.unreadNotesFilter;
    public static final int updatedNotice = R.id.updatedNotice;
    public static final int uploadBanner = R.id.uploadBanner;
    public static final int uploadBannerText = R.id.uploadBannerText;
    public static final int uploadCountBadge = R.id.uploadCountBadge;
    public static final int uploadDescription = R.id.uploadDescription;
    public static final int uploadStatus = R.id.uploadStatus;
    public static final int uploadSwitch = R.id.uploadSwitch;
    public static final int uploadThumbnail = R.id.uploadThumbnail;
    public static final int upload_status = R.id.upload_status;
    public static final int videoButton = R.id.videoButton;
    public static final int videoView = R.id.videoView;
    public static final int viewAllPhotosButton = R.id.viewAllPhotosButton;
    public static final int viewAllWorkOrdersButton = R.id.viewAllWorkOrdersButton;
    public static final int viewPager = R.id.viewPager;
    public static final int webView = R.id.webView;
    public static final int webViewContainer = R.id.webViewContainer;
    /**
     * The wo_ aliases come before the workOrder ones because the underscore sorts below lowercase
     * r. wo_number and workOrderNumber, like wo_address and workOrderAddress, name different R.id
     * entries.
     */
    public static final int wo_address = R.id.wo_address;
    public static final int wo_details = R.id.wo_details;
    public static final int wo_details_label = R.id.wo_details_label;
    public static final int wo_info = R.id.wo_info;
    public static final int wo_number = R.id.wo_number;
    public static final int wo_status = R.id.wo_status;
    public static final int workOrderAddress = R.id.workOrderAddress;
    public static final int workOrderDetailWebView = R.id.workOrderDetailWebView;
    public static final int workOrderGroup = R.id.workOrderGroup;
    public static final int workOrderInfo = R.id.workOrderInfo;
    public static final int workOrderInfoLayout = R.id.workOrderInfoLayout;
    public static final int workOrderItem = R.id.workOrderItem;
    public static final int workOrderLabel = R.id.workOrderLabel;
    public static final int workOrderList = R.id.workOrderList;
    public static final int workOrderMapFragment = R.id.workOrderMapFragment;
    public static final int workOrderNumber = R.id.workOrderNumber;
    public static final int workOrderNumberLayout = R.id.workOrderNumberLayout;
    public static final int workOrderPhoto = R.id.workOrderPhoto;
    public static final int workOrderPrefix = R.id.workOrderPrefix;
    public static final int workTypeSpinner = R.id.workTypeSpinner;
    public static final int zip = R.id.zip;
    public static final int zoomBar = R.id.zoomBar;
    /**
     * zoomButton is the last alias; a new alias goes at the position its name takes in the same
     * code-point order.
     */
    public static final int zoomButton = R.id.zoomButton;
}
