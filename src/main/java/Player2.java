/*
 * The player character of a fixed-point platformer, with positions and velocities in 16.16 format
 * and a level grid of 16-pixel tiles. update() reads keys and drives a numbered state machine;
 * setState() is the only place that picks the animation for a state. move() applies velocity and
 * gravity, resolves walls, floors, ceilings, hazards, riding on enemies and ledge grabs against
 * the shared level data, then writes camera targets via updateCamera(). A charged special fires a
 * wave whose shots updateWave() spawns from level.bullets. respawn() puts the player back at a
 * checkpoint or the spawn point and resets level actors and triggers. loadAnimations() must run
 * first, with level already set, because every state's animation and maxHealth come from it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Player-controlled character with platformer physics.
 * Handles directional movement, tile/enemy collision, wave attack projectiles,
 * rider mechanics, combo system, and health management.
 */
public final class Player2 {

    /**
     * Must be assigned before loadAnimations(), which reads level.row; move(), the camera code and
     * respawn() all read and write its tiles, tileFlags, enemies and camera fields.
     */
    public StageMap level;                          // Reference to current level
    /**
     * Holds a value from 1 to 21. It is only assigned through setState(), so it always matches
     * currentAnim; the case labels in setState() give each number's meaning.
     */
    public int state;
    /**
     * One pixel is 65536 units, so pixel = pos >> 16. Floor landings set posY to a tile row's top
     * edge, so posY marks the feet and clip-box offsets are added to it.
     */
    public int posX, posY;                          // 16.16 fixed-point world position
    /**
     * For example 262144 is 4 px per frame (running), 131072 is 2 (crawling) and 524288 is 8
     * (dashing).
     */
    public int velocityX, velocityY;                // 16.16 fixed-point velocity
    /**
     * +1 is right and -1 is left; the sign also mirrors each clip box through getClipBox(facing ==
     * -1, ...).
     */
    public int facing;
    public boolean visible;                         // Rendering enabled
    /**
     * Cleared by die() and disable(); enable() and loadAnimations() set it again.
     */
    public boolean alive;
    /**
     * When false, update() and move() return at once, so timers and physics freeze too.
     */
    public boolean running;                         // Active in game loop
    /**
     * Cleared when a ledge is grabbed or dropped so the same edge is not grabbed again at once;
     * landing on a floor or climbing up sets it again.
     */
    public boolean canGrab;                         // Can initiate ledge grab

    // ── Animation ──
    public FrameAnimation[] animations = new FrameAnimation[29];
    /**
     * Chosen only by setState(); its clip box is what the collision code in move() measures
     * against, so changing state changes the hitbox too.
     */
    public FrameAnimation currentAnim;
    /**
     * When its animation finishes, update() disables the player and switches the game screen.
     */
    public FrameAnimation effect;                   // Overlay effect animation

    // ── Timers and counters ──
    public int cooldown;                            // Jump cooldown frames
    /**
     * setState(1) sets it to 4 after a long run. Velocity is only zeroed once it reaches 0, so the
     * player slides for 4 frames; any wall hit clears it.
     */
    public int stunTimer;                           // Frames to keep sliding after a long run
    /**
     * While above 0, takeDamage() ignores hits and paint() flickers the sprite.
     */
    public int blinkTimer;                          // Invulnerability flash (30 frames)
    /**
     * Index into level.enemies. While it is set, move() adds that actor's velX and pins posY to
     * the actor's top edge.
     */
    public int riderIndex;                          // Index of Sprite2Controller we're riding (-1 = none)
    /**
     * Counts the 15-frame dash and then the 7-frame slowdown.
     */
    public int hitTimer;                            // Attack hitbox active duration
    /**
     * Recorded when a run starts so setState(1) can measure the distance run.
     */
    public int jumpStartX;
    /**
     * setState(9) loads 60; state 9 counts it down and then drops the player.
     */
    public int rollTimer;                           // Ledge hang duration (60 frames)
    /**
     * Read by the gravity condition in move() together with the move() argument of the same name.
     */
    public boolean accelerating;                    // Gravity active flag
    /**
     * It is capped at 20 by addCombo(). Reaching 20 lets a held charge turn into the special, and
     * startWave() sets it back to 0.
     */
    public int combo;                               // Combo counter (0-20)
    public int score;
    /**
     * Loaded with 10 when the wave fires; state 14 counts it down before returning to idle.
     */
    public int recoverTimer;                        // Frames to hold the special release (10 frames)

    // ── Wave attack (projectile shockwave) ──
    public int shotCooldown;                        // Frames until next shot
    /**
     * Both wave edges are pixel x values, not 16.16.
     */
    public int tailX;                               // Wave trailing edge position
    public int headX;                               // Wave leading edge position
    public int baseY;                               // Wave vertical center
    /**
     * Copied from facing when the wave fires, so turning later does not redirect it.
     */
    public int waveDirection;                       // +1 = right, -1 = left
    public boolean waveActive;                      // Wave projectile in flight

    // ── Health and lives ──
    public boolean controlEnabled;
    /**
     * takeDamage() lowers it and calls die() at 0 or below; saveCheckpoint() and respawn() refill
     * it to maxHealth.
     */
    public int health;
    /**
     * For example, level.row 2 gives 60 + 40 = 100.
     */
    public int maxHealth;                           // 60 + level.row * 20

    // ── Static defaults ──
    public static int defaultScale = 1;

    // ── Internal ──
    public int idleTimer;                           // Idle variation cycle counter
    /**
     * Index into animations: 0 is the base stand, 22 the long-run pose and 25 to 27 the idle
     * variations; the standing state reads it to decide what to do next.
     */
    public int idleVariant;                         // Current idle animation index
    /**
     * Incremented by advanceFrame() and zeroed by startWave() and respawn().
     */
    public int frameCounter;                        // Frame counter

    // ── Dash attack key latch ──
    public boolean chargingShot;

    // ── Respawn points ──
    public int checkpointX, checkpointY;
    /**
     * A checkpointX or checkpointY of -1, set in loadAnimations(), means there is no checkpoint
     * yet, so respawn() falls back to the spawn fields.
     */
    public int checkpointFacing;
    public int spawnX, spawnY;
    public int spawnFacing;

    /**
     * Adds one to frameCounter.
     */
    public final void advanceFrame() {
        frameCounter++;
    }

    /**
     * Sets frameCounter back to 0.
     */
    public final void resetFrame() {
        frameCounter = 0;
    }

    /**
     * Starts wave attack - shoots projectile shots from player's position.
     * Sets wave parameters based on facing direction, enables shooting.
     */
    public final void startWave() {
        // Set wave origin based on facing direction
        if (facing == 1) {
            // The wave starts at the player's pixel x. headX gets the same value, so the wave
            // starts with zero length.
            this.tailX = (this.posX >> 16) + 0;
        } else {
            this.tailX = (this.posX >> 16) - 0;
        }
        // Shots are later spread 15 px above and below this feet row.
        this.baseY = (this.posY >> 16) + 0;
        this.headX = this.tailX;
        this.waveDirection = this.facing;
        // A cooldown of zero lets the first updateWave() call spawn a shot at once.
        this.shotCooldown = 0;
        this.waveActive = true;
        // Firing the wave spends the full combo, so charging the special again needs 20 more.
        this.combo = 0;
        resetFrame();
    }

    /**
     * Updates wave attack - spawns shots as wave propagates outward.
     * Wave head advances 4px per frame and the tail follows once the wave is 100px long.
     * A shot is spawned every third frame at a random Y offset.
     * The wave ends when its tail leaves the camera view.
     */
    public final void updateWave() {
        // Any exception thrown below ends this call's work for the frame and is not rethrown.
        try {
            if (!this.waveActive) {
                return;
            }

            // The head moves 4 px every frame. The tail only follows once the wave is 100 px long.
            // For example, starting at x = 200 going right, the head reaches 300 on frame 25 and
            // the tail then steps to 204, so the length stays between 96 and 100.
            if (this.waveDirection == -1) {
                // Wave moving left
                this.headX = this.headX - 4;
                if (this.tailX - this.headX >= 100) {
                    this.tailX -= 4;
                    // The wave ends once its tail passes the left edge of the camera. The level
                    // animation started by the special is stopped unless AwardItem.collected is
                    // set.
                    if (this.tailX < this.level.cameraX) {
                        this.waveActive = false;
                        if (!AwardItem.collected) {
                            this.level.stopAnimation();
                        }
                    }
                }
            } else {
                // Wave moving right
                this.headX = this.headX + 4;
                if (this.headX - this.tailX >= 100) {
                    this.tailX += 4;
                    // Going right, the wave ends once the tail reaches cameraX + viewWidth, which
                    // is the first column past the view.
                    if (this.tailX >= this.level.cameraX + this.level.viewWidth) {
                        this.waveActive = false;
                        if (!AwardItem.collected) {
                            this.level.stopAnimation();
                        }
                    }
                }
            }

            // Check if enough frames passed to spawn another shot
            if (this.shotCooldown > 0) {
                this.shotCooldown--;
                return;
            }
            // The cooldown is reset before the free-slot search, so when every bullet is busy the
            // next try is also three frames later.
            this.shotCooldown = 2;

            // Find free shot slot (subType==0 means available)
            int shotIdx;
            // Linear scan for the first bullet whose subType is 0; shotIdx ends at bullets.length
            // if none is free.
            for (shotIdx = 0; shotIdx < this.level.bullets.length; shotIdx++) {
                if (((Actor)this.level.bullets[shotIdx]).subType == 0) {
                    break;
                }
            }

            if (shotIdx >= this.level.bullets.length) {
                return;
            }

            // Spawn shot at wave head with random Y offset
            int shotX = this.headX;
            // The shot's y is drawn by GameCanvas.randomRange from baseY - 15 to baseY + 15; its x
            // is the head, so shots appear at the wave's front.
            int shotY = GameCanvas.randomRange(this.baseY - 15, this.baseY + 15);
            if (this.waveDirection == 1) {
                // The last argument passes the wave's direction on to the bullet.
                this.level.bullets[shotIdx].launch((short)1, shotX, shotY, 1);
            } else {
                this.level.bullets[shotIdx].launch((short)1, shotX, shotY, -1);
            }

        } catch (Exception ex) {
            "ex_ur: ".concat(String.valueOf(ex.getMessage()));
        }
    }

    /** Loads all animation sprites from AnimationData archive. */
    public final void loadAnimations(AnimationData data) {
        // Each slot is filled from an archive entry. setState() relies on these slot numbers: 22
        // is the long-run pose, 25 to 27 the idle variants and 28 the death. Slots 14 and 28 both
        // load entry 17.
        this.animations[0] = data.createSprite(83, 1);
        this.animations[1] = data.createSprite(12, 0);
        this.animations[2] = data.createSprite(9, 1);
        this.animations[3] = data.createSprite(13, 1);
        this.animations[4] = data.createSprite(7, 0);
        this.animations[5] = data.createSprite(4, 0);
        this.animations[6] = data.createSprite(5, 0);
        this.animations[7] = data.createSprite(6, 0);
        this.animations[8] = data.createSprite(3, 0);
        this.animations[9] = data.createSprite(0, 0);
        this.animations[10] = data.createSprite(1, 0);
        this.animations[11] = data.createSprite(2, 0);
        this.animations[12] = data.createSprite(10, 1);
        this.animations[13] = data.createSprite(11, 0);
        this.animations[14] = data.createSprite(17, 0);
        this.animations[15] = data.createSprite(57, 0);
        this.animations[16] = data.createSprite(8, 0);
        this.animations[17] = data.createSprite(16, 0);
        this.animations[18] = data.createSprite(14, 1);
        this.animations[20] = data.createSprite(15, 1);
        this.animations[19] = data.createSprite(37, 0);
        this.animations[21] = data.createSprite(36, 0);
        this.animations[22] = data.createSprite(60, 1);
        this.animations[23] = data.createSprite(68, 0);
        this.animations[24] = data.createSprite(58, 1);
        this.animations[25] = data.createSprite(18, 0);
        this.animations[26] = data.createSprite(19, 0);
        this.animations[27] = data.createSprite(20, 0);
        this.animations[28] = data.createSprite(17, 0);
        // This needs the slots above to be filled. With idleTimer and velocityX still 0 it picks a
        // random idle variant.
        this.setState(1); // Start idle
        this.cooldown = 0;
        this.riderIndex = -1;
        // Starts the player with 30 frames of invulnerability.
        this.blinkTimer = 30;
        this.running = true;
        this.visible = true;
        this.alive = true;
        this.canGrab = true;
        this.facing = 1;
        this.accelerating = true;
        this.waveActive = false;
        // -1 marks "no checkpoint", so the first respawn() uses spawnX, spawnY and spawnFacing.
        this.checkpointX = -1;
        this.checkpointY = -1;
        this.combo = 0;
        this.score = 0;
        this.maxHealth = 60 + this.level.row * 20;
    }

    /** Sets animation for given state. */
    public final void setState(int newState) {
        // Each case picks the animation for the new state. state is assigned only after the
        // switch, so an unknown value throws IllegalArgumentException and leaves state and
        // currentAnim untouched.
        switch (newState) {
            case 1: // Standing
                // 3145728 is 48 px in 16.16. Stopping after running at least 48 px from jumpStartX
                // shows pose 22 and starts a 4-frame slide; velocityX must still be non-zero, so
                // callers have to zero it after this call, not before.
                if (this.velocityX != 0 && Math.abs(this.posX - this.jumpStartX) >= 3145728) {
                    // Stopped after running far, play the long-run pose
                    this.idleVariant = 22;
                    this.stunTimer = 4;
                } else if (this.idleTimer > 0) {
                    // Base stand frame
                    this.idleVariant = 0;
                } else {
                    // Pick random idle variant (25-27)
                    this.idleTimer = GameCanvas.randomRange(100, 200);
                    // A fresh idle picks a 100-to-200-frame wait and one of variants 25 to 27.
                    // When that variant finishes, the standing state calls setState(1) again,
                    // which now lands in the stand-frame branch until the wait runs out.
                    this.idleVariant = GameCanvas.randomRange(25, 27);
                }
                this.currentAnim = this.animations[this.idleVariant];
                break;

            case 2: // Crouch
                this.currentAnim = this.animations[1];
                break;

            case 3: // Run
                this.currentAnim = this.animations[2];
                break;

            case 4: // Crawl
                this.currentAnim = this.animations[3];
                break;

            case 5: // Jump start
                // Each airborne phase has a standing and a moving version chosen from velocityX at
                // call time. Jump-left and jump-right set velocityX before calling setState(5);
                // the plain jump keeps whatever velocityX the player already had.
                if (this.velocityX == 0) {
                    this.currentAnim = this.animations[4];
                } else {
                    this.currentAnim = this.animations[8];
                }
                break;

            case 6: // Rising
                if (this.velocityX == 0) {
                    this.currentAnim = this.animations[5];
                } else {
                    this.currentAnim = this.animations[9];
                }
                break;

            case 7: // Falling
                if (this.velocityX == 0) {
                    this.currentAnim = this.animations[6];
                } else {
                    this.currentAnim = this.animations[10];
                }
                break;

            case 8: // Landing
                if (this.velocityX == 0) {
                    this.currentAnim = this.animations[7];
                } else {
                    this.currentAnim = this.animations[11];
                }
                break;

            case 9: // Ledge hang
                // Hang for 60 frames before the standing-state code lets go.
                this.rollTimer = 60;
                this.currentAnim = this.animations[12];
                break;

            case 10: // Ledge climb
                this.currentAnim = this.animations[13];
                break;
            case 11: // Dying
                this.currentAnim = this.animations[28];
                break;
            case 12: // Hurt
                this.currentAnim = this.animations[14];
                break;

            case 13: // Charging
                this.currentAnim = this.animations[15];
                break;

            case 14: // Special release
                this.currentAnim = this.animations[16];
                break;

            case 15: // Dash wind-up
                this.currentAnim = this.animations[17];
                break;

            case 16: // Dash attack
                this.currentAnim = this.animations[18];
                break;

            case 17: // Dash slowdown
                this.currentAnim = this.animations[20];
                break;

            case 18: // Flinch
                this.currentAnim = this.animations[19];
                break;

            case 19: // Flinch recovery
                this.currentAnim = this.animations[21];
                break;

            case 20: // Special charge
                this.currentAnim = this.animations[23];
                break;

            case 21: // Special charge held
                this.currentAnim = this.animations[24];
                break;

            default:
                // Any number outside 1 to 21 ends up here.
                throw new IllegalArgumentException(new StringBuffer().append("Unknown state of the player - ").append(newState).toString());
        }

        this.state = newState;
        // Restarts the animation even when the state does not change, which the idle cycle relies
        // on to replay a variant.
        this.currentAnim.setFrame(0);
    }

    /** Returns current animation frame dimensions {x, y, w, h}. */
    public final short[] getFrame() {
        // The box is mirrored when facing left, so its x offset is relative to posX in the current
        // facing.
        return this.currentAnim.getClipBox(this.facing == -1, false);
    }

    /** Returns attack hitbox while dashing, null otherwise. */
    public final short[] getAttackFrame() {
        // Only the dash itself (state 16) has a live attack box; wind-up (15) and slowdown (17)
        // return null.
        if (this.state == 16) {
            return this.currentAnim.getClipBox(this.facing == -1, false);
        }
        return null;
    }

    /**
     * Main update — advances animations, processes input state machine,
     * updates physics, and handles attack timers.
     */
    public final void update() {
        // A player that is not running keeps its timers and animation frozen.
        if (!this.running) {
            return;
        }

        try {
            // The animation advances first, so the finished checks below see this frame's
            // progress.
            this.currentAnim.advance();

            // Decrement cooldowns
            if (this.cooldown > 0) {
                // cooldown only blocks jumps; climbing a ledge and standing up from a crouch set
                // it to 5.
                this.cooldown--;
            }
            if (this.blinkTimer > 0) {
                this.blinkTimer--;
            }

            // Input handling
            if (this.controlEnabled && GameCanvas.isKeyDown(128) && !StageMap.highlight) {
                // Move left
                switch (this.state) {
                    case 1:
                    case 17:
                        this.setState(3);
                        this.facing = -1;
                        // -262144 is 4 px per frame. Starting a run from idle or from the dash
                        // slowdown records jumpStartX for the long-run check in setState(1).
                        this.velocityX = -262144;
                        this.jumpStartX = this.posX;
                        break;
                    case 2:
                        this.setState(4);
                        this.facing = -1;
                        // A crawl from a crouch moves at half the running speed, 2 px per frame.
                        this.velocityX = -131072;
                        break;
                    case 3:
                        this.facing = -1;
                        this.velocityX = -262144;
                        break;
                    // While hanging, pressing toward the wall climbs; pressing away does nothing.
                    case 9:
                        if (this.facing == -1) {
                            this.setState(10);
                        }
                        break;
                }
            } else if (this.controlEnabled && GameCanvas.isKeyDown(8) && !StageMap.highlight) {
                // Move right
                switch (this.state) {
                    case 1:
                    case 17:
                        this.setState(3);
                        this.facing = 1;
                        this.velocityX = 262144;
                        this.jumpStartX = this.posX;
                        break;
                    case 2:
                        this.setState(4);
                        this.facing = 1;
                        this.velocityX = 131072;
                        break;
                    case 3:
                        this.facing = 1;
                        this.velocityX = 262144;
                        break;
                    case 9:
                        if (this.facing == 1) {
                            this.setState(10);
                        }
                        break;
                }
            } else if (this.controlEnabled && GameCanvas.isKeyDown(2)) {
                // Jump — gated by cooldown
                switch (this.state) {
                    case 1:
                    case 3:
                    case 17:
                        if (this.cooldown == 0) {
                            this.setState(5);
                            // -917504 is -14 px per frame. With gravity adding 1.5 px per frame
                            // each frame, the rise lasts about 10 frames (917504 / 98304 is about
                            // 9.3) before the state switches to falling.
                            this.velocityY = -917504;
                            // Jumping leaves any enemy being ridden.
                            this.riderIndex = -1;
                        }
                        break;
                    case 9:
                        this.setState(10);
                        break;
                }
            } else if (this.controlEnabled && GameCanvas.isKeyPressed(32)) {
                // Crouch, or let go of a ledge
                switch (this.state) {
                    case 1:
                    case 17:
                        if (!StageMap.highlight) {
                            this.velocityX = 0;
                            this.setState(2);
                        }
                        break;
                    // Dropping from a ledge falls with canGrab cleared, so the same ledge is not
                    // caught again straight away.
                    case 9:
                        this.setState(7);
                        this.canGrab = false;
                        break;
                }
            } else if (this.controlEnabled && GameCanvas.isKeyDown(1)) {
                // Jump left — gated by cooldown
                if (!StageMap.highlight || this.facing == -1) {
                    switch (this.state) {
                        case 1:
                        case 3:
                        case 17:
                            if (this.cooldown == 0) {
                                this.facing = -1;
                                this.velocityY = -917504;
                                this.velocityX = -262144;
                                this.riderIndex = -1;
                                this.setState(5);
                            }
                            break;
                        case 9:
                            if (this.facing == -1) {
                                this.setState(10);
                            }
                            break;
                    }
                }
            } else if (this.controlEnabled && GameCanvas.isKeyDown(4)) {
                // Jump right — gated by cooldown
                if (!StageMap.highlight || this.facing == 1) {
                    switch (this.state) {
                        case 1:
                        case 3:
                        case 17:
                            if (this.cooldown == 0) {
                                this.facing = 1;
                                this.velocityY = -917504;
                                this.velocityX = 262144;
                                this.riderIndex = -1;
                                this.setState(5);
                            }
                            break;
                        case 9:
                            if (this.facing == 1) {
                                this.setState(10);
                            }
                            break;
                    }
                }
            } else if (this.controlEnabled && GameCanvas.isKeyPressed(512) && !StageMap.highlight) {
                // Start charging
                switch (this.state) {
                    case 1:
                    case 17:
                        this.velocityX = 0;
                        this.setState(13);
                        break;
                }
            } else if (this.controlEnabled && GameCanvas.isKeyDown(512) && !StageMap.highlight) {
                // Hold charge — enter the special charge when the combo is full
                switch (this.state) {
                    case 13:
                        // When the charge animation ends, a combo below 20 goes back to idle; a
                        // full combo of 20 enters the special charge and starts the level
                        // animation.
                        if (this.currentAnim.finished) {
                            if (this.combo < 20) {
                                this.setState(1);
                            } else {
                                this.setState(20);
                                this.level.startAnimation();
                            }
                        }
                        break;
                    case 20:
                        if (this.currentAnim.finished) {
                            this.setState(21);
                        }
                        // level.animate is set again on every held frame of states 20 and 21.
                        this.level.animate = true;
                        break;
                    case 21:
                        this.level.animate = true;
                        break;
                }
            } else if (this.controlEnabled && GameCanvas.isKeyPressed(256)) {
                // Dash attack
                switch (this.state) {
                    case 1:
                    case 3:
                        if (!this.chargingShot) {
                            this.setState(15);
                            this.chargingShot = true;
                        }
                        break;
                }
            } else {
                // No action key — stop, or fire the wave / cancel the special charge
                this.chargingShot = false;
                switch (this.state) {
                    case 3:
                        if (!StageMap.highlight) {
                            this.setState(1);
                        }
                        break;
                    case 4:
                        this.velocityX = 0;
                        this.setState(2);
                        break;
                    case 13:
                        if (this.currentAnim.finished) {
                            this.setState(1);
                        }
                        break;
                    // Releasing during state 20 cancels the special. The level animation stops
                    // unless AwardItem.collected is set or a wave is still in flight.
                    case 20:
                        // Cancel the special charge
                        this.setState(1);
                        if (!AwardItem.collected && !this.waveActive) {
                            this.level.stopAnimation();
                        }
                        break;
                    // Releasing while the charge is held fires the wave and holds the release pose
                    // for 10 frames.
                    case 21:
                        // Fire the wave projectile
                        this.setState(14);
                        this.recoverTimer = 10;
                        this.startWave();
                        break;
                }
            }

            // Per-state transitions
            switch (this.state) {
                case 1:
                    // Standing
                    if (StageMap.highlight) {
                        this.setState(3);
                        if (this.facing == -1) {
                            this.velocityX = -262144;
                        } else {
                            this.velocityX = 262144;
                        }
                        break;
                    }
                    // While stunTimer runs, velocityX is left as it was, so move() keeps sliding
                    // the player.
                    if (this.stunTimer > 0) {
                        this.stunTimer--;
                    } else {
                        // Cycle idle animation variants
                        this.velocityX = 0;
                        if (this.idleVariant >= 25 && this.idleVariant <= 27) {
                            // Idle variation playing — pick again when it finishes
                            if (this.currentAnim.finished) {
                                this.setState(1);
                            }
                        } else if (this.idleVariant == 0) {
                            // Currently on base stand frame, wait before next variation
                            if (this.idleTimer > 0) {
                                this.idleTimer--;
                            } else {
                                this.setState(1);
                            }
                        } else if (this.idleVariant == 22) {
                            // Long-run pose, return to stand
                            this.setState(1);
                        }
                    }
                    break;
                // Jump start lasts a single frame before rising. Under highlight it restores full
                // run speed in the facing direction.
                case 5:
                    // Jump start — keep running speed while forced to run, then rise
                    if (StageMap.highlight) {
                        if (this.facing == -1) {
                            this.velocityX = -262144;
                        } else {
                            this.velocityX = 262144;
                        }
                    }
                    this.setState(6);
                    break;
                case 8:
                    // Jump landed
                    if (this.currentAnim.finished) {
                        this.setState(1);
                    }
                    break;
                case 9:
                    // Ledge hang until the timer runs out
                    if (this.rollTimer > 0) {
                        this.rollTimer--;
                    } else {
                        this.setState(7);
                        this.canGrab = false;
                    }
                    break;
                case 10:
                    // Climb onto the ledge
                    if (this.currentAnim.finished) {
                        // A finished climb moves the player 983040 (15 px) onto the ledge. The
                        // 5-frame cooldown keeps the same key press from also jumping.
                        this.setState(1);
                        if (this.facing == -1) {
                            this.posX -= 983040;
                        } else {
                            this.posX += 983040;
                        }
                        this.canGrab = true;
                        this.cooldown = 5;
                    }
                    break;
                case 11:
                    // Dying
                    if (this.currentAnim.finished) {
                        // When the death animation ends, the game screen switches to state 18.
                        GameScreen.setState(18);
                    }
                    break;
                case 12:
                    // Hurt — wait until animation finishes, then idle
                    if (this.currentAnim.finished) {
                        this.velocityX = 0;
                        this.setState(1);
                    }
                    break;
                case 14:
                    // Special release pose
                    if (this.recoverTimer > 0) {
                        this.recoverTimer--;
                    } else {
                        this.setState(1);
                    }
                    break;
                case 15:
                    // Dash wind-up — start the dash after the animation
                    if (this.currentAnim.finished) {
                        // The dash moves at 8 px per frame. The hit timer of 15 makes the dash
                        // last 16 calls, because the switch to slowdown happens on the call after
                        // it reaches 0.
                        this.velocityX = (this.facing == -1) ? -524288 : 524288;
                        this.hitTimer = 15;
                        this.setState(16);
                    }
                    break;
                case 16:
                    // Dash — attack hitbox active for hitTimer frames, then slow down
                    if (this.hitTimer > 0) {
                        this.hitTimer--;
                    } else {
                        this.setState(17);
                        this.hitTimer = 7;
                        // Slowdown moves at 2 px per frame for another 8 calls before stopping and
                        // returning to idle.
                        this.velocityX = (this.facing == -1) ? -131072 : 131072;
                    }
                    break;
                case 17:
                    // Dash slowdown
                    if (this.hitTimer > 0) {
                        this.hitTimer--;
                    } else {
                        this.velocityX = 0;
                        this.setState(1);
                    }
                    break;
                case 18:
                    // Flinch — wait for animation to finish, then get pushed back
                    if (this.currentAnim.finished) {
                        this.setState(19);
                        // After the flinch animation the player drifts back 1 px per frame, away
                        // from the facing direction, until the recovery animation ends.
                        this.velocityX = (this.facing == -1) ? 65536 : -65536;
                    }
                    break;
                case 19:
                    // Flinch recovery, wait for animation to finish
                    if (this.currentAnim.finished) {
                        this.setState(1);
                        this.velocityX = 0;
                    }
                    break;
            }

            // Update effect animation
            if (this.effect != null) {
                // A finished effect disables the player but sets visible again, so the sprite
                // stays drawn while update() and move() stop; then the game screen switches to
                // state 26.
                if (this.effect.finished) {
                    this.effect = null;
                    this.disable();
                    this.visible = true;
                    GameScreen.setState(26);
                } else {
                    this.effect.advance();
                }
            }

        } catch (Exception ex) {
            "ex_ur: ".concat(String.valueOf(ex.getMessage()));
        }
    }

    /**
     * Physics engine — applies velocity, gravity, collision detection,
     * tile collision (walls/ceilings), movement, and ledge grab detection.
     */
    public final void move(boolean accelerating) {
        // A player that is not running is not moved and the camera is not updated.
        if (!this.running) {
            return;
        }

        // Stand up from a crouch when there is head room
        switch (this.state) {
            // Standing up from a crouch is tested with the standing box (slot 0). Its top-left and
            // top-right pixels must not be in tiles with flag 2, which the code comments treat as
            // solid; positions outside the map allow it.
            case 2:
                if (this.controlEnabled && (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(4) || GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(256))) {
                    FrameAnimation idleAnim = this.animations[0];
                    short[] boxData = idleAnim.getClipBox(this.facing == -1, false);
                    boolean allowJump = true;
                    int checkX = (this.posX >> 16) + boxData[0];
                    int checkY = (this.posY >> 16) + boxData[1];
                    int borderX = checkX + boxData[2] - 1;
                    if (checkX >= 0 && checkX < this.level.pixelWidth
                            && borderX >= 0 && borderX < this.level.pixelWidth
                            && checkY >= 0 && checkY < this.level.pixelHeight) {
                        // Tiles are 16 px, so >> 4 turns a pixel into a column or row. tiles is
                        // row-major with one byte per tile, and & 0xFF makes the index 0 to 255
                        // into tileFlags.
                        int col = checkX >> 4;
                        int borderCol = borderX >> 4;
                        int row = checkY >> 4;
                        int tileIdx = this.level.tiles[row * this.level.widthTiles + col] & 0xFF;
                        int borderTileIdx = this.level.tiles[row * this.level.widthTiles + borderCol] & 0xFF;
                        allowJump = (this.level.tileFlags[tileIdx] & 2) == 0
                                && (this.level.tileFlags[borderTileIdx] & 2) == 0;
                    }
                    if (allowJump) {
                        // With head room, the dash key goes straight into a dash wind-up from the
                        // crouch; other keys stand up.
                        if (GameCanvas.isKeyPressed(256)) {
                            if (!this.chargingShot) {
                                this.setState(15);
                                this.chargingShot = true;
                            }
                            break;
                        }
                        this.setState(1);
                        // This cooldown keeps the key that stood the player up from also jumping
                        // for 5 frames.
                        this.cooldown = 5;
                    }
                }
                break;
        }

        // Track effective horizontal velocity (accounts for rider/mount movement)
        int effectiveVelX = this.velocityX;
        // The ridden actor's velX is added only when the argument is true. posY is pinned one
        // pixel above the actor's hitbox top every frame, whatever the argument.
        if (this.riderIndex >= 0) {
            Actor rider = this.level.enemies[this.riderIndex];
            if (accelerating) {
                effectiveVelX += rider.velX;
            }
            this.posY = (rider.posY >> 16) + rider.hitBox[1] - 1 << 16;
        }

        // --- Horizontal movement ---
        if (effectiveVelX != 0) {
            // The map edges are checked before walls: a pixel x below 0 or past pixelWidth stops
            // the player there.
            int newX = this.posX + effectiveVelX;

            // Clamp to level bounds
            int newPixelX = newX >> 16;
            if (newPixelX < 0) {
                newPixelX = 0;
                newX = 0;
                this.velocityX = 0;
                effectiveVelX = 0;
            } else if (newPixelX >= this.level.pixelWidth) {
                newPixelX = this.level.pixelWidth - 1;
                newX = newPixelX << 16;
                this.velocityX = 0;
                effectiveVelX = 0;
            }

            // The wall test uses the current animation's box. leftCheck is the box's left pixel at
            // the new x. Two rows are sampled: the one at box offset [1] (midY) and the one a
            // pixel above the feet (topY).
            short[] sprBox = this.currentAnim.getClipBox(this.facing == -1, false);
            int leftCheck = newPixelX + sprBox[0];
            int posYPixel = this.posY >> 16;
            int midY = posYPixel + sprBox[1];
            int topY = posYPixel - 1;

            // The left and right branches mirror each other. A flag of 2 blocks movement and a
            // flag of 8 causes damage; a blocking tile in either sampled row stops the move.
            if (effectiveVelX < 0) {
                // Moving left — check left-side wall collision
                if (leftCheck >= 0) {
                    int tileCol = leftCheck >> 4;
                    boolean solidMid = false;
                    boolean hazardMid = false;
                    if (midY >= 0 && midY < this.level.pixelHeight) {
                        int tileIdx = this.level.tiles[(midY >> 4) * this.level.widthTiles + tileCol] & 0xFF;
                        int flags = this.level.tileFlags[tileIdx];
                        if ((flags & 2) != 0) {
                            solidMid = true;
                        }
                        if ((flags & 8) != 0) {
                            hazardMid = true;
                        }
                    }
                    if (topY >= 0 && topY < this.level.pixelHeight) {
                        int tileIdx = this.level.tiles[(topY >> 4) * this.level.widthTiles + tileCol] & 0xFF;
                        int flags = this.level.tileFlags[tileIdx];
                        if (!solidMid && (flags & 2) != 0) {
                            solidMid = true;
                        }
                        if (!hazardMid && (flags & 8) != 0) {
                            hazardMid = true;
                        }
                    }
                    if (solidMid) {
                        effectiveVelX = 0;
                        this.velocityX = 0;
                        // Snaps the box's left edge to the right side of the wall tile. For
                        // example, tileCol 5 with box x offset -8 gives posX pixel 96 + 8 = 104.
                        this.posX = (tileCol + 1 << 4) - sprBox[0] << 16;
                        this.stunTimer = 0;
                    } else {
                        this.posX = newX;
                    }
                    if (hazardMid) {
                        // Hazard damage from a left-side tile knocks the player right.
                        this.takeDamage(10, 1);
                    }
                } else {
                    // With the box past the map's left edge, it is placed so its left pixel is 0.
                    this.posX = 0 - sprBox[0] << 16;
                    effectiveVelX = 0;
                    this.velocityX = 0;
                    this.stunTimer = 0;
                }
            } else {
                // Moving right — check right-side wall collision
                int rightCheck = leftCheck + sprBox[2];
                if (rightCheck < this.level.pixelWidth) {
                    int tileCol = rightCheck >> 4;
                    boolean solidMid = false;
                    boolean hazardMid = false;
                    if (midY >= 0 && midY < this.level.pixelHeight) {
                        int tileIdx = this.level.tiles[(midY >> 4) * this.level.widthTiles + tileCol] & 0xFF;
                        int flags = this.level.tileFlags[tileIdx];
                        if ((flags & 2) != 0) {
                            solidMid = true;
                        }
                        if ((flags & 8) != 0) {
                            hazardMid = true;
                        }
                    }
                    if (topY >= 0 && topY < this.level.pixelHeight) {
                        int tileIdx = this.level.tiles[(topY >> 4) * this.level.widthTiles + tileCol] & 0xFF;
                        int flags = this.level.tileFlags[tileIdx];
                        if (!solidMid && (flags & 2) != 0) {
                            solidMid = true;
                        }
                        if (!hazardMid && (flags & 8) != 0) {
                            hazardMid = true;
                        }
                    }
                    if (solidMid) {
                        effectiveVelX = 0;
                        this.velocityX = 0;
                        // Puts that first pixel past the box exactly on the wall tile's left
                        // column. For example, tileCol 10, width 16 and x offset -8 give posX
                        // pixel 160 - 16 + 8 = 152, a box from 144 to 159 and rightCheck 160.
                        this.posX = (tileCol << 4) - 1 + 1 - sprBox[2] - sprBox[0] << 16;
                        this.stunTimer = 0;
                    } else {
                        this.posX = newX;
                    }
                    if (hazardMid) {
                        this.takeDamage(10, -1);
                    }
                } else {
                    // Keeps the box's right end inside the map's last column.
                    this.posX = this.level.pixelWidth - 1 - (sprBox[0] + sprBox[2]) << 16;
                    effectiveVelX = 0;
                    this.velocityX = 0;
                    this.stunTimer = 0;
                }
            }
        }

        // --- Gravity ---
        if (this.accelerating || !accelerating) {
            if (this.state == 7 || this.state == 6) {
                this.velocityY += 98304;
                if (this.velocityY > 983040) {
                    this.velocityY = 983040;
                }
            }
        }

        // The apex is reached once velocity stops being upward, and the state switches to falling.
        if (this.state == 6 && this.velocityY >= 0) {
            this.setState(7);
        }

        // --- Vertical movement and collision ---
        if (this.velocityY != 0) {
            // Floor and ceiling tests use the single column under posX, not the full box width.
            int pixelX = this.posX >> 16;
            int tileCol = pixelX >> 4;

            if (this.velocityY >= 0) {
                // Falling — check ground collision
                int newY = this.posY + this.velocityY;
                int newPixelY = newY >> 16;

                // Falling below the map kills the player and hides the sprite.
                if (newPixelY >= this.level.pixelHeight) {
                    // Fell off bottom of level
                    this.die();
                    this.visible = false;
                    effectiveVelX = 0;
                } else if (newPixelY >= 0) {
                    int tileRow = newPixelY >> 4;
                    int tileIdx = this.level.tiles[tileRow * this.level.widthTiles + tileCol] & 0xFF;

                    // Any non-zero flag ends the plain fall. Flag 8 hurts, and the knockback goes
                    // opposite to facing.
                    if (this.level.tileFlags[tileIdx] != 0) {
                        // Hit a solid/special tile below
                        if ((this.level.tileFlags[tileIdx] & 8) != 0) {
                            this.takeDamage(10, -this.facing);
                        }
                        if ((this.level.tileFlags[tileIdx] & 1) != 0) {
                            // One-way floor
                            int floorY = tileRow << 4 << 16;
                            // A one-way floor (flag 1) only stops a player whose feet were above
                            // its top edge, so the player can pass up through it and land on it
                            // from above.
                            if (this.posY < floorY) {
                                this.setState(8);
                                this.posY = floorY;
                                this.velocityX = 0;
                                effectiveVelX = 0;
                                this.velocityY = 0;
                                this.canGrab = true;
                            } else {
                                this.posY = newY;
                            }
                        } else if ((this.level.tileFlags[tileIdx] & 2) != 0) {
                            // Solid floor
                            this.setState(8);
                            this.posY = tileRow << 4 << 16;
                            this.velocityX = 0;
                            effectiveVelX = 0;
                            this.velocityY = 0;
                            this.canGrab = true;
                        }
                    } else if (this.level.enemies != null) {
                        // Check collision with enemy sprites below
                        int prevY = (this.posY - (this.velocityY - 98304)) >> 16;
                        // Riding is cleared on every falling frame and only set again when the
                        // player lands on an actor.
                        this.riderIndex = -1;
                        for (int k = 0; k < this.level.enemies.length; k++) {
                            Sprite2Controller enemy = this.level.enemies[k];
                            if (!enemy.updating) {
                                continue;
                            }
                            int enemyTop = (enemy.posY >> 16) + enemy.hitBox[1];
                            int enemyLeft = (((Actor) enemy).posX >> 16) + enemy.hitBox[0];
                            int enemyRight = enemyLeft + enemy.hitBox[2] - 1;

                            // Lands when the feet column is within the actor's hitbox width and
                            // the fall crosses its top edge.
                            if (pixelX >= enemyLeft && pixelX <= enemyRight
                                    && prevY <= enemyTop && newPixelY >= enemyTop) {
                                // Landed on top of this enemy
                                if (enemy.lifeLimit > 0) {
                                    // A positive lifeLimit is dealt as contact damage, with
                                    // knockback away from the actor's x.
                                    this.takeDamage(enemy.lifeLimit, ((Actor) enemy).posX > this.posX ? -1 : 1);
                                }
                                // Actors with canSpecial set are fallen through.
                                if (!enemy.canSpecial) {
                                    if (enemy.isPairType()) {
                                        enemy.onEnter();
                                    }
                                    this.posY = enemyTop - 1 << 16;
                                    effectiveVelX = 0;
                                    this.velocityX = 0;
                                    // Actors with subType 3 or 4 do not become ridden. riderIndex
                                    // stays -1, so the check after the loop sets posY to newY and
                                    // the fall goes on.
                                    boolean notSpecialType = ((Actor) enemy).subType != 3 && ((Actor) enemy).subType != 4;
                                    if (notSpecialType) {
                                        this.riderIndex = k;
                                        this.setState(8);
                                        this.velocityY = 0;
                                    }
                                    break;
                                }
                            }
                        }
                        if (this.riderIndex < 0) {
                            this.posY = newY;
                        }
                    } else {
                        this.posY = newY;
                    }
                } else {
                    this.posY = newY;
                }
            } else {
                // Rising — check ceiling collision
                short[] sprBox = this.currentAnim.getClipBox(this.facing == -1, false);
                int newY = this.posY + this.velocityY;
                int topCheckY = (newY >> 16) + sprBox[1];

                if (topCheckY >= 0) {
                    int tileRow = topCheckY >> 4;
                    int tileIdx = this.level.tiles[tileRow * this.level.widthTiles + tileCol] & 0xFF;
                    if ((this.level.tileFlags[tileIdx] & 8) != 0) {
                        this.takeDamage(10, -this.facing);
                    }
                    if ((this.level.tileFlags[tileIdx] & 2) != 0) {
                        // Ceiling hit
                        this.posY = (tileRow + 1 << 4) - sprBox[1] << 16;
                        effectiveVelX = 0;
                        this.velocityX = 0;
                        this.velocityY = 0;
                        this.setState(7);
                    } else {
                        this.posY += this.velocityY;
                    }
                } else {
                    this.posY += this.velocityY;
                }
            }
        }

        // --- Ledge grab detection (when airborne) ---
        if (this.canGrab && (this.state == 7 || this.state == 6)) {
            short[] sprBox = this.currentAnim.getClipBox(this.facing == -1, false);
            int edgeCheckX;
            if (this.facing == -1) {
                edgeCheckX = (this.posX >> 16) + sprBox[0] - 1;
            } else {
                edgeCheckX = (this.posX >> 16) + sprBox[0] + sprBox[2];
            }

            int tileCol = edgeCheckX >> 4;
            int edgeCheckY = (this.posY >> 16) + sprBox[1] + (sprBox[3] >> 1);
            int tileRow = edgeCheckY >> 4;

            int topEdgeY = (this.posY >> 16) + sprBox[1];
            int bottomEdgeY = (this.posY >> 16) + sprBox[1] + sprBox[3];

            // Probe middle, top and bottom of player body for a grabbable ledge
            if (!this.level.isSolid(tileCol, tileRow, this.facing)) {
                tileRow = topEdgeY >> 4;
                if (!this.level.isSolid(tileCol, tileRow, this.facing)) {
                    tileRow = bottomEdgeY >> 4;
                    if (!this.level.isSolid(tileCol, tileRow, this.facing)) {
                        tileRow = -1;
                    }
                }
            }

            if (tileRow >= 0) {
                // Grab ledge
                this.canGrab = false;
                this.setState(9);
                if (this.facing == -1) {
                    // Hanging keeps posX just outside the tile on the side the player came from,
                    // and posY at the tile's top edge.
                    this.posX = tileCol + 1 << 4 << 16;
                } else {
                    this.posX = (tileCol << 4) - 1 << 16;
                }
                this.posY = tileRow << 4 << 16;
                this.velocityX = 0;
                this.velocityY = 0;
            } else if (this.level.enemies != null) {
                // Check enemy edge for grabbing
                int leadEdgeCheckX = edgeCheckX - (effectiveVelX >> 14);
                if (this.facing == -1) {
                    for (int k = 0; k < this.level.enemies.length; k++) {
                        Sprite2Controller enemy = this.level.enemies[k];
                        if (!enemy.updating) {
                            continue;
                        }
                        int enemyTop = (enemy.posY >> 16) + enemy.hitBox[1];
                        int enemyBottom = enemyTop + enemy.hitBox[3];
                        int enemyLeft = (((Actor) enemy).posX >> 16) + enemy.hitBox[0];
                        int enemyRight = enemyLeft + enemy.hitBox[2] - 1;

                        // The actor's right edge must fall in that band and its hitbox must
                        // overlap the player's box vertically.
                        if (leadEdgeCheckX >= enemyRight && edgeCheckX <= enemyRight
                                && enemyBottom >= topEdgeY && enemyTop <= bottomEdgeY) {
                            if (enemy.lifeLimit > 0) {
                                this.takeDamage(enemy.lifeLimit, ((Actor) enemy).posX > this.posX ? -1 : 1);
                            }
                            if (!enemy.canSpecial) {
                                if (enemy.isPairType()) {
                                    enemy.onEnter();
                                }
                                boolean notSpecialType = ((Actor) enemy).subType != 3 && ((Actor) enemy).subType != 4;
                                if (notSpecialType) {
                                    this.canGrab = false;
                                    this.setState(9);
                                    // Hangs just right of the actor's right edge at its top and
                                    // rides it from then on.
                                    this.posX = enemyRight + 1 << 16;
                                    this.posY = enemyTop << 16;
                                    this.velocityX = 0;
                                    this.velocityY = 0;
                                    this.riderIndex = k;
                                }
                                break;
                            }
                        }
                    }
                } else {
                    for (int k = 0; k < this.level.enemies.length; k++) {
                        Sprite2Controller enemy = this.level.enemies[k];
                        if (!enemy.updating) {
                            continue;
                        }
                        int enemyTop = (enemy.posY >> 16) + enemy.hitBox[1];
                        int enemyBottom = enemyTop + enemy.hitBox[3];
                        int enemyLeft = (((Actor) enemy).posX >> 16) + enemy.hitBox[0];

                        // Facing right, the band runs back from edgeCheckX and must contain the
                        // actor's left edge.
                        if (leadEdgeCheckX <= enemyLeft && edgeCheckX >= enemyLeft
                                && enemyBottom >= topEdgeY && enemyTop <= bottomEdgeY) {
                            if (enemy.lifeLimit > 0) {
                                this.takeDamage(enemy.lifeLimit, ((Actor) enemy).posX > this.posX ? -1 : 1);
                            }
                            if (!enemy.canSpecial) {
                                if (enemy.isPairType()) {
                                    enemy.onEnter();
                                }
                                boolean notSpecialType = ((Actor) enemy).subType != 3 && ((Actor) enemy).subType != 4;
                                if (notSpecialType) {
                                    this.canGrab = false;
                                    this.setState(9);
                                    // Hangs just left of the actor's left edge.
                                    this.posX = enemyLeft - 1 << 16;
                                    this.posY = enemyTop << 16;
                                    this.velocityX = 0;
                                    this.velocityY = 0;
                                    this.riderIndex = k;
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }

        // --- Grounded tile interaction (idle / running / attack states) ---
        if (this.state == 1 || this.state == 2 || this.state == 3 || this.state == 4 || this.state == 16 || this.state == 17) {
            int belowY = (this.posY >> 16) + 1;
            int pixelX = this.posX >> 16;
            int tileCol = pixelX >> 4;
            int tileRow = belowY >> 4;
            int tileIdx = this.level.tiles[tileRow * this.level.widthTiles + tileCol] & 0xFF;
            boolean onEnemy = false;

            // Check if we're still on a rider's back
            if (this.riderIndex >= 0) {
                Actor rider = this.level.enemies[this.riderIndex];
                if (rider.hitBox == null) {
                    this.riderIndex = -1;
                    onEnemy = true;
                } else {
                    int enemyLeft = (rider.posX >> 16) + rider.hitBox[0];
                    int enemyRight = enemyLeft + rider.hitBox[2] - 1;
                    if (pixelX < enemyLeft || pixelX > enemyRight) {
                        this.riderIndex = -1;
                        onEnemy = true;
                    }
                }
            }

            // Check tile below feet
            if (this.level.tileFlags[tileIdx] == 0) {
                // No solid tile below — check for ledge grab
                int ledgeCol = this.facing == -1 ? tileCol + 1 : tileCol - 1;
                int ledgeTileIdx = this.level.tiles[tileRow * this.level.widthTiles + ledgeCol] & 0xFF;
                if ((this.level.tileFlags[ledgeTileIdx] & 4) != 0 && this.canGrab
                        && this.level.isSolid(ledgeCol, tileRow, -this.facing)) {
                    // Turn around and hang from the ledge
                    this.canGrab = false;
                    this.facing = -this.facing;
                    this.setState(9);
                    if (this.facing == -1) {
                        this.posX = ledgeCol + 1 << 4 << 16;
                    } else {
                        this.posX = (ledgeCol << 4) - 1 << 16;
                    }
                    this.posY = tileRow << 4 << 16;
                    this.velocityX = 0;
                    this.velocityY = 0;
                } else if (this.riderIndex < 0) {
                    this.setState(7);
                }

            } else if ((this.level.tileFlags[tileIdx] & 4) != 0) {
                // Ledge tile — end the dash
                if (this.state == 16) {
                    this.setState(17);
                    this.hitTimer = 7;
                    this.velocityX = (this.facing == -1) ? -131072 : 131072;
                }
            } else if ((this.level.tileFlags[tileIdx] & 3) != 0 && onEnemy) {
                // Snap to the floor after stepping off a rider
                this.posY = tileRow << 4 << 16;
            }
        }

        // The camera target is recomputed after every physics step.
        this.updateCamera();
    }

    /** Scrolls camera to follow player position with configurable margins and junction handling. */
    public final void updateCamera() {
        // This only sets level.targetX and targetY; it does not move the camera itself.
        int px = this.posX >> 16;
        int py = this.posY >> 16;

        // Determine margin offsets (center-mode or edge-mode)
        int marginX, marginY;
        // With fastScroll 1 the player is kept at the centre of the view. Otherwise the player is
        // kept borderX px from the trailing side: for example, with a 240-px view and borderX 80,
        // targetX is px - 80 facing right and px - 160 facing left.
        if (this.level.fastScroll == 1) {
            marginX = this.level.viewWidth >> 1;
            marginY = this.level.viewHeight >> 1;
        } else {
            marginX = this.facing == -1 ? this.level.viewWidth - this.level.borderX : this.level.borderX;
            marginY = this.level.borderY;
        }

        int targetX = px - marginX;
        int targetY = py - marginY;

        // Junction-aware scrolling — clamp camera to junction boundaries
        if (this.level.spawn != null) {
            Actor junction = this.level.spawn;
            switch (this.level.mapLayer) {
                case 1: {
                    int junctionY = junction.posY >> 16;
                    // The test is the same as targetY > junctionY - viewHeight, so this caps the
                    // view's bottom at junctionY.
                    if (py > junctionY - (this.level.viewHeight - marginY)) {
                        targetY = junctionY - this.level.viewHeight;
                    }
                    break;
                }
                case 2: {
                    int junctionY = junction.posY >> 16;
                    // The same as targetY < junctionY, so the view's top cannot go above
                    // junctionY.
                    if (py < junctionY + marginY) {
                        targetY = junctionY;
                    }
                    break;
                }
                case 3: {
                    int junctionX = junction.posX >> 16;
                    // Caps the view's right edge at junctionX.
                    if (px > junctionX - (this.level.viewWidth - marginX)) {
                        targetX = junctionX - this.level.viewWidth;
                    }
                    break;
                }
                case 4: {
                    int junctionX = junction.posX >> 16;
                    // Keeps the view's left edge at or right of junctionX.
                    if (px < junctionX + marginX) {
                        targetX = junctionX;
                    }
                    break;
                }
            }
        }

        // Clamp to level bounds
        if (targetX < 0) {
            targetX = 0;
        } else if (targetX + this.level.viewWidth - 1 >= this.level.pixelWidth) {
            targetX = this.level.pixelWidth - this.level.viewWidth;
        }

        if (targetY < 0) {
            targetY = 0;
        } else if (targetY + this.level.viewHeight - 1 >= this.level.pixelHeight) {
            targetY = this.level.pixelHeight - this.level.viewHeight;
        }

        this.level.targetX = targetX;
        this.level.targetY = targetY;
    }

    /** Renders player sprite at screen position. Flickers while the blink timer runs. */
    public final void paint(Graphics g) {
        if (!this.visible) {
            return;
        }

        // Flicker during blink timer (visible for first half of 4-frame cycle)
        if (this.blinkTimer % 4 >= 2) {
            return;
        }

        int screenX = (this.posX >> 16) - this.level.cameraX;
        int screenY;
        // The sprite is drawn 4 px lower except while riding, when posY is pinned one pixel above
        // the actor's top.
        if (this.riderIndex < 0) {
            screenY = (this.posY >> 16) + 4 - this.level.cameraY;
        } else {
            screenY = (this.posY >> 16) - this.level.cameraY;
        }

        boolean flipped = this.facing == -1;
        this.currentAnim.paint(g, screenX, screenY, flipped, false);

        if (this.effect != null) {
            // The effect overlay is drawn at the same anchor without mirroring.
            this.effect.paint(g, screenX, screenY, false, false);
        }
    }

    // ── Game logic ──

    /** Takes damage and transitions to hurt state. Death if health depleted. */
    public final void takeDamage(int damageAmount, int knockbackDir) {
        // Hits during invulnerability are ignored completely, including their knockback.
        if (this.blinkTimer > 0) {
            return;
        }
        this.health -= damageAmount;
        if (this.health <= 0) {
            this.die();
        } else {
            // When no award is collected and no wave is flying, a hit stops the level animation,
            // which ends an unfinished special.
            if (!AwardItem.collected && !this.waveActive) {
                this.waveActive = false;
                this.level.stopAnimation();
            }
            this.setState(12);
            // Each hit grants 30 frames of invulnerability. Knockback is 2 px per frame left for
            // -1 and right for any other value.
            this.blinkTimer = 30;
            this.velocityX = (knockbackDir == -1) ? -131072 : 131072;
            this.velocityY = 0;
        }
    }

    /**
     * The flinch starts from rest; update() adds the backward drift once its animation finishes.
     */
    public final void startFlinch() {
        this.setState(18);
        this.velocityX = 0;
        this.velocityY = 0;
    }

    /** Enables player if it is not running. */
    public final void enable() {
        // The fields are only set when the player is not running; state and position are left as
        // they are.
        if (!this.running) {
            this.running = true;
            this.visible = true;
            this.alive = true;
            this.canGrab = true;
        }
    }

    /** Hides and deactivates the player. */
    public final void disable() {
        this.visible = false;
        this.alive = false;
        this.running = false;
        this.canGrab = false;
    }

    /** Refills health and saves a respawn checkpoint at the given x and the current height. */
    public final void saveCheckpoint(int x, int z) {
        // x is stored unchanged and respawn() assigns it straight to posX, so it must already be
        // 16.16. The height is taken from the current posY.
        this.health = this.maxHealth;
        this.checkpointX = x;
        this.checkpointY = this.posY;
        this.checkpointFacing = this.facing;
    }

    /** Respawns player at last checkpoint or level start. Resets all entity/object states. */
    public final void respawn() {
        // A checkpoint is used only when both coordinates are non-negative. The junction is then
        // placed 13107200 (200 px) away; from the spawn point it is 7864320 (120 px).
        int camOffset;
        if (this.checkpointX >= 0 && this.checkpointY >= 0) {
            this.posX = this.checkpointX;
            this.posY = this.checkpointY;
            this.facing = this.checkpointFacing;
            camOffset = 13107200;
        } else {
            this.posX = this.spawnX;
            this.posY = this.spawnY;
            this.facing = this.spawnFacing;
            camOffset = 7864320;
        }

        // Junction/camera resolution
        this.level.spawn = null;
        // For layers 1 to 4, every enemy with subType 6 is moved camOffset away from the player
        // along that layer's axis, and the last one found becomes level.spawn.
        if (this.level.mapLayer == 2 || this.level.mapLayer == 3 || this.level.mapLayer == 4 || this.level.mapLayer == 1) {
            Actor junction = null;
            if (this.level.enemies != null) {
                for (int i = 0; i < this.level.enemies.length; i++) {
                    Actor enemy = this.level.enemies[i];
                    if (enemy.subType == 6) {
                        junction = enemy;
                        this.level.spawn = enemy;
                        switch (this.level.mapLayer) {
                            case 1: junction.posY = this.posY + camOffset; break;
                            case 2: junction.posY = this.posY - camOffset; break;
                            case 3: junction.posX = this.posX + camOffset; break;
                            case 4: junction.posX = this.posX - camOffset; break;
                        }
                    }
                }
            }
        }

        // Reset enemies
        if (this.level.enemies != null) {
            for (int i = 0; i < this.level.enemies.length; i++) {
                Sprite2Controller enemy = this.level.enemies[i];
                // Pair-type enemies that have left state 0 are re-activated and reset.
                if (enemy.isPairType() && enemy.state != 0) {
                    enemy.activate();
                    enemy.reset();
                }
            }
        }

        // Reset level objects
        if (this.level.objects != null) {
            for (int i = 0; i < this.level.objects.length; i++) {
                Actor obj = this.level.objects[i];
                // Level objects are reset according to actorType; other types are left as they
                // are.
                switch (obj.actorType) {
                    case 1: {
                        HumanEnemy humanEnemy = (HumanEnemy) obj;
                        humanEnemy.reset();
                        break;
                    }
                    case 2:
                        AwardItem awardItem = (AwardItem) obj;
                        // Awards with subType 7 or 8 are only restored when they are in state 6;
                        // subtypes 6 and 4 are restored whatever their state.
                        if (awardItem.subType != 7 && awardItem.subType != 8) {
                            if (awardItem.subType == 6) {
                                awardItem.updating = true;
                                awardItem.active = false;
                                awardItem.visible = true;
                                awardItem.subType2 = 0;
                                awardItem.setState(0);
                            } else if (awardItem.subType == 4) {
                                awardItem.active = false;
                                awardItem.activate();
                                awardItem.setState(0);
                                awardItem.subType2 = 20;
                            }
                        } else if (awardItem.state == 6) {
                            awardItem.activate();
                            awardItem.visible = false;
                            awardItem.setState(0);
                        }
                        break;
                    case 7:
                        if (obj.subType == 31 && obj.state != 0) {
                            obj.active = false;
                            obj.activate();
                            obj.setState(0);
                        }
                        break;
                    case 9:
                        Enemy enemy = (Enemy) obj;
                        enemy.reset();
                        break;
                }
            }
        }

        // Reset trigger states
        if (this.level.mapTG != null) {
            for (int t = 0; t < this.level.tgs.length; t++) {
                // The 0x8000 bit marks a fired trigger. It is cleared before the entry is used as
                // a tGroup index.
                this.level.tgs[t] &= ~0x8000; // Un-trigger
                Actor[] triggerActors = this.level.tGroup[this.level.tgs[t]];
                for (int a = 0; a < triggerActors.length; a++) {
                    Actor triggered = triggerActors[a];
                    // Every actor in the group is refreshed. Moving platforms go back to their
                    // start and run forward, and collectible award sprites go back to their
                    // origin.
                    triggered.refresh();
                    if (triggered.actorType == 3) {
                        // Reset moving platform to initial position
                        Sprite2Controller platform = (Sprite2Controller) triggered;
                        ((Actor) platform).posX = platform.initialX;
                        platform.posY = platform.initialY;
                        platform.forward = true;
                    } else if (triggered.actorType == 7) {
                        AwardSprite awardSprite = (AwardSprite) triggered;
                        boolean isCollectible = awardSprite.subType >= 6 && awardSprite.subType <= 9
                            || awardSprite.subType == 10 || awardSprite.subType == 11
                            || awardSprite.subType == 27 || awardSprite.subType == 26
                            || awardSprite.subType == 29 || awardSprite.subType == 36
                            || awardSprite.subType == 37;
                        if (isCollectible) {
                            awardSprite.posX = awardSprite.originX;
                            awardSprite.posY = awardSprite.originY;
                        }
                    } else if (triggered.actorType == 1) {
                        HumanEnemy humanEnemy = (HumanEnemy) triggered;
                        if (humanEnemy.state != 6) {
                            humanEnemy.reset();
                        }
                        humanEnemy.refresh();
                    } else if (triggered.actorType == 9) {
                        Enemy trigEnemy = (Enemy) triggered;
                        trigEnemy.reset();
                        trigEnemy.refresh();
                    }
                }
            }
        }

        // Reset the level's platform unless it is in state 7
        if (this.level.enemy != null && this.level.enemy.state != 7) {
            this.level.enemy.reset();
            this.combo = 0;
        }

        this.level.deactivateEffects();
        this.health = this.maxHealth;
        this.velocityX = 0;
        this.velocityY = 0;
        this.riderIndex = -1;
        this.blinkTimer = 30;
        this.controlEnabled = true;
        this.waveActive = false;
        // Stops any special-attack level animation, since the wave was cancelled just above.
        this.level.stopAnimation();
        this.resetFrame();
        StageMap.ldbx = -1;
        StageMap.disable();
        // Disabling first makes running false, so enable() sets running, visible, alive and
        // canGrab again.
        this.disable();
        this.enable();
        // Scrolling goes back to edge mode, and the camera target is computed and then applied at
        // once through setCameraTarget.
        this.level.fastScroll = 0;
        this.updateCamera();
        this.level.setCameraTarget(this.level.targetX, this.level.targetY);
        // velocityX is already 0, so this starts a normal idle instead of the long-run pose.
        this.setState(1);
    }

    /**
     * Skips the invulnerability check; the game screen switch happens in update() once the death
     * animation ends.
     */
    public final void die() {
        this.velocityX = 0;
        this.velocityY = 0;
        this.alive = false;
        this.setState(11);
    }

    /**
     * Adds the value with no cap or check.
     */
    public final void addScore(int pointValue) {
        this.score += pointValue;
    }

    public final void addCombo(int comboValue) {
        this.combo += comboValue;
        // Values above 20 are capped, so 18 plus 5 gives 20, enough for the special.
        if (this.combo > 20) {
            this.combo = 20;
        }
    }

}
