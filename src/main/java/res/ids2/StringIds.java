/*
 * Holds one int string identifier, assigned in a static initializer.
 */
package res.ids2;

public final class StringIds {
    public static final int stringId;

    static {
        stringId = 2131231344;
    }
}
