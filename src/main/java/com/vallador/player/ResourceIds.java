/*
 * Supplies integer ids as public static int fields, sorted into nested final classes that act only
 * as namespaces; there are no methods and no logic. In every group that has both kinds, fields set
 * from numeric literals come first and fields copied from R follow, and several copied fields
 * share one R field under different names. Callers read a field directly, such as
 * ResourceIds.ColorIds.accent. The first read of any field of a nested class initializes that
 * class alone, running its initializers top to bottom, while the other nested classes stay
 * untouched.
 */
package com.vallador.player;

// Resource identifiers of the player, grouped by resource type.
public final class ResourceIds {
    /**
     * The only constructor, and it is private, so no code outside this class can create an
     * instance; since the class is also final, the nested classes and their static fields are its
     * whole use.
     */
    private ResourceIds() {}

    /**
     * Holds one literal field and one copied field. Like every nested group it is final with a
     * private constructor, so it can be neither subclassed nor instantiated from outside, and
     * reading either field initializes only this group.
     */
    public static final class AttrIds {
        /**
         * Fixed by its literal at 2130772018, so it does not follow any change to values in R;
         * changing it means editing this line. The field is not final, so it is not a constant
         * expression, cannot be a switch case label, and any code may assign it.
         */
        public static int attr_a = 2130772018;
        /**
         * The one copied field here comes from R.anim (now_playing_blink); the copy is taken once,
         * while AttrIds initializes, and later reads return that copy unless some code reassigns
         * this field.
         */
        public static int nowPlaying = R.anim.now_playing_blink;
        private AttrIds() {}
    }

    /**
     * Literal fields color_a to color_z and color_A to color_D come first, then fields copied from
     * R.color. Copied names do not always match the R name: textPrimary copies text_primary, and
     * accentColor copies accent, so search by the R name when tracing where a color comes from.
     */
    public static final class ColorIds {
        /**
         * Literal values ascend in declaration order but are not contiguous: color_b is 2131099674
         * and color_c is 2131099677, a step of 3, so no field can be computed by adding an offset
         * to its neighbour.
         */
        public static int color_a = 2131099673;
        public static int color_b = 2131099674;
        public static int color_c = 2131099677;
        public static int color_d = 2131099678;
        public static int color_e = 2131099679;
        public static int color_f = 2131099680;
        public static int color_g = 2131099681;
        /**
         * Another gap: color_g is 2131099681 and color_h is 2131099688, after which color_h to
         * color_o rise by one each, up to 2131099695.
         */
        public static int color_h = 2131099688;
        public static int color_i = 2131099689;
        public static int color_j = 2131099690;
        public static int color_k = 2131099691;
        public static int color_l = 2131099692;
        public static int color_m = 2131099693;
        public static int color_n = 2131099694;
        public static int color_o = 2131099695;
        public static int color_p = 2131099752;
        public static int color_q = 2131099763;
        public static int color_r = 2131099764;
        public static int color_s = 2131099765;
        public static int color_t = 2131099766;
        /**
         * The largest step in this group: 2131100475 minus color_t's 2131099766 is 709. The
         * literals from color_u to color_D still ascend, so the whole literal list stays in
         * increasing order.
         */
        public static int color_u = 2131100475;
        public static int color_v = 2131100487;
        public static int color_w = 2131100494;
        public static int color_x = 2131100495;
        public static int color_y = 2131100496;
        public static int color_z = 2131100497;
        /**
         * Java names are case sensitive, so color_A (2131100504) is a separate field from color_a
         * (2131099673); once the lower-case letters run out the suffixes continue in capitals,
         * ending at color_D.
         */
        public static int color_A = 2131100504;
        public static int color_B = 2131100505;
        public static int color_C = 2131100506;
        public static int color_D = 2131100509;
        /**
         * accent and accentColor both copy R.color.accent, so they start equal. Each is a separate
         * int field, so assigning one later leaves the other unchanged and the two can then
         * differ.
         */
        public static int accent = R.color.accent;
        public static int accentColor = R.color.accent;
        /**
         * Keeps the snake_case spelling of its R field, as do type_live, type_movie and
         * type_series below, while most other copied colors use camelCase; both styles occur in
         * the same group.
         */
        public static int date_tab_text = R.color.date_tab_text;
        public static int dialogBackground = R.color.dialogBackground;
        public static int dialogButtonText = R.color.dialogButtonText;
        /**
         * favouriteActive and favouriteInactive copy two different R.color fields, unlike the
         * accent pair above, so they are independent values from the start.
         */
        public static int favouriteActive = R.color.favouriteActive;
        public static int favouriteInactive = R.color.favouriteInactive;
        public static int labelColor = R.color.labelColor;
        public static int mutedColor = R.color.mutedColor;
        /**
         * tabActiveText and tabInactiveText likewise copy two separate R.color fields;
         * date_tab_text above is a third, unrelated field despite the shared word tab.
         */
        public static int tabActiveText = R.color.tabActiveText;
        public static int tabInactiveText = R.color.tabInactiveText;
        public static int textDisabled = R.color.textDisabled;
        /**
         * Named in camelCase but copies R.color.text_primary; textSecondary on the next line
         * likewise copies text_secondary, so a search for text_primary finds these fields only
         * through the R reference.
         */
        public static int textPrimary = R.color.text_primary;
        public static int textSecondary = R.color.text_secondary;
        /**
         * type_live, type_movie and type_series copy three distinct R.color fields of the same
         * names, one each.
         */
        public static int type_live = R.color.type_live;
        public static int type_movie = R.color.type_movie;
        public static int type_series = R.color.type_series;
        /**
         * Private constructor: ColorIds is only a namespace for the fields above and cannot be
         * instantiated from outside.
         */
        private ColorIds() {}
    }

    /**
     * Literal fields come first, named string_a to string_z, string_A to string_Z, then a0 to Z0,
     * a1 to Z1 and a2 to Y2, the digit marking each new pass through the letters; five fields
     * copied from R.string close the group.
     */
    public static final class StringIds {
        /**
         * Values ascend in declaration order: string_a to string_d are consecutive (2132017179 to
         * 2132017182), then string_e skips one to 2132017184, so a name's neighbour is not always
         * its value plus one.
         */
        public static int string_a = 2132017179;
        public static int string_b = 2132017180;
        public static int string_c = 2132017181;
        public static int string_d = 2132017182;
        public static int string_e = 2132017184;
        public static int string_f = 2132017185;
        public static int string_g = 2132017186;
        public static int string_h = 2132017187;
        public static int string_i = 2132017188;
        public static int string_j = 2132017191;
        /**
         * string_j, string_k and string_l step by 7 and then by 10 (2132017191, 2132017198,
         * 2132017208), after which string_l to string_Q run without gaps.
         */
        public static int string_k = 2132017198;
        public static int string_l = 2132017208;
        public static int string_m = 2132017209;
        public static int string_n = 2132017210;
        public static int string_o = 2132017211;
        public static int string_p = 2132017212;
        public static int string_q = 2132017213;
        public static int string_r = 2132017214;
        public static int string_s = 2132017215;
        public static int string_t = 2132017216;
        public static int string_u = 2132017217;
        public static int string_v = 2132017218;
        public static int string_w = 2132017219;
        public static int string_x = 2132017220;
        public static int string_y = 2132017221;
        public static int string_z = 2132017222;
        /**
         * The suffix turns to capitals after string_z; string_A (2132017223) follows string_z
         * (2132017222) with no gap in value.
         */
        public static int string_A = 2132017223;
        public static int string_B = 2132017224;
        public static int string_C = 2132017225;
        public static int string_D = 2132017226;
        public static int string_E = 2132017227;
        public static int string_F = 2132017228;
        public static int string_G = 2132017229;
        public static int string_H = 2132017230;
        public static int string_I = 2132017231;
        public static int string_J = 2132017232;
        public static int string_K = 2132017233;
        public static int string_L = 2132017234;
        public static int string_M = 2132017235;
        public static int string_N = 2132017236;
        public static int string_O = 2132017237;
        public static int string_P = 2132017238;
        public static int string_Q = 2132017239;
        public static int string_R = 2132017243;
        public static int string_S = 2132017244;
        public static int string_T = 2132017245;
        public static int string_U = 2132017246;
        public static int string_V = 2132017247;
        public static int string_W = 2132017249;
        public static int string_X = 2132017250;
        public static int string_Y = 2132017251;
        public static int string_Z = 2132017252;
        /**
         * After string_Z the letters restart with a digit appended: string_a0 (2132017253)
         * directly follows string_Z (2132017252).
         */
        public static int string_a0 = 2132017253;
        public static int string_b0 = 2132017254;
        public static int string_c0 = 2132017255;
        public static int string_d0 = 2132017257;
        public static int string_e0 = 2132017259;
        public static int string_f0 = 2132017260;
        public static int string_g0 = 2132017261;
        public static int string_h0 = 2132017262;
        public static int string_i0 = 2132017263;
        public static int string_j0 = 2132017264;
        public static int string_k0 = 2132017265;
        public static int string_l0 = 2132017266;
        public static int string_m0 = 2132017267;
        public static int string_n0 = 2132017268;
        public static int string_o0 = 2132017269;
        public static int string_p0 = 2132017270;
        public static int string_q0 = 2132017271;
        public static int string_r0 = 2132017274;
        public static int string_s0 = 2132017275;
        public static int string_t0 = 2132017276;
        public static int string_u0 = 2132017277;
        /**
         * A gap of 57: string_u0 is 2132017277 and string_v0 is 2132017334; values still ascend
         * from here to the end of the literal list.
         */
        public static int string_v0 = 2132017334;
        public static int string_w0 = 2132017335;
        public static int string_x0 = 2132017336;
        public static int string_y0 = 2132017337;
        public static int string_z0 = 2132017338;
        public static int string_A0 = 2132017340;
        public static int string_B0 = 2132017341;
        public static int string_C0 = 2132017342;
        public static int string_D0 = 2132017343;
        public static int string_E0 = 2132017344;
        public static int string_F0 = 2132017345;
        public static int string_G0 = 2132017346;
        public static int string_H0 = 2132017347;
        public static int string_I0 = 2132017348;
        public static int string_J0 = 2132017349;
        public static int string_K0 = 2132017350;
        public static int string_L0 = 2132017351;
        public static int string_M0 = 2132017352;
        public static int string_N0 = 2132017355;
        public static int string_O0 = 2132017356;
        public static int string_P0 = 2132017357;
        /**
         * Another jump, from string_P0 at 2132017357 to string_Q0 at 2132017396, a difference of
         * 39.
         */
        public static int string_Q0 = 2132017396;
        public static int string_R0 = 2132017397;
        public static int string_S0 = 2132017398;
        public static int string_T0 = 2132017399;
        public static int string_U0 = 2132017400;
        public static int string_V0 = 2132017401;
        public static int string_W0 = 2132017402;
        public static int string_X0 = 2132017403;
        public static int string_Y0 = 2132017404;
        public static int string_Z0 = 2132017405;
        /**
         * The suffix digit moves to 1 here; string_a1 (2132017406) follows string_Z0 (2132017405)
         * with no gap.
         */
        public static int string_a1 = 2132017406;
        public static int string_b1 = 2132017407;
        public static int string_c1 = 2132017408;
        public static int string_d1 = 2132017409;
        public static int string_e1 = 2132017410;
        public static int string_f1 = 2132017411;
        public static int string_g1 = 2132017412;
        public static int string_h1 = 2132017413;
        public static int string_i1 = 2132017430;
        public static int string_j1 = 2132017431;
        public static int string_k1 = 2132017432;
        public static int string_l1 = 2132017461;
        public static int string_m1 = 2132017462;
        /**
         * The widest step among the string literals: string_m1 is 2132017462 and string_n1 is
         * 2132017527, a difference of 65; from string_n1 to string_D1 the values rise by one each.
         */
        public static int string_n1 = 2132017527;
        public static int string_o1 = 2132017528;
        public static int string_p1 = 2132017529;
        public static int string_q1 = 2132017530;
        public static int string_r1 = 2132017531;
        public static int string_s1 = 2132017532;
        public static int string_t1 = 2132017533;
        public static int string_u1 = 2132017534;
        public static int string_v1 = 2132017535;
        public static int string_w1 = 2132017536;
        public static int string_x1 = 2132017537;
        public static int string_y1 = 2132017538;
        public static int string_z1 = 2132017539;
        public static int string_A1 = 2132017540;
        public static int string_B1 = 2132017541;
        public static int string_C1 = 2132017542;
        public static int string_D1 = 2132017543;
        public static int string_E1 = 2132017545;
        public static int string_F1 = 2132017546;
        public static int string_G1 = 2132017552;
        public static int string_H1 = 2132017553;
        public static int string_I1 = 2132017554;
        public static int string_J1 = 2132017555;
        public static int string_K1 = 2132017556;
        public static int string_L1 = 2132017557;
        public static int string_M1 = 2132017558;
        public static int string_N1 = 2132017559;
        public static int string_O1 = 2132017560;
        public static int string_P1 = 2132017561;
        public static int string_Q1 = 2132017562;
        public static int string_R1 = 2132017563;
        public static int string_S1 = 2132017564;
        public static int string_T1 = 2132017565;
        public static int string_U1 = 2132017566;
        public static int string_V1 = 2132017567;
        public static int string_W1 = 2132017568;
        public static int string_X1 = 2132017569;
        public static int string_Y1 = 2132017570;
        public static int string_Z1 = 2132017571;
        /**
         * Third letter pass begins; string_a2 is 2132017572, one above string_Z1, and string_c2
         * two lines down is 5 above string_b2 at 2132017578.
         */
        public static int string_a2 = 2132017572;
        public static int string_b2 = 2132017573;
        public static int string_c2 = 2132017578;
        public static int string_d2 = 2132017579;
        public static int string_e2 = 2132017580;
        public static int string_f2 = 2132017581;
        public static int string_g2 = 2132017582;
        public static int string_h2 = 2132017583;
        public static int string_i2 = 2132017584;
        public static int string_j2 = 2132017585;
        public static int string_k2 = 2132017586;
        public static int string_l2 = 2132017587;
        public static int string_m2 = 2132017588;
        public static int string_n2 = 2132017589;
        public static int string_o2 = 2132017590;
        public static int string_p2 = 2132017591;
        public static int string_q2 = 2132017592;
        public static int string_r2 = 2132017593;
        public static int string_s2 = 2132017594;
        public static int string_t2 = 2132017595;
        public static int string_u2 = 2132017596;
        public static int string_v2 = 2132017597;
        public static int string_w2 = 2132017598;
        public static int string_x2 = 2132017599;
        public static int string_y2 = 2132017600;
        public static int string_z2 = 2132017601;
        public static int string_A2 = 2132017602;
        public static int string_B2 = 2132017603;
        public static int string_C2 = 2132017604;
        public static int string_D2 = 2132017605;
        public static int string_E2 = 2132017606;
        public static int string_F2 = 2132017607;
        public static int string_G2 = 2132017608;
        public static int string_H2 = 2132017611;
        public static int string_I2 = 2132017612;
        public static int string_J2 = 2132017613;
        public static int string_K2 = 2132017615;
        public static int string_L2 = 2132017616;
        public static int string_M2 = 2132017617;
        public static int string_N2 = 2132017618;
        public static int string_O2 = 2132017619;
        public static int string_P2 = 2132017620;
        public static int string_Q2 = 2132017621;
        public static int string_R2 = 2132017622;
        public static int string_S2 = 2132017623;
        public static int string_T2 = 2132017624;
        public static int string_U2 = 2132017625;
        public static int string_V2 = 2132017626;
        public static int string_W2 = 2132017627;
        public static int string_X2 = 2132017628;
        /**
         * Last literal string field at 2132017629, the highest value in the group; everything
         * after it is copied from R.string.
         */
        public static int string_Y2 = 2132017629;
        /**
         * invalidPin, pinMismatch, pinNotSet, pinSaved and wrongPin each copy the R.string field
         * of the same name, so unlike several color and drawable entries none of them share a
         * source field.
         */
        public static int invalidPin = R.string.invalidPin;
        public static int pinMismatch = R.string.pinMismatch;
        public static int pinNotSet = R.string.pinNotSet;
        public static int pinSaved = R.string.pinSaved;
        public static int wrongPin = R.string.wrongPin;
        private StringIds() {}
    }

    /**
     * Six literal fields, style_a to style_f, then one field copied from R.style.
     */
    public static final class StyleIds {
        /**
         * style_a sits 408 below style_b (2132082978 against 2132083386); style_b to style_e are
         * consecutive, and style_f is 568 above style_e at 2132083957.
         */
        public static int style_a = 2132082978;
        public static int style_b = 2132083386;
        public static int style_c = 2132083387;
        public static int style_d = 2132083388;
        public static int style_e = 2132083389;
        public static int style_f = 2132083957;
        /**
         * Lower-camel field name for R.style.DialogTheme, whose name starts with a capital; a text
         * search for one spelling misses the other.
         */
        public static int dialogTheme = R.style.DialogTheme;
        private StyleIds() {}
    }

    /**
     * Literal fields drawable_a to drawable_o0 come first, then fields copied from R.drawable.
     * Several copied fields share one R field under different names, so changing which R field one
     * of them copies does not change its aliases.
     */
    public static final class DrawableIds {
        /**
         * drawable_a to drawable_l are consecutive, 2131230841 to 2131230852; drawable_m then
         * jumps by 93 to 2131230945.
         */
        public static int drawable_a = 2131230841;
        public static int drawable_b = 2131230842;
        public static int drawable_c = 2131230843;
        public static int drawable_d = 2131230844;
        public static int drawable_e = 2131230845;
        public static int drawable_f = 2131230846;
        public static int drawable_g = 2131230847;
        public static int drawable_h = 2131230848;
        public static int drawable_i = 2131230849;
        public static int drawable_j = 2131230850;
        public static int drawable_k = 2131230851;
        public static int drawable_l = 2131230852;
        public static int drawable_m = 2131230945;
        public static int drawable_n = 2131230946;
        public static int drawable_o = 2131230948;
        public static int drawable_p = 2131230949;
        public static int drawable_q = 2131230956;
        public static int drawable_r = 2131230959;
        public static int drawable_s = 2131230960;
        public static int drawable_t = 2131230961;
        public static int drawable_u = 2131230962;
        public static int drawable_v = 2131230963;
        public static int drawable_w = 2131230964;
        public static int drawable_x = 2131230965;
        public static int drawable_y = 2131230966;
        public static int drawable_z = 2131230968;
        public static int drawable_A = 2131230969;
        public static int drawable_B = 2131230970;
        public static int drawable_C = 2131230974;
        public static int drawable_D = 2131230975;
        public static int drawable_E = 2131230980;
        public static int drawable_F = 2131230981;
        public static int drawable_G = 2131230982;
        public static int drawable_H = 2131230983;
        public static int drawable_I = 2131230984;
        public static int drawable_J = 2131230985;
        public static int drawable_K = 2131230986;
        public static int drawable_L = 2131230987;
        public static int drawable_M = 2131230989;
        public static int drawable_N = 2131230990;
        public static int drawable_O = 2131230991;
        public static int drawable_P = 2131230992;
        public static int drawable_Q = 2131230993;
        public static int drawable_R = 2131230994;
        /**
         * Step of 51 from drawable_R (2131230994) to drawable_S (2131231045); drawable_T follows
         * at one higher.
         */
        public static int drawable_S = 2131231045;
        public static int drawable_T = 2131231046;
        /**
         * Jumps by 82 from drawable_T (2131231046); from here to drawable_m0 values rise by one
         * per field, 2131231128 to 2131231146.
         */
        public static int drawable_U = 2131231128;
        public static int drawable_V = 2131231129;
        public static int drawable_W = 2131231130;
        public static int drawable_X = 2131231131;
        public static int drawable_Y = 2131231132;
        public static int drawable_Z = 2131231133;
        /**
         * Letters restart with a digit after drawable_Z; drawable_a0 is 2131231134, one above
         * drawable_Z.
         */
        public static int drawable_a0 = 2131231134;
        public static int drawable_b0 = 2131231135;
        public static int drawable_c0 = 2131231136;
        public static int drawable_d0 = 2131231137;
        public static int drawable_e0 = 2131231138;
        public static int drawable_f0 = 2131231139;
        public static int drawable_g0 = 2131231140;
        public static int drawable_h0 = 2131231141;
        public static int drawable_i0 = 2131231142;
        public static int drawable_j0 = 2131231143;
        public static int drawable_k0 = 2131231144;
        public static int drawable_l0 = 2131231145;
        public static int drawable_m0 = 2131231146;
        /**
         * drawable_n0 and drawable_o0 end the literal list at 2131231150 and 2131231151, four
         * above drawable_m0.
         */
        public static int drawable_n0 = 2131231150;
        public static int drawable_o0 = 2131231151;
        /**
         * actionItemBackground and scopeCheckBackground both copy R.drawable.bg_dialog_item, so
         * they start equal though they sit far apart in this list; each keeps its own value if
         * either is reassigned.
         */
        public static int actionItemBackground = R.drawable.bg_dialog_item;
        /**
         * bg_date_tab and dateTabBackground both copy R.drawable.bg_date_tab; the first keeps the
         * R spelling, the second is a camelCase alias.
         */
        public static int bg_date_tab = R.drawable.bg_date_tab;
        /**
         * channelPlaceholder, default_stream_icon and ic_channel_placeholder all copy
         * R.drawable.ic_channel_placeholder, three names for one starting value; only
         * ic_channel_placeholder matches the R name.
         */
        public static int channelPlaceholder = R.drawable.ic_channel_placeholder;
        public static int dateTabBackground = R.drawable.bg_date_tab;
        public static int default_stream_icon = R.drawable.ic_channel_placeholder;
        /**
         * Copies R.drawable.bg_dialog, a different field from bg_dialog_item and bg_dialog_button,
         * which the item and button entries in this group copy.
         */
        public static int dialogWindowBackground = R.drawable.bg_dialog;
        /**
         * Copies R.drawable.episode_placeholder, separate from poster_placeholder and
         * ic_placeholder, so these three placeholder entries are independent values.
         */
        public static int episode_placeholder = R.drawable.episode_placeholder;
        /**
         * favourite and favouriteFilled both copy R.drawable.ic_favourite, so of the three
         * favourite fields only favouriteOutline, which copies ic_favourite_outline, starts with a
         * different value.
         */
        public static int favourite = R.drawable.ic_favourite;
        public static int favouriteFilled = R.drawable.ic_favourite;
        public static int favouriteOutline = R.drawable.ic_favourite_outline;
        /**
         * icLiveTv, icMovie and icSeries copy three separate R.drawable fields, with camelCase
         * names over the snake_case R names ic_live_tv, ic_movie and ic_series.
         */
        public static int icLiveTv = R.drawable.ic_live_tv;
        public static int icMovie = R.drawable.ic_movie;
        public static int icSeries = R.drawable.ic_series;
        public static int ic_channel_placeholder = R.drawable.ic_channel_placeholder;
        public static int ic_placeholder = R.drawable.ic_placeholder;
        /**
         * placeholderDrawable and poster_placeholder both copy R.drawable.poster_placeholder, so
         * they start equal.
         */
        public static int placeholderDrawable = R.drawable.poster_placeholder;
        public static int poster_placeholder = R.drawable.poster_placeholder;
        /**
         * Copies R.drawable.bg_dialog_button, whereas scopeCheckBackground on the next line copies
         * bg_dialog_item, the same field as actionItemBackground.
         */
        public static int scopeButtonBackground = R.drawable.bg_dialog_button;
        public static int scopeCheckBackground = R.drawable.bg_dialog_item;
        private DrawableIds() {}
    }

    /**
     * Literal fields layout_a to layout_K come first, then fields copied from R.layout whose names
     * mix upper case, camelCase and snake_case; several names differ from the R field they copy,
     * and near-identical names copy different fields.
     */
    public static final class LayoutIds {
        /**
         * layout_a to layout_d are consecutive (2131623964 to 2131623967); layout_e skips one to
         * 2131623969 and layout_f is 16 higher at 2131623985.
         */
        public static int layout_a = 2131623964;
        public static int layout_b = 2131623965;
        public static int layout_c = 2131623966;
        public static int layout_d = 2131623967;
        public static int layout_e = 2131623969;
        public static int layout_f = 2131623985;
        /**
         * From layout_g to layout_w values rise by one each, 2131623996 to 2131624012; layout_x
         * skips to 2131624015, and from there to layout_K the run is again unbroken up to
         * 2131624028.
         */
        public static int layout_g = 2131623996;
        public static int layout_h = 2131623997;
        public static int layout_i = 2131623998;
        public static int layout_j = 2131623999;
        public static int layout_k = 2131624000;
        public static int layout_l = 2131624001;
        public static int layout_m = 2131624002;
        public static int layout_n = 2131624003;
        public static int layout_o = 2131624004;
        public static int layout_p = 2131624005;
        public static int layout_q = 2131624006;
        public static int layout_r = 2131624007;
        public static int layout_s = 2131624008;
        public static int layout_t = 2131624009;
        public static int layout_u = 2131624010;
        public static int layout_v = 2131624011;
        public static int layout_w = 2131624012;
        public static int layout_x = 2131624015;
        public static int layout_y = 2131624016;
        public static int layout_z = 2131624017;
        public static int layout_A = 2131624018;
        public static int layout_B = 2131624019;
        public static int layout_C = 2131624020;
        public static int layout_D = 2131624021;
        public static int layout_E = 2131624022;
        public static int layout_F = 2131624023;
        public static int layout_G = 2131624024;
        public static int layout_H = 2131624025;
        public static int layout_I = 2131624026;
        public static int layout_J = 2131624027;
        public static int layout_K = 2131624028;
        /**
         * The upper-case names copy lower-case R.layout fields, for example DETAIL_CARD copies
         * detail_card, so the field and R names differ in case.
         */
        public static int DETAIL_CARD = R.layout.detail_card;
        public static int INFO_ROW = R.layout.info_row;
        public static int ITEM_ROW = R.layout.item_row;
        /**
         * Copies R.layout.player_controls, whereas playerControls further down copies
         * player_controls_panel; the two fields look alike but start from different R fields.
         */
        public static int PLAYER_CONTROLS = R.layout.player_controls;
        public static int PROGRESS_ROW = R.layout.progress_row;
        /**
         * Shares its simple name with ViewIds.THUMBNAIL; with both imported statically an
         * unqualified THUMBNAIL would be ambiguous, so qualify it with its group.
         */
        public static int THUMBNAIL = R.layout.thumbnail;
        public static int VIDEO_CARD = R.layout.video_card;
        /**
         * Camel-cased name for R.layout.activity_activation_required, while activity_player and
         * activity_main keep the snake_case spelling of their R fields.
         */
        public static int activityActivationRequired = R.layout.activity_activation_required;
        public static int activity_player = R.layout.activity_player;
        public static int caption = R.layout.caption;
        public static int cardItem = R.layout.card_item;
        public static int activity_main = R.layout.activity_main;
        /**
         * Copies R.layout.detail_screen, a field separate from the one DETAIL_CARD copies and from
         * those of fragment_vod_detail and fragment_series_detail below.
         */
        public static int detailScreen = R.layout.detail_screen;
        public static int epg_row = R.layout.epg_row;
        public static int fragmentFavourites = R.layout.fragment_favourites;
        /**
         * Copies R.layout.fragment_live_catchup, so the field name leaves out the word live;
         * fragment_catchup_epg on the next line matches its R name exactly.
         */
        public static int fragment_catchup = R.layout.fragment_live_catchup;
        public static int fragment_catchup_epg = R.layout.fragment_catchup_epg;
        public static int fragment_epg = R.layout.fragment_epg;
        public static int fragment_series_detail = R.layout.fragment_series_detail;
        public static int fragment_vod_detail = R.layout.fragment_vod_detail;
        /**
         * Copies R.layout.item_live_catchup_program, whereas item_catchup_program below copies
         * item_catchup_program; despite the similar names the two fields start from different R
         * fields.
         */
        public static int itemCatchupProgram = R.layout.item_live_catchup_program;
        public static int itemCategory = R.layout.item_category;
        public static int itemChannel = R.layout.item_channel;
        public static int itemFavourite = R.layout.item_favourite;
        public static int itemInfo = R.layout.item_info;
        /**
         * Shares its simple name with ViewIds.itemList but copies R.layout.item_list rather than
         * an R.id field, so the group name decides which value a caller gets.
         */
        public static int itemList = R.layout.item_list;
        public static int item_catchup_program = R.layout.item_catchup_program;
        public static int item_search = R.layout.item_search;
        public static int item_series = R.layout.item_series;
        public static int item_vod = R.layout.item_vod;
        public static int label = R.layout.label;
        /**
         * listLoading and listStatus copy R.layout.list_loading and list_status; ViewIds has
         * loadingList and statusList, which copy R.id fields instead.
         */
        public static int listLoading = R.layout.list_loading;
        public static int listStatus = R.layout.list_status;
        public static int playbackBar = R.layout.playback_bar;
        public static int playbackPanel = R.layout.playback_panel;
        /**
         * Copies R.layout.player, separate from activity_player and from playerControls, which
         * copies player_controls_panel.
         */
        public static int player = R.layout.player;
        public static int playerControls = R.layout.player_controls_panel;
        public static int refreshList = R.layout.refresh_list;
        public static int scrollForm = R.layout.scroll_form;
        public static int search = R.layout.search;
        public static int searchResults = R.layout.search_results;
        private LayoutIds() {}
    }

    /**
     * A single literal field and no copied fields; IntegerIds takes nothing from R.
     */
    public static final class IntegerIds {
        public static int integer_a = 2131820544;
        private IntegerIds() {}
    }

    /**
     * Two literal fields with consecutive values, 2132279296 and 2132279297, and nothing copied
     * from R.
     */
    public static final class XmlIds {
        public static int xml_a = 2132279296;
        public static int xml_b = 2132279297;
        private XmlIds() {}
    }

    /**
     * Three literal fields, consecutive from 2131166258 to 2131166260; no field here is copied
     * from R.
     */
    public static final class ArrayIds {
        public static int array_a = 2131166258;
        public static int array_b = 2131166259;
        public static int array_c = 2131166260;
        private ArrayIds() {}
    }

    /**
     * Two literal fields, consecutive at 2131755008 and 2131755009; no field here is copied from
     * R.
     */
    public static final class MenuIds {
        public static int menu_a = 2131755008;
        public static int menu_b = 2131755009;
        private MenuIds() {}
    }

    /**
     * Literal fields view_a to view_T4 come first, then fields copied from R.id. The copied part
     * holds many near-identical names, such as btnPlay, btn_play and PLAY_BUTTON, each copying its
     * own R.id field, so choosing the wrong spelling reads a different field.
     */
    public static final class ViewIds {
        /**
         * view_a to view_e are spread out (2131427393, 2131427400, 2131427402, 2131427403,
         * 2131427409); from view_f at 2131427460 the values rise by one per field up to view_n0 at
         * 2131427520.
         */
        public static int view_a = 2131427393;
        public static int view_b = 2131427400;
        public static int view_c = 2131427402;
        public static int view_d = 2131427403;
        public static int view_e = 2131427409;
        public static int view_f = 2131427460;
        public static int view_g = 2131427461;
        public static int view_h = 2131427462;
        public static int view_i = 2131427463;
        public static int view_j = 2131427464;
        public static int view_k = 2131427465;
        public static int view_l = 2131427466;
        public static int view_m = 2131427467;
        public static int view_n = 2131427468;
        public static int view_o = 2131427469;
        public static int view_p = 2131427470;
        public static int view_q = 2131427471;
        public static int view_r = 2131427472;
        public static int view_s = 2131427473;
        public static int view_t = 2131427474;
        public static int view_u = 2131427475;
        public static int view_v = 2131427476;
        public static int view_w = 2131427477;
        public static int view_x = 2131427478;
        public static int view_y = 2131427479;
        public static int view_z = 2131427480;
        public static int view_A = 2131427481;
        public static int view_B = 2131427482;
        public static int view_C = 2131427483;
        public static int view_D = 2131427484;
        public static int view_E = 2131427485;
        public static int view_F = 2131427486;
        public static int view_G = 2131427487;
        public static int view_H = 2131427488;
        public static int view_I = 2131427489;
        public static int view_J = 2131427490;
        public static int view_K = 2131427491;
        public static int view_L = 2131427492;
        public static int view_M = 2131427493;
        public static int view_N = 2131427494;
        public static int view_O = 2131427495;
        public static int view_P = 2131427496;
        public static int view_Q = 2131427497;
        public static int view_R = 2131427498;
        public static int view_S = 2131427499;
        public static int view_T = 2131427500;
        public static int view_U = 2131427501;
        public static int view_V = 2131427502;
        public static int view_W = 2131427503;
        public static int view_X = 2131427504;
        public static int view_Y = 2131427505;
        public static int view_Z = 2131427506;
        /**
         * Letters restart with a digit after view_Z; view_a0 (2131427507) is one above view_Z
         * (2131427506).
         */
        public static int view_a0 = 2131427507;
        public static int view_b0 = 2131427508;
        public static int view_c0 = 2131427509;
        public static int view_d0 = 2131427510;
        public static int view_e0 = 2131427511;
        public static int view_f0 = 2131427512;
        public static int view_g0 = 2131427513;
        public static int view_h0 = 2131427514;
        public static int view_i0 = 2131427515;
        public static int view_j0 = 2131427516;
        public static int view_k0 = 2131427517;
        public static int view_l0 = 2131427518;
        public static int view_m0 = 2131427519;
        public static int view_n0 = 2131427520;
        /**
         * A gap of 8 after view_n0 (2131427520), then short runs with small gaps up to view_D0 at
         * 2131427554.
         */
        public static int view_o0 = 2131427528;
        public static int view_p0 = 2131427529;
        public static int view_q0 = 2131427530;
        public static int view_r0 = 2131427532;
        public static int view_s0 = 2131427533;
        public static int view_t0 = 2131427534;
        public static int view_u0 = 2131427543;
        public static int view_v0 = 2131427544;
        public static int view_w0 = 2131427547;
        public static int view_x0 = 2131427548;
        public static int view_y0 = 2131427549;
        public static int view_z0 = 2131427550;
        public static int view_A0 = 2131427551;
        public static int view_B0 = 2131427552;
        public static int view_C0 = 2131427553;
        public static int view_D0 = 2131427554;
        public static int view_E0 = 2131427574;
        public static int view_F0 = 2131427592;
        public static int view_G0 = 2131427594;
        public static int view_H0 = 2131427595;
        /**
         * A step of 58 from view_H0 (2131427595) to view_I0 (2131427653); view_I0 to view_N0 are
         * then consecutive.
         */
        public static int view_I0 = 2131427653;
        public static int view_J0 = 2131427654;
        public static int view_K0 = 2131427655;
        public static int view_L0 = 2131427656;
        public static int view_M0 = 2131427657;
        public static int view_N0 = 2131427658;
        public static int view_O0 = 2131427719;
        public static int view_P0 = 2131427720;
        public static int view_Q0 = 2131427721;
        public static int view_R0 = 2131427722;
        public static int view_S0 = 2131427747;
        public static int view_T0 = 2131427748;
        public static int view_U0 = 2131427781;
        public static int view_V0 = 2131427782;
        public static int view_W0 = 2131427806;
        public static int view_X0 = 2131427807;
        public static int view_Y0 = 2131427808;
        public static int view_Z0 = 2131427809;
        /**
         * Suffix digit 1 begins; view_a1 (2131427810) is one above view_Z0, inside the run from
         * view_W0 to view_i1.
         */
        public static int view_a1 = 2131427810;
        public static int view_b1 = 2131427811;
        public static int view_c1 = 2131427812;
        public static int view_d1 = 2131427813;
        public static int view_e1 = 2131427814;
        public static int view_f1 = 2131427815;
        public static int view_g1 = 2131427816;
        public static int view_h1 = 2131427817;
        public static int view_i1 = 2131427818;
        public static int view_j1 = 2131427864;
        public static int view_k1 = 2131427865;
        public static int view_l1 = 2131427866;
        public static int view_m1 = 2131427867;
        public static int view_n1 = 2131427869;
        public static int view_o1 = 2131427914;
        public static int view_p1 = 2131427915;
        public static int view_q1 = 2131427916;
        public static int view_r1 = 2131427917;
        public static int view_s1 = 2131427953;
        public static int view_t1 = 2131427955;
        public static int view_u1 = 2131427956;
        public static int view_v1 = 2131427957;
        public static int view_w1 = 2131427958;
        public static int view_x1 = 2131427960;
        public static int view_y1 = 2131427961;
        public static int view_z1 = 2131427962;
        public static int view_A1 = 2131427963;
        public static int view_B1 = 2131427983;
        /**
         * view_C1 at 2131428027 is 44 above view_B1 (2131427983).
         */
        public static int view_C1 = 2131428027;
        public static int view_D1 = 2131428033;
        public static int view_E1 = 2131428034;
        public static int view_F1 = 2131428035;
        public static int view_G1 = 2131428036;
        public static int view_H1 = 2131428037;
        public static int view_I1 = 2131428038;
        public static int view_J1 = 2131428039;
        public static int view_K1 = 2131428040;
        public static int view_L1 = 2131428041;
        public static int view_M1 = 2131428042;
        public static int view_N1 = 2131428044;
        public static int view_O1 = 2131428046;
        public static int view_P1 = 2131428047;
        public static int view_Q1 = 2131428048;
        public static int view_R1 = 2131428062;
        public static int view_S1 = 2131428063;
        public static int view_T1 = 2131428065;
        public static int view_U1 = 2131428066;
        public static int view_V1 = 2131428067;
        public static int view_W1 = 2131428068;
        public static int view_X1 = 2131428069;
        public static int view_Y1 = 2131428070;
        public static int view_Z1 = 2131428074;
        /**
         * Suffix digit 2 begins; view_a2 (2131428075) is one above view_Z1, inside the run from
         * view_Z1 to view_k2.
         */
        public static int view_a2 = 2131428075;
        public static int view_b2 = 2131428076;
        public static int view_c2 = 2131428077;
        public static int view_d2 = 2131428078;
        public static int view_e2 = 2131428079;
        public static int view_f2 = 2131428080;
        public static int view_g2 = 2131428081;
        public static int view_h2 = 2131428082;
        public static int view_i2 = 2131428083;
        public static int view_j2 = 2131428084;
        public static int view_k2 = 2131428085;
        public static int view_l2 = 2131428087;
        public static int view_m2 = 2131428088;
        public static int view_n2 = 2131428089;
        public static int view_o2 = 2131428090;
        public static int view_p2 = 2131428091;
        public static int view_q2 = 2131428092;
        public static int view_r2 = 2131428093;
        public static int view_s2 = 2131428094;
        public static int view_t2 = 2131428095;
        public static int view_u2 = 2131428096;
        public static int view_v2 = 2131428097;
        public static int view_w2 = 2131428098;
        public static int view_x2 = 2131428111;
        public static int view_y2 = 2131428127;
        public static int view_z2 = 2131428134;
        public static int view_A2 = 2131428145;
        public static int view_B2 = 2131428146;
        public static int view_C2 = 2131428151;
        public static int view_D2 = 2131428152;
        public static int view_E2 = 2131428153;
        public static int view_F2 = 2131428154;
        public static int view_G2 = 2131428155;
        public static int view_H2 = 2131428156;
        public static int view_I2 = 2131428157;
        public static int view_J2 = 2131428158;
        public static int view_K2 = 2131428159;
        public static int view_L2 = 2131428160;
        public static int view_M2 = 2131428161;
        public static int view_N2 = 2131428189;
        public static int view_O2 = 2131428191;
        public static int view_P2 = 2131428225;
        public static int view_Q2 = 2131428226;
        public static int view_R2 = 2131428227;
        public static int view_S2 = 2131428236;
        public static int view_T2 = 2131428237;
        /**
         * view_U2 is 2131428250 and view_V2 is 3 higher; from view_V2 to view_R4 the values then
         * rise by exactly one per field, 101 fields from 2131428253 to 2131428353.
         */
        public static int view_U2 = 2131428250;
        public static int view_V2 = 2131428253;
        public static int view_W2 = 2131428254;
        public static int view_X2 = 2131428255;
        public static int view_Y2 = 2131428256;
        public static int view_Z2 = 2131428257;
        /**
         * Suffix digit 3 begins inside that unbroken run; view_a3 is 2131428258.
         */
        public static int view_a3 = 2131428258;
        public static int view_b3 = 2131428259;
        public static int view_c3 = 2131428260;
        public static int view_d3 = 2131428261;
        public static int view_e3 = 2131428262;
        public static int view_f3 = 2131428263;
        public static int view_g3 = 2131428264;
        public static int view_h3 = 2131428265;
        public static int view_i3 = 2131428266;
        public static int view_j3 = 2131428267;
        public static int view_k3 = 2131428268;
        public static int view_l3 = 2131428269;
        public static int view_m3 = 2131428270;
        public static int view_n3 = 2131428271;
        public static int view_o3 = 2131428272;
        public static int view_p3 = 2131428273;
        public static int view_q3 = 2131428274;
        public static int view_r3 = 2131428275;
        public static int view_s3 = 2131428276;
        public static int view_t3 = 2131428277;
        public static int view_u3 = 2131428278;
        public static int view_v3 = 2131428279;
        public static int view_w3 = 2131428280;
        public static int view_x3 = 2131428281;
        public static int view_y3 = 2131428282;
        public static int view_z3 = 2131428283;
        public static int view_A3 = 2131428284;
        public static int view_B3 = 2131428285;
        public static int view_C3 = 2131428286;
        public static int view_D3 = 2131428287;
        public static int view_E3 = 2131428288;
        public static int view_F3 = 2131428289;
        public static int view_G3 = 2131428290;
        public static int view_H3 = 2131428291;
        public static int view_I3 = 2131428292;
        public static int view_J3 = 2131428293;
        public static int view_K3 = 2131428294;
        public static int view_L3 = 2131428295;
        public static int view_M3 = 2131428296;
        public static int view_N3 = 2131428297;
        public static int view_O3 = 2131428298;
        public static int view_P3 = 2131428299;
        public static int view_Q3 = 2131428300;
        public static int view_R3 = 2131428301;
        public static int view_S3 = 2131428302;
        public static int view_T3 = 2131428303;
        public static int view_U3 = 2131428304;
        public static int view_V3 = 2131428305;
        public static int view_W3 = 2131428306;
        public static int view_X3 = 2131428307;
        public static int view_Y3 = 2131428308;
        public static int view_Z3 = 2131428309;
        /**
         * Suffix digit 4 begins; view_a4 is 2131428310, still one above the field before it.
         */
        public static int view_a4 = 2131428310;
        public static int view_b4 = 2131428311;
        public static int view_c4 = 2131428312;
        public static int view_d4 = 2131428313;
        public static int view_e4 = 2131428314;
        public static int view_f4 = 2131428315;
        public static int view_g4 = 2131428316;
        public static int view_h4 = 2131428317;
        public static int view_i4 = 2131428318;
        public static int view_j4 = 2131428319;
        public static int view_k4 = 2131428320;
        public static int view_l4 = 2131428321;
        public static int view_m4 = 2131428322;
        public static int view_n4 = 2131428323;
        public static int view_o4 = 2131428324;
        public static int view_p4 = 2131428325;
        public static int view_q4 = 2131428326;
        public static int view_r4 = 2131428327;
        public static int view_s4 = 2131428328;
        public static int view_t4 = 2131428329;
        public static int view_u4 = 2131428330;
        public static int view_v4 = 2131428331;
        public static int view_w4 = 2131428332;
        public static int view_x4 = 2131428333;
        public static int view_y4 = 2131428334;
        public static int view_z4 = 2131428335;
        public static int view_A4 = 2131428336;
        public static int view_B4 = 2131428337;
        public static int view_C4 = 2131428338;
        public static int view_D4 = 2131428339;
        public static int view_E4 = 2131428340;
        public static int view_F4 = 2131428341;
        public static int view_G4 = 2131428342;
        public static int view_H4 = 2131428343;
        public static int view_I4 = 2131428344;
        public static int view_J4 = 2131428345;
        public static int view_K4 = 2131428346;
        public static int view_L4 = 2131428347;
        public static int view_M4 = 2131428348;
        public static int view_N4 = 2131428349;
        public static int view_O4 = 2131428350;
        public static int view_P4 = 2131428351;
        public static int view_Q4 = 2131428352;
        public static int view_R4 = 2131428353;
        /**
         * The last two literal view fields, 2131428371 and 2131428372, start 18 above view_R4.
         */
        public static int view_S4 = 2131428371;
        public static int view_T4 = 2131428372;
        /**
         * Every field from here to the end of the group copies the R.id field spelled exactly like
         * itself, so the names in this part equal the R names, case included.
         */
        public static int ACTION_BUTTON_1 = R.id.ACTION_BUTTON_1;
        public static int ACTION_BUTTON_2 = R.id.ACTION_BUTTON_2;
        public static int ACTION_BUTTON_3 = R.id.ACTION_BUTTON_3;
        public static int ALBUM_ART = R.id.ALBUM_ART;
        public static int CAPTIONS_BUTTON = R.id.CAPTIONS_BUTTON;
        public static int CAST_BUTTON = R.id.CAST_BUTTON;
        public static int CLOSE_BUTTON = R.id.CLOSE_BUTTON;
        public static int DATE_TEXT = R.id.DATE_TEXT;
        public static int DETAIL_BOTTOM_ROW = R.id.DETAIL_BOTTOM_ROW;
        public static int DETAIL_INFO_TEXT = R.id.DETAIL_INFO_TEXT;
        public static int DETAIL_SUBTITLE_TEXT = R.id.DETAIL_SUBTITLE_TEXT;
        public static int DETAIL_TEXT = R.id.DETAIL_TEXT;
        public static int DETAIL_TITLE_TEXT = R.id.DETAIL_TITLE_TEXT;
        public static int DURATION_TEXT = R.id.DURATION_TEXT;
        public static int ERROR_TEXT = R.id.ERROR_TEXT;
        public static int FOOTER_TEXT = R.id.FOOTER_TEXT;
        public static int HINT_TEXT = R.id.HINT_TEXT;
        public static int INFO_ICON = R.id.INFO_ICON;
        public static int INFO_SUBTITLE_TEXT = R.id.INFO_SUBTITLE_TEXT;
        public static int INFO_TITLE_TEXT = R.id.INFO_TITLE_TEXT;
        public static int ITEM_ICON = R.id.ITEM_ICON;
        public static int ITEM_SUBTITLE_TEXT = R.id.ITEM_SUBTITLE_TEXT;
        public static int ITEM_TITLE_TEXT = R.id.ITEM_TITLE_TEXT;
        public static int LOCK_BUTTON = R.id.LOCK_BUTTON;
        public static int MENU_BUTTON = R.id.MENU_BUTTON;
        public static int OVERFLOW_BUTTON = R.id.OVERFLOW_BUTTON;
        public static int PLAYER_BOTTOM_ROW = R.id.PLAYER_BOTTOM_ROW;
        public static int PLAYER_INFO_TEXT = R.id.PLAYER_INFO_TEXT;
        public static int PLAYER_SUBTITLE_TEXT = R.id.PLAYER_SUBTITLE_TEXT;
        public static int PLAYER_TITLE_TEXT = R.id.PLAYER_TITLE_TEXT;
        /**
         * PLAY_BUTTON, btnPlay, btn_play and playButton read four different R.id fields; none is
         * an alias of another, so switching spellings switches which id a caller gets.
         */
        public static int PLAY_BUTTON = R.id.PLAY_BUTTON;
        public static int PROGRESS_BAR = R.id.PROGRESS_BAR;
        public static int PROGRESS_LABEL = R.id.PROGRESS_LABEL;
        public static int REPEAT_BUTTON = R.id.REPEAT_BUTTON;
        public static int SETTINGS_BUTTON = R.id.SETTINGS_BUTTON;
        public static int SHUFFLE_BUTTON = R.id.SHUFFLE_BUTTON;
        public static int SPEED_BUTTON = R.id.SPEED_BUTTON;
        public static int STATUS_TEXT = R.id.STATUS_TEXT;
        /**
         * THUMBNAIL and thumbnail further down copy two different R.id fields, since Java names
         * are case sensitive; thumbnailImage and VIDEO_THUMBNAIL are further separate fields.
         */
        public static int THUMBNAIL = R.id.THUMBNAIL;
        public static int THUMBNAIL_LABEL = R.id.THUMBNAIL_LABEL;
        public static int TIME_ROW = R.id.TIME_ROW;
        public static int TOP_ROW = R.id.TOP_ROW;
        public static int VIDEO_PROGRESS_BAR = R.id.VIDEO_PROGRESS_BAR;
        public static int VIDEO_SUBTITLE_TEXT = R.id.VIDEO_SUBTITLE_TEXT;
        public static int VIDEO_THUMBNAIL = R.id.VIDEO_THUMBNAIL;
        public static int VIDEO_TITLE_TEXT = R.id.VIDEO_TITLE_TEXT;
        public static int VOLUME_ROW = R.id.VOLUME_ROW;
        public static int audioLabel = R.id.audioLabel;
        public static int audioLayout = R.id.audioLayout;
        public static int backdropImage = R.id.backdropImage;
        public static int barImage = R.id.barImage;
        /**
         * btnBack and btn_back copy two separate R.id fields, as do btnPlay and btn_play; the
         * underscore form is not an alias.
         */
        public static int btnBack = R.id.btnBack;
        public static int btnCopyId = R.id.btnCopyId;
        public static int btnCopyKey = R.id.btnCopyKey;
        public static int btnExit = R.id.btnExit;
        /**
         * btnFav and btnFavourite copy separate R.id fields, and btnRemoveFavourite is a third, so
         * each favourite button name gives its own id.
         */
        public static int btnFav = R.id.btnFav;
        public static int btnFavourite = R.id.btnFavourite;
        public static int btnMarkWatched = R.id.btnMarkWatched;
        public static int btnPlay = R.id.btnPlay;
        public static int btnRefresh = R.id.btnRefresh;
        public static int btnRemoveFavourite = R.id.btnRemoveFavourite;
        public static int btnStartTrial = R.id.btnStartTrial;
        public static int btnTrailer = R.id.btnTrailer;
        public static int btn_back = R.id.btn_back;
        public static int btn_play = R.id.btn_play;
        public static int button = R.id.button;
        public static int captionLabel = R.id.captionLabel;
        public static int captionLayout = R.id.captionLayout;
        public static int cardLater = R.id.cardLater;
        public static int cardNext = R.id.cardNext;
        public static int cardNow = R.id.cardNow;
        public static int cardProgress = R.id.cardProgress;
        public static int cardTitleText = R.id.cardTitleText;
        public static int castText = R.id.castText;
        public static int catchupDate = R.id.catchupDate;
        public static int catchupDesc = R.id.catchupDesc;
        public static int catchupTime = R.id.catchupTime;
        public static int catchupTitle = R.id.catchupTitle;
        public static int channelPanel = R.id.channelPanel;
        public static int chapterLabel = R.id.chapterLabel;
        public static int chapterLayout = R.id.chapterLayout;
        public static int chipGroup = R.id.chipGroup;
        public static int closeButton = R.id.closeButton;
        public static int container = R.id.container;
        public static int containerLayout = R.id.containerLayout;
        public static int controlsLayout = R.id.controlsLayout;
        public static int coverImage = R.id.coverImage;
        public static int date_row = R.id.date_row;
        public static int date_scroll = R.id.date_scroll;
        public static int date_tabs_row = R.id.date_tabs_row;
        public static int date_tabs_scroll = R.id.date_tabs_scroll;
        public static int descriptionText = R.id.descriptionText;
        public static int detailDescription = R.id.detailDescription;
        public static int detailDuration = R.id.detailDuration;
        public static int detailGenre = R.id.detailGenre;
        public static int detailProgress = R.id.detailProgress;
        public static int detailRating = R.id.detailRating;
        public static int detailSubtitle = R.id.detailSubtitle;
        public static int detailTitle = R.id.detailTitle;
        public static int detailYear = R.id.detailYear;
        public static int directorText = R.id.directorText;
        public static int durationLabel = R.id.durationLabel;
        public static int durationText = R.id.durationText;
        public static int favouritesProgress = R.id.favouritesProgress;
        public static int fifthButton = R.id.fifthButton;
        public static int firstButton = R.id.firstButton;
        public static int firstLabel = R.id.firstLabel;
        public static int footerLayout = R.id.footerLayout;
        /**
         * Numbered names are ordered as text, so formSpinner10 and formSpinner11 sit between
         * formSpinner1 and formSpinner2; the playerLinearLayout, playerTextView and rowLayout
         * entries below follow the same rule.
         */
        public static int formSpinner1 = R.id.formSpinner1;
        public static int formSpinner10 = R.id.formSpinner10;
        public static int formSpinner11 = R.id.formSpinner11;
        public static int formSpinner2 = R.id.formSpinner2;
        public static int formSpinner3 = R.id.formSpinner3;
        public static int formSpinner4 = R.id.formSpinner4;
        public static int formSpinner5 = R.id.formSpinner5;
        public static int formSpinner6 = R.id.formSpinner6;
        public static int formSpinner7 = R.id.formSpinner7;
        public static int formSpinner8 = R.id.formSpinner8;
        public static int formSpinner9 = R.id.formSpinner9;
        public static int formText1 = R.id.formText1;
        public static int formText2 = R.id.formText2;
        public static int formText3 = R.id.formText3;
        public static int formText4 = R.id.formText4;
        public static int forwardButton = R.id.forwardButton;
        public static int fourthButton = R.id.fourthButton;
        public static int fourthLabel = R.id.fourthLabel;
        public static int genreText = R.id.genreText;
        public static int horizontalScrollView = R.id.horizontalScrollView;
        public static int horizontalScroller = R.id.horizontalScroller;
        public static int icon = R.id.icon;
        public static int infoImage = R.id.infoImage;
        public static int infoSubtitleText = R.id.infoSubtitleText;
        public static int infoTitleText = R.id.infoTitleText;
        public static int innerContainer = R.id.innerContainer;
        public static int inputField = R.id.inputField;
        public static int itemList = R.id.itemList;
        public static int ivFavouriteIcon = R.id.ivFavouriteIcon;
        public static int ivLogo = R.id.ivLogo;
        public static int iv_channel_icon = R.id.iv_channel_icon;
        public static int iv_fav_badge = R.id.iv_fav_badge;
        public static int iv_icon = R.id.iv_icon;
        public static int iv_poster = R.id.iv_poster;
        public static int iv_stream_icon = R.id.iv_stream_icon;
        public static int laterLabel = R.id.laterLabel;
        /**
         * list, itemList, primaryList, secondaryList, resultsList and trackList each copy their
         * own R.id field.
         */
        public static int list = R.id.list;
        public static int listProgress = R.id.listProgress;
        public static int listText1 = R.id.listText1;
        public static int listText2 = R.id.listText2;
        public static int listText3 = R.id.listText3;
        public static int listText4 = R.id.listText4;
        public static int listText5 = R.id.listText5;
        public static int listText6 = R.id.listText6;
        public static int listText7 = R.id.listText7;
        public static int listText8 = R.id.listText8;
        public static int llProgramInfo = R.id.llProgramInfo;
        public static int llTopInfo = R.id.llTopInfo;
        public static int loadingList = R.id.loadingList;
        public static int loginToHomeAction = R.id.loginToHomeAction;
        public static int logo = R.id.logo;
        public static int m3uToggle = R.id.m3uToggle;
        /**
         * name, tvName, tv_name and tvFavouriteName copy four separate R.id fields.
         */
        public static int name = R.id.name;
        public static int nextLabel = R.id.nextLabel;
        public static int nowLabel = R.id.nowLabel;
        public static int nowPlayingDot = R.id.nowPlayingDot;
        public static int nowProgress = R.id.nowProgress;
        public static int panelImage = R.id.panelImage;
        public static int playButton = R.id.playButton;
        public static int playerFrameLayout1 = R.id.playerFrameLayout1;
        public static int playerFrameLayout2 = R.id.playerFrameLayout2;
        public static int playerImageButton1 = R.id.playerImageButton1;
        public static int playerImageButton2 = R.id.playerImageButton2;
        public static int playerImageButton3 = R.id.playerImageButton3;
        public static int playerImageButton4 = R.id.playerImageButton4;
        public static int playerImageButton5 = R.id.playerImageButton5;
        public static int playerImageView = R.id.playerImageView;
        public static int playerIncludedLayout = R.id.playerIncludedLayout;
        public static int playerLinearLayout1 = R.id.playerLinearLayout1;
        public static int playerLinearLayout10 = R.id.playerLinearLayout10;
        public static int playerLinearLayout11 = R.id.playerLinearLayout11;
        public static int playerLinearLayout12 = R.id.playerLinearLayout12;
        public static int playerLinearLayout2 = R.id.playerLinearLayout2;
        public static int playerLinearLayout3 = R.id.playerLinearLayout3;
        public static int playerLinearLayout4 = R.id.playerLinearLayout4;
        public static int playerLinearLayout5 = R.id.playerLinearLayout5;
        public static int playerLinearLayout6 = R.id.playerLinearLayout6;
        public static int playerLinearLayout7 = R.id.playerLinearLayout7;
        public static int playerLinearLayout8 = R.id.playerLinearLayout8;
        public static int playerLinearLayout9 = R.id.playerLinearLayout9;
        public static int playerOverlayView = R.id.playerOverlayView;
        public static int playerProgressBar1 = R.id.playerProgressBar1;
        public static int playerProgressBar2 = R.id.playerProgressBar2;
        public static int playerProgressBar3 = R.id.playerProgressBar3;
        public static int playerRecyclerView1 = R.id.playerRecyclerView1;
        public static int playerRecyclerView2 = R.id.playerRecyclerView2;
        public static int playerScrollView = R.id.playerScrollView;
        /**
         * playerSurfaceView and vlcSurface copy separate R.id fields, as do playerView and
         * playerOverlayView.
         */
        public static int playerSurfaceView = R.id.playerSurfaceView;
        public static int playerSwipeRefreshLayout = R.id.playerSwipeRefreshLayout;
        public static int playerTextView1 = R.id.playerTextView1;
        public static int playerTextView10 = R.id.playerTextView10;
        public static int playerTextView11 = R.id.playerTextView11;
        public static int playerTextView12 = R.id.playerTextView12;
        public static int playerTextView13 = R.id.playerTextView13;
        public static int playerTextView14 = R.id.playerTextView14;
        public static int playerTextView15 = R.id.playerTextView15;
        public static int playerTextView16 = R.id.playerTextView16;
        public static int playerTextView17 = R.id.playerTextView17;
        public static int playerTextView18 = R.id.playerTextView18;
        public static int playerTextView19 = R.id.playerTextView19;
        public static int playerTextView2 = R.id.playerTextView2;
        public static int playerTextView20 = R.id.playerTextView20;
        public static int playerTextView21 = R.id.playerTextView21;
        public static int playerTextView22 = R.id.playerTextView22;
        public static int playerTextView23 = R.id.playerTextView23;
        public static int playerTextView4 = R.id.playerTextView4;
        public static int playerTextView5 = R.id.playerTextView5;
        public static int playerTextView6 = R.id.playerTextView6;
        public static int playerTextView7 = R.id.playerTextView7;
        public static int playerTextView8 = R.id.playerTextView8;
        public static int playerTextView9 = R.id.playerTextView9;
        public static int playerView = R.id.playerView;
        public static int positionLabel = R.id.positionLabel;
        public static int posterImage = R.id.posterImage;
        public static int previousButton = R.id.previousButton;
        public static int primaryList = R.id.primaryList;
        /**
         * progress, progressBar, progressBar1, progressBar2, progress_bar and progress_watch copy
         * six separate R.id fields; progressBar and progress_bar differ only by case and an
         * underscore.
         */
        public static int progress = R.id.progress;
        public static int progressBar = R.id.progressBar;
        public static int progressBar1 = R.id.progressBar1;
        public static int progressBar2 = R.id.progressBar2;
        public static int progressEpg = R.id.progressEpg;
        public static int progress_bar = R.id.progress_bar;
        public static int progress_watch = R.id.progress_watch;
        public static int qualityLabel = R.id.qualityLabel;
        public static int qualityLayout = R.id.qualityLayout;
        public static int ratingText = R.id.ratingText;
        public static int recyclerView1 = R.id.recyclerView1;
        public static int recyclerView2 = R.id.recyclerView2;
        public static int releaseDateText = R.id.releaseDateText;
        public static int resultsList = R.id.resultsList;
        public static int resumeText = R.id.resumeText;
        public static int rewindButton = R.id.rewindButton;
        /**
         * rowLayout1 to rowLayout30 follow text order, so rowLayout10 to rowLayout19 come right
         * after rowLayout1, and rowLayout3 appears only after rowLayout29.
         */
        public static int rowLayout1 = R.id.rowLayout1;
        public static int rowLayout10 = R.id.rowLayout10;
        public static int rowLayout11 = R.id.rowLayout11;
        public static int rowLayout12 = R.id.rowLayout12;
        public static int rowLayout13 = R.id.rowLayout13;
        public static int rowLayout14 = R.id.rowLayout14;
        public static int rowLayout15 = R.id.rowLayout15;
        public static int rowLayout16 = R.id.rowLayout16;
        public static int rowLayout17 = R.id.rowLayout17;
        public static int rowLayout18 = R.id.rowLayout18;
        public static int rowLayout19 = R.id.rowLayout19;
        public static int rowLayout2 = R.id.rowLayout2;
        public static int rowLayout20 = R.id.rowLayout20;
        public static int rowLayout21 = R.id.rowLayout21;
        public static int rowLayout22 = R.id.rowLayout22;
        public static int rowLayout23 = R.id.rowLayout23;
        public static int rowLayout24 = R.id.rowLayout24;
        public static int rowLayout25 = R.id.rowLayout25;
        public static int rowLayout26 = R.id.rowLayout26;
        public static int rowLayout27 = R.id.rowLayout27;
        public static int rowLayout28 = R.id.rowLayout28;
        public static int rowLayout29 = R.id.rowLayout29;
        public static int rowLayout3 = R.id.rowLayout3;
        public static int rowLayout30 = R.id.rowLayout30;
        public static int rowLayout4 = R.id.rowLayout4;
        public static int rowLayout5 = R.id.rowLayout5;
        public static int rowLayout6 = R.id.rowLayout6;
        public static int rowLayout7 = R.id.rowLayout7;
        public static int rowLayout8 = R.id.rowLayout8;
        public static int rowLayout9 = R.id.rowLayout9;
        public static int rvFavourites = R.id.rvFavourites;
        public static int rv_programs = R.id.rv_programs;
        public static int scrollContent = R.id.scrollContent;
        public static int scrollView = R.id.scrollView;
        public static int searchButton = R.id.searchButton;
        public static int searchEditText1 = R.id.searchEditText1;
        public static int searchEditText2 = R.id.searchEditText2;
        public static int searchEditText3 = R.id.searchEditText3;
        public static int searchEditText4 = R.id.searchEditText4;
        public static int searchEditText5 = R.id.searchEditText5;
        public static int searchLinearLayout1 = R.id.searchLinearLayout1;
        public static int searchLinearLayout2 = R.id.searchLinearLayout2;
        public static int searchProgressBar = R.id.searchProgressBar;
        public static int searchRecyclerView = R.id.searchRecyclerView;
        public static int searchTextView2 = R.id.searchTextView2;
        public static int searchToggleGroup = R.id.searchToggleGroup;
        public static int secondButton = R.id.secondButton;
        public static int secondLabel = R.id.secondLabel;
        public static int secondaryList = R.id.secondaryList;
        public static int secondaryText = R.id.secondaryText;
        public static int settingsLayout = R.id.settingsLayout;
        public static int sharedTextView = R.id.sharedTextView;
        public static int sideLabel = R.id.sideLabel;
        public static int speedLabel = R.id.speedLabel;
        public static int speedLayout = R.id.speedLayout;
        public static int statusList = R.id.statusList;
        public static int statusText = R.id.statusText;
        public static int subtitleLabel = R.id.subtitleLabel;
        public static int subtitleLayout = R.id.subtitleLayout;
        public static int subtitleText = R.id.subtitleText;
        /**
         * swipeRefresh, swipeRefreshLayout and playerSwipeRefreshLayout copy three distinct R.id
         * fields.
         */
        public static int swipeRefresh = R.id.swipeRefresh;
        public static int swipeRefreshLayout = R.id.swipeRefreshLayout;
        /**
         * The four tabFavourites fields copy four separate R.id fields, one per tab name.
         */
        public static int tabFavouritesAll = R.id.tabFavouritesAll;
        public static int tabFavouritesLive = R.id.tabFavouritesLive;
        public static int tabFavouritesMovies = R.id.tabFavouritesMovies;
        public static int tabFavouritesSeries = R.id.tabFavouritesSeries;
        public static int thirdButton = R.id.thirdButton;
        public static int thirdLabel = R.id.thirdLabel;
        public static int thumbnail = R.id.thumbnail;
        public static int thumbnailImage = R.id.thumbnailImage;
        public static int timeLabel = R.id.timeLabel;
        public static int timeText = R.id.timeText;
        public static int titleText = R.id.titleText;
        public static int totalLabel = R.id.totalLabel;
        public static int trackArtist = R.id.trackArtist;
        public static int trackList = R.id.trackList;
        public static int trackTitle = R.id.trackTitle;
        public static int tvDeviceId = R.id.tvDeviceId;
        public static int tvDeviceKey = R.id.tvDeviceKey;
        public static int tvDiagnostics = R.id.tvDiagnostics;
        public static int tvEpg = R.id.tvEpg;
        public static int tvError = R.id.tvError;
        public static int tvFavouriteName = R.id.tvFavouriteName;
        public static int tvFavouriteType = R.id.tvFavouriteType;
        public static int tvFavouritesEmpty = R.id.tvFavouritesEmpty;
        public static int tvLaterTime = R.id.tvLaterTime;
        public static int tvLaterTitle = R.id.tvLaterTitle;
        public static int tvLicense = R.id.tvLicense;
        public static int tvName = R.id.tvName;
        public static int tvNextTime = R.id.tvNextTime;
        public static int tvNextTitle = R.id.tvNextTitle;
        public static int tvNowTime = R.id.tvNowTime;
        public static int tvNowTitle = R.id.tvNowTitle;
        public static int tvNum = R.id.tvNum;
        public static int tvStatus = R.id.tvStatus;
        public static int tvSubtitle = R.id.tvSubtitle;
        /**
         * tvTitle and tv_title copy two different R.id fields, as do tvName and tv_name; the
         * camelCase and snake_case forms are not aliases.
         */
        public static int tvTitle = R.id.tvTitle;
        public static int tvTrial = R.id.tvTrial;
        public static int tv_archive_info = R.id.tv_archive_info;
        public static int tv_channel_title = R.id.tv_channel_title;
        public static int tv_date = R.id.tv_date;
        public static int tv_date_label = R.id.tv_date_label;
        public static int tv_dates_label = R.id.tv_dates_label;
        public static int tv_desc = R.id.tv_desc;
        public static int tv_empty = R.id.tv_empty;
        public static int tv_name = R.id.tv_name;
        public static int tv_rating = R.id.tv_rating;
        public static int tv_stream_name = R.id.tv_stream_name;
        public static int tv_time = R.id.tv_time;
        public static int tv_title = R.id.tv_title;
        public static int tv_type = R.id.tv_type;
        public static int vlcSurface = R.id.vlcSurface;
        public static int volumeLabel = R.id.volumeLabel;
        public static int volumeLayout = R.id.volumeLayout;
        /**
         * Last copied field; xtreamToggle and m3uToggle read separate R.id fields.
         */
        public static int xtreamToggle = R.id.xtreamToggle;
        /**
         * Private constructor like the other groups, so ViewIds can only be used through its
         * static fields.
         */
        private ViewIds() {}
    }

}
