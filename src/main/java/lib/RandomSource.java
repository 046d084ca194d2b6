package lib;

import java.util.Random;

/**
 * RandomSource, generates ints
 **/
public final class RandomSource {
  
  public final Random random;
  private final boolean useRandom;
  private static volatile byte mixCounter = 7;
  
  
  public RandomSource (){
    random = new Random();
    boolean ok = true;
    final ParallelArrayMap pam = new ParallelArrayMap();
    for (int n = 6; --n >= 0;){
      if (pam.containsKey(random.nextInt())){
        ok = false;
        break;
      }
    }
    useRandom = ok;
  }
  public RandomSource (byte workaround){
    random = new Random();
    useRandom = true;
  }

  /**
   * Generate a random integer.
   * @param bound The bound.
   * @return A bounded random integer.
   **/
  public final int nextBounded (final int bound){
    if (useRandom){
      return random.nextInt(bound);
    }
    return MathUtils.abs(nextRaw()) % bound;
  }
  
  private int nextRaw (){
    if (useRandom){
      return random.nextInt();
    }
    // Mixes the bytes of System.nanoTime() with a shared counter
    final long time = System.nanoTime();
    final int top = (int)(time & ~0xFFFFFFL);
    final int third = (int)(time & 0xFF0000L);
    final int second = (int)(time & 0xFF00L);
    final int low = (int)(time & 0xFFL);
    final int swapped = (low & 0xF) << 4 | (low & 0xF0) >> 4;
    final int middle = (int)((time & 0xFF0L) >> 4);
    if ((low & 1) == 1){
      mixCounter *= 3;
    }
    else {
      mixCounter++;
    }
    return (top ^ swapped << 24) | (third ^ middle << 16) | (second ^ (mixCounter & 0xFF) << 8) | low;
  }
  
    /**
   * Generate a random integer in a specified range.
   * @param start The minimum.
   * @param end The upper bound (exclusive).
   * @return A bounded random integer.
   **/
  public final int nextInRange (final int start, final int end){
    return nextBounded(end - start) + start;
  }
  
  
}
