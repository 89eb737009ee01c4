/**
 * Runs an enemy whose position and velocity are 16.16 fixed-point values, driven by a small state
 * machine that `update` advances once per call. It waits in state 0 until its pixel position falls
 * inside the camera view. It then hovers behind the hero for 40 updates in state 4. Next it dashes
 * at the hero's frozen position in state 1. It plays a final animation in state 5 and goes dormant
 * in state 6. `reset` puts it back at the home position and facing recorded by the constructor, so
 * it can run again.
 */
public final class Enemy extends Actor {
    /**
     * With value 1, a set lowest bit in the constructor's flags makes the enemy start with facing
     * -1; otherwise it starts with facing 1.
     */
    public static int mirrorFlag = 1;
    /**
     * Target point in the same fixed-point units as `posX`; state 4 recomputes it every update,
     * and entering state 1 freezes it at the hero's position.
     */
    public int touchX;
    public int touchY;
    /**
     * Captured once by the constructor and restored by every `reset`.
     */
    public int homeX;
    public int homeY;
    public int homeDir;
    /**
     * Updates left in the hover phase; `onAttacked` sets it to 40 and state 4 counts it down.
     */
    public int cooldown;
    public int idleTimer;

    public Enemy(AnimationData animationData, short type, short subType, int x, int y, int flags, int param) {
        super(animationData, type, subType, x, y);
        if ((flags & mirrorFlag) == 1) {
            this.facing = -1;
        } else {
            this.facing = 1;
        }
        this.homeX = this.posX;
        this.homeY = this.posY;
        this.homeDir = this.facing;
        // Six slots; subType 0 fills only 0, 1, 4 and 5.
        this.animations = new FrameAnimation[6];
        switch (subType) {
            case 0: {
                this.animations[0] = animationData.createSprite(55, 1);
                this.animations[1] = animationData.createSprite(56, 0);
                this.animations[4] = animationData.createSprite(55, 1);
                this.animations[5] = animationData.createSprite(35, 0);
            }
        }
        // Called last, so a new enemy starts exactly as a reset one does: at home, in state 0.
        this.reset();
    }

    public final void reset() {
        this.active = false;
        this.activate();
        this.posX = this.homeX;
        this.posY = this.homeY;
        this.facing = this.homeDir;
        switch (this.subType) {
            case 0: {
                this.velX = 0;
                this.velY = 0;
                this.idleTimer = 20;
            }
        }
        this.setState(0);
    }

    @Override
    public final void onAttacked(int n, int n2, int n3) {
        switch (this.subType) {
            case 0: {
                // Only an idle enemy reacts, so further calls during the hover or the dash change
                // nothing.
                if (this.state != 0) break;
                this.idleTimer = 20;
                this.cooldown = 40;
                this.setState(4);
            }
        }
    }

    @Override
    public final void update() {
        Player2 hero;
        if (!this.active) {
            return;
        }
        if (this.state == 6) {
            return;
        }
        this.animation.advance();
        switch (this.subType) {
            case 0: {
                switch (this.state) {
                    case 0: {
                        // `>> 16` drops the fraction and gives pixels to test against the camera
                        // rectangle; the right and bottom edges are excluded.
                        int n = this.posX >> 16;
                        int n2 = this.posY >> 16;
                        if (n >= Actor.world.cameraX && n < Actor.world.cameraX + Actor.world.viewWidth && n2 >= Actor.world.cameraY && n2 < Actor.world.cameraY + Actor.world.viewHeight) {
                            // The enemy triggers itself on becoming visible; subType 0 ignores the
                            // arguments.
                            this.onAttacked(-1, -1, -1);
                        }
                        break;
                    }
                    case 1: {
                        // 327680 is 5 << 16. Arriving where the target lies in [-5, 5) pixels on
                        // both axes ends the dash.
                        if (this.touchX >= this.posX - 327680 && this.touchX < this.posX + 327680 && this.touchY >= this.posY - 327680 && this.touchY < this.posY + 327680) {
                            this.setState(5);
                            this.updating = false;
                            this.velX = 0;
                            this.velY = 0;
                            this.idleTimer = 20;
                            break;
                        }
                        // It moves horizontally only once it is within 5 pixels vertically; until
                        // then it moves straight up or down.
                        if (this.touchY >= this.posY - 327680 && this.touchY < this.posY + 327680) {
                            this.velX = this.touchX - this.posX;
                            this.velY = this.touchY - this.posY;
                        } else {
                            this.velX = 0;
                            this.velY = this.touchY - this.posY;
                        }
                        // 458752 is 7 << 16, a 7-pixel cap per axis. For a target 20 pixels to the
                        // right and level, it moves 7, 7, then the remaining 6, and the next
                        // update starts state 5.
                        if (this.velX > 0) {
                            if (this.velX > 458752) {
                                this.velX = 458752;
                            }
                        } else if (this.velX < -458752) {
                            this.velX = -458752;
                        }
                        if (this.velY > 0) {
                            if (this.velY > 458752) {
                                this.velY = 458752;
                            }
                        } else if (this.velY < -458752) {
                            this.velY = -458752;
                        }
                        this.posX += this.velX;
                        this.posY += this.velY;
                        break;
                    }
                    case 4: {
                        if (this.cooldown > 0) {
                            --this.cooldown;
                            // Facing follows the previous update's `velX`, read before it is
                            // recomputed below; zero gives -1.
                            if (this.velX > 0) {
                                this.facing = 1;
                            } else {
                                this.facing = -1;
                            }
                            hero = Actor.world.hero;
                            // 2621440 is 40 << 16. The target sits 40 pixels behind the hero's
                            // facing: left of the hero when it faces 1.
                            this.touchX = hero.posX + (hero.facing == 1 ? -2621440 : 2621440);
                            this.touchY = hero.posY - 0;
                            this.velX = this.touchX - this.posX;
                            this.velY = this.touchY - this.posY;
                            // 229376 is 3.5 pixels, half the dash cap.
                            if (this.velX > 0) {
                                if (this.velX > 229376) {
                                    this.velX = 229376;
                                }
                            } else if (this.velX < -229376) {
                                this.velX = -229376;
                            }
                            if (this.velY > 0) {
                                if (this.velY > 229376) {
                                    this.velY = 229376;
                                }
                            } else if (this.velY < -229376) {
                                this.velY = -229376;
                            }
                            this.posX += this.velX;
                            this.posY += this.velY;
                            break;
                        }
                        // With the countdown used up, the hero's current position is copied once,
                        // so the dash does not track later hero movement.
                        this.setState(1);
                        hero = Actor.world.hero;
                        this.touchX = hero.posX;
                        this.touchY = hero.posY;
                        break;
                    }
                    case 5: {
                        // State 6 makes `update` return at once, so the enemy stays inert until
                        // `reset`.
                        if (this.animation.finished) {
                            this.state = 6;
                            this.deactivate();
                            break;
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public final void onEnter() {
    }
}
