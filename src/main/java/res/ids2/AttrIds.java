/*
 * Holds one int attribute identifier, assigned in a static initializer.
 */
package res.ids2;

public final class AttrIds {
    public static final int attrId;

    static {
        attrId = 2130903781;
    }
}
