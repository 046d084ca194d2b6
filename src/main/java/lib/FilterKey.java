/*
 * Named item that also records the image source it belongs to. Two keys are equal only when they
 * share the same owner instance and have equal name and path, using null-safe string comparison.
 */
package lib;

public class FilterKey extends NamedItem {

    final ImageSource owner;

    public FilterKey(final ImageSource self, String label, String hasSound1, int visible1, int width1, int ownerId, Object help) {
        super(label, hasSound1, visible1, width1, ownerId, help);
        this.owner = self;
    }


    @Override
    public boolean equals(Object o) {

        if (o instanceof FilterKey) {
            FilterKey keyObj = (FilterKey) o;

            if (owner != keyObj.owner
                    || !StringUtils.equalsNullSafe(this.name, keyObj.name)
                    || !StringUtils.equalsNullSafe(this.path, keyObj.path)
            )
                return false;
            return true;
        }
        return false;
    }
}
