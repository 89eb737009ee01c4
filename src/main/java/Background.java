// 飞行道具：主角的声波弹与敌人的子弹、炸弹、导弹
public final class Background extends Actor {

    // 类型 1 主角的声波弹，2 地波，3 投掷物，4 子弹，5 炸弹，6 导弹，7 滚筒，8 导弹，9 大魔王的手，10 子弹
    public static final short[] flyFrames = { -1, 34, 41, 45, 53, 59, 64, 113, 119, 120, 148 };
    public static final short[] breakFrames = { -1, 169, 170, 171, 185, 196, 197, 202, 203, 204, 205 };
    public static final int[] speeds = { 0, 393216, 262144, 196608, 262144, 0, 0, 262144, 0, 0, 262144 };
    public static final int[] gravities = { 0, 0, 0, 24576, 0, 24576, 24576, 0, 24576, 0, 0 };
    public static final int[] damages = { 0, 25, 10, 20, 10, 20, 10, 20, 10, 0, 10 };

    public static int trajectoryVelX;
    public static int trajectoryVelY;

    public AnimationData owner;
    public int damage;

    public Background(AnimationData owner) {
        super(owner, (short) 4, (short) 0, 0, 0);
        this.owner = owner;
        this.animations = new FrameAnimation[6];
        this.updating = false;
    }

    public final void launch(short type, int x, int y, int dir) {
        subType = type;
        posX = x << 16;
        posY = y << 16;
        facing = dir;
        velX = dir * speeds[type];
        velY = 0;
        damage = damages[type];
        animations[0] = owner.createSprite(flyFrames[type], 1);
        animations[5] = owner.createSprite(breakFrames[type], 0);
        active = true;
        visible = true;
        setState(0);
        // the hands are still and do not hurt the hero
        updating = type != 9;
    }

    public final void update() {
        animation.advance();
        if (state == 5) {
            if (animation.finished) {
                free();
            }
            return;
        }
        if (subType == 9) {
            return;
        }
        posX += velX;
        posY += velY;
        velY += gravities[subType];
        int x = posX >> 16;
        int y = posY >> 16;
        if (x < 0 || x >= world.pixelWidth || y >= world.pixelHeight) {
            free();
            return;
        }
        // the rollers roll along the floor
        if (subType != 7 && y >= 0 && (world.tileFlags[world.tiles[(y >> 4) * world.widthTiles + (x >> 4)] & 0xFF] & 2) != 0) {
            reset();
        }
    }

    // The projectile hits: it stops, breaks and no longer hurts
    public final void reset() {
        if (subType != 0 && state != 5) {
            velX = 0;
            velY = 0;
            setState(5);
            updating = false;
        }
        cachedHitBox = null;
    }

    public final void free() {
        subType = 0;
        updating = false;
        cachedHitBox = null;
        world.unregisterSprite(this);
    }

    // A throw leaves the thrower's hand, this far above its feet (Boss launches type 3 there)
    public static final int[] launchHeights = { 0, 0, 0, 68, 0, 0, 0, 0, 0, 0, 0 };

    // Launch velocity of a thrown projectile that reaches the middle of the target's body under gravity
    public static final boolean computeTrajectory(int type, int targetX, int targetY, int fromX, int fromY) {
        targetY -= 14 << 16;
        fromY -= launchHeights[type] << 16;
        int dx = (targetX - fromX) >> 16;
        int frames = Math.abs(dx) * 65536 / speeds[type];
        if (frames < 1) {
            frames = 1;
        }
        if (frames > 60) {
            return false;
        }
        trajectoryVelX = dx < 0 ? -speeds[type] : speeds[type];
        trajectoryVelY = ((targetY - fromY) - gravities[type] * frames * (frames - 1) / 2) / frames;
        return trajectoryVelY > -983040;
    }
}
