/*
 * An EventHandler that writes each value it is handed into a shared CharBuffer.
 */
package lib;

final class JoinVisitor implements EventHandler {
   private final CharBuffer builder;
   private final String delimiter;

   JoinVisitor(final CharBuffer builder, final String delimiter) {
      this.builder = builder;
      this.delimiter = delimiter;
   }

   @Override
   public final void onEvent(final int index, final Object key, final Object value) {
      // Every value, including the last, is followed by the delimiter; String.valueOf turns null
      // into text, and index and key are ignored.
      this.builder
            .append(String.valueOf(value))
            .append(this.delimiter);
   }
}
