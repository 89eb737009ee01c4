/*
 * Ground enemies whose sub-type selects a sprite table and a behaviour. The constructor records
 * the spawn position and facing so that reset can restore them. update then advances the animation
 * and moves a walking actor along the ground in 16.16 fixed point, turning it at map edges, walls
 * and drops, and runs a per-sub-type state machine that fires shrapnel from the first free slot on
 * a set animation frame. State 5 plays a closing animation and state 6 stops all processing.
 * onHeroLeave and onEnter push the actor into those closing states, and draw makes it blink while
 * animTimer counts during state 5.
 */
import javax.microedition.lcdui.Graphics;

public final class HumanEnemy extends Actor {

    /**
     * Mask tested against the placement direction; when the bit is set, the actor starts facing
     * left.
     */
    public static int facingBit = 1;
    public int throwCooldown, animTimer, waitTimer, pauseTimer, returnTimer, moveSpeed;
    public boolean fired;
    public int fireSense, waitTime, pauseTime, returnTime, fireOffsetX, fireOffsetY, startX, startY, startDir;
    public short bulletType;
    /**
     * Each six-entry table gives, for states 0 to 5, the first argument to createSprite, and a
     * negative entry leaves that state without an animation. The constructor pairs the tables by
     * sub-type rather than by name: stepX with stepY, hitX, hitY or throwFrame with activeStates,
     * and frameCount with jumpFlags.
     */
    public static int[] stepX = {44, -1, 152, 153, 44, 154};
    public static int[] stepY = {1, 1, 0, 0, 0, 0};
    public static int[] hitX = {21, 22, 21, -1, 21, 38};
    public static int[] hitY = {25, 26, 25, 23, 24, 38};
    public static int[] frameCount = {61, 62, 65, 63, 214, 215};
    public static int[] jumpFlags = {1, 1, 0, 0, 1, 0};
    public static int[] throwFrame = {-1, 163, -1, -1, -1, 164};

    public HumanEnemy(AnimationData owner, short type, short subType, int tx, int ty, int dir) {
        super(owner, type, subType, tx, ty);
        if ((dir & facingBit) == 1) {
            this.facing = -1;
        } else {
            this.facing = 1;
        }
        // Spawn position and facing are kept so reset can put the actor back exactly.
        startX = posX;
        startY = posY;
        startDir = facing;

        throwCooldown = 10;

        int[] xSprites = null;
        int[] ySprites = null;
        switch (subType) {
            case 0:
                xSprites = stepX;
                ySprites = stepY;
                break;
            case 1:
                xSprites = hitX;
                ySprites = activeStates;
                break;
            case 2:
                xSprites = hitY;
                ySprites = activeStates;
                break;
            case 3:
                xSprites = frameCount;
                ySprites = jumpFlags;
                break;
            case 5:
                xSprites = throwFrame;
                ySprites = activeStates;
                break;
            // Sub-type 4 and any other value are rejected.
            default:
                throw new IllegalArgumentException("Unknown sub-type of Human type");
        }
        this.animations = new FrameAnimation[6];
        for (int i = 0; i < 6; ++i) {
            // For example, stepX[1] is -1, so sub-type 0 gets no sprite for state 1.
            if (xSprites[i] >= 0) {
                this.animations[i] = owner.createSprite(xSprites[i], ySprites[i]);
            }
        }
        reset();
    }

    public final void reset() {
        active = false;
        activate();
        posX = startX;
        posY = startY;
        facing = startDir;
        int newState = -1;
        animTimer = 0;
        throwCooldown = 10;
        switch (subType) {
            case 0:
                // Sub-type 0 starts in its state 2 intro with updating off, and update turns
                // updating back on when that animation ends.
                newState = 2;
                fireSense = 2;
                fireOffsetX = 23;
                fireOffsetY = -27;
                bulletType = 10;
                updating = false;
                break;
            case 1:
                newState = 0;
                break;
            case 2:
                newState = 0;
                fireSense = 2;
                waitTime = 50;
                pauseTime = 50;
                returnTime = 50;
                waitTimer = waitTime;
                pauseTimer = pauseTime;
                // 0x10000 is one pixel per frame.
                moveSpeed = 0x10000;
                bulletType = 2;
                fireOffsetX = 21;
                fireOffsetY = -35;
                break;
            case 3:
                newState = 0;
                fireSense = 3;
                waitTime = 50;
                pauseTime = 50;
                returnTime = 50;
                waitTimer = waitTime;
                pauseTimer = pauseTime;
                moveSpeed = 0x10000;
                bulletType = 4;
                fireOffsetX = 24;
                fireOffsetY = -27;
                throwCooldown = 20;
                break;
            case 5:
                if (facing == 1) {
                    // 327680 is 5 << 16, so sub-type 5 moves 5 px per frame from the start.
                    velX = 327680;
                } else {
                    velX = -327680;
                }
                newState = 1;
                break;
        }
        // Cleared so the next firing animation can shoot once.
        fired = false;
        setState(newState);
    }

    public final void update() {

        if (active && state != 6) {
            animation.advance();
            // In state 5 the actor only waits for its animation, counting animTimer for the blink
            // in draw. Then it is hidden in state 6, and sub-type 3 is also deactivated.
            if (state == 5) {
                if (animation.finished) {
                    state = 6;
                    visible = false;
                    if (subType == 3) {
                        deactivate();
                    }
                } else {
                    animTimer++;
                }
                return;
            }

            // Forward movement
            int newPixelX, clipWidth, tx, ty, clipHeight;
            boolean collide = false;
            short[] clipInfo;
            // Only a moving actor runs the edge, drop and wall checks.
            if (velX != 0) {
                int newX = posX + velX;
                newPixelX = newX >> 16;
                if (newPixelX < 0) {
                    if (subType == 5) { // Subtype 5 is removed at the map edge
                        state = 6;
                        deactivate();
                        return;
                    }
                    // Other sub-types are clamped to the edge and flagged to turn round.
                    newPixelX = 0;
                    newX = 0;
                    collide = true;
                } else if (newPixelX >= world.pixelWidth) {
                    if (subType == 5) { // Subtype 5 is removed at the map edge
                        state = 6;
                        deactivate();
                        return;
                    }
                    // For example, a 320 px map clamps the pixel to 319.
                    newPixelX = world.pixelWidth - 1;
                    newX = newPixelX << 16;
                    collide = true;
                }

                // Check for void
                int newPixelY = posY >> 16;
                // Looks at the tile row holding the pixel just below the feet; for example, feet
                // at pixel 95 probe row 96 >> 4 = 6.
                ty = (newPixelY + 1) >> 4;
                tx = newPixelX >> 4;
                int id = world.tiles[ty * world.widthTiles + tx] & 0xff;
                // With no ground ahead, posX is left unchanged, so the actor stops short of the
                // drop and turns.
                if (world.tileFlags[id] == 0) {
                    // No ground ahead
                    collide = true;
                } else {
                    // The clip box is mirrored when facing left, and its entries are x and y
                    // offsets, then width and height.
                    clipInfo = animation.getClipBox(facing == -1, false);

                    int px = newPixelX + clipInfo[0];
                    // Walls are probed at half the clip's height.
                    int py = newPixelY + clipInfo[1] + (clipInfo[3] >> 1);
                    ty = py >> 4;

                    if (velX < 0) { // left
                        tx = px >> 4;
                        id = world.tiles[ty * world.widthTiles + tx] & 0xff;
                        if ((world.tileFlags[id] & 2) != 0) { // Tile collision (side)
                            // Puts the clip's left edge at the right side of the blocking tile;
                            // for example, tile 5 gives pixel 96 minus the x offset.
                            posX = (((tx + 1) << 4) - clipInfo[0]) << 16;
                            collide = true;
                        } else {
                            posX = newX;
                        }
                    } else { // right
                        px += clipInfo[2];
                        tx = px >> 4;
                        id = world.tiles[ty * world.widthTiles + tx] & 0xff;
                        if ((world.tileFlags[id] & 2) != 0) { // Tile collision (side)
                            // The -1 and +1 cancel, so the clip's right edge meets the tile's left
                            // side. For example, tile 7 with width 20 and x offset -10 gives 112 -
                            // 20 + 10 = 102.
                            posX = (((tx << 4) - 1 - clipInfo[2] + 1) - clipInfo[0]) << 16;
                            collide = true;
                        } else {
                            posX = newX;
                        }
                    }
                }
                // Any blocked or clamped move reverses both facing and velocity and restarts the
                // walk animation.
                if (collide) {
                    // Turn around
                    facing = -facing;
                    velX = -velX;
                    setState(1);
                }
            }
            int fireX;
            switch (subType) {
                case 0:
                    switch (state) {
                        case 0:
                            // Sub-type 0 stands still and keeps turning toward the hero while it
                            // waits to fire.
                            if (world.hero.posX > posX) {
                                facing = 1;
                            } else {
                                facing = -1;
                            }
                            if (waitTimer > 0) {
                                waitTimer--;
                            } else {
                                setState(3);
                                waitTimer = 50;
                            }
                            break;
                        case 2:
                            if (animation.finished) {
                                setState(0);
                                waitTimer = 50;
                                // Updating is switched on only after the intro animation has
                                // finished.
                                updating = true;
                            }
                            break;
                        case 3:
                            if (animation.finished) {
                                setState(0);
                                waitTimer = 50;
                                fired = false;
                            } else if (!fired && (animation.frame == fireSense)) {
                                int slot = 0;
                                // Takes the first shrapnel slot whose subType is 0. If none is
                                // free, no bullet is launched, but fired is still set so the actor
                                // does not try again.
                                while (slot < world.shrapnel.length && ((Actor) world.shrapnel[slot]).subType != 0) {
                                    slot++;
                                }
                                if (facing == -1) {
                                    // The muzzle offset is mirrored by facing; for example, pixel
                                    // 100 with offset 23 fires from 77 facing left or 123 facing
                                    // right.
                                    fireX = (posX >> 16) - fireOffsetX;
                                } else {
                                    fireX = (posX >> 16) + fireOffsetX;
                                }
                                if (slot < world.shrapnel.length) {
                                    world.shrapnel[slot].launch(bulletType, fireX, (posY >> 16) + fireOffsetY, facing);
                                }
                                fired = true;
                            }
                            break;
                    }
                    break;
                case 1:
                    switch (state) {
                        case 0:
                            // Sub-type 1 starts walking at one pixel per frame and afterwards
                            // changes direction only on collisions.
                            setState(1);
                            if (facing == -1) {
                                velX = -65536;
                            } else {
                                velX = 65536;
                            }
                            break;
                    }
                    break;
                case 2:
                case 3:
                    if (state == 0) {
                        if (waitTimer > 0) {
                            waitTimer--;
                        } else {
                            setState(3); // firing state
                        }
                        // Both timers count down in state 0, and the wait is checked first. From
                        // 50 and 50, the actor fires on the 51st update. Back in state 0 with
                        // pauseTimer already 0, it walks on the next update for returnTime frames,
                        // then stops with pauseTimer at 50 and waitTimer still at 49, so firing
                        // comes first again.
                        if (pauseTimer > 0) {
                            pauseTimer--;
                        } else if (state == 0) {
                            returnTimer = returnTime;
                            // Set velocity to move and walk
                            if (facing == -1) {
                                velX = -moveSpeed;
                            } else {
                                velX = moveSpeed;
                            }
                            setState(1);
                        }
                    } else if (state == 1) { // Walking
                        if (returnTimer > 0) {
                            returnTimer--;
                        } else {
                            pauseTimer = pauseTime;
                            velX = 0;
                            setState(0);
                        }
                    } else if (state == 3) { // Firing
                        if (animation.finished) {
                            waitTimer = waitTime;
                            setState(0);
                            fired = false;
                        } else if (!fired && (animation.frame == fireSense)) {
                            int slot = 0;
                            while (slot < world.shrapnel.length && ((Actor) world.shrapnel[slot]).subType != 0) {
                                slot++;
                            }
                            if (facing == -1) {
                                fireX = (posX >> 16) - fireOffsetX;
                            } else {
                                fireX = (posX >> 16) + fireOffsetX;
                            }
                            if (slot < world.shrapnel.length) {
                                world.shrapnel[slot].launch(bulletType, fireX, (posY >> 16) + fireOffsetY, facing);
                            }
                            fired = true;
                        }
                    } else if (state == 2) {
                        // State 2 is entered from onHeroLeave. After its animation the actor waits
                        // 20 frames in state 4 and then closes in state 5.
                        if (animation.finished) {
                            setState(4);
                            waitTimer = 20;
                            throwCooldown = 999;
                        }
                    } else if (state == 4) {
                        if (waitTimer > 0) {
                            waitTimer--;
                        } else {
                            setState(5);
                        }
                    }
                    break;
                case 5:
                    break;
            }
        }
    }

    public final void draw(Graphics g) {

        // animTimer values 0 and 1 modulo 4 draw and 2 and 3 skip, so the actor blinks during its
        // closing animation.
        if ((animTimer % 4) < 2) {
            super.draw(g);
        }
    }

    public final void onEnter() {

        // Touching a sub-type 3 actor that is waiting in state 4 ends the wait at once.
        if (subType == 3 && state == 4) {
            setState(5);
        }
    }

    public final void onHeroLeave() {
        // Sub-type 3 plays its state 2 animation first, unless it is already waiting or closing.
        // Every other sub-type goes straight to state 5.
        if (subType == 3) {
            if (state == 4) {
                setState(5);
            } else if (state != 5) {
                setState(2);
            }
        } else {
            setState(5);
            updating = false;
        }
        // The actor stops moving, so its closing animation plays in place.
        velX = 0;
        velY = 0;
    }
}
