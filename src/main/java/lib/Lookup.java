/*
 * Static helpers for audio byte sizing, for queueing a Renderable on a shared static queue, and
 * for finding the first NamedItem whose name fits a query under a numbered match mode.
 */
package lib;

public abstract class Lookup {
    private static Deque2 dispatcher = new QueueStore();

    public static int computeSize(int sampleRate, int bitDepth, int channels, int durationMillis) {
        // Widening to long avoids int overflow, and bit depth is cut to whole bytes: 44100 Hz, 16
        // bits, 2 channels and 500 ms give 44100*2*2*500/1000 = 88200.
        return (int) ((((long) sampleRate * (bitDepth / 8)) * channels * durationMillis) / 1000);
    }

    public static void register(Renderable renderable) {
        dispatcher.add(renderable);
    }

    public static NamedItem findMatch(Iterable iterable, String query, int matchMode) {
        if (StringUtils.isEmpty(query)) {
            return null;
        }

        for (Object obj : iterable) {
            // Every element must be a NamedItem, or this cast throws ClassCastException.
            NamedItem item = (NamedItem) obj;

            if (matchesPattern(query, item.name, matchMode)) {
                return item;
            }
        }

        return null;
    }

    private static boolean matchesPattern(String pattern, String value, int mode) {
        if (pattern == null || pattern.isEmpty()) {
            return false;
        }

        return evaluateMatch(mode, value, pattern);
    }

    private static boolean evaluateMatch(int mode, String value, String pattern) {
        // Mode 0 matches names that do not contain the pattern, and any mode outside 0 to 3 needs
        // exact equality.
        switch (mode) {
            case 0: {
                return !value.contains(pattern);
            }

            case 1: {
                return value.contains(pattern);
            }

            case 2: {
                return value.startsWith(pattern);
            }

            case 3: {
                return value.endsWith(pattern);
            }

            default: {
                return value.equals(pattern);
            }
        }
    }
}
