/**
 * Jump pads that launch the hero when touched: sub-type 0 sends the hero straight up and sub-type
 * 1 diagonally in the pad's facing direction. onEnter asks isTriggered whether the hero qualifies,
 * then applyEffect centres the hero on the pad, sets its velocity and state 6, and puts the pad in
 * state 4. update plays that animation and returns the pad to idle state 0 when it ends.
 */
public final class DirectionalAward extends Actor {

    /**
     * A shared mask tested against each pad's placement direction; when the bit is set, a
     * directional pad faces left.
     */
    public static int defaultDir = 1;
    /**
     * Frames left after a double jump before hero acceleration is switched back on.
     */
    public int countdown;

    public DirectionalAward(AnimationData owner, short type, short subType, int tx, int ty, int dir) {
        super(owner, type, subType, tx, ty);
        this.animations = new FrameAnimation[6];
        switch (subType) {
            case 0: // Double-Jump
                facing = 1;
                this.animations[0] = owner.createSprite(73, 1);
                this.animations[4] = owner.createSprite(75, 0);
                break;

            case 1: // Directional Jump
                // For example, dir 3 gives 3 & 1 = 1, so the pad faces -1 (left), while dir 2
                // gives 0 and faces right.
                if ((dir & defaultDir) == 1) {
                    facing = -1;
                } else {
                    facing = 1;
                }
                this.animations[0] = owner.createSprite(74, 1);
                this.animations[4] = owner.createSprite(76, 0);
                break;

            default:
                throw new IllegalArgumentException("Unknown sub-type of Award type");
        }
        setState(0);
    }

    public final void update() {

        if (active && state != 6) {
            animation.advance();
            switch (subType) {
                case 0: // Double-Jump
                    // Set to 2 by applyEffect, so acceleration returns two updates later. The
                    // count keeps falling below zero afterwards, so the equality test fires only
                    // once per jump.
                    countdown--;
                    if (countdown == 0) {
                        world.hero.accelerating = true;
                    }
                // Sub-type 0 falls through to here, so both pads share the same return to idle
                // after their launch animation.
                case 1: // Directional Jump
                    if (state == 4 && animation.finished) {
                        setState(0);
                        updating = true;
                    }
                    break;
            }
        }
    }

    public final boolean isTriggered() {
        Player2 hero = world.hero;
        // A blinking hero never triggers a pad.
        if (hero.blinkTimer > 0) {
            return false;
        } else {
            switch (subType) {

                case 0: // Double-Jump
                    // Only when hero is going up
                    if (hero.velocityY < 0) {
                        return true;
                    }

                    break;

                case 1: // Directional Jump
                    // Only when hero has vertical velocity
                    if (hero.velocityY == 0) {
                        return false;
                    } else {
                        return true;
                    }

            }
        }
        return false;
    }

    public final void applyEffect() {
        Player2 hero = world.hero;
        short[] clipInfo;
        clipInfo = hero.getFrame();

        // Center the hero on this award
        hero.posX = posX;
        // Adds the pad hitbox's left offset plus half its width (<< 15 is half of << 16). For
        // example, offset 4 and width 16 add 12 px, and the next line subtracts the hero frame's
        // own centre.
        hero.posX += ((this.hitBox[0] << 16) + (this.hitBox[2] << 15));
        hero.posX -= ((clipInfo[0] + (clipInfo[2] >> 1)) << 16);

        hero.posY = posY;
        hero.posY += ((this.hitBox[1] << 16) + (this.hitBox[3] << 15));
        hero.posY -= ((clipInfo[1] + (clipInfo[3] >> 1)) << 16);

        switch (subType) {

            case 0: // Double-Jump
                hero.velocityX = 0;
                // A launch of 17 px per frame upward in 16.16 fixed point.
                hero.velocityY = -17 * 0x10000;

                hero.setState(6);
                this.countdown = 2;

                hero.accelerating = false;

                setState(4);
                updating = false;
                break;

            case 1: // Directional Jump
                // 787797 / 65536 is about 12 px per frame, and the same magnitude on both axes
                // gives a 45 degree launch up and toward the pad's facing.
                hero.velocityX = this.facing == -1 ? -787797 : 787797;
                hero.velocityY = -787797;

                hero.setState(6);

                hero.facing = this.facing;

                setState(4);
                updating = false;
                break;
        }
    }

    public final void onEnter() {
        if (isTriggered()) {
            // The world is switched to fast scrolling before the hero is launched.
            world.fastScroll = 1;
            applyEffect();
        }
    }
}
