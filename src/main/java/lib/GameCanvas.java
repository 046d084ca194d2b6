package lib;

import java.io.FilenameFilter;

/**Game canvas hosted by a UI container
*/
public class GameCanvas extends PictureView
{
    /**Container hosting this canvas
    */
    Container host;
    
   /**Set while the window is inactive; no pending events are collected then*/
   private boolean suspended = true;
   /**toggle for stopping application event loop*/
   private volatile boolean stopped = true;

   /**Bounds merger for double buffer*/
   private final RectMerger pending = new RectMerger();
   
   /**Creates new game canvas hosted by a UI container
    * @param host UI container to host
    */
   public GameCanvas(Container host) {
         this.host = host;
   }

    /**@inheritDoc
     */
    @Override final public void setBackend(TaskCallback backend) {
        super.setBackend(backend);

        //grant ownership to UI container
        if(host.owner != this) {
            host.setCaption("Window");
            host.propagateOwner(host, this);

            //assign default colors when the style has none selected
            if(ColorRange.isUnset(host.style.colorSelectedBackground))
            {
                host.style.setColors(0x123456, 0xFFF2F1F0, 0x123456, 0xFFF2F1F0, 0x123456, 0x123456);
            }
        }
    }
    
    /**@inheritDoc
     */
    @Override final public PictureLoader getPicture() {
        return super.getPicture();
    }

    /**@inheritDoc
     */
    @Override final public PictureView setPicture(PictureLoader image) {
        return super.setPicture(image);
    }

    /**Stops the application loop once, unless the window is suspended.
     */
    final void stopLoop() {
      if(suspended) {
          return;
      }
      if(stopped) {
          return;
      }
      stopped = true;
      backend.finish();
   }
   
   /**Queues a redraw area for the next render
    * @param args redraw event arguments
    */
   final void postEvent(Rect args)
   {
       //do nothing when window is deactived
       if(suspended) {
       return;
       }
       
       //guard against concurrent access by the render thread
       synchronized(pending) {
         pending.add(args);
      }
   }

   /**Obtains pending event args
    * @return double buffer consumable
    */
   final protected RectMerger getPending() {
      return pending;
   }

   /**@inheritDoc
   */
   @Override final public Canvas2 getOutput() {
        return super.getOutput();
   }

    /**{@inheritDoc }
    */
    @Override
    public void render(Canvas g, boolean needsRepaint) {
        //double buffer, pending events required to update visible UI are summed
        //into one event for combined drawing.
        synchronized(pending)
        {
            if (needsRepaint)
            {
                g.attach(pending);
            }
            
            //empty event queue after all bounds were drawn
            pending.clear();
        }
        //enable restart of outer application loop when it was stopped
        stopped = false;
        //enable repaint
        suspended = false;
        //draw now
        host.draw(g);
    }

   /**@inheritDoc
    */
    @Override final public int getWidth() {
        return super.getWidth();
    }

    /**@inheritDoc
     */
    @Override final public int getHeight() {
        return super.getHeight();
    }

    /**@inheritDoc
     */
    @Override final public void refresh() {
        super.refresh();
    }

    /**
     * @inheritDoc
     */
    @Override final public void onStart() {
         //flush the event queue
         pending.clear();

        host.applyDesignScale();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
         host.onFocusGained();
         host = null;
    }


    /**
     * {@inheritDoc}
     */
    @Override final public void onPause() {
          host.onCreate();
    }

   /**
     * {@inheritDoc}
     */
    @Override final public void onResume() {
        host.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override final public void onReset() {
       host.onShow();
    }

    /**
     * {@inheritDoc}
     */
    @Override final public void onFinish() {
       if(host != null) {
           host.onFocusLost();
       }
    }

    /**
    * @inheritDoc}
    */
    @Override
    public void resize(int x, int y)
    {
        suspended = true;
        host.layout(super.getOutput(), 0, 0, x, (byte) 3, y, (byte) 3);
        synchronized(pending) {
            pending.clear();
        }
    }

    @Override final public boolean supportsFlag(int flag) {
        return host.supportsFlag(flag);
    }

    @Override final public boolean supportsMode(int mode) {
        return host.supportsMode(mode);
    }

    @Override final public boolean supportsFlags(int location, boolean originX, boolean originY) {
        return host.supportsFlags(location, originX, originY);
    }

    @Override final public boolean isInside(int posX, int posY, int flags) {
        return host.isInside(posX, posY - host.paddedBounds.x, flags - host.paddedBounds.y);
    }

    @Override final public boolean canMove(int prevX, int nextX, int flags) {
        return host.canMove(prevX, nextX - host.paddedBounds.x, flags - host.paddedBounds.y);
    }

    @Override final public boolean canJump(int wX, int wY, int flags) {
        return host.canJump(wX, wY - host.paddedBounds.x, flags - host.paddedBounds.y);
    }

    @Override final public boolean isValid(int w, int h) {
        return host.isValid(w - host.paddedBounds.x, h - host.paddedBounds.y);
    }

    @Override final public boolean canMoveTo(int pX, int pY, int x, int y) {
        return host.canMoveTo(pX, pY, x - host.paddedBounds.x, y - host.paddedBounds.y);
    }

    @Override final public boolean dispatchEvent(boolean signOrString, int event, Object GX, int GY, int offsetX, int offsetY, int avoid_y)
    {
        if(signOrString)
        {
            return DispatchEvent.dispatchWith(host, event, GX, GY - offsetY, offsetX - avoid_y);
        }

        return DispatchEvent.dispatch(host, event, GY - offsetY, offsetX - avoid_y);
    }

    @Override
    final public Canvas2 getSource() {
        return super.getSource();
    }

    /**
     @inheritDoc 
     */
    @Override final public void browse(String caption, String prefix, String cmd, int argLen, FilenameFilter filter, EventListener intent, Object val) {
        super.browse(caption, prefix, cmd, argLen, filter, intent, val);
    }
}
