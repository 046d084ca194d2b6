/*
 * Lays out a list of child widgets either left to right (modes 1 to 4) or top to bottom (modes 16
 * to 19), and repaints a single child on request. Each child's offset along the main axis picks
 * how it is sized: zero is painted with a main-axis size of 0 and uses up no free space, -1 is
 * offered all space still free, a positive value fixes its size, and values below -1 take a share
 * of what is left once the others are sized. layoutChildren sizes children in a first pass, then
 * places them and sizes the shares in a second pass. Depending on the mode, it then widens or
 * equalizes the children and writes a cross-axis size back into the passed Rect. handleEvent
 * repaints one child at its current position and returns a boolean chosen by mode and offset,
 * mostly whether that repaint changed the child's size.
 */
package lib;

public final class AlignRule extends ViewHelper
{
	/**
	 * Picks the axis and the final step: 1 to 4 run horizontally, 16 to 19 vertically, and
	 * layoutChildren throws IllegalArgumentException for any other value.
	 */
	private final byte mode;
	
	public AlignRule(final byte mode)
	{
		this.mode = mode;
	}
	
	@Override
	public final boolean handleEvent(final Canvas2 b, final int id, final int fc, final int ModuleId, final BaseWidget w)
	{
		// Mode 1 handles its non-zero X offsets here; a zero X offset, and modes 2 and 3, break
		// out to the shared X-offset code after the switch.
		switch(mode) {
		case 1: {
			final int offx;
			
			if((offx = getOffsetX(w)) != 0) {
				if(offx == -1) { // resizes in X
					final int oldWidth = w.bounds.width;
					
					// fc is passed in the width slot and ModuleId in the height slot.
					paintChild(w, b,
						w.bounds.x, w.bounds.y,
						fc, (byte) 1,
						ModuleId, (byte) 3);
					
					// Returns true only when the repaint kept the old width.
					if(oldWidth == w.bounds.width) {
						return true;
					} else {
						return false;
					}
				}
				
				// Share offsets are computed from the space other children leave free, so a single
				// child cannot be resized here and the result is false.
				if(offx < 0) {
					return false;
				}
				
				paintChild(w, b,
					w.bounds.x, w.bounds.y,
					w.paddedBounds.width, (byte) 3,
					ModuleId, (byte) 3);
				return true;
			}
			break;
		}
		case 2:
		case 3:
			break;
		// With a zero Y offset, mode 16 does not return here and runs on into the mode 17/18 code
		// below.
		case 16: {
			final int offy;
			
			if((offy = getOffsetY(w)) != 0) {
				if(offy == -1) { // resizes in Y
					final int oldHeight = w.bounds.height;
					
					paintChild(w, b,
						w.bounds.x, w.bounds.y,
						fc, (byte) 3,
						ModuleId, (byte) 1);
					
					if(oldHeight == w.bounds.height) {
						return true;
					} else {
						return false;
					}
				}
				
				if(offy < 0) {
					return false;
				}
				
				// Positive offset: height is fixed to paddedBounds.height and true is returned
				// without a size check.
				paintChild(w, b,
					w.bounds.x, w.bounds.y,
					fc, (byte) 3,
					w.paddedBounds.height, (byte) 3);
				return true;
			}
		}
		// falls through
		case 17:
		case 18: {
			final int offy = getOffsetY(w);
			final int oldWidth = w.bounds.width;
			
			if(offy != 0) {
				if(offy == -1) {
					final int oldHeight = w.bounds.height;
					
					paintChild(w, b,
						w.bounds.x, w.bounds.y,
						fc, (byte) 1,
						ModuleId, (byte) 1);
					
					// Both width and height are compared because both slots use mode 1 in this
					// repaint.
					if(oldWidth == w.bounds.width && oldHeight == w.bounds.height) {
						return true;
					} else {
						return false;
					}
				}
				
				if(offy < 0) {
					return false;
				}
				
				paintChild(w, b,
					w.bounds.x, w.bounds.y,
					fc, (byte) 1,
					w.paddedBounds.height, (byte) 3);
				
				// Only the width is checked, since the height came fixed from paddedBounds.height.
				if(oldWidth == w.bounds.width) {
					return true;
				} else {
					return false;
				}
			}
			
			// Zero Y offset: repaints across paddedBounds.width with a height of 0, then falls
			// through to default and returns false.
			paintChild(w, b,
				w.bounds.x, w.bounds.y,
				w.paddedBounds.width, (byte) 3,
				0, (byte) 3);
		}
		// falls through
		default:
			return false;
		}
		
		// Reached only from mode 1 with a zero X offset and from modes 2 and 3.
		final int offx = getOffsetX(w);
		final int oldHeight = w.bounds.height;
		
		// A zero offset returns true without comparing sizes.
		if(offx == 0) {
			paintChild(w, b, w.bounds.x, w.bounds.y,
				0, (byte) 3,
				w.paddedBounds.height, (byte) 3);
			return true;
		}
		
		if(offx == -1) {
			final int oldWidth = w.bounds.width;
			
			paintChild(w, b,
				w.bounds.x, w.bounds.y,
				fc, (byte) 1,
				ModuleId, (byte) 1);
			
			if(oldWidth == w.bounds.width && oldHeight == w.bounds.height) {
				return true;
			} else {
				return false;
			}
		}
		
		if(offx < 0) {
			return false;
		}
		
		// Positive offset: the width is fixed from paddedBounds.width, so only the height can
		// change and only it is checked.
		paintChild(w, b,
			w.bounds.x, w.bounds.y,
			w.paddedBounds.width, (byte) 3,
			ModuleId, (byte) 1);
		
		if(oldHeight == w.bounds.height) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 @param v remaining size to share
	 @param relative offset below -1 that encodes the share
	 */
	private static int adjustedValue(final int v, final int relative)
	{
		// Example: relative -50 gives mrelative 50 and passes 50 to scaleIntByPercent; relative
		// -10050 gives mrelative 10050 and passes (10050 - 10000) / 100 = 0.5F to
		// scaleFloatByPercent.
		int mrelative = 0 - relative;
		
		if(mrelative > 100) {
			return (int)Concurrency.scaleFloatByPercent(v, (mrelative - 10000) / 100.0F);
		} else {
			return Concurrency.scaleIntByPercent(v, mrelative);
		}
	}

	@Override
	public final void layoutChildren(final Canvas2 canvas, final Rect size, final ObjectList2 vb)
	{
		// Modes 1 and 16 keep cross mode 3, every other accepted mode uses 1; the value is passed
		// as the cross-axis mode byte for every child.
		int crossMode = 3;
		
		switch(mode) {
		case 1:
			break;
		case 2:
		case 3:
		case 4:
			crossMode = 1;
			break;
		case 17:
		case 18:
		case 19:
			crossMode = 1;
			// falls through
		case 16: {
			// children are stacked top to bottom
			int freeHeight = size.height;
			int maxWidth = 0;
			int narrowWidth = 0;
			final int count = vb.size();
			
			// First pass: only -1 and positive offsets consume freeHeight, and a -1 child is
			// offered whatever is still free, so with two -1 children the second is offered only
			// what the first left.
			for(int i = 0; i < count; i++) {
				final BaseWidget n = (BaseWidget)vb.get(i);
				final int offy;
				
				if((offy = getOffsetY(n)) == 0) {
					paintChild(n, canvas, 0, 0, size.width, (byte) crossMode, 0, (byte) 3);
				} else if(offy == -1) {
					paintChild(n, canvas, 0, 0, size.width, (byte) crossMode, freeHeight, (byte) 1);
					// Subtracts the height the child actually took, not the height it was offered.
					freeHeight -= n.bounds.height;
				} else if(offy > 0) {
					paintChild(n, canvas, 0, 0, size.width, (byte) crossMode, offy, (byte) 3);
					freeHeight -= offy;
				}
			}
			
			final int count2 = vb.size();
			int yelts = 0;
			
			// Second pass: stacks children at a running y, so heights 20 and 30 put the third
			// child at y = 50.
			for(int i = 0; i < count2; i++) {
				final BaseWidget n = (BaseWidget)vb.get(i);
				final int offy;
				
				if((offy = getOffsetY(n)) < -1) {
					// offsets below -1 take a share of the remaining height
					final int shareHeight = adjustedValue(freeHeight, offy);
					paintChild(n, canvas, 0, yelts, size.width, (byte) crossMode, shareHeight, (byte) 3);
				} else {
					n.setPosition(0, yelts, true);
				}
				
				yelts += n.bounds.height;
				maxWidth = MathUtils.max(maxWidth, n.bounds.width);
				
				// narrowWidth tracks the widest child that does not already span the full width.
				if(n.bounds.width != size.width) {
					narrowWidth = MathUtils.max(narrowWidth, n.bounds.width);
				}
			}
			
			// Mode 16 returns leaving size untouched; 17 reports maxWidth; 18 stretches every
			// child to maxWidth, then reports it; 19 stretches to narrowWidth and reports that
			// instead.
			switch(mode) {
			case 17:
				break;
			case 18: {
				int m = vb.size();
				
				while(--m >= 0) {
					final BaseWidget n = (BaseWidget)vb.get(m);
					// Keeps each child's position and height, so only its width changes.
					paintChildAt(n, canvas, n.bounds.x, n.bounds.y, maxWidth, n.bounds.height, true);
				}
				break;
			}
			case 19: {
				int m = vb.size();
				
				while(--m >= 0) {
					final BaseWidget n = (BaseWidget)vb.get(m);
					paintChildAt(n, canvas, n.bounds.x, n.bounds.y, narrowWidth, n.bounds.height, true);
				}
				
				size.setWidth(narrowWidth);
				return;
			}
			default:
				return;
			}
			
			size.setWidth(maxWidth);
			return;
		}
		default:
			throw new IllegalArgumentException(String.valueOf(mode));
		}
		
		// children are laid out left to right
		int freeWidth = size.width;
		int maxH = 0;
		final int count = vb.size();
		
		// Same two passes as the vertical case, using X offsets and freeWidth.
		for(int i = 0; i < count; i++) {
			final BaseWidget n = (BaseWidget)vb.get(i);
			final int offx;
			
			if((offx = getOffsetX(n)) == 0) {
				paintChild(n, canvas, 0, 0, 0, (byte) 3, size.height, (byte) crossMode);
			} else if(offx == -1) {
				paintChild(n, canvas, 0, 0, freeWidth, (byte) 1, size.height, (byte) crossMode);
				freeWidth -= n.bounds.width;
			} else if(offx > 0) {
				paintChild(n, canvas, 0, 0, offx, (byte) 3, size.height, (byte) crossMode);
				freeWidth -= offx;
			}
		}
		
		final int count2 = vb.size();
		int xelts = 0;
		
		for(int i = 0; i < count2; i++) {
			final BaseWidget n = (BaseWidget)vb.get(i);
			final int offx;
			
			if((offx = getOffsetX(n)) < -1) {
				// offsets below -1 take a share of the remaining width
				paintChild(n, canvas, xelts, 0, adjustedValue(freeWidth, offx), (byte) 3, size.height, (byte) crossMode);
			} else {
				n.setPosition(xelts, 0, true);
			}
			
			xelts += n.bounds.width;
			maxH = MathUtils.max(maxH, n.bounds.height);
		}
		
		// Mode 1 returns leaving size untouched; 2 reports maxH; 3 first stretches every child to
		// maxH; 4 reports maxH and forces the width to 1.
		switch(mode) {
		case 2:
			break;
		case 3: {
			int m = vb.size();
			
			while(--m >= 0) {
				final BaseWidget n = (BaseWidget)vb.get(m);
				paintChildAt(n, canvas, n.bounds.x, n.bounds.y, n.bounds.width, maxH, true);
			}
			break;
		}
		case 4:
			size.setHeight(maxH).setWidth(1);
			return;
		default:
			return;
		}
		
		size.setHeight(maxH);
	}
}
