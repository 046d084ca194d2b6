/*
 * Passes each visited element straight to the ValueWriter given at construction.
 */
package lib;

final class ArrayElementWriter implements ElementVisitor {
  private ValueWriter writer;

  ArrayElementWriter(ValueWriter writer) {
    this.writer = writer;
  }

  @Override public final void onEvent(int arrayIndex, Object pos, Object ele) {
    // Only the element is written; arrayIndex and pos are ignored.
    writer.writeObject(ele);
  }
}
