/**
 * A collectable or trigger actor whose sub-type, chosen in the constructor, sets its sprites, its
 * collision and update flags and its behaviour. When the hero touches it, onEnter applies the
 * effect (score, combo, checkpoint, health, goal countdown or a screen-state change) and usually
 * moves the item to state 4. From then on update advances the animation each frame and, per
 * sub-type, hides the item in state 6, makes the health upgrade fall onto tiles, or counts the
 * goal down. Positions and speeds are 16.16 fixed point. The static collected flag is shared by
 * every instance: a goal sets it on entry, and clears it when built or when its countdown ends.
 */
public final class AwardItem extends Actor {

    /**
     * Kept so onEnter can build the hero's effect sprite for the health upgrade.
     */
    public AnimationData owner;
    /**
     * Holds a different value per sub-type: a frame counter for the score combo, the per-frame
     * gravity for the health upgrade, and the countdown for the goal.
     */
    public int subType2;
    public static boolean collected;

    public AwardItem(AnimationData owner, short type, short subType, int tx, int ty, int dir) {
        super(owner, type, subType, tx, ty);
        this.owner = owner;
        // Slots are indexed by state: 0 is the idle sprite and 4 the collected one, and the
        // checkpoint also fills slot 5 for its post-activation look.
        this.animations = new FrameAnimation[6];
        switch (subType) {
            case 0:
                this.animations[0] = owner.createSprite(54, 1);
                this.animations[4] = owner.createSprite(40, 0);
                break;
            case 1: // Checkpoint
                this.animations[0] = owner.createSprite(43, 1);
                this.animations[4] = owner.createSprite(42, 0);
                this.animations[5] = owner.createSprite(181, 1);
                this.collidable = false;
                break;
            case 3:
                this.animations[0] = owner.createSprite(189, 1);
                this.animations[4] = owner.createSprite(190, 1);
                this.updating = true;
                this.collidable = false;
                break;
            case 4: // Score combo
                this.animations[0] = owner.createSprite(46, 1);
                this.animations[4] = owner.createSprite(39, 0);
                // For its first 20 updates in state 0 the combo keeps updating false, counting
                // this value down before setting updating back to true.
                subType2 = 20;
                break;
            case 5: // Health Upgrade
                this.animations[0] = owner.createSprite(201, 1);
                this.animations[4] = owner.createSprite(39, 0);
                this.collidable = false;
                // reset moves the upgrade to its hidden spawn point and deactivates it, so it
                // stays out of play until something activates it.
                reset();
                break;
            case 6: // Goal Flag
                this.animations[0] = owner.createSprite(213, 1);
                this.updating = true;
                this.collidable = false;
                // Although inactive, the goal still advances its animation through the else branch
                // of update.
                this.active = false;
                subType2 = 0;
                collected = false;
                break;
            case 7: // Trigger event
                this.animations[0] = owner.createSprite(135, 1);
                this.updating = true;
                this.visible = false;
                this.collidable = false;
                break;
            case 8: // Stop event
                this.animations[0] = owner.createSprite(134, 1);
                this.updating = true;
                this.visible = false;
                this.collidable = false;
                break;
            default:
                throw new IllegalArgumentException("Unknown sub-type of Award type");
        }
        // Every accepted sub-type starts idle in state 0.
        setState(0);
    }

    // The health upgrade hidden at the map's centre, 200 px above the bottom, still, with its fall speed
    public final void reset() {
        // Pixel values are shifted left by 16 into fixed point; for example, a map 320 px wide
        // gives 160 << 16 = 10485760.
        this.posX = (world.pixelWidth / 2) << 16;
        this.posY = (world.pixelHeight - 200) << 16;
        this.velX = 0;
        this.velY = 0;
        // 0x8000 is half a pixel per frame, added to velY on every update as gravity.
        subType2 = 0x8000;
        deactivate();
        setState(0);
    }

    @Override
    public final void update() {

        // State 6 means the item is spent, so nothing but the inactive-goal branch below runs for
        // it.
        if (active && state != 6) {
            animation.advance();
            switch (subType) {
                case 0:
                    // Once the pickup's collect animation ends, the item is hidden and parked in
                    // state 6 for good.
                    if (state == 4 && animation.finished) {
                        visible = false;
                        state = 6;
                    }
                    break;
                case 1:
                    if (state == 4 && animation.finished) {
                        // The checkpoint does not vanish: after its activation animation it stays
                        // visible in state 5.
                        setState(5);
                    }
                    break;
                case 4: // Score combo
                    // After onEnter sets subType2 to 400, the combo stays hidden for 400 frames,
                    // then reappears in state 0 with a fresh 20-frame counter.
                    if (state == 4) {
                        if (subType2 > 0) {
                            visible = false;
                            subType2--;
                        } else {
                            setState(0);
                            visible = true;
                            subType2 = 20;
                        }
                    } else if (state == 0) {
                        if (subType2 > 0) {
                            updating = false;
                            subType2--;
                        } else {
                            updating = true;
                        }
                    }
                    break;
                case 5: // Upgrade Health
                    if (state == 4) {
                        if (animation.finished) {
                            visible = false;
                            state = 6;
                        }
                    } else {
                        int newPixelY, tileX, tileY, id;
                        // Fall
                        velY += subType2;
                        // Ground is only probed while falling or at rest, never while moving up.
                        if (velY >= 0) {
                            newPixelY = (posY + velY) >> 16;
                            if (newPixelY >= 0 && newPixelY < world.pixelHeight) { // Prevent collision checks out of bounds
                                // Tiles are 16 px square, so >> 4 turns a pixel into a tile index;
                                // for example, pixel x 160 gives column 10.
                                tileX = (posX >> 16) >> 4;
                                tileY = newPixelY >> 4;
                                id = world.tiles[tileY * world.widthTiles + tileX] & 0xff;
                                if (world.tileFlags[id] == 0) {
                                    // No collision flags
                                } else if ((world.tileFlags[id] & 1) != 0) { // Tile collision (top)
                                    int newY = (tileY << 4) << 16;
                                    // A top-only tile catches the item only when it is still above
                                    // the tile's top edge, so it lands from above. Zeroing
                                    // subType2 switches off further gravity.
                                    if (posY < newY) {
                                        posY = newY;
                                        velY = 0;
                                        subType2 = 0;
                                    }
                                } else if ((world.tileFlags[id] & 2) != 0) { // Solid tile
                                    // A solid tile snaps the item to its top with no check of the
                                    // side it came from.
                                    posY = (tileY << 4) << 16;
                                    velY = 0;
                                    subType2 = 0;
                                }
                            }
                        }
                        // After a landing velY is 0, so this adds nothing and the item rests.
                        posY += velY;
                    }
                    break;
                case 6:
                    if (subType2 > 0) {
                        // From the 300 set in onEnter, subtracting 5 per frame ends the countdown
                        // after 60 updates.
                        subType2 -= 5;
                    } else {
                        collected = false;
                        // The world animation started in onEnter is stopped only when the hero has
                        // no active wave.
                        if (!world.hero.waveActive) {
                            world.stopAnimation();
                        }
                        deactivate();
                        state = 6;
                    }
                    break;
            }
        } else if (!active && subType == 6) {
            animation.advance();
        }
    }

    public final void onEnter() {

        switch (subType) {
            case 1: //  Checkpoint
                // The checkpoint records its own position, not the hero's.
                world.hero.saveCheckpoint(posX, posY);
                setState(4);
                this.updating = false;
                break;
            case 4: // Score combo
                world.hero.addCombo(20);
                // This case falls through into case 0. The guard there skips the single point and
                // combo for the combo item, and the 400 here is the hidden time counted down in
                // update.
                subType2 = 400;
            case 0:
                if (subType != 4) {
                    world.hero.addScore(1);
                    world.hero.addCombo(1);
                }
                setState(4);
                this.updating = false;
                break;
            case 6: // Goal
                visible = false;
                // The goal may have been built inactive, so it is made active here so that update
                // runs its countdown.
                active = true;
                updating = false;
                // Start countdown
                subType2 = 300;
                world.startAnimation();
                collected = true;
                break;
            case 5: // Health upgrade
                // For example, a maximum of 100 becomes 120 and health is refilled to 120.
                world.hero.maxHealth += 20;
                world.hero.health = world.hero.maxHealth;
                world.hero.effect = owner.createSprite(200, 0);
                setState(4);
                this.updating = false;
                world.deactivateEffects();
                break;
            case 3:
                world.hero.disable();
                setState(4);
                this.updating = false;
                world.deactivateEffects();
                GameScreen.setState(26);
                break;
            case 7: // Trigger event
                // A trigger works once: it deactivates itself, takes control from the hero and
                // puts the screen in state 27 for 80 frames.
                deactivate();
                state = 6;
                world.hero.controlEnabled = false;
                GameScreen.setState(27);
                GameScreen.frameCount = 80;
                StageMap.ldbx = 0;
                StageMap.ignoreBG = true;
                break;
            case 8: // Stop Event
                deactivate();
                state = 6;
                // Gives back the hero control that a trigger event took away.
                world.hero.controlEnabled = true;
                StageMap.disable();
                break;
            default:
                break;
        }
    }
}
