package lib;

public final class ProgressTracker {

    public static ObjectMap addToList(ObjectMap map, Object key,
            int listSize, Object value) {
        // The list is created with capacity listSize on first use of a key. The map is returned so
        // calls can be chained.
        ObjectList2 list = (ObjectList2)map.get(key);

        if (list == null) {
            map.put(key, list = new ObjectList(listSize));
        }
        list.add(value);
        return map;
    }

    public static ObjectMap putIntoMap(
            ObjectMap map, Object key, int mapSize,
            Object key2, Object value) {
        Collection2 coll = (Collection2)map.get(key);

        if (coll == null) {
            // The nested map for a key is created with capacity mapSize on first use.
            map.put(key, coll = new ParallelArrayMap(mapSize));
        }
        coll.put(key2, value);
        return map;
    }

    /**
     * For each key, the inner map from source is merged into the inner map of store under the same
     * key. A ParallelArrayMap(8) is created when store lacks the key.
     */
    public static void mergeInto(ObjectMap source, ObjectMap store) {
        Object key;
        IntList arr;
        int i;
        ObjectMap b, a;

        if (source instanceof Collection2) {
            arr = (IntList) source;
            i = arr.size();

            for (; --i >= 0; ) {
                key = arr.keyAt(i);
                b = (ObjectMap) arr.valueAt(i);

                if ((a = (ObjectMap) store.get(key)) == null) {
                    store.put(key, a = new ParallelArrayMap(8));
                }
                a.putAll(b);
            }
        } else {
            for (Object key0 : source.elements()) {
                a = (ObjectMap) source.get(key0);
                if ((b = (ObjectMap) store.get(key0)) == null) {
                    store.put(key0, b = new ParallelArrayMap(8));
                }
                b.putAll(a);
            }
        }
    }

    /**
     * Null returns null. Non-Traversable values are shared, except KeyValue, which is copied. A
     * Traversable of any unlisted type throws UnsupportedOperationException.
     */
    public static Object deepCopy(Object value) {
        int c, r;

        if (value == null) {
            return null;
        }

        if (value instanceof Traversable) {
            if (value instanceof ObjectMap) {
                // Grid and IntList are tested before the general ObjectMap branch so they keep
                // their own copy logic.
                if (value instanceof Grid) {
                    Grid f = (Grid) value;
                    Grid g = (Grid) f.setReadOnly(true);
                    c = f.columnCount();
                    for (; --c >= 0; ) {
                        r = f.rowOf(c);
                        for (; --r >= 0; ) {
                            g.row(c)[r] = deepCopy(f.get(c, r));
                            g.column(c)[r] = deepCopy(f.cell(c, r));
                        }
                    }
                    return g;
                } else if (value instanceof IntList) {
                    IntList f = (IntList) value;
                    IntList g = f.subList(f.size());
                    r = f.size();

                    for (; --r >= 0; ) {
                        g.keysArray((Object[])null)[r] = deepCopy(f.keyAt(r));
                        g.snapshot()[r] = deepCopy(f.valueAt(r));
                    }
                    return g;
                } else {
                    ObjectMap om2 = (ObjectMap) value;
                    ObjectMap g = om2.setReadOnly(false);

                    for (Object key0 : om2.elements()) {
                        g.put(deepCopy(key0), deepCopy(om2.get(key0)));
                    }
                    return g;
                }
            } else if (value instanceof ObjectList2) {
                ObjectList2 a0 = (ObjectList2)value;
                ObjectList2 b0 = a0.copy();
                for (r = a0.size(); --r >= 0; ) {
                    b0.set(r, deepCopy(a0.get(r)));
                }
                return b0;
            } else if (value instanceof Deque2) {
                Deque2 dq = (Deque2)value;
                Deque2 dq0 = dq.setSorted(false);
                for (Object o : dq.elements())
                    dq0.put(deepCopy(o));
                return dq0;
            } else if (value instanceof JsonArray) {
                JsonArray ja = (JsonArray)value;
                JsonArray ja0 = ja.copy();
                for (r = ja.size(); --r >= 0; ) {
                    ja0.set(r, deepCopy(ja.get(r)));
                }
                return ja0;
            }
        } else {
            if (value instanceof KeyValue) {
                return ((KeyValue)value).copy();
            }
            return value;
        }
        throw new UnsupportedOperationException(
            value.getClass().getName());
    }

    /**
     * Trims nested maps depth-first, children before the parent.
     */
    public static void clearNested(IntList arr) {
        for (int i = arr.size(); --i >= 0; ) {
            if (arr.valueAt(i) instanceof ParallelArrayMap)
                clearNested((ParallelArrayMap) arr.valueAt(i));
        }
        if (arr instanceof ParallelArrayMap)
            ((ParallelArrayMap)arr).trimToSize();
    }

    public static Iterable iterate(
            Object[] arr, int size,
            ValueFormatter remover,
            Object first,
            Object second) {
        return new ArrayIterable(arr, size, remover, first, second);
    }

    private final int steps;
    private final float stepPercent;
    private final ObjectList2 store = new ObjectList();

    private int step = 0;
    public long stepTotal = 0L;

    public ProgressTracker(int steps) {
        // A zero or negative count would make stepPercent infinite or negative.
        if (steps <= 0) {
            throw new IllegalArgumentException(String.valueOf(steps));
        }
        this.steps = steps;
        // each step covers an equal share of 100 percent
        this.stepPercent = 100f / steps;
    }

    public final void reset() {
        stepTotal = 0L;
        this.store.clear();
        // Each reset moves to the next step, starting from step 0.
        this.step++;
    }

    /**
     * Returns completed steps plus the current step's share stepValue/stepTotal. For example, with
     * 4 steps, step 1, value 50 and total 200: 25 + 25*50/200 = 31.25.
     */
    public final float percentDone(long stepValue) {
        int step = this.step;
        int steps = this.steps;
        float stepPercent = this.stepPercent;
        long stepTotal = this.stepTotal;

        if (step > steps) {
            throw new IllegalArgumentException(String.valueOf(step));
        }

        // The final step is valid only once no total is pending, and then it reports 100.
        if (step == steps) {
            if (stepTotal == 0L) {
                return 100f;
            }
            throw new IllegalArgumentException(String.valueOf(step));
        }

        float fraction = stepPercent * step;
        // With no total set, the current step counts as fully done.
        if (stepTotal == 0L) return fraction + stepPercent;

        fraction += stepPercent * stepValue / stepTotal;
        return fraction;
    }
}
