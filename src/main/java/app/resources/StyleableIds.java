/*
 * Exposes fixed integer constants: index values zero to two, state values zero and one, and arrays
 * of attribute identifiers.
 */
package app.resources;

public final class StyleableIds {
    public static final int indexZero = 0;
    public static final int indexOne = 1;
    public static final int indexTwo = 2;

    public static final int stateZero = 0;
    public static final int stateOne = 1;

    /**
     * Some arrays overlap. attrsLayout and attrsSize start with the same identifier, and
     * attrsCompound holds the first and last identifiers of attrsText.
     */
    public static final int[] attrsLayout = {16843173, 16843551, 16844359, 2130903081, 2130903196};
    public static final int[] attrsSpacing = {2130903171, 2130903172, 2130903173, 2130903174, 2130903175, 2130903176, 2130903177};
    public static final int[] attrsPadding = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903169, 2130903178, 2130903179, 2130903180, 2130903321};
    public static final int[] attrsText = {16842755, 16842960, 16842961};
    public static final int[] attrsCompound = {16842755, 16842961};
    public static final int[] attrsMargin = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] attrsSize = {16843173, 16844052};
}
