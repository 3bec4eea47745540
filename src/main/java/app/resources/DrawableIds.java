/*
 * Holds three fixed integer resource identifiers for the icon, banner and splash drawables.
 */
package app.resources;

public final class DrawableIds {
    public static final int iconId = 2131230808;
    public static final int bannerId = 2131230861;
    public static final int splashId = 2131230902;
}
