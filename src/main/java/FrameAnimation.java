/*
 * Plays one sequence, selected by index, of an AnimationData. advance counts down per-frame delays
 * from frameTypes and steps or wraps the frame. paint draws every part of the current frame from
 * the owner's image bank at its offsets, with optional mirroring. setFrame restarts timing, and
 * getClipBox returns the sequence's first rectangle, mirrored when asked. drawX, drawY and
 * drawIndex are static scratch shared by every instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameAnimation {
  private AnimationData    owner;
  public  int              frame;
  private int              delay;
  private boolean          started;
  public  int              index;
  public  boolean          looping = true;
  public  boolean          finished = false;
  public  short[]          bounds = new short[4];
  private static int       drawX;
  private static int       drawY;
  private static int       drawIndex;

  public FrameAnimation(AnimationData owner, int index) {
    this.owner = owner;
    this.index = index;
  }

  public final void advance() {
    if ( owner.imageIds[index] == null || owner.imageIds[index].length <= 0 ) {
      return;
    }
    if ( !started ) {
      // The delay is loaded lazily after setFrame and is not decremented on the call that loads
      // it.
      delay = owner.frameTypes[index][frame];
      started = true;
    }
    // Each call decrements the delay, and the frame steps on the call that finds it at zero. A
    // stored delay d therefore holds each later frame for d+1 calls.
    if ( delay == 0 ) {
      if ( frame == owner.imageIds[index].length -1 ) {
        // A non-looping sequence stays on its last frame and reports finished. It does so again on
        // every later call.
        if ( looping ) {
          frame = 0;
          delay = owner.frameTypes[index][frame];
        }
        else
          finished = true;
      }
      else {
        frame++;
        delay = owner.frameTypes[index][frame];
      }
    }
    else {
      delay--;
    }
  }

  public final void setFrame(int frame) {
    finished = false;
    this.frame = frame;
    started = false;
  }

  public final int getFrameWidth(int frame, int part) {
    return owner.imageBank.images[owner.imageIds[index][frame][part]].getWidth();
  }

  public final int getFrameHeight(int frame, int part) {
    return owner.imageBank.images[owner.imageIds[index][frame][part]].getHeight();
  }

  public final int getSpanHeight(int frame) {
    // The result is the vertical extent of all parts. For parts at offsetY -10 with height 20 and
    // offsetY 5 with height 8, the maximum bottom is 13, the minimum top is -10, and the result is
    // 23.
    int max = Integer.MIN_VALUE;
    int min = Integer.MAX_VALUE;
    int length = owner.imageIds[index][frame].length;
    for ( int i = 0; i < length; i++ ) {
      int bottom = owner.offsetY[index][frame][i] + owner.imageBank.images[owner.imageIds[index][frame][i]].getHeight();
      if ( bottom > max )
        max = bottom;
      if ( owner.offsetY[index][frame][i] < min )
        min = owner.offsetY[index][frame][i];
    }
    return max - min;
  }

  public final void paint(Graphics g, int xpos, int ypos, boolean flipX, boolean flipY) {
    if ( owner.imageIds[index] == null || owner.imageIds[index].length <= 0 ) {
      return;
    }
    byte flags = 0;
    Image img;
    if ( flipX )
      flags = 1;
    if ( flipY )
      flags |= 2;
    short w = 0;
    short h;
    int length = owner.imageIds[index][frame].length;
    for ( drawIndex = 0; drawIndex < length; drawIndex++ ) {
      img = owner.imageBank.images[owner.imageIds[index][frame][drawIndex]];
      w = owner.imageBank.widths[owner.imageIds[index][frame][drawIndex]];
      h = owner.imageBank.heights[owner.imageIds[index][frame][drawIndex]];
      if ( (flags & 1) != 0 ) {
        // Mirroring reflects the part about xpos: a part at offset 3 and width 10 is drawn at
        // xpos-13 instead of xpos+3.
        drawX = xpos - owner.offsetX[index][frame][drawIndex] - w;
      }
      else {
        drawX = xpos + owner.offsetX[index][frame][drawIndex];
      }
      if ( (flags & 2) != 0 ) {
        drawY = ypos - owner.offsetY[index][frame][drawIndex] - img.getHeight();
      }
      else {
        drawY = ypos + owner.offsetY[index][frame][drawIndex];
      }
      // The per-part value toggles the requested flip bits, so a part stored flipped cancels a
      // requested flip. The MIDP transform codes are 2 for mirror, 1 for vertical flip and 3 for a
      // 180-degree rotation. Results outside 0..3 draw nothing.
      switch ( flags ^ owner.opacities[index][frame][drawIndex] ) {
        case 0:
          g.drawImage(img, drawX, drawY, 0);
          break;
        case 1:
          g.drawRegion(img, 0, 0, w, h, 2, drawX, drawY, 0);
          break;
        case 2:
          g.drawRegion(img, 0, 0, w, h, 1, drawX, drawY, 0);
          break;
        case 3:
          g.drawRegion(img, 0, 0, w, h, 3, drawX, drawY, 0);
          break;
      }
    }
  }

  public final short[] getClipBox(boolean flipX, boolean flipY) {
    // The box always comes from frame 0 of the sequence, whatever the current frame is.
    if ( owner.rects == null || owner.rects[index] == null || owner.rects[index].length <= 0 || owner.rects[index][0] == null ) {
      return null;
    }
    if ( owner.rects[index][0].length <= 0 ) {
      return null;
    }
    if ( !flipX && !flipY )
      return owner.rects[index][0][0];
    short[] rect = owner.rects[index][0][0];
    if ( flipX ) {
      // Mirroring maps x to -x-w+1. For example, x -5 with width 10 becomes -4.
      bounds[0] = (short)(-rect[0] -rect[2] +1);
    }
    else {
      bounds[0] = rect[0];
    }
    if ( flipY ) {
      bounds[1] = (short)(-rect[1] -rect[3] +1);
    }
    else {
      bounds[1] = rect[1];
    }
    bounds[2] = rect[2];
    bounds[3] = rect[3];
    return bounds;
  }
}
