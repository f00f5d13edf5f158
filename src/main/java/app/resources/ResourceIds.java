/*
 * Holds fixed lookup data for reading styled attribute values. Each int array lists attribute
 * resource ids, and each int constant gives a position within one of those arrays. A caller passes
 * an array such as styleable25 to obtainStyledAttributes. It then reads single values from the
 * returned TypedArray with the matching constant, for example styleable25Index32, because the
 * TypedArray keeps the order of the array it was built from. There are no methods or mutable
 * state, so the one rule linking members is that a constant named styleableNIndexK is used only
 * with a result built from styleableN.
 */
package app.resources;

/**
 * Attribute sets passed to obtainStyledAttributes and the positions of single attributes within them.
 * A field styleableNIndexK holds position K of the attribute set styleableN.
 */
public final class ResourceIds {
    /**
     * Element 32 of styleable25 is 2130968896. styleable25 has 41 entries, so its positions run
     * from 0 to 40, and styleable25Index40 names the last one. This field is a static final int
     * with a literal value, so Java copies the value into each class that reads it when that class
     * is compiled. A changed number here reaches callers only after they are recompiled.
     */
    public static final int styleable25Index32 = 32;
    /**
     * styleable41 has three ids, and styleable41Index0, styleable41Index1 and styleable41Index2
     * cover all of them; this one reads the second id, 16843264.
     */
    public static final int styleable41Index1 = 1;
    /**
     * Position 9 is the last of the ten entries in styleable54 and holds 2130968949; any larger
     * value used with that set would point past its end.
     */
    public static final int styleable54Index9 = 9;
    public static final int styleable77Index6 = 6;
    /**
     * styleable87 has 62 entries, positions 0 to 61. Its constants in this class cover 0 to 51 and
     * 54 to 61, with none for 52 or 53, which hold 2130969083 and 2130969086.
     */
    public static final int styleable87Index26 = 26;
    public static final int styleable25Index33 = 33;
    public static final int styleable41Index2 = 2;
    public static final int styleable77Index7 = 7;
    public static final int styleable87Index27 = 27;
    public static final int styleable25Index34 = 34;
    public static final int styleable87Index28 = 28;
    public static final int styleable25Index35 = 35;
    /**
     * styleable56 and styleable57 list the same two ids in the same order, so styleable56Index0
     * and styleable57Index0 are both 0. Each is still paired with its own set, since the two
     * arrays are separate objects and a caller reads from whichever one it passed.
     */
    public static final int styleable56Index0 = 0;
    public static final int styleable87Index29 = 29;
    public static final int styleable25Index36 = 36;
    public static final int styleable56Index1 = 1;
    public static final int styleable87Index30 = 30;
    public static final int styleable25Index38 = 38;
    public static final int styleable87Index31 = 31;
    /**
     * styleable22 has 13 entries. Its constants run from 0 to 11, so no constant in this class
     * names its last position, 12, which holds 2130969086.
     */
    public static final int styleable22Index0 = 0;
    public static final int styleable25Index39 = 39;
    public static final int styleable57Index0 = 0;
    public static final int styleable87Index32 = 32;
    public static final int styleable22Index1 = 1;
    public static final int styleable25Index40 = 40;
    public static final int styleable57Index1 = 1;
    public static final int styleable87Index33 = 33;
    public static final int styleable22Index2 = 2;
    public static final int styleable87Index34 = 34;
    public static final int styleable22Index3 = 3;
    /**
     * styleable26 has seven entries, and its constants 0 to 6 cover every one of them.
     */
    public static final int styleable26Index0 = 0;
    public static final int styleable58Index0 = 0;
    public static final int styleable87Index35 = 35;
    public static final int styleable22Index4 = 4;
    public static final int styleable26Index1 = 1;
    public static final int styleable58Index1 = 1;
    public static final int styleable85Index0 = 0;
    public static final int styleable87Index36 = 36;
    public static final int styleable22Index5 = 5;
    public static final int styleable26Index2 = 2;
    /**
     * styleable50 holds a single id, 16843296, so 0 is the only position that exists in it.
     */
    public static final int styleable50Index0 = 0;
    public static final int styleable85Index1 = 1;
    public static final int styleable87Index37 = 37;
    public static final int styleable22Index6 = 6;
    public static final int styleable26Index3 = 3;
    public static final int styleable59Index0 = 0;
    public static final int styleable85Index2 = 2;
    public static final int styleable87Index38 = 38;
    public static final int styleable22Index7 = 7;
    public static final int styleable26Index4 = 4;
    /**
     * styleable51 has 21 entries. Its constants cover positions 0 to 16 and then jump to 19 and
     * 20. Positions 17 and 18 hold 2130969083 and 2130969086 and have no constant here.
     */
    public static final int styleable51Index0 = 0;
    public static final int styleable59Index1 = 1;
    public static final int styleable85Index3 = 3;
    public static final int styleable87Index39 = 39;
    public static final int styleable22Index8 = 8;
    public static final int styleable26Index5 = 5;
    public static final int styleable51Index1 = 1;
    public static final int styleable85Index4 = 4;
    public static final int styleable87Index40 = 40;
    public static final int styleable22Index9 = 9;
    public static final int styleable26Index6 = 6;
    public static final int styleable51Index2 = 2;
    public static final int styleable60Index0 = 0;
    public static final int styleable85Index5 = 5;
    public static final int styleable87Index41 = 41;
    public static final int styleable22Index10 = 10;
    public static final int styleable51Index3 = 3;
    public static final int styleable60Index1 = 1;
    public static final int styleable85Index6 = 6;
    public static final int styleable87Index42 = 42;
    public static final int styleable22Index11 = 11;
    public static final int styleable51Index4 = 4;
    public static final int styleable60Index2 = 2;
    public static final int styleable85Index7 = 7;
    public static final int styleable87Index43 = 43;
    public static final int styleable51Index5 = 5;
    public static final int styleable85Index8 = 8;
    public static final int styleable87Index44 = 44;
    public static final int styleable51Index6 = 6;
    public static final int styleable85Index9 = 9;
    public static final int styleable87Index45 = 45;
    public static final int styleable51Index7 = 7;
    public static final int styleable85Index10 = 10;
    public static final int styleable87Index46 = 46;
    /**
     * Position 0 of styleable25 holds 16842804. The constants for this set cover 0 and 2 to 40 but
     * skip 1 (16842904) and 37 (2130969086).
     */
    public static final int styleable25Index0 = 0;
    public static final int styleable51Index8 = 8;
    /**
     * styleable85 has 16 entries, and its constants cover 0 to 10, then only 12 and 14. Position
     * 12 holds 2130968873, so this constant reads that id's value from a TypedArray built from
     * styleable85.
     */
    public static final int styleable85Index12 = 12;
    public static final int styleable87Index47 = 47;
    public static final int styleable25Index2 = 2;
    public static final int styleable51Index9 = 9;
    public static final int styleable85Index14 = 14;
    public static final int styleable87Index48 = 48;
    public static final int styleable25Index3 = 3;
    public static final int styleable51Index10 = 10;
    public static final int styleable87Index49 = 49;
    public static final int styleable25Index4 = 4;
    public static final int styleable51Index11 = 11;
    public static final int styleable86Index0 = 0;
    public static final int styleable87Index50 = 50;
    public static final int styleable25Index5 = 5;
    public static final int styleable35Index0 = 0;
    public static final int styleable51Index12 = 12;
    public static final int styleable87Index51 = 51;
    public static final int styleable25Index6 = 6;
    public static final int styleable35Index1 = 1;
    public static final int styleable51Index13 = 13;
    /**
     * Position 0 of styleable87 holds 16842766, the smallest id in that set, since its ids are
     * listed in ascending order.
     */
    public static final int styleable87Index0 = 0;
    /**
     * After the gap at 52 and 53, the styleable87 constants resume here; position 54 holds
     * 2130969109.
     */
    public static final int styleable87Index54 = 54;
    public static final int styleable25Index7 = 7;
    public static final int styleable51Index14 = 14;
    public static final int styleable87Index1 = 1;
    public static final int styleable87Index55 = 55;
    public static final int styleable25Index8 = 8;
    /**
     * styleable36 has 17 entries. Its constants cover 0 to 12 and then 15 and 16, with none for
     * positions 13 and 14, which hold 2130969083 and 2130969086.
     */
    public static final int styleable36Index0 = 0;
    public static final int styleable51Index15 = 15;
    public static final int styleable87Index2 = 2;
    public static final int styleable87Index56 = 56;
    public static final int styleable25Index9 = 9;
    public static final int styleable36Index1 = 1;
    public static final int styleable51Index16 = 16;
    public static final int styleable71Index0 = 0;
    public static final int styleable87Index3 = 3;
    public static final int styleable87Index57 = 57;
    public static final int styleable25Index10 = 10;
    public static final int styleable36Index2 = 2;
    public static final int styleable51Index19 = 19;
    public static final int styleable87Index4 = 4;
    public static final int styleable87Index58 = 58;
    public static final int styleable25Index11 = 11;
    public static final int styleable36Index3 = 3;
    public static final int styleable51Index20 = 20;
    public static final int styleable87Index5 = 5;
    public static final int styleable87Index59 = 59;
    public static final int styleable25Index12 = 12;
    public static final int styleable36Index4 = 4;
    /**
     * styleable73 has ten entries, and its constants 0 to 9 cover all of them.
     */
    public static final int styleable73Index0 = 0;
    public static final int styleable87Index6 = 6;
    public static final int styleable87Index60 = 60;
    public static final int styleable25Index13 = 13;
    public static final int styleable36Index5 = 5;
    public static final int styleable73Index1 = 1;
    public static final int styleable87Index7 = 7;
    public static final int styleable87Index61 = 61;
    public static final int styleable25Index14 = 14;
    public static final int styleable36Index6 = 6;
    /**
     * styleable53 has nine entries, positions 0 to 8. Its constants here start at 1 and run to 8,
     * so position 0, holding 16843277, has no constant.
     */
    public static final int styleable53Index1 = 1;
    public static final int styleable73Index2 = 2;
    public static final int styleable87Index8 = 8;
    public static final int styleable25Index15 = 15;
    public static final int styleable36Index7 = 7;
    public static final int styleable53Index2 = 2;
    public static final int styleable73Index3 = 3;
    public static final int styleable87Index9 = 9;
    /**
     * styleable88 has three entries, covered by styleable88Index0 to styleable88Index2. Its
     * position 0 holds 16842804, the id that also heads styleable16, styleable17, styleable25,
     * styleable60 and styleable90. In each of those it likewise sits at position 0, but it is read
     * through that set's own result.
     */
    public static final int styleable88Index0 = 0;
    public static final int styleable25Index16 = 16;
    public static final int styleable36Index8 = 8;
    public static final int styleable53Index3 = 3;
    public static final int styleable73Index4 = 4;
    public static final int styleable87Index10 = 10;
    public static final int styleable88Index1 = 1;
    /**
     * styleable11 has eight entries, positions 0 to 7, each with a constant; position 0 holds
     * 16842964.
     */
    public static final int styleable11Index0 = 0;
    public static final int styleable25Index17 = 17;
    public static final int styleable36Index9 = 9;
    public static final int styleable53Index4 = 4;
    public static final int styleable73Index5 = 5;
    public static final int styleable87Index11 = 11;
    public static final int styleable88Index2 = 2;
    public static final int styleable11Index1 = 1;
    public static final int styleable25Index18 = 18;
    public static final int styleable36Index10 = 10;
    public static final int styleable53Index5 = 5;
    public static final int styleable73Index6 = 6;
    public static final int styleable87Index12 = 12;
    public static final int styleable11Index2 = 2;
    public static final int styleable25Index19 = 19;
    public static final int styleable36Index11 = 11;
    public static final int styleable53Index6 = 6;
    public static final int styleable73Index7 = 7;
    public static final int styleable87Index13 = 13;
    public static final int styleable11Index3 = 3;
    public static final int styleable25Index20 = 20;
    public static final int styleable36Index12 = 12;
    public static final int styleable53Index7 = 7;
    public static final int styleable73Index8 = 8;
    public static final int styleable87Index14 = 14;
    public static final int styleable11Index4 = 4;
    public static final int styleable25Index21 = 21;
    public static final int styleable36Index15 = 15;
    public static final int styleable53Index8 = 8;
    public static final int styleable73Index9 = 9;
    public static final int styleable87Index15 = 15;
    public static final int styleable11Index5 = 5;
    public static final int styleable25Index22 = 22;
    public static final int styleable36Index16 = 16;
    public static final int styleable87Index16 = 16;
    public static final int styleable11Index6 = 6;
    public static final int styleable25Index23 = 23;
    /**
     * styleable54 has ten entries, and its constants 0 to 9 cover every one; this one reads
     * 16843191.
     */
    public static final int styleable54Index0 = 0;
    public static final int styleable87Index17 = 17;
    public static final int styleable11Index7 = 7;
    public static final int styleable25Index24 = 24;
    public static final int styleable37Index0 = 0;
    public static final int styleable54Index1 = 1;
    public static final int styleable87Index18 = 18;
    public static final int styleable25Index25 = 25;
    public static final int styleable54Index2 = 2;
    public static final int styleable87Index19 = 19;
    public static final int styleable25Index26 = 26;
    public static final int styleable38Index0 = 0;
    public static final int styleable54Index3 = 3;
    /**
     * styleable77 has eight entries, and its constants 0 to 7 cover them all; position 0 holds
     * 16843039.
     */
    public static final int styleable77Index0 = 0;
    public static final int styleable87Index20 = 20;
    public static final int styleable13Index0 = 0;
    public static final int styleable25Index27 = 27;
    public static final int styleable38Index1 = 1;
    public static final int styleable54Index4 = 4;
    public static final int styleable77Index1 = 1;
    public static final int styleable87Index21 = 21;
    public static final int styleable13Index1 = 1;
    public static final int styleable25Index28 = 28;
    public static final int styleable54Index5 = 5;
    public static final int styleable77Index2 = 2;
    public static final int styleable87Index22 = 22;
    public static final int styleable25Index29 = 29;
    public static final int styleable54Index6 = 6;
    public static final int styleable77Index3 = 3;
    public static final int styleable87Index23 = 23;
    public static final int styleable25Index30 = 30;
    public static final int styleable54Index7 = 7;
    public static final int styleable77Index4 = 4;
    public static final int styleable87Index24 = 24;
    /**
     * Position 31 of styleable25 holds 2130968839, the first id after the unbroken run that starts
     * at position 6.
     */
    public static final int styleable25Index31 = 31;
    /**
     * Position 0 of styleable41 holds 16843017.
     */
    public static final int styleable41Index0 = 0;
    public static final int styleable54Index8 = 8;
    public static final int styleable77Index5 = 5;
    /**
     * Position 25 of styleable87 holds 2130968836.
     */
    public static final int styleable87Index25 = 25;
    /**
     * A set of 29 ids, and no position constant in this class refers to it. The final modifier
     * fixes only the array reference, so its elements can still be written. A write would be seen
     * by every reader of this field and change what each position returns, so callers must treat
     * the contents as read-only.
     */
    public static final int[] styleable1 = {2130968630, 2130968637, 2130968638, 2130968763, 2130968764, 2130968765, 2130968766, 2130968767, 2130968768, 2130968795, 2130968805, 2130968806, 2130968828, 2130968891, 2130968897, 2130968903, 2130968904, 2130968907, 2130968920, 2130968934, 2130968988, 2130969021, 2130969052, 2130969059, 2130969060, 2130969127, 2130969130, 2130969213, 2130969223};
    /**
     * Holds one id, 16842931, which also heads styleable32 and styleable46; results built from
     * those larger sets still read it at position 0.
     */
    public static final int[] styleable2 = {16842931};
    public static final int[] styleable3 = {16843071};
    /**
     * An empty set: a TypedArray built from it has no positions to read, and no constant in this
     * class refers to it.
     */
    public static final int[] styleable4 = new int[0];
    public static final int[] styleable5 = {2130968630, 2130968637, 2130968733, 2130968891, 2130969130, 2130969223};
    public static final int[] styleable6 = {2130968847, 2130968921};
    public static final int[] styleable7 = {16842994, 2130968682, 2130968683, 2130968977, 2130968978, 2130969018, 2130969093, 2130969095};
    /**
     * Lists the same six ids, in the same order, as styleable79; the two are distinct array
     * objects.
     */
    public static final int[] styleable8 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] styleable9 = {16842960, 16843161};
    public static final int[] styleable10 = {16843161, 16843849, 16843850, 16843851};
    public static final int[] styleable11 = {16842964, 16843919, 16844096, 2130968828, 2130968848, 2130968967, 2130968968, 2130969121};
    public static final int[] styleable12 = {2130969115, 2130969116, 2130969118, 2130969119};
    public static final int[] styleable13 = {2130968965, 2130968966};
    public static final int[] styleable14 = {16843033, 2130969107, 2130969211, 2130969212};
    public static final int[] styleable15 = {16843074, 2130969208, 2130969209, 2130969210};
    public static final int[] styleable16 = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    public static final int[] styleable17 = {16842804, 2130968625, 2130968626, 2130968627, 2130968628, 2130968629, 2130968811, 2130968812, 2130968813, 2130968814, 2130968816, 2130968817, 2130968818, 2130968819, 2130968870, 2130968873, 2130968882, 2130968954, 2130968971, 2130969165, 2130969194};
    /**
     * The longest set in this class, and no position constant here refers to it. Its first two ids
     * are 16842839 and 16842926, and the rest follow in ascending order.
     */
    public static final int[] styleable18 = {16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968610, 2130968611, 2130968612, 2130968613, 2130968614, 2130968624, 2130968659, 2130968675, 2130968676, 2130968677, 2130968678, 2130968679, 2130968685, 2130968686, 2130968697, 2130968704, 2130968739, 2130968740, 2130968741, 2130968742, 2130968743, 2130968744, 2130968745, 2130968752, 2130968753, 2130968760, 2130968776, 2130968802, 2130968803, 2130968804, 2130968807, 2130968809, 2130968823, 2130968824, 2130968825, 2130968826, 2130968827, 2130968903, 2130968918, 2130968973, 2130968974, 2130968975, 2130968976, 2130968979, 2130968980, 2130968981, 2130968982, 2130968983, 2130968984, 2130968985, 2130968986, 2130968987, 2130969034, 2130969035, 2130969036, 2130969051, 2130969053, 2130969064, 2130969066, 2130969067, 2130969068, 2130969078, 2130969079, 2130969080, 2130969081, 2130969104, 2130969105, 2130969137, 2130969176, 2130969178, 2130969179, 2130969180, 2130969182, 2130969183, 2130969184, 2130969185, 2130969188, 2130969190, 2130969225, 2130969226, 2130969228, 2130969229, 2130969245, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257};
    public static final int[] styleable19 = {2130968631, 2130968641, 2130968643, 2130968905, 2130969012, 2130969024, 2130969244};
    public static final int[] styleable20 = {2130968639, 2130968828, 2130968858, 2130968859, 2130968860, 2130968861, 2130968862, 2130968898, 2130969028, 2130969030, 2130969031};
    public static final int[] styleable21 = {2130968639, 2130968828, 2130968926, 2130968929, 2130968931, 2130968932, 2130968935, 2130968947, 2130968948, 2130968949, 2130968953, 2130969016};
    public static final int[] styleable22 = {16843840, 2130968639, 2130968647, 2130968648, 2130968649, 2130968650, 2130968651, 2130968653, 2130968654, 2130968655, 2130968886, 2130969083, 2130969086};
    public static final int[] styleable23 = {2130968615};
    public static final int[] styleable24 = {16843071, 16843072, 2130968689, 2130968690, 2130968691, 2130968693, 2130968694, 2130968695, 2130968769, 2130968770, 2130968771, 2130968772, 2130968773};
    /**
     * The 41 ids read through the styleable25IndexK constants, in ascending order. A position
     * constant names a slot, not an id, so this order and the constants must change together.
     * Inserting a new id at position 10 would move 2130968896 from position 32 to 33.
     * styleable25Index32 would then read 2130968839, the id that now sits at 31.
     */
    public static final int[] styleable25 = {16842804, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968700, 2130968701, 2130968702, 2130968703, 2130968705, 2130968706, 2130968707, 2130968709, 2130968710, 2130968711, 2130968712, 2130968713, 2130968714, 2130968715, 2130968720, 2130968721, 2130968722, 2130968724, 2130968726, 2130968727, 2130968728, 2130968729, 2130968730, 2130968731, 2130968732, 2130968839, 2130968896, 2130968908, 2130968912, 2130969071, 2130969083, 2130969086, 2130969091, 2130969191, 2130969195};
    public static final int[] styleable26 = {2130968699, 2130968716, 2130968717, 2130968718, 2130969082, 2130969096, 2130969097};
    public static final int[] styleable27 = {2130968736, 2130968737, 2130968774, 2130968849, 2130968850, 2130968851, 2130968852, 2130968853, 2130968854, 2130968855, 2130969014, 2130969073, 2130969075, 2130969122, 2130969213, 2130969214, 2130969224};
    public static final int[] styleable28 = {2130968960, 2130968961};
    public static final int[] styleable29 = {16843173, 16843551, 2130968616};
    public static final int[] styleable30 = {16843015, 2130968680, 2130968687, 2130968688};
    public static final int[] styleable31 = {2130968950, 2130969120};
    public static final int[] styleable32 = {16842931, 2130968957, 2130968958, 2130968959, 2130968962, 2130968963, 2130968964};
    public static final int[] styleable33 = {2130968622, 2130968623, 2130968644, 2130968738, 2130968815, 2130968885, 2130969103, 2130969198};
    public static final int[] styleable34 = {2130968828, 2130968856, 2130968896, 2130969091, 2130969094};
    public static final int[] styleable35 = {2130968645, 2130968646};
    public static final int[] styleable36 = {16842766, 2130968639, 2130968640, 2130968658, 2130968828, 2130968839, 2130968863, 2130968864, 2130968896, 2130968906, 2130969013, 2130969058, 2130969071, 2130969083, 2130969086, 2130969091, 2130969241};
    public static final int[] styleable37 = {2130968645};
    public static final int[] styleable38 = {2130968943, 2130968972};
    public static final int[] styleable39 = {2130968874, 2130968875, 2130968876, 2130968877, 2130968878, 2130968879, 2130968880};
    public static final int[] styleable40 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968872, 2130968881, 2130968882, 2130968883, 2130969240};
    /**
     * The three ids behind styleable41Index0 to styleable41Index2, ending with 2130968884 at
     * position 2.
     */
    public static final int[] styleable41 = {16843017, 16843264, 2130968884};
    public static final int[] styleable42 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] styleable43 = {16843173, 16844052};
    public static final int[] styleable44 = {2130969028, 2130969030, 2130969031};
    public static final int[] styleable45 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130968806, 2130968808, 2130969015, 2130969090};
    public static final int[] styleable46 = {16842931, 16842996, 16842997, 16843137};
    public static final int[] styleable47 = {16843436, 16843437};
    public static final int[] styleable48 = {2130968632, 2130968633, 2130968634, 2130968635};
    public static final int[] styleable49 = {2130968990, 2130968991, 2130968992, 2130968993, 2130968994};
    public static final int[] styleable50 = {16843296};
    public static final int[] styleable51 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968639, 2130968640, 2130968783, 2130968828, 2130968907, 2130968909, 2130968910, 2130968911, 2130968913, 2130968914, 2130969071, 2130969083, 2130969086, 2130969123, 2130969124};
    public static final int[] styleable52 = {2130968698, 2130969082, 2130969097};
    public static final int[] styleable53 = {16843277, 2130968796, 2130968797, 2130968798, 2130968799, 2130969065, 2130969258, 2130969259, 2130969260};
    public static final int[] styleable54 = {16843191, 16843192, 16843193, 16843194, 2130968927, 2130968936, 2130968937, 2130968944, 2130968945, 2130968949};
    public static final int[] styleable55 = {16843237, 2130968692, 2130968700, 2130968702, 2130969071, 2130969083, 2130969086, 2130969117, 2130969123, 2130969124};
    /**
     * The two ids read with styleable56Index0 and styleable56Index1; the contents equal those of
     * styleable57.
     */
    public static final int[] styleable56 = {2130968687, 2130969242};
    /**
     * The two ids read with styleable57Index0 and styleable57Index1.
     */
    public static final int[] styleable57 = {2130968687, 2130969242};
    /**
     * Two ids read with styleable58Index0 and styleable58Index1. The same pair, 2130969083 and
     * 2130969086, also appears inside styleable22, styleable25, styleable36, styleable51,
     * styleable55, styleable74 and styleable87, at a different position in each.
     */
    public static final int[] styleable58 = {2130969083, 2130969086};
    /**
     * Read with styleable59Index0 and styleable59Index1; its first id, 16844159, is also in
     * styleable60 but one slot later.
     */
    public static final int[] styleable59 = {16844159, 2130968971};
    /**
     * styleable60 is styleable59 with 16842804 placed in front. So styleable59Index0 and
     * styleable60Index1 name the same id, 16844159, in their two different results, and
     * styleable60Index0 reads 16842804.
     */
    public static final int[] styleable60 = {16842804, 16844159, 2130968971};
    public static final int[] styleable61 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static final int[] styleable62 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968589, 2130968607, 2130968609, 2130968619, 2130968762, 2130968913, 2130968914, 2130969025, 2130969089, 2130969231};
    public static final int[] styleable63 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969057, 2130969125};
    public static final int[] styleable64 = {16842964, 16842973, 16843039, 2130968828, 2130968890, 2130968926, 2130968928, 2130968930, 2130968931, 2130968932, 2130968933, 2130968936, 2130968937, 2130968938, 2130968939, 2130968940, 2130968941, 2130968942, 2130968946, 2130968949, 2130969016};
    public static final int[] styleable65 = {16843126, 16843465, 2130969026};
    public static final int[] styleable66 = {2130969114};
    public static final int[] styleable67 = {2130969243};
    public static final int[] styleable68 = {2130969027, 2130969033};
    public static final int[] styleable69 = {16842948, 16842987, 16842993, 2130968865, 2130968866, 2130968867, 2130968868, 2130968869, 2130968956, 2130969070, 2130969102, 2130969108};
    public static final int[] styleable70 = {2130968923};
    /**
     * A single id, 2130968652, read with styleable71Index0.
     */
    public static final int[] styleable71 = {2130968652};
    public static final int[] styleable72 = {16842970, 16843039, 16843296, 16843364, 2130968726, 2130968761, 2130968800, 2130968887, 2130968915, 2130968955, 2130969061, 2130969062, 2130969076, 2130969077, 2130969126, 2130969134, 2130969246};
    public static final int[] styleable73 = {2130968778, 2130968779, 2130968780, 2130968781, 2130968782, 2130968784, 2130968785, 2130968786, 2130968787, 2130968788};
    public static final int[] styleable74 = {2130969083, 2130969086, 2130969123, 2130969124};
    public static final int[] styleable75 = {16842788, 16843078, 16843486, 16843487, 2130968888, 2130968889, 2130968951, 2130968952, 2130969199, 2130969200, 2130969201, 2130969205, 2130969206, 2130969207, 2130969233, 2130969234, 2130969235, 2130969236};
    public static final int[] styleable76 = {2130969099, 2130969100, 2130969101};
    public static final int[] styleable77 = {16843039, 2130968608, 2130968620, 2130968636, 2130968639, 2130968640, 2130968828, 2130969010};
    public static final int[] styleable78 = {16842930, 16843126, 16843131, 16843362, 2130969052};
    /**
     * Same contents as styleable8, and no position constant in this class refers to either set.
     */
    public static final int[] styleable79 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] styleable80 = {16843161};
    public static final int[] styleable81 = {16843044, 16843045, 16843074, 2130969092, 2130969106, 2130969135, 2130969136, 2130969138, 2130969202, 2130969203, 2130969204, 2130969232, 2130969237, 2130969238};
    public static final int[] styleable82 = {2130969242};
    public static final int[] styleable83 = {16842754, 16842994, 16843087};
    public static final int[] styleable84 = {2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969162, 2130969163, 2130969164};
    /**
     * Has 16 entries read through the styleable85IndexK constants. Positions 11, 13 and 15 have no
     * constant here, so 16844165, 2130968882 and 2130969194 have no named position in this class.
     */
    public static final int[] styleable85 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130968873, 2130968882, 2130969165, 2130969194};
    /**
     * A single id, 2130969192, read with styleable86Index0.
     */
    public static final int[] styleable86 = {2130969192};
    /**
     * The 62 ids read through the styleable87IndexK constants, in ascending order. The last
     * position, 61, holds 2130969133, which matches styleable87Index61.
     */
    public static final int[] styleable87 = {16842766, 16842906, 16843088, 2130968664, 2130968665, 2130968666, 2130968667, 2130968668, 2130968669, 2130968670, 2130968671, 2130968672, 2130968673, 2130968674, 2130968789, 2130968790, 2130968791, 2130968792, 2130968793, 2130968794, 2130968831, 2130968832, 2130968833, 2130968834, 2130968835, 2130968836, 2130968840, 2130968841, 2130968842, 2130968843, 2130968844, 2130968845, 2130968846, 2130968892, 2130968893, 2130968894, 2130968895, 2130968899, 2130968900, 2130968901, 2130968902, 2130969037, 2130969038, 2130969039, 2130969040, 2130969041, 2130969047, 2130969048, 2130969049, 2130969054, 2130969055, 2130969056, 2130969083, 2130969086, 2130969109, 2130969110, 2130969111, 2130969112, 2130969113, 2130969131, 2130969132, 2130969133};
    /**
     * The three ids read with styleable88Index0 to styleable88Index2.
     */
    public static final int[] styleable88 = {16842804, 2130968837, 2130968838};
    public static final int[] styleable89 = {16842927, 16843072, 2130968681, 2130968734, 2130968735, 2130968763, 2130968764, 2130968765, 2130968766, 2130968767, 2130968768, 2130968988, 2130968989, 2130969011, 2130969016, 2130969019, 2130969020, 2130969052, 2130969127, 2130969128, 2130969129, 2130969213, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222};
    public static final int[] styleable90 = {16842804, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968639};
    public static final int[] styleable91 = {16842752, 16842970, 2130969029, 2130969032, 2130969196};
    public static final int[] styleable92 = {16842964, 2130968639, 2130968640};
    public static final int[] styleable93 = {16842948};
    /**
     * Three ids, 16842960, 16842994 and 16842995, and no position constant in this class refers to
     * this set.
     */
    public static final int[] styleable94 = {16842960, 16842994, 16842995};
}
