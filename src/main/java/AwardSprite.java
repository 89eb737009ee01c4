/*
 * An Actor whose look and behaviour are chosen by subType. The constructor loads per-subtype
 * animations into a six-slot array and rejects unknown subtypes, and resetState then sets
 * per-subtype velocity, timer, updating and collidable defaults and enters state 0. Each frame,
 * update shows or hides proximity-triggered awards, advances the current animation and runs
 * subtype logic: sliding awards move by velX until they leave the world, and most others change
 * state or deactivate when a non-looping animation finishes. onEnter and deactivate2 react to the
 * hero by moving into state 4 or 5, which update later resolves. State 6 marks a finished award,
 * and update skips it.
 */
import javax.microedition.lcdui.Graphics;

public final class AwardSprite
  extends Actor {

  public int timer;
  public int originX;
  public int originY;

  /**
   * Bit 0 of properties picks facing -1 when set and 1 otherwise. Subtypes 36 and 37 share sprites
   * with 7 and 8 and differ only in the timer set by resetState.
   */
  public AwardSprite(AnimationData animator, short type, short subType, int x, int y, int properties) {
    super(animator, type, subType, x, y);
    if ( (properties & 1) == 1 ) {
      facing = -1;
    }
    else {
      facing = 1;
    }
    originX = posX;
    originY = posY;
    updating = true;
    timer = 0;
    // Only slots 0, 1, 4 and 5 are ever filled below, and each subtype fills a subset of them. The
    // unfilled slots stay null.
    animations = new FrameAnimation[6];
    switch ( subType ) {
      case 0:
        animations[0] = animator.createSprite(180, 1);
        animations[4] = animator.createSprite(66, 0);
        animations[1] = animator.createSprite(67, 0);
        break;
      case 1:
        animations[0] = animator.createSprite(100, 1);
        break;
      case 2:
        animations[0] = animator.createSprite(90, 1);
        animations[4] = animator.createSprite(91, 0);
        break;
      case 3:
        animations[0] = animator.createSprite(149, 1);
        animations[1] = animator.createSprite(150, 1);
        animations[4] = animator.createSprite(151, 1);
        break;
      case 4:
        animations[0] = animator.createSprite(179, 1);
        break;
      case 5:
        animations[0] = animator.createSprite(102, 1);
        break;
      case 6:
        animations[0] = animator.createSprite(157, 1);
        break;
      case 36:
      case 7:
        animations[0] = animator.createSprite(158, 1);
        break;
      case 37:
      case 8:
        animations[0] = animator.createSprite(159, 1);
        break;
      case 9:
        animations[0] = animator.createSprite(160, 1);
        break;
      case 10:
        animations[0] = animator.createSprite(161, 1);
        break;
      case 11:
        animations[0] = animator.createSprite(166, 1);
        break;
      case 12:
        animations[0] = animator.createSprite(172, 1);
        break;
      case 13:
        animations[0] = animator.createSprite(173, 1);
        break;
      case 14:
        animations[0] = animator.createSprite(174, 1);
        break;
      case 15:
        animations[0] = animator.createSprite(175, 1);
        break;
      case 16:
        animations[0] = animator.createSprite(176, 1);
        break;
      case 17:
        animations[0] = animator.createSprite(177, 1);
        break;
      case 18:
        animations[0] = animator.createSprite(178, 1);
        break;
      case 19:
        animations[0] = animator.createSprite(188, 1);
        break;
      case 20:
        animations[0] = animator.createSprite(191, 1);
        break;
      case 21:
        animations[0] = animator.createSprite(192, 1);
        break;
      case 22:
        animations[0] = animator.createSprite(193, 1);
        break;
      case 23:
        animations[0] = animator.createSprite(194, 1);
        break;
      case 24:
        animations[0] = animator.createSprite(167, 1);
        animations[4] = animator.createSprite(168, 0);
        break;
      case 25:
        animations[0] = animator.createSprite(144, 1);
        animations[4] = animator.createSprite(145, 0);
        break;
      case 26:
        animations[0] = animator.createSprite(165, 1);
        break;
      case 27:
        animations[0] = animator.createSprite(162, 1);
        break;
      case 28:
        animations[0] = animator.createSprite(109, 1);
        animations[4] = animator.createSprite(110, 0);
        break;
      case 29:
        animations[0] = animator.createSprite(111, 0);
        break;
      case 30:
        animations[0] = animator.createSprite(112, 1);
        break;
      case 31:
        animations[0] = animator.createSprite(219, 1);
        animations[4] = animator.createSprite(221, 0);
        animations[5] = animator.createSprite(220, 0);
        break;
      case 33:
        animations[0] = animator.createSprite(216, 1);
        animations[4] = animator.createSprite(218, 0);
        animations[5] = animator.createSprite(217, 0);
        break;
      case 34:
        animations[0] = animator.createSprite(223, 1);
        break;
      case 35:
        animations[0] = animator.createSprite(224, 1);
        break;
      case 38:
      case 39:
        animations[0] = animator.createSprite(226, 1);
        break;
      // Subtype 32 and any value outside 0..39 reach this branch, so a bad subtype fails at
      // construction rather than at draw time.
      default:
        throw new IllegalArgumentException("Unknown sub-type of Award type");
    }
    resetState();
  }

  /**
   * updating is forced back to true first, so subtypes with no case, and cases that don't clear
   * it, keep updating. Fields a case doesn't touch, such as collidable for 7, 8 and 36, keep
   * whatever value they already had.
   */
  public final void resetState() {
    updating = true;
    switch ( super.subType ) {
      case 3:
        updating = false;
        velX = 0;
        velY = 0;
        collidable = false;
        break;
      case 28:
      case 2:
        velX = 0;
        collidable = false;
        break;
      case 29:
      case 30:
      case 1:
        updating = false;
        collidable = false;
        break;
      case 8:
      case 37:
        if ( super.subType == 8 )
          timer = 10;
        else
          timer = 999;
        // Velocities are 16.16 fixed point: -196608 is -3 << 16, a move of 3 pixels left per
        // frame. 327680 in case 26 is 5 pixels.
        velX = -196608;
        velY = 0;
        break;
      case 7:
      case 36:
        if ( super.subType == 7 )
          timer = 10;
        else
          timer = 999;
        velX = -196608;
        velY = 0;
        break;
      case 10:
        updating = false;
        velX = -196608;
        velY = 0;
        collidable = false;
        break;
      case 11:
        updating = false;
        velX = -196608;
        velY = 0;
        break;
      case 26:
      case 27:
        if ( super.subType == 26 )
          velX = facing == -1 ? -327680 : 327680;
        else
          velX = facing == -1 ? -196608 : 196608;
        velY = 0;
        updating = false;
        collidable = false;
        break;
      case 9:
        timer = 10;
        velX = -196608;
        velY = 0;
        collidable = false;
        break;
      case 6:
        timer = 10;
        velX = -196608;
        velY = 0;
        collidable = false;
        break;
      case 31:
        // Without a break this falls into the 24/25/33 case, so 31 also gets velX 0 and collidable
        // false.
        timer = 999;
      case 24:
      case 25:
      case 33:
        velX = 0;
        collidable = false;
        break;
      case 34:
      case 35:
        timer = 999;
        break;
      case 4:
        // Falls through into case 5, so subtype 4 is both non-collidable and non-updating, while 5
        // is only non-updating.
        collidable = false;
      case 5:
        updating = false;
        break;
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 39:
      case 38:
        velX = 0;
        velY = 0;
        updating = false;
        collidable = false;
        // 38 and 39 start deactivated, and update returns early for them, so nothing in this class
        // shows them again.
        if ( super.subType == 39 || super.subType == 38 ) {
          deactivate();
        }
        break;
    }
    setState(0);
  }

  public final void update() {
    // The proximity subtypes activate only while the hero is near. For example, an award at pixel
    // (100, 50) shows for a hero at (130, 120) but hides for one at (141, 120).
    if ( super.subType == 17 || super.subType == 18 || super.subType == 12 || super.subType == 13 || super.subType == 14 || super.subType == 15 || super.subType == 16 || super.subType == 19 || super.subType == 39 || super.subType == 38 ) {
      if ( super.subType == 39 || super.subType == 38 )
        return;
      int px = world.hero.posX;
      int py = world.hero.posY;
      // shown only while the hero is inside an 80x80 box around the award (16.16 fixed point)
      if ( px >= posX - (40 << 16) && px < posX - (40 << 16) + (80 << 16) && py >= posY && py < posY + (80 << 16) ) {
        activate();
        updating = false;
      }
      else {
        deactivate();
      }
    }
    // Inactive sprites and sprites that have reached state 6 neither animate nor move.
    if ( !active || state == 6 )
      return;
    animation.advance();
    switch ( super.subType ) {
      case 0:
        // The hero was disabled in onEnter. When this state-4 animation ends, it is placed 63
        // pixels ahead in the award's facing direction and 71 pixels up. It is launched at 4
        // pixels per frame sideways and 8 pixels per frame upward (262144 and 524288 in 16.16),
        // then re-enabled and put in its state 6.
        if ( state == 4 ) {
          if ( animation.finished ) {
            Player2 hero = world.hero;
            hero.posX = posX + (facing == -1 ? -63 << 16 : 63 << 16);
            hero.posY = posY - (71 << 16);
            hero.velocityX = facing == -1 ? -262144 : 262144;
            hero.velocityY = -524288;
            hero.enable();
            hero.setState(6);
            setState(1);
          }
        }
        else if ( state == 1 && animation.finished ) {
          setState(0);
          updating = true;
        }
        break;
      case 2:
      case 28:
        if ( state == 4 && animation.finished ) {
          setState(0);
          updating = true;
        }
        break;
      case 3:
        final Actor partner = world.enemy;
        // Mirrors world.enemy. Enemy states 2 to 5 select slot 1, 6 selects slot 4, 7 ends this
        // award, and anything else selects slot 0. The slot is assigned directly, without
        // setState.
        if ( partner.state == 2 || partner.state == 4 || partner.state == 3 || partner.state == 5 )
          animation = animations[1];
        else if ( partner.state == 6 || partner.state == 4 )
          animation = animations[4];
        else if ( partner.state == 7 ) {
          state = 6;
          deactivate();
        }
        else
          animation = animations[0];
        break;
      case 29:
        if ( animation.finished ) {
          deactivate();
          state = 6;
        }
        break;
      case 26:
      case 27:
      case 36:
      case 37:
      case 9:
      case 10:
      case 11:
      case 6:
      case 7:
      case 8:
        // cx is the whole-pixel position. unregisterSprite runs on every frame in which cx is left
        // of the view's right edge. The sprite keeps moving by velX until cx leaves [0,
        // pixelWidth), which ends it with state 6.
        int cx = posX >> 16;
        if ( cx < world.cameraX + world.viewWidth ) {
          world.unregisterSprite(this);
        }
        if ( cx < 0 || cx >= world.pixelWidth ) {
          state = 6;
          deactivate();
        }
        else {
          posX += velX;
        }
        break;
      case 31:
        // State 5 comes from onEnter and state 4 from deactivate2. Either one ends the award once
        // its animation finishes.
        if ( state == 5 || state == 4 ) {
          if ( animation.finished ) {
            deactivate();
            state = 6;
          }
        }
        break;
    }
  }

  public final void draw(Graphics g) {
    if ( !visible ) {
      return;
    }
    // For these subtypes a filled 13x17 box is drawn behind the sprite, 4 pixels right and 20
    // pixels up from its screen position. drawRect with 12x16 covers 13x17 pixels, so the outline
    // matches the fill exactly.
    if ( super.subType == 17 || super.subType == 18 || super.subType == 12 || super.subType == 13 || super.subType == 14 || super.subType == 15 || super.subType == 16 || super.subType == 19 ) {
      int rx = (posX >> 16) - world.cameraX;
      int ry = (posY >> 16) - world.cameraY;
      g.setColor(0x9E3113);
      g.fillRect(rx +4, ry -20, 13, 17);
      g.setColor(0xFE532E);
      g.drawRect(rx +4, ry -20, 12, 16);
    }
    super.draw(g);
  }

  public final void onEnter() {
    Player2 hero = world.hero;
    switch ( super.subType ) {
      case 25:
      // 24 and 25 copy the hero's facing, then fall through into the 28/2 handling. In update, 2
      // and 28 return to state 0 once the state-4 animation ends.
      case 24:
        facing = hero.facing;
      case 28:
      case 2:
        setState(4);
        updating = false;
        break;
      case 0:
        // Paired with hero.enable in update, which runs when this award's state-4 animation
        // finishes.
        hero.disable();
        facing = hero.facing;
        setState(4);
        updating = false;
        break;
      case 33:
      case 31:
        facing = hero.facing;
        // The guard keeps repeated calls from calling setState(5) again while the award is already
        // in state 5.
        if ( state != 5 ) {
          setState(5);
        }
        break;
    }
  }

  /**
   * Only subtypes 31 and 33 respond. They switch to state 4, and update deactivates them when that
   * animation finishes.
   */
  public final void deactivate2() {
    switch ( super.subType ) {
      case 33:
      case 31:
        setState(4);
        updating = false;
        break;
    }
  }
}
