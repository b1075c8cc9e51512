/*
 * Holds int arrays of attribute ids. In Android's styleable convention, an id's position in its
 * array is the index used to read it from the TypedArray.
 */
package unnamed;

/** Styleable attribute id arrays. */
public abstract class StyleableAttrs {
    /**
     * Every array is in ascending order. Inserting or removing an entry shifts the index of every
     * later entry, so code that reads by index must change along with it.
     */
    public static final int[] attrsA = {16843039, 16843040, 16843840, 2130903120, 2130903145, 2130903146, 2130903147,
            2130903148, 2130903149, 2130903151, 2130903152, 2130903153, 2130903154, 2130903563, 2130903757, 2130903758,
            2130903759, 2130903902, 2130903904, 2130903905, 2130903909, 2130903983, 2130903991, 2130903995};
    public static final int[] attrsB = {2130903143, 2130903144};
    /**
     * attrsC repeats the first entry of attrsB, so that id has index 0 in both.
     */
    public static final int[] attrsC = {2130903143};
    public static final int[] attrsD = {16843296, 16843916, 2130903443, 2130904007, 2130904008, 2130904009, 2130904010};
    public static final int[] attrsE = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130903120, 2130903121,
            2130903376, 2130903451, 2130903588, 2130903590, 2130903591, 2130903592, 2130903594, 2130903595, 2130903964,
            2130903983, 2130903991, 2130904051, 2130904052, 2130904211};
    public static final int[] attrsF = {16843015, 2130903183, 2130903185, 2130903187, 2130903188, 2130903192, 2130903212,
            2130903227, 2130903468, 2130903475, 2130904249};
    /**
     * Both ids in attrsG also appear in attrsF, at indexes 5 and 10 there.
     */
    public static final int[] attrsG = {2130903192, 2130904249};
    /**
     * Both ids in attrsH also appear in attrsA, attrsE and attrsM.
     */
    public static final int[] attrsH = {2130903983, 2130903991};
    public static final int[] attrsI = {16843958, 16844159, 2130903734};
    /**
     * attrsJ shares its last two ids with attrsI and its first id with attrsN.
     */
    public static final int[] attrsJ = {16842804, 16844159, 2130903734};
    public static final int[] attrsK = {2130903150};
    public static final int[] attrsL = {2130903371, 2130903372, 2130903373, 2130903374, 2130903375, 2130903377, 2130903378,
            2130903379, 2130903380, 2130903381};
    /**
     * attrsM begins with the same five ids as attrsA, so those five keep the same indexes in both
     * arrays.
     */
    public static final int[] attrsM = {16843039, 16843040, 16843840, 2130903120, 2130903145, 2130903370, 2130903983,
            2130903991};
    public static final int[] attrsN = {16842804, 2130903465, 2130903466};
}
