package lib;

/**
 * A class containing various mathematical functions, which are in part related to e.g.
 * graphical user interfaces
 *
 */
public class MathUtils {
  
  public static int abs(int l) {
    if (l < 0) return -l;
    return l;
  }

  public static long abs(long l) {
    return l<0L?-l:l;
  }

  public static int min(int a, int b) {
    return a>b?b:a;
  }
  
  public static int min(int a, int b, int c) {
    return min(min(a, b), c);
  }

  public static int min(int a, long b) {
    return a>b?(int)b:a;
  }
  
  public static long min(long a, long b) {
    return a>b?b:a;
  }
  
  public static int max(int a, int b) {
    return (a>b)?a:b;
  }
  
  public static int max(int a, int b, int c) {
    return max(max(a, b), c);
  }
  
  public static short max(short a, short b) {
    return a>b?a:b;
  }
  
  public static float max(float a, float b) {
    return a>b?a:b;
  }
  
  public static long max(long l1, long l2) {
    return l1>l2?l1:l2;
  }

  /**
   * Converts a double value from degrees to radians.
   */
  public static double toRadians(double angle) {
    return angle * Math.PI / 180.0d;
  }
  
  /**
   * Rounds a floating-point value to 2 decimal places.
   * 
   * @param n number to round
   */
  public static float round2(float n) {
    double pow = Math.pow(10, 2);
    return (float)(Math.round(n * pow)/pow);
  }

  /**
   * Limits the value such that it is between min and max.
   * 
   * @return the limited value
   */
  public static int clamp(int n, int min, int max) {
    if (n<min) 
      return min;
    if (n>max) 
      return max;
    return n;
  }
  
  public static double clamp(double n, double min, double max) {
    if (n<min) return min;
    if (n>max) return max;
    return n;
  }

  /**
   * Scales the span from dstMin to dstMax by the ratio of value to max.
   */
  public static float ratioScale(float max, float value, float dstMin, float dstMax) {
    return (dstMax-dstMin)*(value/max);
  }

  /**
   * Determines whether the given value is between or equal to max and min
   * 
   * @return whether value is in range
   */
  public static boolean inRange(int value, int min, int max) {
    return value>=min&&value<=max;
  }

  public static boolean inRange(long value, long min, long max) {
    return value>=min&&value<=max;
  }

  /**
   * Computes the kernel-weighted sum of one channel around (x, y), clamping the
   * coordinates at the image edges. The channel is selected with mask and shifted
   * right by bDivisor.
   */
  public static float convolve(float[][] matr, int[] rgb1, int w1, int x, int y, int w, int h, int mask, int bDivisor) {
    x -= (matr[0].length-1)>>>1;
    y -= (matr.length-1)>>>1;
    
    float ret = 0;
    
    for (int Y = matr.length; --Y>=0;) {
      int yIndex = y+Y;
      if (yIndex<0) yIndex = 0;
      else if (yIndex>=h) yIndex = h-1;
      
      yIndex *= w1;
      
      for (int X = matr[0].length; --X>=0;) {
        int xIndex = x+X;
        if (xIndex<0) xIndex = 0;
        else if (xIndex>=w) xIndex = w-1;
        
        xIndex += yIndex;
        int c = ((rgb1[xIndex]&mask)>>>bDivisor);
        ret += matr[Y][X]*c;
      }
    }
    
    return ret;
  }

  public static PictureLoader crop(Picture p, boolean allowEmpty, int offsetX, int offsetY, int width, int height) {
    if (allowEmpty&&width==p.getRemaining()&&height==p.getFlags()) {
      if (offsetX==0&&offsetY==0)
        return PictureLoader.create(
            width, height, 
            p.getChannels(), 
            true).fromPixels(p.copyPixels(null, true));
      throw new IndexOutOfBoundsException();
    }
    return renderRegion(p, p.getChannels(), offsetX, offsetY, width, height);
  }
  
  public static PictureLoader renderRegion(Canvas2 p, int channels, int x, int y, int width, int height) {
    PictureLoader ret=PictureLoader.create(width, height, channels, true);
    ret.getCanvas().drawPictureRegion(p, x, y, x+width, y+height, 0, 0, width, height).flush2();
    return ret;
  }
  
  public static PictureLoader copyImage(Picture p) {
    PictureLoader ret = PictureLoader.create(p.getRemaining(), p.getFlags(), p.getChannels(), false);
    if (p.hasAlpha())
      ret.fromPixels(p.copyPixels(null, true));
    else ret.getCanvas().drawPicture(p, 0, 0).flush2();
    
    return ret;
  }
  
  public static PictureLoader transform(PictureLoader a, int alpha, int x, int y, int w, int h) {
    final int[] rgb = a.copyPixels(null, true);
    
    if (w >= 0 && (x != 0 || y != 0 || w != a.getRemaining() || h != a.getFlags()))
      Concurrency.runParallel(y, y+h, new AlphaFillTask(a.getRemaining(), x, w, rgb, alpha));
    else 
      for (int i = rgb.length; --i >= 0;)
        ColorUtil.setAlpha(rgb, i, alpha);
    
    if (!a.hasAlpha()) 
      a.fromPixels(rgb);
    
    return a;
  }

  /**
   * Looks at the four corner pixels: returns 0 if the picture has channels and a corner
   * matches ColorRange, -1 if the corners hold more than two values, otherwise the
   * top-left value if it occurs more than twice, else the bottom-left value.
   */
  public static long findDominantValue(Picture q) {
    int i;
    ObjectMap pixels = new FlexMap(1, 4);
    
    final int w = q.getRemaining();
    final int h = q.getFlags();
    
    final int[] points = {
        q.getPixel(0, 0),
        q.getPixel(w-1, 0),
        q.getPixel(0, h-1),
        q.getPixel(w-1, h-1),
    };

    if (q.getChannels() > 0)
      for (int point : points)
        if (ColorRange.isTransparent(point))
          return 0;
    
    for (i = points.length; --i >= 0;) {
      Integer e;
      if ((e = (Integer) pixels.get(points[i])) == null)
        pixels.put(points[i], 1);
      else
        pixels.put(points[i], e.intValue()+1);
    }
    
    if (pixels.size() <= 2)
      return ((Integer) pixels.get(points[0]) > 2?points[0]:points[2])&0xffffffffL;
    
    return -1;
  }

}
