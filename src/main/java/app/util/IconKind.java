/*
 * Enumerates four icon kinds, with Fail as one value among them.
 */
package app.util;

public enum IconKind {
    VectorDrawable,
    ForegroundBackground,
    Fail,
    SimpleBitmap,
}
