/*
 * Text field for byte sizes written as a number with an optional unit letter. supportsMode appends
 * a B, K, M, G, T or P typed in either case. getValue parses the text, scales it by a power of
 * 1024 and hands the byte count with the default value to Bytes.applyUnit.
 */
package lib;

public final class ByteSizeField extends TextField {
    public ByteSizeField() { super((byte)3, (byte)0); }
    @Override public final boolean supportsMode(final int mode) {
        // Subtracting 0x20 folds lowercase ASCII to uppercase for the test only; the character as
        // typed is what gets appended.
        final int c = mode >= 'a' && mode <= 'z' ? mode - 0x20 : mode;
        switch(c) {
            case 'B': case 'K': case 'M': case 'G': case 'T': case 'P':
                this.appendChar((char)mode);
                return true;
            default: return super.supportsMode(mode);
        }
    }
    @Override public final Object getValue(final Object defaultValue) {
        final Double d;
        // An empty field gives zero bytes, which still goes through applyUnit rather than
        // returning the default directly.
        if(isEmpty()) d = 0.0;
        else {
            final String s = describe();
            String number = s;
            final char last = s.charAt(s.length() - 1);
            final char c;
            // A trailing digit means no unit, so the whole text counts as bytes. Otherwise the
            // last character is dropped and Bytes.unitOf picks the multiplier, so "1.5" with a K
            // unit gives 1.5 × 1024 = 1536.0.
            if(Bytes.isDigit(last)) c = 'B';
            else {
                c = Bytes.unitOf(last);
                number = number.substring(0, number.length() - 1);
            }
            // binary multipliers: 2^10, 2^20, 2^30, 2^40, 2^50
            switch(c) {
                case 'B': d = Double.parseDouble(number); break;
                case 'K': d = Double.parseDouble(number) * 1024.0; break;
                case 'M': d = Double.parseDouble(number) * 1048576.0; break;
                case 'G': d = Double.parseDouble(number) * 1073741824.0; break;
                case 'T': d = Double.parseDouble(number) * 1099511627776.0; break;
                case 'P': d = Double.parseDouble(number) * 1125899906842624.0; break;
                default: throw new IllegalArgumentException(describe());
            }
        }
        return Bytes.applyUnit(d, defaultValue);
    }
}
