/*
 * Decodes filtered rows of packed pixels from a byte stream and draws pictures into canvases or
 * new picture buffers in several placement modes. decodeFilteredRow fills one row of an int array
 * per call, and its row-above types read rows decoded earlier, so rows must be decoded top to
 * bottom. Most drawing goes through paintScaled into paintTile, which may first shrink the source
 * with reduceImage; tiling draws each tile directly. The render methods wrap the same placement
 * modes around a freshly created PictureLoader and flush its canvas before returning it.
 */
package lib;

public class ImageTiler extends MathUtils
{

  /**
   * The type byte picks how row y is rebuilt from in; every type writes imageData from y*width
   * through y*width+width-1, and delta sums wrap through byte casts, so each channel works modulo
   * 256. An unknown type throws with the type in hex.
   */
  public static void decodeFilteredRow(int type,byte[] buffer,int y,ByteSource in,int[] imageData,int width){int start,index0;switch(type){

  // Left delta on the colour channels.
  case 1:
  {
    // The first pixel is three raw channel bytes; each later pixel adds a read byte to the
    // previous pixel's channel, e.g. red 250 plus 10 wraps to 4.
    index0 = y * width;
    byte r1 = (byte) in.read(),
         g1 = (byte) in.read(),
         b1 = (byte) in.read();

    imageData[ index0 ] = ColorUtil.packRgbBytes( r1,g1,b1 );

    index0++;
    // index0 has already moved past the first pixel, so the end is index0+width-1, which still
    // stops at the end of the row.
    for( start = index0+width-1;index0 < start;index0++ )
    {
      byte r2 = (byte) (r1 + in.read()),
           g2 = (byte) (g1 + in.read()),
           b2 = (byte) (b1 + in.read());
      imageData[index0] = ColorUtil.packRgbBytes( r2,g2,b2 );
      r1 = r2;
      g1 = g2;
      b1 = b2;
    }
    return;
  }
  /////

  // Delta against the row above.
  case 2:

    // Reads the row above from imageData, so that row must already be decoded; for y = 0 the upper
    // index would be negative.
    index0 = y * width;
    start = index0 + width;
    for( int index1=index0-width ; index0 < start; index0++,index1++ )
    {
      // The pixel above is split into channels by shifts and byte casts, and each read byte is
      // added to its channel with 8-bit wrap.
      int p1 = imageData[ index1 ];
      byte r2 = (byte) (p1 >>> 16);

      imageData[index0] = ColorUtil.packRgbBytes(
          (byte) (((byte) in.read()) + r2),
          (byte) (((byte) in.read()) + ((byte) (p1 >>> 8)) ),
          (byte) (((byte) in.read()) + ((byte) p1) )
        );
    }
    return;
    /////

  case 0:

    // Raw rows take three bytes per pixel through buffer, which must hold at least three bytes.
    for( start = ( (index0 = y* width ) +width );index0< start;index0++ )
    {
      in.read( buffer,0,3 );
      imageData[index0] = Bytes.toInt( buffer,0,3 );
    }
    return;

    /////
  case 26:
  {
    // Alpha first, delta-coded from the left.
    index0 = y * width;
    start = index0+width;
    // The first pass parks each running alpha as a sign-extended byte in imageData; the colour
    // pass reads it back with a byte cast, so only its low 8 bits matter. This matches
    // encodeAlphaRow, which writes type 26 followed by left deltas of alpha.
    byte A = 0;
    for( int index1 = index0;index1 < start;index1++ )
    {
      A = (byte) ((byte) in.read() + A);
      imageData[index1] = A;
    }

    // Then the colour channels, delta-coded from the left, keeping the stored alpha.
    byte r1 = (byte) in.read(),
         g1 = (byte) in.read(),
         b1 = (byte) in.read();
    // The first pixel's colour is raw; later pixels add deltas to the previous colour while
    // keeping the parked alpha.
    imageData[index0] = ColorUtil.packArgbBytes(
        (byte) imageData[index0],
        r1,
        g1,
        b1
      );

    for( int index1 = index0+1;index1 < start;index1++ )
    {
      byte r2 = (byte) (in.read() + r1),
           g2 = (byte) (in.read() + g1),
           b2 = (byte) (in.read() + b1);
      imageData[index1] = ColorUtil.packArgbBytes(
          (byte) imageData[index1],
          r2,
          g2,
          b2
        );
      r1 = r2;
      g1 = g2;
      b1 = b2;
    }
    return;
  }

  case 42:
  {
    // Alpha, delta-coded from the row above; only its low byte is kept by the colour pass.
    index0 = y * width;
    start = index0 + width;
    int index1 = index0-width;
    for( ; index0 < start ; index0++ )
    {
      int rgb1 = imageData[index1++];
      // The sum is kept as a plain int and can exceed 255, e.g. alpha 200 above plus 100 read
      // gives 300; the colour pass takes its low byte, 44.
      imageData[index0] = ((rgb1 & 0xff000000) >>> 24) + in.read();
    }

    // Colour channels, delta-coded from the row above.
    index0 = y * width;
    start = index0 + width;
    index1 = index0-width;
    // The colour pass re-reads the row above, while the current row's entries still hold only the
    // alpha sums from the first pass.
    for( ; index0 < start ; index0++ )
    {
      int rgb1 = imageData[index1++];
      byte r2 = (byte) (rgb1 >>> 16);

      imageData[index0] = ColorUtil.packArgbBytes(
          (byte) imageData[index0],
          (byte) (r2+(byte) in.read()),
          (byte) (((byte) (rgb1 >>> 8))+(byte) in.read()),
          (byte) (((byte) rgb1)+(byte) in.read())
        );
    }
    return;
  }

  case 48:

    // Grey rows take one byte per pixel, copied into all three channels.
    for( start = ( (index0 = y* width ) +width ); index0< start; index0++ )
    {
      int p1 = in.read();
      imageData[index0] = ColorUtil.packOpaqueRgb( p1,p1,p1 );
    }
    return;

  case 49:
  {
    index0 = y * width;
    int p1 = in.read();
    imageData[index0] = ColorUtil.packOpaqueRgb( p1,p1,p1 );
    index0++;

    for( start=index0+width-1;index0<start;index0++ )
    {
      // The byte sum is masked to 0..255, e.g. 250 plus 10 gives 4.
      p1 = 0xff & ((byte) in.read() + (byte) p1);
      imageData[index0] = ColorUtil.packOpaqueRgb( p1,p1,p1 );
    }
    return;
  }

  default:
    throw new UnsupportedOperationException( Integer.toHexString(type) );
    }
  }

  // Halves the source region step by step into a work buffer while both
  // halves stay larger than the target size.
  public static Picture reduceImage(
          Picture toScale,int fill,
          int x,int y,int w,int h,
          int Width,int Height,Rect prevLayerRc
        )
  {
    // The caller's Rect is overwritten with the source region and, when a buffer is made, ends up
    // as the region inside the returned picture that holds the result, so callers read it
    // afterwards.
    Rect layerRc = prevLayerRc;
    layerRc.setBounds( x,y,w,h );
    // A work buffer is made only when the target is below half the region in both directions;
    // otherwise toScale comes back with the Rect set to the source region. The first half size is
    // exactly w/2 by h/2, so this test also guarantees at least one loop pass.
    if( Width < (w>>>1) && Height < (h>>>1) )
    {
      Rect nextLayerRc = new Rect(0,0,
          layerRc.width >>> 1,
          layerRc.height >>> 1
        );

      // The buffer is w wide and h/2 high here, since Height is below h/2; a picture with alpha
      // gets the 256 argument.
      PictureLoader write = PictureLoader.create(
        w,max( nextLayerRc.height,Height ),toScale.hasAlpha() ? 256 : 0,true );

      Picture read = toScale;
      Canvas s;

      (s=write.getCanvas()).setColor( fill );
      // Example: an 800x600 region reduced for 100x100 draws 400x300 at (0,0), then 200x150 at
      // (400,0), then stops because the next strip would be 100 wide, not more than 100; the Rect
      // ends as (400,0,200,150).
      while( nextLayerRc.width > Width && nextLayerRc.height > Height )
      {
        s.drawPictureRegion(read,
            layerRc.x,layerRc.y,layerRc.getRight(),layerRc.getBottom(),
            nextLayerRc.x,nextLayerRc.y,nextLayerRc.getRight(),nextLayerRc.getBottom()
          );
        // Later passes read from the work buffer itself.
        read = write;

        // layerRc becomes the strip just drawn, which is the source of the next pass and the
        // region reported to the caller.
        layerRc.setBounds( nextLayerRc );
        // The next half-size region is placed to the right of the current one.
        nextLayerRc.setBounds( layerRc.getRight(),0,layerRc.width>>>1,layerRc.height>>>1 );
      }
      s.flush2();

      return read;
    }
    return toScale;
  }


  /**
   * Draws the source corners (x,y) to (rx,by) into (dx,dy) to (dxEnd,dyEnd) of s; in the reduction
   * path the source corners come from the Rect filled by reduceImage instead, with w, h, Width and
   * Height steering the halving.
   */
  private static Canvas paintTile(
      Picture toScale,Canvas s,int MASK_FILL,
      int x,int y,int rx,int by,int w,int h,
      int dx,int dy,int dxEnd,int dyEnd,int Width,int Height
    )
  {

    // Low nibble is the fill; bit 0x20 requests a stepwise reduction first.
    final int fill = MASK_FILL & 0xF;
    s.setColor(fill);
    if( (MASK_FILL & 0x20) == 32 )
    {
      Rect layerRc = new Rect();
      Picture reduced = reduceImage( toScale,fill,x,y,w,h,Width,Height,layerRc );

      s.drawPictureRegion( reduced,layerRc.x,layerRc.y,layerRc.getRight(),layerRc.getBottom(),dx,dy,dxEnd,dyEnd );
      // A separately made reduction buffer is flushed after drawing; toScale itself is not.
      if( reduced != toScale ) { reduced.flush(); }
    }
    else
    {
      s.drawPictureRegion( toScale,x,y,rx,by,dx,dy,dxEnd,dyEnd );
    }
    return s;
  }

  /**
   * Turns origin plus size into corner coordinates, e.g. x=10 and w=50 become 10 to 60; fill is
   * passed whole, so its 0x20 bit can request reduction.
   */
  public static Canvas paintScaled(
      Picture toScale,Canvas s,int fill,
      int x,int y,int w,int h,int dx,int dy,int Width,int Height )
  {
    return paintTile(
        toScale,s,fill,
        x,y,x+w,y+h,w,h,
        dx,dy,dx+Width,dy+Height,Width,Height
      );
  }


  /**
   * The picture's own full size is the source region.
   */
  public static Canvas paintFit(Picture toScale,int MASK_FIT,Canvas s,int fill,int Width,int Height)
  {
    int pngWidth = toScale.getWidth(),
        pngHeight = toScale.getHeight();
    return paintWithMode( toScale,MASK_FIT,s,fill,pngWidth,pngHeight,Width,Height );
  }


  /**
   * Modes 2 to 6 pick the placement and any other value draws the picture 1:1 at the origin; every
   * mode reads from the picture's (0,0).
   */
  public static Canvas paintWithMode(
      Picture toScale,int MASK_FIT,Canvas s,int fill,
      int pngWidth,int pngHeight,int Width,int Height )
  {
    switch(MASK_FIT)
    {
    // Centred at original size.
    case 2:
      // A picture larger than the target gets a negative offset, e.g. 140 wide in 100 gives -20,
      // so it overhangs both sides equally.
      return paintScaled( toScale,s,fill,
          0,0,pngWidth,pngHeight,
          (Width - pngWidth) >> 1,(Height - pngHeight) >> 1,
          pngWidth,pngHeight
        );

    // Stretched to the target size.
    case 3:
      return paintScaled( toScale,s,fill,0,0, pngWidth,pngHeight, 0,0, Width,Height );

    // Scaled to fit, at the origin.
    case 4:
      // scaleToFit supplies only the drawn size; the position stays at the origin.
      Dimension2 dim0 = new Dimension2(pngWidth,pngHeight).scaleToFit(Width,Height);
      return paintScaled( toScale,s,fill, 0,0, pngWidth,pngHeight, 0,0, dim0.width,dim0.height );

    // Scaled to fit, centred.
    case 5:
      Dimension2 dim = new Dimension2(pngWidth,pngHeight).scaleToFit(Width,Height);
      return paintScaled( toScale,s,fill,
          0,0, pngWidth,pngHeight,
          (Width - dim.width) >> 1,(Height - dim.height) >> 1,
          dim.width,dim.height
        );

    // Tiled.
    case 6:
      s.setColor( fill );
      // The steps are the picture size, so pngWidth and pngHeight must be positive for the loops
      // to end. Example: Width 250 with pngWidth 100 gives columns at 0, 100 and 200, the last 50
      // wide and drawn from the picture's left 50 pixels without scaling. paintTile is bypassed
      // here, so the 0x20 bit of fill has no effect.
      for( int dx=0,isStart=pngWidth,len=Width;dx<len;dx+=isStart )
      for( int dy=0,isStart2=pngHeight,len2=Height; dy<len2; dy+=isStart2 )
      {
        int dxEnd,imageWidth,imageHeight;
        if( (dxEnd = dx+isStart) > len )
        { dxEnd = len; imageWidth = len - dx; } else { imageWidth = isStart; }
        int dyEnd;
        if( (dyEnd = dy+isStart2) > len2 )
        { dyEnd = len2; imageHeight = len2 - dy; } else imageHeight = isStart2;

        // Tiles at the right and bottom edges are clipped to the target size.
        s.drawPictureRegion( toScale,0,0,imageWidth,imageHeight,dx,dy,dxEnd,dyEnd );
      }
      return s;
    }
    return paintScaled( toScale,s,fill,
        0,0, pngWidth,pngHeight,
        0,0, pngWidth,pngHeight
      );
  }



  /**
   * Gives the same result as paintFit, to which it delegates unchanged.
   */
  public static Canvas paintAt(Picture toScale,int MASK_FIT,Canvas s,int fill,int Width,int Height)
  {
    return paintFit(toScale,MASK_FIT,s,fill,Width,Height);
  }


  /**
   * Works like paintWithMode but draws into a new Width by Height PictureLoader, reading the
   * source region of pngWidth by pngHeight from (x,y); four channels request the 256 argument.
   */
  public static PictureLoader renderTiled(Picture toScale,
      int nChannels,
      boolean retain,
      int MASK_FIT,int fill,
      int x,int y,int pngWidth,int pngHeight,
      int Width,int Height
    )
  {
    int w = pngWidth ,h = pngHeight ;
    PictureLoader write;
    Canvas s;
    switch( MASK_FIT )
    {
    case 2:

      write = PictureLoader.create( Width,Height,nChannels == 4 ? 256 : 0,retain );
      s = write.getCanvas();

      // Centring uses the region size, so a region larger than the target starts at a negative
      // offset.
      paintScaled( toScale,s,fill,
          x,y,
          pngWidth, pngHeight,
          (Width - w) >> 1,(Height - h) >> 1,
          w,h
        );
      s.flush2();
      return write;

    case 3:

      write = PictureLoader.create( Width,Height,nChannels == 4 ? 256 : 0,retain );
      s = write.getCanvas();

      paintScaled( toScale,s,fill,
          x,y,
          w,h,
          0,0,
          Width,Height
        ).flush2();
      return write;

    case 4:

      Dimension2 dim0 = new Dimension2(w,h).scaleToFit(Width,Height);

      write = PictureLoader.create( Width,Height,nChannels == 4 ? 256 : 0,retain );
      s = write.getCanvas();

      paintScaled( toScale,s,fill,
          x,y,
          w,h,
          0,0,
          dim0.width,dim0.height
        ).flush2();
      return write;

    case 5:

      Dimension2 dim = new Dimension2(w,h).scaleToFit(Width,Height);

      write = PictureLoader.create( Width,Height,nChannels == 4 ? 256 : 0,retain );
      s = write.getCanvas();

      paintScaled( toScale,s,fill, x,y, w,h,
          (Width - dim.width) >> 1,(Height - dim.height) >> 1,
          dim.width,dim.height
        ).flush2();
      return write;

    case 6:

      write = PictureLoader.create( Width,Height,nChannels == 4 ? 256 : 0,retain );
      s = write.getCanvas().setColor(fill);

      for( int dx=0,isStart=w,len=Width;dx<len;dx+=isStart )
      for( int dy=0,isStart2=h,len2=Height; dy<len2; dy+=isStart2 )
      {
        // Unlike paintWithMode, tiles are read from the (x,y) region, so a clipped edge tile takes
        // that region's left or top part.
        int dxEnd=dx+isStart,imageWidth=isStart,imageHeight;

        if( dxEnd > len )
        { dxEnd = len; imageWidth = len - dx; }

        int dyEnd;
        if( (dyEnd = dy+isStart2) > len2 ) { dyEnd = len2; imageHeight = len2 - dy; } else imageHeight = isStart2;
        // Tiles at the right and bottom edges are clipped to the target size.
        s.drawPictureRegion( toScale,x,y,x+imageWidth,y+imageHeight,dx,dy,dxEnd,dyEnd );
      }
      s.flush2();
      return write;
    }
    // Other modes copy the region 1:1 to the origin of the new buffer.
    write = PictureLoader.create( Width,Height,nChannels == 4 ? 256 : 0,retain );
    s = write.getCanvas();
    paintScaled( toScale, s, fill, x,y,pngWidth,pngHeight, 0,0,pngWidth,pngHeight ).flush2();
    return write;
  }


  public static PictureLoader renderFilled(
      Picture toScale,
      int fill,
      int pngWidth,int pngHeight,
      int Width,int Height
    )
  {
    // Fixed to mode 3, so the region from (0,0) is stretched to Width by Height, with retain true
    // and the picture's own channel count.
    return renderTiled(toScale,toScale.getChannels(),true,
        3,fill, 0,0,pngWidth,pngHeight, Width,Height
      );
  }


  /**
   * Stretches the entire picture to Width by Height in a new buffer.
   */
  public static PictureLoader rasterSurfaceRender( Picture toScale,int fill, int Width, int Height )
  {
    int pngWidth = toScale.getWidth(),
        pngHeight = toScale.getHeight();

    return renderFilled(toScale,fill,pngWidth,pngHeight,Width,Height);
  }


}
