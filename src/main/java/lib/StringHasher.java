package lib;

public class StringHasher extends Hasher {

    // packs the length and the low bits of the first and last chars
    @Override
    public final int hash(Object e) {
        final String s;
        if ((s = (String) e) == null) return 0;
        if (s.isEmpty()) return 1;
        return ((s.charAt(0) & 0xfff) << 12) | (s.charAt(s.length() - 1) & 0xfff) | (s.length() << 24);
    }

}
