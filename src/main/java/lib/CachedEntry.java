/*
 * Adds no state or behaviour; the constructor passes its seven arguments unchanged to FilterKey.
 */
package lib;

final class CachedEntry extends FilterKey {
   CachedEntry(final ImageSource loader, final String style, final String path, final int breakType, final int align, final int size, final Object variant) {
      super(loader, style, path, breakType, align, size, variant);
   }
}
