/*
 * Abstract surface whose equality, hash code and string form rest on a serial number taken from a
 * shared atomic counter at construction; hit testing, sizing and the value and step come from
 * subclasses.
 */
package lib;

import java.util.concurrent.atomic.AtomicInteger;

// Instances are identified by a serial number taken at construction.
public abstract class Surface extends RulesHelper
  implements Bounded,Canvas2
{

  private static AtomicInteger idCounter = new AtomicInteger( 0 );

  /**
   * incrementAndGet makes the first instance's serial 1, and each later instance gets the next
   * number.
   */
  private int serial = idCounter.incrementAndGet();


  @Override
  public boolean equals( Object other )
  {
    if( other instanceof Surface )
    { if( ((Surface) other).serial == serial ) { return true; }  }
    return false;
  }

  @Override
  public int hashCode()
  { return serial; }

  @Override
  public String toString()
    { return new StringBuilder(
            getClass().getSimpleName()
              ).append('_').append( serial )
              .toString();
    }




  @Override
  public final boolean isSet( int x, int y )
  { return contains(x,y); }

  public abstract TaskPool getPainter();

  @Override
  public int getMinimum(){return 0;}

  @Override
  public int getMaximum(){return 0;}

  @Override
  public abstract int getValue();
  @Override
  public abstract int getStep();

  /**
   * Last covered position, e.g. maximum 0 and step 10 give 9.
   */
  public int getBottom(){ return getMaximum()+getStep()-1; }

  public abstract boolean contains(int x, int y);
  public abstract void resize( int width, int height);



}
