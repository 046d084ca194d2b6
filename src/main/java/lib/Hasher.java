/*
 * Hashes any object by its hashCode, mapping null to zero.
 */
package lib;

public class Hasher {

    public int hash(Object e) {
        if (e == null) return 0;
        return e.hashCode();
    }

}
