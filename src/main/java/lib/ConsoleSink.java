package lib;

final class ConsoleSink
        implements Canvas2 {
    ConsoleSink() {
    }

    @Override
    public final void setName2(String str) {
        // Records whose level digit is '4' go to standard error.
        if (str.charAt(0) == '4')
            System.err.print(str);
        else
            System.out.print(str);
    }

    @Override
    public final void close() {
    }
}
