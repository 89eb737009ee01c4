/*
 * Abstract base for the game's moving objects. It stores position and velocity in 16.16 fixed
 * point, a facing sign and a state that selects one of the actor's animations. Subclasses
 * implement update; draw turns the fixed-point position into screen coordinates using the shared
 * world's camera. activate, deactivate and refresh switch the active, visible and updating flags
 * together.
 */
import javax.microedition.lcdui.Graphics;

// 演员
public abstract class Actor
{
	public static int[] activeStates = { 1, 1, 1, 0, 0, 0 };
	
	/**
	 * Shared by every actor, and draw reads the camera and view size from it, so it must be set
	 * before any actor is drawn.
	 */
	public static StageMap world;
	
	public short actorType;
	public short subType;
	
	public int posX, posY;		// 绝对坐标
	public int velX, velY;
	public int facing;
	
	public boolean updating;
	public boolean visible;
	
	public short[] hitBox;
	public short[] cachedHitBox;
	
	public FrameAnimation[] animations;
	
	public FrameAnimation animation;
	
	public int state;
	
	public boolean active;
	public boolean collidable;
	
	static final int CID = 3;
	
	public Actor(AnimationData anim, short actorType, short subType, int x, int y)
	{
		
		this.actorType = actorType;			// 角色类型
		this.subType = subType;
		
		posX = (x << 16);// 左移16位，相当于乘以65536，即把正常坐标放大后方便运算
		posY = (y << 16);
		
		active = true;
		visible = true;
		updating = true;
		
		facing = 1;	// 初始朝右
		
		collidable = true;
	}
	
    public abstract void update();
    
    public void onEnter() { }

    public void onAttacked(int x, int y, int damage) { }
	
    /**
     * Maps states 0 to 5 onto the same index in animations and throws for any other state or a
     * missing animation. It then rewinds the animation and takes a hit box that is mirrored when
     * facing is -1.
     */
    public void setState(int state)
    {
    	switch (state) {
    	
			case 0: // 角色默认状态
				animation = animations[0];
				break;
			case 1: 
				animation = animations[1];
				break;
			case 2: 
				animation = animations[2];
				break;
			case 3: 
				animation = animations[3];
				break;
			case 4: 
				animation = animations[4];
				break;
			case 5: 
				animation = animations[5];
				break;
			default: 
				throw new IllegalArgumentException("Try to set an unknown actor state");
		}
		
		if (animation == null) {
			throw new IllegalArgumentException("Try to set a state without an animation");
		}
		this.state = state;
		animation.setFrame(0);
		// The hit box follows the facing at the moment of the call, so a later change of facing
		// keeps the old box until setState runs again.
		hitBox = animation.getClipBox(facing == -1, false);
		cachedHitBox = hitBox;
    }
    
    public void draw(Graphics g) 
    {
        if (!visible) return;
        int x = posX >> 16;
        int y = posY >> 16;
        int sx = x - world.cameraX;
        int sy = y - world.cameraY;
        // Culls loosely: with a view width of 176, x positions from -176 to 352 are still painted.
        if (sx < -world.viewWidth || sx > (world.viewWidth << 1)
         || sy < -world.viewHeight || sy > (world.viewHeight << 1)) {
            return;
        }
        animation.paint(g, sx, sy, this.facing == -1, false);
    }
    
    public final void activate() {
        // The check means activate does nothing on an actor that is already active.
        if (!active) {
            active = true;
            visible = true;
            updating = true;
        }
    }
    
    public final void deactivate() {
        visible = false;
        updating = false;
        active = false;
    }
    
    /**
     * Type 3 actors end up visible and updating with zero velocity but with active still false.
     * Type 7, sub-type 31 is fully reactivated.
     */
    public final void refresh() {
        deactivate();
        if (this.actorType == CID) {
            visible = true;
            updating = true;
            velX = 0;
            velY = 0;
            return;
        }
        if (actorType == 7 && subType == 31) {
            activate();
        }
    }
	
}
