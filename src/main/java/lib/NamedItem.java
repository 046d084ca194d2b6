/*
 * Immutable record of a name, path, type id, rank, level and payload whose equality compares only
 * name and path, null-safely, so items that differ in the other fields still count as equal.
 */
package lib;

public class NamedItem {
    public final String name;

    public final String path;

    public final Object payload;

    public final int typeId;

    public final int rank;

    public final int level;

    public NamedItem(String name, String path, int typeId, int rank, int level, Object payload) {
        this.name = name;
        this.typeId = typeId;
        this.rank = rank;
        this.level = level;
        this.path = path;
        this.payload = payload;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof NamedItem) {
            NamedItem other = (NamedItem) obj;

            if (StringUtils.equalsNullSafe(this.name, other.name) && StringUtils.equalsNullSafe(this.path, other.path)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
