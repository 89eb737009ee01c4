/*
 * Boss enemy with three sub-types: ground level 1, flying and ground level 2. Each sub-type has
 * its own state machine in update, driven by countdown timers that are reloaded by reset and by
 * state changes. Every attack takes the first world.shrapnel slot whose subType is NONE and
 * launches a projectile from it. takeDamage saves the current state and velocity and enters the
 * flashing state; when the hurt countdown ends, update either restores the saved state or marks
 * the boss DEAD and activates effect. draw blinks the sprite during flashing and paints a health
 * bar.
 */
import javax.microedition.lcdui.Graphics;

// 大魔王
public final class Boss extends Actor {
    
    private static final int NONE = 0;
	private static final int LEFTWARD = -1;
	private static final int RIGHTWARD = 1;
	
    private static final int TYPE_GROUND_LV1 = 0;
    private static final int TYPE_FLY = 1;
    private static final int TYPE_GROUND_LV2 = 2;
    
    /**
     * Uses animations[6]. DEAD (7) has no case in setState; it is written straight into state, and
     * update then returns at once.
     */
    private static final int _FLASHING_ = 0x06;
    private static final int DEAD = 0x7;
    
    static final int NORMAL = 0;
	static final int MOVING = 1;
	static final int ATTACKING1 = 2;
	static final int CHARGE = 3;
	static final int ATTACKING2 = 4;
	static final int ESCAPE = 5;
	
    public int health;
    public int maxHealth;
    
    public int hurtTimer;		// 伤害时间
    public int flickerTimer;	// 闪烁时间
    public int pauseTimer;	// 暂停时间
    public int attackTimer;	// 攻击时间
    public int chargeTimer;
    public int spawnTimer;
    public int cooldownTimer;
    public boolean fired;
    
    public int waitTimer;
    
    public int waveIndex;
    
    public int leftSpawnTimer;
    public int rightSpawnTimer;
    
    public int savedState;		// 保存状态：恢复使用
    public int savedVelX, savedVelY;
    public boolean hasSavedState;
    
    /**
     * Only the low bit of the constructor's variant is tested, and only for ground level 1: a 1
     * makes it face left.
     */
    public static int flagMask = 0x01;

    /**
     * Each table is indexed by state 0 to 7 and gives the frame and flag passed to createSprite. A
     * -1 entry creates no animation, so sub-type 2 has none for MOVING.
     */
    public static int[] typeZeroFrames = { 27, 33, 31, 29, 28, 30, 32, 32 };
    public static int[] typeZeroFlags = { 1, 1, 0, 0, 0, 1, 1, 0 };
    public static int[] typeOneFrames = { 115, 114, 116, 114, 117, 114, 118, 118 };
    public static int[] typeOneFlags = { 1, 1, 0, 0, 0, 1, 1, 0 };
    public static int[] typeTwoFrames = { 146, -1, 146, 146, 146, 146, 146, 146 };
    public static int[] typeTwoFlags = { 1, 0, 0, 0, 0, 0, 1, 0 };
    
	/**
	 * Field initializers run after the super call, so these capture the spawn position already
	 * shifted into fixed point.
	 */
	public int startX = posX;
	public int startY = posY;
	public int startDirection;
	
	
    public FrameAnimation handSprite;// 手
    public int leftHandIndex, rightHandIndex;	// 左手，右手
    // 左手偏移
    public static final short[][] leftHandOffsets = {
			{-63, -43}, {-59, -43}, {-54, -43}
		};
		// 右手偏移
	public static final short[][] rightHandOffsets = {
			{37, -43},	{41, -43}, {46, -43}
		};
		
	/**
	 * columnWidth splits the map into as many columns as there are hand poses; poseIndex is the
	 * column the hero is in.
	 */
	public int columnWidth, poseIndex;
	
	public AwardItem effect;		// 效果
    
    public Boss(AnimationData ani, short actorId, short subtype, int x, int y, int variant)
    {
    	super(ani, actorId, subtype, x, y);
    	
    	int[] frame = null;
    	int[] flags = null;
    	
    	switch(subtype)
    	{
    		case TYPE_FLY:
    			frame = typeOneFrames;
    			flags = typeOneFlags;
    			break;
    		case TYPE_GROUND_LV1:
    			if( (variant & flagMask) == 1)
    			{
    				facing = LEFTWARD;
    			}
    			else
    			{
    				facing = RIGHTWARD;
    			}
    			frame = typeZeroFrames;
    			flags = typeZeroFlags;
    			break;
    		case TYPE_GROUND_LV2:
    			frame = typeTwoFrames;
    			flags = typeTwoFlags;
    			// Single sprite shared by both idle hands; only sub-type 2 creates it, and draw
    			// uses it only for that sub-type.
    			handSprite = ani.createSprite(147, 1);
    			break;
    		default:
    			throw new IllegalArgumentException("Unknown sub-type of Boss type");
    	}
    	
    	startDirection = facing;
    	
    	animations = new FrameAnimation[8];
    	
    	int i = 0;
    	// Creates an animation for every state slot whose frame entry is non-negative, leaving the
    	// others null.
    	loop:
    	{
    		while (true)
    		{
    			if (i >= 8) {
    				break loop;
    			}	
    			
    			if (frame[i] >= 0) {
    				animations[i] = ani.createSprite(frame[i], flags[i]);
    			}
    			i ++;
    		}
    	}
    	
    	reset();
    	
    }
    
    
    public final void reset()
    {
    	// Returns to the spawn position and facing. Sub-types 1 and 2 then replace the position
    	// with their own fixed starting point.
    	posX = startX;
		posY = startY;
		this.facing = startDirection;
		
		// Clearing active first makes activate actually set visible and updating again.
		active= false;
		activate();
		updating = true;
			
		int initState = -1;
		switch (subType) {
			case TYPE_GROUND_LV2: 
				leftSpawnTimer = 150;
				rightSpawnTimer = 200;
				attackTimer = 500;
				cooldownTimer = 600;
				// Frees the shrapnel slots held by launched hands by setting their subType back to
				// NONE, so other attacks can reuse them.
				if (leftHandIndex >= 0) {
					if ((world.shrapnel != null) && (leftHandIndex < world.shrapnel.length)) {
						((Actor) world.shrapnel[leftHandIndex]).subType = NONE;
					}
					leftHandIndex = -1;
				}
				if (rightHandIndex >= 0) {
					if ((world.shrapnel != null) && (rightHandIndex < world.shrapnel.length)) {
						((Actor) world.shrapnel[rightHandIndex]).subType = NONE;
					}
					rightHandIndex = -1;
				}
				waitTimer = 0;
				// Centred horizontally and 116 px above the map bottom, standing still.
				posX = ((world.pixelWidth + 0) / 2) << 16;
				posY = (world.pixelHeight + 0 - 116) << 16;
				velX = 0;
				velY = 0;
				facing = RIGHTWARD;
				maxHealth = 200;
				health = maxHealth;
				hurtTimer = 40;
				// Rounds up: a 240 px wide map gives (240 + 2) / 3 = 80, so a hero at x 170 gets
				// pose 170 / 80 = 2.
				columnWidth = (world.pixelWidth + Boss.leftHandOffsets.length - 1) / Boss.leftHandOffsets.length;
				collidable = false;
				initState = NORMAL;
				updating = false;
				break;
			case TYPE_GROUND_LV1: 
				initState = NORMAL;
				attackTimer = 90;
				chargeTimer = 30;
				cooldownTimer = 180;
				spawnTimer = 40;
				hurtTimer = 20;
				waitTimer = 20;
				maxHealth = 50;
				health = maxHealth;
				break;
			case TYPE_FLY: 
				attackTimer = 80;
				chargeTimer = 35;
				cooldownTimer = 300;
				waitTimer = 20;
				// Starts one view width left of the map and moves right at 2 px per tick (131072
				// is 2 << 16).
				posX = (0 - world.viewWidth) << 16;
				posY = (world.pixelHeight - 80) << 16;
				velX = 131072;
				velY = 0;
				facing = RIGHTWARD;
				maxHealth = 80;
				health = maxHealth;
				initState = MOVING;
		}
			
			
		fired = false;
		hasSavedState = false;
		flickerTimer = 0;
		if (effect != null) {
			effect.reset();
		}
		setState(initState);
    }
    
    public final void update()
    {
    	
    	if (state == DEAD) return;
			
		animation.advance();
			
		switch (subType) {
		
	    	case TYPE_GROUND_LV1: 		// 地面-等级1
				
				switch (state) {
					case NORMAL: 
						if (world.hero.posX > posX) {
							facing = RIGHTWARD;;
						} else {
							facing = LEFTWARD;
						}
						// The checks are nested, so an inner timer counts down only on ticks when
						// every outer timer is still positive. The first one to reach zero picks
						// the next state and is reloaded. With the reset values, the charge timer
						// (30) runs out first.
						if (spawnTimer > 0) {
							spawnTimer--;
							if (attackTimer > 0) {
								attackTimer--;
								if (chargeTimer > 0) {
									chargeTimer--;
									if (cooldownTimer > 0) {
										cooldownTimer--;
									} else {
										cooldownTimer = 180;
										setState(ESCAPE);
										if (facing == LEFTWARD) {
											// 196608 is 3 px per tick in fixed point, against 2 px
											// for a normal walk.
											velX = -196608;
										} else {
											velX = 196608;
										}
									}
								} else {
									chargeTimer = 30;
									setState(CHARGE);
								}
							} else {
								attackTimer = 90;
								setState(ATTACKING1);
							}
						} else {
							spawnTimer = 40;
							setState(MOVING);
							if (facing == LEFTWARD) {
								velX = -131072;
							} else {
								velX = 131072;
							}
							// Walks for 15 ticks; returning to NORMAL then zeroes velX through
							// setState.
							pauseTimer = 15;
						}
						break;
					case MOVING: 
						if (pauseTimer > 0) {
							pauseTimer--;
						} else {
							setState(NORMAL);
						}
						break;
					case ATTACKING1: 
						if (animation.finished)
						{
							setState(NORMAL);
							fired = false;
							break;
						}
						// Fires once, on frame 2. fired stops a repeat while that frame lasts and
						// is cleared when the animation finishes.
						if ((animation.frame == 2) && (!fired)) {
							int ii = 0;
							while (ii < world.shrapnel.length)
							{
								if (((Actor) world.shrapnel[ii]).subType == NONE) {
									break;
								}
								ii++;
							}
							// computeTrajectory leaves its result in Background's static fields,
							// which are read straight after the launch. If there is no free slot
							// or the call returns false, fired stays false and the shot is tried
							// again on the next tick.
							if (ii < world.shrapnel.length && Background.computeTrajectory(3, world.hero.posX, world.hero.posY, posX, posY)) {
								world.shrapnel[ii].launch(((short) 3), (facing == LEFTWARD) ? (posX >> 16) - 6 : (posX >> 16) + 6, (posY >> 16) - 68, facing);
								
								world.shrapnel[ii].velX = Background.trajectoryVelX;
								((Actor) world.shrapnel[ii]).velY = Background.trajectoryVelY;
								
								fired = true;
							}
						}
						break;
					case CHARGE: 
						if (animation.finished) {
							setState(ATTACKING2);
						}
						break;
					case ATTACKING2: 
						if (animation.finished)
						{
							setState(NORMAL);
							fired = false;
							break;
						}
						if ((animation.frame == 2) && (!fired)) {
							int ii = 0;
							while (ii < world.shrapnel.length)
							{
								if (((Actor) world.shrapnel[ii]).subType == NONE) {
									break;
								}
								ii++;
							}
							int x;
							int px;
							if (facing == LEFTWARD) {
								px = posX >> 16;
								x = px - 50;
							} else {
								px = posX >> 16;
								x = px + 50;
							}
							int py;
							int ty;
							py = posY >> 16;
							ty = py - 15;
							if (ii < world.shrapnel.length) {
								world.shrapnel[ii].launch((short) 2, x, ty, facing);
							}
							// Set even when no slot was free, so this attack gets only one try per
							// animation.
							fired = true;
						}
						break;
					case ESCAPE: 
						{
							// The movement itself is done by the wall code after the switch, which
							// ground level 1 reaches because it breaks rather than returns.
							int x = posX >> 16;
							// 到达地图边缘后停下
							if (x < 1) {
								facing = RIGHTWARD;
								velX = 0;
								setState(NORMAL);
								break;
							}
							if (x > world.pixelWidth - 2) {
								facing = LEFTWARD;
								velX = 0;
								setState(NORMAL);
							}
							break;
						}
					case _FLASHING_: 
						// flickerTimer drives the blinking in draw. After the countdown, a boss at
						// zero or less health dies; otherwise it resumes its saved state and
						// velocity.
						if (hurtTimer > 0) {
							hurtTimer--;
							flickerTimer++;
						} else if (health <= 0) {
							state = DEAD;
							deactivate();
							world.deactivateEffects();
							effect.activate();
							return;
						} else {
							setState(savedState);
							velX = savedVelX;
							velY = savedVelY;
							updating = true;
							flickerTimer = 0;
							// Setting this to zero makes the boss escape as soon as the nested
							// countdown in NORMAL next reaches the cooldown timer.
							cooldownTimer = 0;
							hasSavedState = false;
						}
						break;
				}
				
					
				break;
			case TYPE_FLY:  // 飞行类型
				int abs_x = posX >> 16;
				int abs_y = posY >> 16;
				switch (state) {
					case NORMAL: 
						// The three timers run independently. If several expire on the same tick,
						// the last setState wins, so ESCAPE beats ATTACKING2, and ATTACKING2 beats
						// ATTACKING1.
						if (attackTimer > 0) {
							attackTimer--;
						} else {
							setState(ATTACKING1);
						}
						if (chargeTimer > 0) {
							chargeTimer--;
						} else {
							setState(ATTACKING2);
						}
						if (cooldownTimer > 0) {
							cooldownTimer--;
						} else {
							if (facing == RIGHTWARD) {
								// 458752 is 7 px per tick, so the boss leaves diagonally upward.
								velX = 458752;
							} else {
								velX = -458752;
							}
							velY = -458752;
							setState(ESCAPE);
						}
						break;
					case MOVING: 
						if (facing == RIGHTWARD) {
							// Having entered from off the map, it stops 20 px inside the edge it
							// came in from.
							if (abs_x >= 20) {
								velX = 0;
								setState(NORMAL);
							}
						} else {
							if (abs_x <= world.pixelWidth - 20) {
								velX = 0;
								setState(NORMAL);
							}
						}
						break;
					case ATTACKING1: 
					case ATTACKING2: 
						// The projectile spawns on frame 5 of ATTACKING1 or frame 8 of ATTACKING2.
						// Only then is that attack's timer reloaded and the state set back to
						// NORMAL, even if no shrapnel slot was free.
						if (animation.frame != ((state == ATTACKING1) ? 5 : 8)) break;
						int y_offset;	// y轴偏移量
						int free_idx = 0;
						if (state == ATTACKING1) {
							y_offset = 3;
							attackTimer = 80;
						} else {
							y_offset = 32;
							chargeTimer = 35;
						}
						while (free_idx < world.shrapnel.length) {
							if (((Actor) world.shrapnel[free_idx]).subType == NONE) break;
							free_idx++;
						}
						
						int debris_x, debris_y;
						int py;
						if (facing == -1) {
							py = posX >> 16;
							debris_x= py - 0;
						} else {
							py = posX >> 16;
							debris_x = py + 0;
						}
						py = posY >> 16;
						debris_y = py + y_offset;
						
						if (free_idx < world.shrapnel.length) {
							world.shrapnel[free_idx].launch((short) 5, debris_x, debris_y, facing);
						}
						
						setState(NORMAL);
						break;
					case CHARGE: 
						if (chargeTimer > 0) {
							chargeTimer--;
						} else {
							int hp_level;

							boolean[] missiles;	// 导弹

							int wave_steps, step_w, ii;

							// Health band, for example 40 of 80 gives 50 percent, which is level
							// 1. At 60 percent or more the level is 0, and below 30 it is 2.
							int percent = health * 100 / maxHealth;
							if (percent >= 60) {
								hp_level = 0;
							} else {
								if (percent >= 30) {
									hp_level = 1;
								} else {
									hp_level = 2;
								}
							}
							if (facing == 1) {
								missiles = Formation.rightWaves[hp_level][waveIndex];
								wave_steps = Formation.rightWaves[hp_level].length;
							} else {
								missiles = Formation.leftWaves[hp_level][waveIndex];
								wave_steps = Formation.leftWaves[hp_level].length;
							}
							
							int cols = missiles.length;
								
							// Each true entry in the wave drops a missile at the centre of its
							// column at y 0. For example, a 240 px map with 8 columns gives a step
							// of 30, so column 3 drops at x 105.
							step_w = world.pixelWidth / cols;
							for (ii = 0; ii < cols; ii++) {
								if (missiles[ii]) {
									int ni = 0;
									while (ni < world.shrapnel.length)
									{
										if (((Actor) world.shrapnel[ni]).subType == 0) {
											break;
										}
										ni++;
									}
									if (ni < world.shrapnel.length) {
										world.shrapnel[ni].launch((short) 6, step_w * ii + (step_w >> 1), 0, -1);
										world.registerSprite(world.shrapnel[ni]);
									}
								}
							}
							
							// Waves follow each other 60 ticks apart. After the last one the
							// timers are reloaded and the boss is placed hitBox[2] pixels past the
							// edge it faces, then flies back in through MOVING.
							waveIndex++;
							if (waveIndex < wave_steps) {
								chargeTimer = 60;
								break;
							}
							attackTimer = 80;
							chargeTimer = 35;
							cooldownTimer = 300;
							if (facing == RIGHTWARD) {
								posX = (world.pixelWidth + hitBox[2]) << 16;
								velX = -131072;
								velY = 0;
								facing = -1;
							} else {
								posX = (0 - hitBox[2]) << 16;
								velX = 131072;
								velY = 0;
								facing = 1;
							}
							posY = (world.pixelHeight - 80) << 16;
							setState(MOVING);
						}
						break;
					case ESCAPE: 
						// Waits until the boss is more than a full view beyond the map on any
						// side, then starts the missile waves from wave 0 after 60 ticks.
						if ((abs_x < 0 - world.viewWidth)	// 在地图左方
								|| (abs_x >= world.pixelWidth + world.viewWidth)	// 在地图右方
								|| (abs_y < 0 - world.viewHeight)	// 在地图上方
								|| (abs_y >= world.pixelHeight + world.viewHeight)	// 在地图下方
								) {
							velX = 0;
							velY = 0;
							chargeTimer = 60;
							waveIndex = 0;
							setState(CHARGE);
						}
						break;
						
					case _FLASHING_: 
						if (hurtTimer > 0) {
							hurtTimer--;
							flickerTimer++;
						} else if (health <= 0) {
							state = DEAD;
							deactivate();
							world.deactivateEffects();
							effect.activate();
							return;
						} else {
							setState(savedState);
							velX = savedVelX;
							velY = savedVelY;
							updating = true;
							flickerTimer = 0;
							hasSavedState = false;
						}
						break;
				}
				
		    	// The flying boss moves itself here and returns, so it never reaches the ground
		    	// wall checks below.
		    	posX = posX + velX;
				posY = posY + velY;
				
				return;
			case TYPE_GROUND_LV2:// 地面-等级2
				// Recomputed every tick from the hero's column, so the hand offsets follow the
				// hero.
				poseIndex = ((world.hero.posX >> 16) / columnWidth);
				
				switch (state) {
			        case 0: 			// 正常状态
			        	// Two independent spawners send a projectile along the floor, 44 px above
			        	// the bottom, at 4 px per tick (262144 is 4 << 16). The left one fires
			        	// every 150 ticks and the right one every 200.
			        	if (leftSpawnTimer > 0) {
							leftSpawnTimer--;
						} 
			        	else {
							int i = 0;
							while (i < world.shrapnel.length)
							{
								if (((Actor) world.shrapnel[i]).subType == NONE) {
									break;
								}
								i++;
							}
							if (i < world.shrapnel.length) {
								world.shrapnel[i].launch((short) 7, 
										0,
										world.pixelHeight - 44, 
										RIGHTWARD);
								world.shrapnel[i].velX = 262144;
								world.registerSprite(world.shrapnel[i]);
							}
							leftSpawnTimer = 150;
						}
			        	
			        	if (rightSpawnTimer > 0) {
							rightSpawnTimer--;
						} 
			        	else {
							int i = 0;
							while (i < world.shrapnel.length)
							{
								if (((Actor) world.shrapnel[i]).subType == NONE) {
									break;
								}
								i++;
							}
							if (i < world.shrapnel.length) {
								world.shrapnel[i].launch((short) 7, 
												world.pixelWidth, 
												world.pixelHeight - 44, 
												-1);
								world.shrapnel[i].velX = -262144;
								world.registerSprite(world.shrapnel[i]);
							}
							rightSpawnTimer = 200;
						}
			        	
			        	if (attackTimer > 0) {
							attackTimer--;
						} else {
							setState(ATTACKING1);
							waveIndex = 0;
						}
			        	// Runs on the same tick as the attack timer; if both expire together,
			        	// ESCAPE overrides ATTACKING1.
			        	if (cooldownTimer > 0) {
							cooldownTimer--;
						} else {
							setState(ESCAPE);
							cooldownTimer = 250;
							
							// 生成左手
							int i = 0;
							while (i < world.shrapnel.length)
							{
								if (((Actor) world.shrapnel[i]).subType == 0) {
									break;
								}
								i++;
							}																										
							if (i < world.shrapnel.length) {
								world.shrapnel[i]
										.launch((short) 9,
												(posX >> 16) + Boss.leftHandOffsets[poseIndex][0],
												(posY >> 16) + Boss.leftHandOffsets[poseIndex][1], RIGHTWARD);
								// While a hand index is 0 or more, draw skips that static hand,
								// because the hand is out as a projectile.
								leftHandIndex = i;
							}
							// The search for the right hand resumes from where the left-hand
							// search stopped instead of starting again at 0.
							if (health * 100 / maxHealth < 50) {
								// 血量低于一半时再生成右手
								while (i < world.shrapnel.length)
								{
									if (((Actor) world.shrapnel[i]).subType == 0) {
										break;
									}
									i++;
								}
								if (i < world.shrapnel.length) {
									world.shrapnel[i]
											.launch((short) 9,
													(posX >> 16) + Boss.rightHandOffsets[poseIndex][0],
													(posY >> 16) + Boss.rightHandOffsets[poseIndex][1], RIGHTWARD);
									rightHandIndex = i;
								}
							}
						}
						break;
					case ATTACKING1: 
						if (attackTimer > 0) {
							attackTimer--;
						} else {
							int hp_level;
							boolean[] missiles;
							int max;
							
							int percent = health * 100 / maxHealth;
							if (percent >= 50) {
								hp_level = 0;
							} else {
								hp_level = 1;
							}
							// Two wave sets, split at 50 percent health.
							missiles = Formation.groundWaves[hp_level][waveIndex];
							int wave_steps = Formation.groundWaves[hp_level].length;
							max = missiles.length;
							
							int step_w = world.pixelWidth / max;
												
							for (int ii = 0; ii < max; ii++) {
								if (missiles[ii]) {
									int ni = 0;
									while (ni < world.shrapnel.length)// 可用的
									{
										if (((Actor) world.shrapnel[ni]).subType == NONE) {
											break;
										}
										ni++;
									}
					
									if (ni < world.shrapnel.length) {
										world.shrapnel[ni].launch((short) 8, step_w * ii + (step_w >> 1), 0, -1);
										world.registerSprite(world.shrapnel[ni]);
									}
								}
							}

							waveIndex++;
							// Waves come 100 ticks apart; after the last one the boss returns to
							// NORMAL with a 500-tick wait before the next volley.
							if (waveIndex < wave_steps) {
								attackTimer = 100;
								break;
							}
							setState(NORMAL);
							attackTimer = 500;
						}
						
						break;
					case ESCAPE: 
						// The hands stay out for 250 ticks and are then recalled by freeing their
						// shrapnel slots.
						if (cooldownTimer > 0) {
							cooldownTimer--;
						} else {
							setState(NORMAL);
							cooldownTimer = 600;
							if (leftHandIndex >= 0) {								
								((Actor) world.shrapnel[leftHandIndex]).subType = NONE;
								leftHandIndex = -1;
							}
							if (rightHandIndex >= 0) {
								((Actor) world.shrapnel[rightHandIndex]).subType = NONE;
								rightHandIndex = -1;
							}
						}
						break;
					case _FLASHING_: 
						if (hurtTimer > 0) {
							hurtTimer--;
							flickerTimer++;
						} else if (health <= 0) {
							state = DEAD;
							deactivate();
							world.deactivateEffects();
							effect.activate();
						} else {
							setState(savedState);
							velX = savedVelX;
							velY = savedVelY;
							flickerTimer = 0;
							hasSavedState = false;
						}
						break;
				
				}
				
				return;
		}
		
		// Horizontal movement, reached only by ground level 1. Tiles are 16 px. The boss turns
		// around when it is clamped at the map edge, when there is no ground tile under its feet
		// (flag 0, and then it does not move), or when the tile at the leading side of its clip
		// box has flag bit 2.
		int bounced = 0;
		int x;
		int tile;
		if (velX != 0) {
			int next_posX = posX + velX;
			if ((x = next_posX >> 16) < 0) {
				next_posX = 0;
				x = 0;
				bounced = 1;
			} else if (x >= world.pixelWidth) {
				next_posX = (x = world.pixelWidth - 1) << 16;
				bounced = 1;
			}
			
			int y = posY >> 16;
			tile = world.tiles[((y + 1) >> 4) * world.widthTiles + (x >> 4)] & 0xFF;
			if (world.tileFlags[tile] == 0) {
				bounced = 1;
			} else {
				short[] box = animation.getClipBox(facing == -1, false);
				
				x += box[0];
				y += box[1] + (box[3] >> 1);
				
				int tile_y = y >> 4;
				if (velX < 0) {
					int tile_x = x >> 4;
					tile = world.tiles[tile_y * world.widthTiles + tile_x] & 0xFF;
					if ((world.tileFlags[tile] & 0x2) != 0) {
						bounced = 1;
						// Snaps the box's left edge onto the right edge of the wall tile. For
						// example, a box left edge at x 37 is in tile 2, so it is placed at x 48.
						posX = ((tile_x + 1 << 4) - box[0]) << 16;
					} else {
						posX = next_posX;
					}
				} else {
					int tile_x = (x + box[2]) >> 4;
					tile = world.tiles[tile_y * world.widthTiles + tile_x] & 0xFF;
					
					if ((world.tileFlags[tile] & 0x2) != 0) {
						bounced = 1;
						// Places the box's right edge exactly on the left boundary of the wall
						// tile.
						posX = (((tile_x << 4) - 1 - box[2]) + 1 - box[0]) << 16;
					} else {
						posX = next_posX;
					}
				}
			}
			
			// 碰到边界或墙壁时掉头
			if (bounced != 0) {
				facing = -facing;
				velX = -velX;
			}
		}
    }
    
    /**
     * Same mapping as Actor.setState, with one difference: NORMAL also zeroes velX and _FLASHING_
     * maps to slot 6. DEAD is not accepted and must be assigned directly.
     */
    public final void setState(int state) {
		switch (state) {
			case NORMAL: 
				animation = animations[0];
				velX = 0;
				break;
			case MOVING: 
				animation = animations[1];
				break;
			case ATTACKING1: 
				animation = animations[2];
				break;
			case CHARGE: 
				animation = animations[3];
				break;
			case ATTACKING2: 
				animation = animations[4];
				break;
			case ESCAPE: 
				animation = animations[5];
				break;
			case _FLASHING_: 
				animation = animations[6];
				break;
			default: 
				throw new IllegalArgumentException("Try to set an unknown actor state");
		}
		
		if (animation == null) {
			throw new IllegalArgumentException("Try to set a state without an animation");
		}
		this.state = state;
		animation.setFrame(0);
		hitBox = animation.getClipBox(facing == -1, false);
		cachedHitBox = hitBox;
	}
    
    public final void draw(Graphics graphics) {
		if (!visible) return;

		// Shows the sprite for two ticks and hides it for two while flickerTimer counts; outside
		// flashing the timer is 0, so the sprite is always drawn.
		if (flickerTimer % 4 < 2) {
			super.draw(graphics);
			if (subType == 2) {
				// Idle hands are painted only while they are not out as projectiles.
				if (leftHandIndex < 0) {
					int x = (posX >> 16) + leftHandOffsets[poseIndex][0];
					int y = (posY >> 16) + leftHandOffsets[poseIndex][1];
					handSprite.paint(graphics, x - world.cameraX, y - world.cameraY, false, false);
				}
				if (rightHandIndex < 0) {
					int x = (posX >> 16) + rightHandOffsets[poseIndex][0];
					int y = (posY >> 16) + rightHandOffsets[poseIndex][1];
					handSprite.paint(graphics, x - world.cameraX, y - world.cameraY, false, false);
				}
			}

		}

		if (state != DEAD) {
			// The clip is reset to the whole view so the bar is not cut off by clipping left from
			// earlier painting. The bar is 60 by 7 px, 10 px from the right edge: a black
			// background, a red fill of health * 60 / maxHealth (100 of 200 gives 30 px) and a
			// white outline.
			graphics.setClip(0, 0, world.viewWidth, world.viewHeight);
			int x = world.viewWidth - 70;
			int y = world.viewHeight - 17;
			graphics.setColor(0);
			graphics.fillRect(x, y, 60, 7);
			graphics.setColor(11141120);
			graphics.fillRect(x, y, health * 60 / maxHealth, 7);
			graphics.setColor(16777215);
			graphics.drawRect(x, y, 60, 7);
		}
	}
    
    public final void takeDamage(int damage) {
        // Only the first hit of a flash saves the state, so a hit taken while already flashing
        // does not overwrite the saved state with _FLASHING_.
        if (!hasSavedState) {
            this.savedState = state;
            this.savedVelX = velX;
            this.savedVelY = velY;
        }
        hasSavedState = true;
        health -= damage;
        setState(_FLASHING_);
        if (this.subType == 0) {
        	// 一级地面
            this.hurtTimer = 20;
        } else if (this.subType == 1) {
        	// 飞行
            this.hurtTimer = 10;
        } else {
        	// 二级地面
            this.hurtTimer = 40;
        }
        
        if (health <= 0) {
            world.deactivateEffects();
        }
        
		// Velocity is zeroed so the boss stands still while flashing; the saved values are
		// restored when the flash ends.
		updating = false;
		velX = 0;
		velY = 0;
		
    }
}
