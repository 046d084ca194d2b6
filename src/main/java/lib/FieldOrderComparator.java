/*
 * Orders reflected fields by the order value on their Meta annotation, or else their ParamId
 * annotation, so fields can be processed in declared order.
 */
package lib;

import java.lang.reflect.Field;

final class FieldOrderComparator implements PairComparer {
    private static int getOrder(Field field) {
        Meta annotation;
        // Meta wins when a field carries both annotations; fields with neither get -1.
        if ((annotation = field.getAnnotation(Meta.class)) == null) {
            ParamId annotation1;
            if ((annotation1 = field.getAnnotation(ParamId.class)) == null) {
                return -1;
            }
            return annotation1.order();
        }
        return annotation.order();
    }

    @Override
    public final int compare(Object first, Object second) {
        Field field = (Field)first;
        Field other = (Field)second;
        // Orders 2 and 5 give -3, placing the first field earlier.
        return getOrder(field) - getOrder(other);
    }
}
