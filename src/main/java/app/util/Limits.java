/*
 * Holds one mutable shared limit, starting at 3, that any class can read or reassign.
 */
package app.util;

public class Limits {

    public static int limit = 3;

}
