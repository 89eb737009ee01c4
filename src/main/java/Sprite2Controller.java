/**
 * Moves an actor along a waypoint path and reacts to the hero, with the sub-type choosing its
 * frames, speed and behaviour. The constructor picks a six-slot frame table for the sub-type and
 * keeps the start position. It then calls reset, which reads pathFlags and pathSetIndex to set the
 * speed, the movement mode and a waypoint list from Actor.world.tileGroups. setPathIndex turns one
 * waypoint, a direction from 0 to 7 and a distance in pixels, into a velocity. Each update
 * advances the animation, runs the sub-type logic, moves to the next waypoint once the distance is
 * covered, then adds the velocity to the 16.16 fixed-point position. onEnter bounces a falling
 * hero off sub-types 3 and 4 and starts a timed collapse for 7, 8, 11 and 12, which update
 * finishes.
 */
public final class Sprite2Controller extends Actor
{
	// Frame tables.
	public static short[]
	framesType32 = { 229, -1, -1, -1, -1, -1 },

	framesType31 = { 228, -1, -1, -1, -1, -1 },

	framesType0 = { 52, -1, -1, -1, -1, -1 },

	framesType1 = { 50, -1, -1, -1, -1, -1 },

	framesType2 = { 51, -1, -1, -1, -1, -1 },

	framesType27 = { 140, -1, -1, -1, -1, -1 },
	framesType28 = { 141, -1, -1, -1, -1, -1 },
	framesType29 = { 142, -1, -1, -1, -1, -1 },

	framesType13 = { 49, -1, -1, -1, -1, -1 },

	framesType14 = { 47, -1, -1, -1, -1, -1 },

	framesType15 = { 48, -1, -1, -1, -1, -1 },

	framesType20 = { 108, -1, -1, -1, -1, -1 },

	framesType10 = { 107, -1, -1, -1, -1, -1 },

	framesType3 = { 69, -1, -1, -1, 70, -1 }, // Platform
	framesType4 = { 71, -1, -1, -1, 72, -1 }, // Platform

	framesType5 = { 77, -1, -1, -1, -1, -1 },
	framesType9 = { 93, -1, -1, -1, -1, -1 },
	framesType16 = { 103, -1, -1, -1, -1, -1 },
	framesType17 = { 104, -1, -1, -1, -1, -1 },
	framesType18 = { 106, -1, -1, -1, -1, -1 },
	framesType19 = { 105, -1, -1, -1, -1, -1 },
	framesType6 = { 78, -1, -1, -1, -1, -1 }, // Platform

	framesType7Pair = { 84, 86, -1, -1, -1, 88 },
	framesType8Pair = { 85, 87, -1, -1, -1, 89 },
	framesType11Pair = { 94, 96, -1, -1, -1, 98 },
	framesType12Pair = { 95, 97, -1, -1, -1, 99 },

	framesType21 = { 92, -1, -1, -1, -1, -1 }, // Platform
	framesType22 = { 101, -1, -1, -1, -1, -1 }, // Platform
	framesType23 = { 80, -1, -1, -1, -1, -1 },
	framesType24 = { 79, -1, -1, -1, -1, -1 },
	framesType25 = { 82, -1, -1, -1, -1, -1 },
	framesType26 = { 81, -1, -1, -1, -1, -1 };

	// Movement mode.
	public int movementMode;

	// Path data/state.
	public short[] pathData;
	/**
	 * Number of waypoints, each stored as a pair of shorts; 0 means the actor has no path and
	 * update stops before moving it.
	 */
	public int pathLength;
	public int pathIndex;
	public boolean forward;

	// Movement parameters.
	public int segmentDirection;
	/**
	 * Distance the current segment must cover, in the same 16.16 units as posX and posY.
	 */
	public int segmentThreshold;
	public int segmentStartX;
	public int segmentStartY;

	// Starting state.
	public int initialX;
	public int initialY;

	// Movement speeds.
	public int maxSpeed;
	/**
	 * Speed on each axis for diagonal directions, about maxSpeed divided by the square root of 2.
	 */
	public int unitSpeed;

	// Configuration.
	public int lifeLimit;
	/**
	 * Set to 30 by onEnter and counted down by update before a collapse starts.
	 */
	public int pauseTimer;
	/**
	 * Bits 0-1 give the movement mode, and bits 3-5 give the speed of the sub-types whose speed is
	 * variable.
	 */
	public int pathFlags;
	/**
	 * One-based index into Actor.world.tileGroups; 0 or less loads no path.
	 */
	public int pathSetIndex;

	// Type flags.
	public boolean canSpecial;

	public Sprite2Controller(AnimationData animData, short objIndex, short objId, int posX, int posY, int pathFlags, int pathSetIndex)
	{
		// Call parent(object index, typeID, posX, posY)
		super(animData, objIndex, objId, posX, posY);

		// These must be stored before the reset call at the end of the constructor, which reads
		// both.
		this.pathFlags = pathFlags;
		this.pathSetIndex = pathSetIndex;

		short[] selectedFrames = null;
		int[] extents = { 4, 160, 0, 160 };
		int[] altExtents = { 6, 128, 2, 128 };

		// Default facing direction.
		this.facing = 1;

		// Remember starting position.
		this.initialX = this.posX;
		// Loop mode (mode 2) teleports the actor back here each time it finishes the path.
		this.initialY = this.posY;

		// Set up type flags.
		this.canSpecial = this.isSpecialType();
		this.collidable = false;

		// Assign frame table based on the sub-type.
		switch (objId)
		{
			// Every sub-type accepted below assigns a table, so selectedFrames is never null after
			// the switch; any other sub-type throws at the default.
			case 0:
			case 13:
				selectedFrames = (objId == 0 ? framesType0 : framesType13);
				break;

			case 1:
			case 14:
				selectedFrames = (objId == 1 ? framesType1 : framesType14);
				break;

			case 2:
			case 15:
				selectedFrames = (objId == 2 ? framesType2 : framesType15);
				break;

			case 3:
				selectedFrames = framesType3;
				break;

			case 4:
				selectedFrames = framesType4;
				break;

			case 20:
				selectedFrames = framesType20;
				break;

			case 10:
				selectedFrames = framesType10;
				break;

			case 31:
			case 32:
				selectedFrames = (objId == 31 ? framesType31 : framesType32);
				break;

			case 6:
				selectedFrames = framesType6;
				break;

			case 7:
			case 11:
				selectedFrames = (objId == 7 ? framesType7Pair : framesType11Pair);
				break;

			case 8:
			case 12:
				selectedFrames = (objId == 8 ? framesType8Pair : framesType12Pair);
				break;

			case 21:
				selectedFrames = framesType21;
				break;

			case 22:
				selectedFrames = framesType22;
				break;

			case 5:
			case 9:
			case 16:
			case 17:
			case 18:
			case 19:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
				if (objId == 5)
					selectedFrames = framesType5;
				else if (objId == 9)
					selectedFrames = framesType9;
				else if (objId == 17)
					selectedFrames = framesType17;
				else if (objId == 18)
					selectedFrames = framesType18;
				else if (objId == 19)
					selectedFrames = framesType19;
				else if (objId == 16)
					selectedFrames = framesType16;
				else if (objId == 24)
					selectedFrames = framesType24;
				else if (objId == 23)
					selectedFrames = framesType23;
				else if (objId == 26)
					selectedFrames = framesType26;
				else if (objId == 25)
					selectedFrames = framesType25;
				else if (objId == 29)
					selectedFrames = framesType29;
				else if (objId == 28)
					selectedFrames = framesType28;
				else if (objId == 27)
					selectedFrames = framesType27;

				break;

			default:
				throw new IllegalArgumentException("Unknown sub-type of Platform type");
		}

		// Create animations only for valid frames.
		this.animations = new FrameAnimation[6];
		// Slots holding -1 stay null. Sub-types 3 and 4 fill slots 0 and 4, and the pair sub-types
		// fill slots 0, 1 and 5, which are the states that update and onEnter set for them.
		for (int dir = 0; dir < 6; ++dir)
			if (selectedFrames[dir] >= 0)
				this.animations[dir] = animData.createSprite(selectedFrames[dir], Actor.activeStates[dir]);

		// Initialize movement state.
		this.reset();
	}

	public final void reset()
	{
		// Reset life limit.
		this.lifeLimit = 0;
		// Updating is on by default; only sub-types 21 and 22 start with it off.
		this.updating = true;

		// Convenience variables.
		int layout = this.pathFlags;
		int pathId = this.pathSetIndex;
		short objId = this.subType;

		// Set timers and speeds based on object ID.
		switch (objId)
		{
			// Speeds are 16.16 fixed-point per update, so 131072 moves 2 pixels and 65536 moves 1
			// pixel.
			case 1:
			case 14:
				this.maxSpeed = 131072;
				break;

			case 2:
			case 15:
				this.maxSpeed = 131072;
				break;

			case 0:
			case 13:
				this.maxSpeed = 131072;
				break;

			case 3:
				this.maxSpeed = 65536;
				break;

			case 4:
				this.maxSpeed = 65536;
				break;

			case 21:
			case 22:
				this.maxSpeed = 65536;
				this.updating = false;
				break;

			case 5:
			case 9:
			case 16:
			case 17:
			case 18:
			case 19:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
				// Set up timers for different types.
				if (objId == 5)
					this.lifeLimit = 40;
				else if (objId == 9)
					this.lifeLimit = 40;
				else if (objId == 17)
					this.lifeLimit = 40;
				else if (objId == 18)
					this.lifeLimit = 40;
				else if (objId == 19)
					this.lifeLimit = 40;
				else if (objId == 16)
					this.lifeLimit = 40;
				else if (objId == 24)
					this.lifeLimit = 40;
				else if (objId == 23)
					this.lifeLimit = 40;
				else if (objId == 26)
					this.lifeLimit = 40;
				else if (objId == 25)
					this.lifeLimit = 40;

				// Adjust max speed based on bits 3-5.
				switch ((layout & 56) >> 3)
				{
					// Bits 3-5 of pathFlags choose the speed. For example, pathFlags 26 gives 26 &
					// 56 = 24, and 24 >> 3 = 3, so 131072 (2 pixels per update), while its low
					// bits 26 & 3 = 2 select loop mode.
					case 0:
						this.maxSpeed = 32768;
						break;
					case 1:
						this.maxSpeed = 65536;
						break;
					case 2:
						this.maxSpeed = 98304;
						break;
					case 3:
						this.maxSpeed = 131072;
						break;
					case 4:
						this.maxSpeed = 163840;
						break;
					case 5:
						this.maxSpeed = 196608;
						break;
					case 6:
						this.maxSpeed = 262144;
						break;
					case 7:
						this.maxSpeed = 458752;
						break;
					default:
						break;
				}
				break;

			case 6:
				this.maxSpeed = 65536;
				// Very long life by default...
				this.lifeLimit = 9999;
				break;

			case 10:
				this.maxSpeed = 32768;
				this.lifeLimit = 10;
				break;

			case 32:
			case 31:
				this.maxSpeed = 131072;
				break;

			case 20:
				this.maxSpeed = 196608;
				break;

			case 7:
			case 11:
				// No movement speed.
				this.maxSpeed = 0;
				break;

			case 8:
			case 12:
				// Same as above.
				this.maxSpeed = 0;
				// Fall-through intended (same logic as 7, 11)

			default:
				break;
		}

		// Compute diagonal speed (maxSpeed divided by sqrt(2)).
		this.unitSpeed = (362 * (this.maxSpeed >> 8)) / 2;

		// Initialize path-related variables.
		this.pathIndex = 0;
		// If no path loads below, pathData stays null and pathLength stays 0, so setPathIndex is
		// never called and update returns before applying velocity.
		this.pathData = null;
		this.pathLength = 0;
		this.segmentThreshold = 0;

		// Start moving forward by default.
		this.forward = true;
		this.movementMode = 0;

		// Decode path set index.
		int pathSetActualIndex;
		if ((pathSetActualIndex = pathId - 1) >= 0)
		{
			// Load path data.
			this.pathData = Actor.world.tileGroups[pathSetActualIndex];
			// Each waypoint takes two shorts, direction then distance, so a 6-entry group gives 3
			// waypoints.
			this.pathLength = this.pathData.length / 2;

			// Lower 2 bits encode movement mode.
			this.movementMode = layout & 3;

			// Start at the first waypoint.
			this.setPathIndex(0);
		}

		// Set initial state.
		this.setState(0);
	}

	public final void setPathIndex(int index)
	{
		// Requires a loaded pathData and an index from 0 to pathLength-1. The direction is read at
		// index*2, and when moving backwards 4 is added modulo 8 to flip it, so direction 1
		// becomes 5. The distance is read at index*2+1 and shifted left 16, so a distance of 32
		// becomes 2097152.
		this.pathIndex = index;

		// Movement direction.
		this.segmentDirection = this.pathData[this.pathIndex << 1];

		// Reverse direction if moving backwards.
		if (!this.forward)
			this.segmentDirection = (this.segmentDirection + 4) % 8;

		// Distance threshold (fixed-point).
		this.segmentThreshold = this.pathData[(this.pathIndex << 1) + 1] << 16;

		// Store current position.
		this.segmentStartX = this.posX;
		// The segment is measured from where the actor actually is now, so any overshoot from the
		// previous segment carries into this one.
		this.segmentStartY = this.posY;

		// Update velocity based on movement direction.
		switch (this.segmentDirection)
		{
			case 0:
				// Move right.
				this.velX = this.maxSpeed;
				this.velY = 0;
				break;

			case 1:
				// Move down-right.
				this.velX = this.unitSpeed;
				// unitSpeed is (362 * (maxSpeed >> 8)) / 2. For maxSpeed 65536 that is 362 * 256 /
				// 2 = 46336 on each axis, about 0.707 pixels, which makes a total of roughly 1
				// pixel per update.
				this.velY = this.unitSpeed;
				break;

			case 2:
				// Move down.
				this.velX = 0;
				this.velY = this.maxSpeed;
				break;

			case 3:
				// Move down-left.
				this.velX = -this.unitSpeed;
				this.velY = this.unitSpeed;
				break;

			case 4:
				// Move left.
				this.velX = -this.maxSpeed;
				this.velY = 0;
				break;

			case 5:
				// Move up-left.
				this.velX = -this.unitSpeed;
				this.velY = -this.unitSpeed;
				break;

			case 6:
				// Move up.
				this.velX = 0;
				this.velY = -this.maxSpeed;
				break;

			case 7:
				// Move up-right.
				this.velX = this.unitSpeed;
				this.velY = -this.unitSpeed;
				break;

			// A direction outside 0 to 7 leaves the previous velocity in place.
			default:
				break;
		}
	}

	public final void update()
	{
		// State 6 is set only after a collapse finishes and the actor is deactivated.
		if (!this.active || this.state == 6)
			return;

		// Advance animation timer.
		this.animation.advance();

		// Handle sub-type specific behaviour.
		switch (this.subType)
		{
			case 3: // Platform
			case 4: // ^
				// State 4 comes from onEnter. Once its animation ends, the actor returns to state
				// 0 and turns updating back on, which onEnter had turned off.
				if (this.state == 4 && this.animation.finished)
				{
					this.setState(0);
					this.updating = true;
				}
				break;

			case 7:
			case 8:
			case 11:
			case 12:
				// After onEnter sets state 1, the timer runs for 30 updates before the collapse
				// starts. Until onEnter is called, state is neither 1 nor 5, so nothing happens
				// here.
				if (this.pauseTimer > 0)
					--this.pauseTimer;
				else if (this.state == 1)
				{
					this.setState(5);
					this.updating = false;
					// If the hero is riding this actor, it is released into state 7. The
					// riderIndex >= 0 check keeps the enemies lookup in range.
					if (Actor.world.hero.riderIndex >= 0 && Actor.world.enemies[Actor.world.hero.riderIndex] == this)
					{
						Actor.world.hero.riderIndex = -1;
						Actor.world.hero.setState(7);
					}
				}
				else if (this.state == 5 && this.animation.finished)
				{
					// The state is assigned directly rather than through setState, so no new
					// animation starts.
					this.state = 6;
					this.deactivate();
				}
				break;

			case 21:
			case 22:
				// A velX of zero also gives facing -1.
				if (this.velX > 0)
					this.facing = 1;
				else
					this.facing = -1;
				break;

			default:
				break;
		}

		// Early exit if there's no movement path.
		if (this.pathLength == 0)
			return;

		// Whether current movement segment is complete.
		boolean segmentComplete = false;

		// Straight up and down (2 and 6) are measured on Y; every other direction, diagonals
		// included, is measured on X, where the travel matches Y. For example, a 32-pixel
		// threshold at unitSpeed 46336 is reached after 46 updates, since 46 * 46336 = 2131456 >=
		// 2097152.
		if (!(this.segmentDirection == 6 || this.segmentDirection == 2))
		{
			// Horizontal movement check.
			if (Math.abs(this.segmentStartX - this.posX) >= this.segmentThreshold)
				segmentComplete = true;
		}
		else if (Math.abs(this.segmentStartY - this.posY) >= this.segmentThreshold)
			// Vertical movement check.
			segmentComplete = true;

		if (segmentComplete)
		{
			// Handle transition based on movement mode.
			switch (this.movementMode)
			{
				// At the end the index is clamped and the velocity is zeroed. segmentStart and
				// segmentThreshold are left as they are, so this branch runs again on every later
				// update and keeps the actor still.
				case 0:
					// Continue forward, stop at end.
					++this.pathIndex;
					if (this.pathIndex >= this.pathLength)
					{
						// Reached end.
						this.pathIndex = this.pathLength - 1;

						this.velX = 0;
						this.velY = 0;
					}
					else
						this.setPathIndex(this.pathIndex);
					break;

				// At either end the same waypoint is replayed in the other direction. With 3
				// waypoints the order is 0, 1, 2, then 2, 1, 0 reversed, then 0 forward again.
				case 1:
					// Ping-pong between start and end.
					if (this.forward)
					{
						++this.pathIndex;
						if (this.pathIndex >= this.pathLength)
						{
							// Flip direction at end.
							this.pathIndex = this.pathLength - 1;
							this.forward = false;
						}
					}
					else
					{
						--this.pathIndex;
						if (this.pathIndex < 0)
						{
							// Flip direction back.
							this.pathIndex = 0;
							this.forward = true;
						}
					}

					this.setPathIndex(this.pathIndex);
					break;

				// The position is reset before setPathIndex, so the new segment is measured from
				// the start position. A rider is released because the actor jumps.
				case 2:
					// Loop forever.
					++this.pathIndex;
					if (this.pathIndex >= this.pathLength)
					{
						// Reset position to initial.
						this.pathIndex = 0;
						this.posX = this.initialX;
						this.posY = this.initialY;

						if (Actor.world.hero.riderIndex >= 0 && Actor.world.enemies[Actor.world.hero.riderIndex] == this)
						{
							Actor.world.hero.riderIndex = -1;
							Actor.world.hero.setState(7);
						}
					}

					this.setPathIndex(this.pathIndex);
					break;

				// Mode 3 makes no transition, so the actor keeps its current velocity.
				default:
					break;
			}
		}

		// Apply per-frame movement.
		this.posX += this.velX;
		this.posY += this.velY;
	}

	/**
	 * These are the four sub-types that use the pair frame tables and the collapse sequence in
	 * update.
	 */
	public final boolean isPairType()
	{
		switch (this.subType)
		{
			case 8:
			case 7:
			case 11:
			case 12:
				return true;
		}

		return false;
	}

	/**
	 * The constructor stores the result in canSpecial. The set is every sub-type that reset gives
	 * a non-zero lifeLimit, plus 21 and 22.
	 */
	public final boolean isSpecialType()
	{
		switch (this.subType)
		{
			case 10:
			case 23:
			case 22:
			case 24:
			case 16:
			case 17:
			case 18:
			case 19:
			case 21:
			case 6:
			case 26:
			case 25:
			case 9:
			case 5:
				return true;
		}

		return false;
	}

	/**
	 * Only acts on the hero. Sub-types 3 and 4 react only while the hero is falling (velocityY >
	 * 0), and 7, 8, 11 and 12 arm the collapse timer.
	 */
	public final void onEnter()
	{
		Player2 player;

		switch (this.subType)
		{
			case 4:
			case 3:
				player = Actor.world.hero;
				if (player.velocityY > 0)
				{
					// Get horizontal edges of the platform.
					int leftX = (this.posX >> 16) + this.hitBox[0];
					// hitBox[0] and hitBox[1] are pixel offsets from the position, and hitBox[2]
					// is the width, so rightX is the last covered column.
					int rightX = leftX + this.hitBox[2] - 1;

					// Get platform top surface Y.
					int surfaceY = (this.posY >> 16) + this.hitBox[1];

					// Snap player to the horizontal center on top of the platform.
					player.posX = (rightX + leftX) << 15;
					// Shifting the sum left 15 halves it into 16.16 without losing the half pixel.
					// For example, left 92 and right 107 give 199 << 15 = 6520832, which is 99.5
					// pixels. The hero is placed one pixel above the top edge.
					player.posY = (surfaceY - 1) << 16;

					// Stop player horizontally and launch it upward.
					player.velocityX = 0;
					// -1376256 is 21 pixels per update upward in 16.16.
					player.velocityY = -1376256;
					player.setState(5);

					// Trigger current platform reaction.
					this.setState(4);

					// Stop platform from updating further.
					this.updating = false;
				}
				break;
			case 10:
				break;
			case 11:
			case 12:
			case 7:
			case 8:
				if (this.isPairType())
				{
					this.setState(1);
					// update counts this down, then starts the collapse from state 1.
					this.pauseTimer = 30;
				}
				break;
			default:
				return;
		}
	}
}
