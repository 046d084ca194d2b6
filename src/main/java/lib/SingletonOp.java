/*
 * Holds one lazily created formatter; format treats mf as a list and key as a Boolean, throws
 * unless it is true, removes entry opcode and returns the new size.
 */
package lib;

final class SingletonOp implements ValueFormatter
{
  private static Object instance = null;

  private SingletonOp(){}

  static ValueFormatter getInstance()
  {
    if( instance == null ) { instance = new SingletonOp(); }
    return (SingletonOp) instance;
  }

  @Override
  public final Object format( int opcode, Object mf, Object key )
  {
    ObjectList2 toLoad = (ObjectList2) mf;
    Boolean isLoadEnabled = (Boolean) key;
    ObjectList2 copy = toLoad;
    if( !isLoadEnabled ) { throw new UnsupportedOperationException(); }

    copy.removeAt( opcode );
    return  copy.size();
  }
}
