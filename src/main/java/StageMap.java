/*
 * Loads one stage of a tile-based side-scroller from a packed resource, holds its tiles, actors
 * and projectile pools, and runs each frame's update, collision and drawing. loadStage must run
 * before loadTiles, because it reads the tileset count that loadTiles uses. createBuffer must run
 * before paint, so that the wrap-around tile buffer exists. Each frame, update moves projectiles,
 * the hero and actors, resolves hero, bullet and attack overlaps, fires trigger regions and eases
 * the camera toward its target. paint then copies the visible tiles from the buffer and draws
 * actors over them, and level and score persist as two ints in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Actor positions and velocities are 16.16 fixed point, shifted right by 16 to get pixels. A tile
 * is 16 pixels, so pixel values shift right by 4 to get tile indices.
 */
public final class StageMap {

    /**
     * Current one-based level, shared by every instance; setLevel and setLevelAt keep it in step
     * with row and col.
     */
    public static int level;
    /**
     * Zero-based group of the current level; drawTiles uses it to pick the background fill colour
     * from Formation.colors.
     */
    public int row;
    /**
     * Zero-based position of the current level inside its group.
     */
    public int col;
    /**
     * Shared between instances and written by saveGame; the constructor and resetGame set it to 1.
     */
    public static int score;
    
    /**
     * Map size in pixels, the tile counts times 16, set by loadStage.
     */
    public int pixelWidth;
    public int pixelHeight;
    
    public int widthTiles;
    public int heightTiles;
    
    /**
     * Row-major tile ids, widthTiles per row, read as unsigned with & 0xFF so ids run 0 to 255; id
     * 0 draws only the background fill.
     */
    public byte[] tiles;
    /**
     * Per-group lists of shorts read from the stage file; each inner array takes its own length
     * from the file.
     */
    public short[][] tileGroups;
    /**
     * Indexed by tile id with slot 0 unused, so its length is tileCount + 1.
     */
    public Image[] tileImages;
    public int tileCount;
    /**
     * Count of tileset entries named by the stage file; loadTiles sums that many size bytes from
     * the tileset header.
     */
    public int tileTableLength;
    /**
     * Per-tile solidity flag indexed by tile id; isSolid reads zero as open and any other value as
     * solid.
     */
    public byte[] tileFlags;
    
    // Camera Position
    public int cameraX;
    /**
     * cameraX and cameraY give the view's top-left corner in map pixels; update moves them toward
     * targetX and targetY.
     */
    public int cameraY;
    
    // View Size
    public int viewWidth;
    public int viewHeight;

    /**
     * Where the camera is heading; update closes the gap by at most one scroll step per frame.
     */
    public int targetX;
    public int targetY;
    
    // Entities
    public Player2 hero;
    /**
     * Non-hero actors from the stage file, in record order; the hero has no slot here.
     */
    public Actor[] objects;
    /**
     * The type 3 controller actors from objects, in the same relative order, so hero.riderIndex
     * indexes into this array; null when the stage has none.
     */
    public Sprite2Controller[] enemies;
    /**
     * Fixed pool of 10 bullets; a slot is live while its subType is non-zero, and
     * deactivateEffects frees every slot by zeroing it.
     */
    public Background[] bullets;
    /**
     * Pool of 16 broken pieces used the same way; a piece with subType 9 acts as a boss weak point
     * in the bullet pass.
     */
    public Background[] shrapnel;
    /**
     * The last boss record read by loadStage, or null; it receives the award item of subType 5 as
     * its effect.
     */
    public Boss enemy;
    public Actor spawn;
    
    public AnimationData gameRef;
    
    /**
     * Trigger groups: each inner array lists the actors that one trigger region activates.
     */
    public Actor[][] tGroup;
    /**
     * Trigger rectangles as x, y, width and height in map pixels, parallel to tgs.
     */
    public short[][] mapTG;
    /**
     * For each rectangle, the tGroup index it fires; bit 15 marks a rectangle that has already
     * fired.
     */
    public short[] tgs;
    /**
     * Three-bit value from the stage header that picks the camera border distances.
     */
    public int mapLayer;
    public int borderX;
    public int borderY;

    /**
     * Starts at 1 and gains one for each award item of type id 0 in the stage.
     */
    public int objsLength;

    public static boolean highlight;
    /**
     * Height in pixels of the black bars that paint draws at the top and bottom of the view. A
     * negative value turns the bars off; otherwise paint moves the height one step per frame,
     * between 0 and 16.
     */
    public static int ldbx;
    /**
     * When true the bars grow toward 16 pixels, and when false they shrink toward 0.
     */
    public static boolean ignoreBG;
    /**
     * Levels per group; three groups of four give twelve levels.
     */
    public static final int[] perGroup = new int[] {4, 4, 4};
    /**
     * Total level count, 12 with the group sizes above.
     */
    public static final int groups = perGroup[0] + perGroup[1] + perGroup[2];
    public boolean enabled = false;
    /**
     * Outputs of computeGroup: a one-based group and a one-based index within that group.
     */
    public static int rLevel;
    public static int rIndex;
    
    /**
     * Stores the level, converts it to a group and an index through computeGroup, and keeps both
     * zero-based; level 6 gives row 1 and col 1.
     */
    public final void setLevel(int l) {
        level = l;
        computeGroup(l);
        row = rLevel - 1;
        col = rIndex - 1;
    }
    
    /**
     * Finds the group a one-based level falls in by walking each group's running start and keeping
     * the last group whose start is not past the level. Results land in rLevel and rIndex, both
     * one-based. Example: level 6 becomes 5, the group starts are 0, 4 and 8, so the second group
     * matches with index 1, giving rLevel 2 and rIndex 2.
     */
    public static final void computeGroup(int level) {
        // Work zero-based during the walk.
        level--;
        int consider = 0;
        rLevel = 0;
        for (int row = 0; row < perGroup.length; ++row) {
            if (level >= consider) {
                rLevel = row;
                rIndex = level - consider;
            }
            consider += perGroup[row];
        }
        // Shift both results back to one-based.
        rLevel++;
        rIndex++;
    }
    
    public final void setLevelAt(int row, int col) {
        this.row = row - 1;
        this.col = col - 1;
        level = levelIndex(row, col);
    }
    
    /**
     * Inverse of computeGroup: adds the sizes of all earlier groups to the index within the group.
     * For row 2 and col 2 that is 4 + 1 + 1 = 6.
     */
    public static final int levelIndex(int row, int col) {
        row--;
        col--;
        int r = 0;
        for (int i = 0; i < row; ++i) {
            r += perGroup[i];
        }
        return r + col + 1;
    }

    public static final void enable() {
        highlight = true;
    }
    
    /**
     * Clearing ignoreBG makes paint shrink the letterbox bars.
     */
    public static final void disable() {
        highlight = false;
        ignoreBG = false;
    }

    /**
     * Drops references to the loaded map, actors, pools and the shared tile buffer; loadStage and
     * createBuffer must run again before the map is updated or drawn.
     */
    public final void releaseResources() {
        tiles = null;
        tileGroups = null;
        tileImages = null;
        tileFlags = null;
        
        objects = null;
        enemies = null;
        bullets = null;
        shrapnel = null;

        tGroup = null;
        mapTG = null;
        tgs = null;

        // buffer is static, so this also clears it for every other instance.
        buffer = null;
        bufferGraphics = null;
    }

    /**
     * Starts at level 1 with score 1; the map itself stays empty until loadStage runs.
     */
    public StageMap(AnimationData sprPacks, int width, int height) {
        setLevel(1); // * Start the map at level 1.
        score = 1;
        gameRef = sprPacks;
        viewWidth = width;
        viewHeight = height;
        
        // Set save info.
        haveSave = false;
        spawn = null;
        
        // Normal scroll speed until fastScroll is set to 1.
        fastScroll = 0;
    }
    
    /**
     * Reads a numbered stage resource in this order: header, size, layer bits, tileset count,
     * tiles, tile groups, actor records, trigger groups and trigger rectangles. It then fills the
     * projectile pools and resets the level and the hero. Any exception thrown inside, including a
     * header mismatch, is caught within the method.
     */
    public final void loadStage(int stage) throws IOException {
        // Stage 3 maps to /Stage3.a2m on the classpath.
        String path = "/Stage" + stage + ".a2m";
        
        try {
            InputStream in = getClass().getResourceAsStream(path);
            DataInputStream din = new DataInputStream(in);

            // The first int must match a fixed magic value, otherwise the load stops.
            int header = din.readInt();

            if (header != 1347236417) {
                throw new IOException("Invalid Act2D map");
            }

            // * Read header.
            din.skip(4);

            widthTiles = din.readShort();
            heightTiles = din.readShort();
            // Shift by 4 because tiles are 16 pixels: a map 100 tiles wide is 1600 pixels wide.
            pixelWidth = widthTiles << 4;
            pixelHeight = heightTiles << 4;

            // Skip 4 bytes.
            din.skip(4);
            
            // Map layer determines the camera borders.
            mapLayer = (din.readInt() & 14) >> 1;
            
            // mapLayer keeps bits 1 to 3 of the int just read, a value from 0 to 7. The borders
            // are in pixels: with a 176 by 208 view, layer 1 gives borderX 88 and borderY 138,
            // layer 2 gives 88 and 69, and any other value gives 58 and 138.
            switch (mapLayer) {
            case 1:
                borderX = viewWidth / 2;
                borderY = (viewHeight << 1) / 3;
                break;
            case 2:
                borderX = viewWidth / 2;
                borderY = viewHeight / 3;
                break;
            default:
                borderX = viewWidth / 3;
                borderY = (viewHeight << 1) / 3;
                break;
            }

            // * Tileset info.
            tileTableLength = din.read();

            // * Read map tiles.
            tiles = new byte[widthTiles * heightTiles];
            // Exactly widthTiles times heightTiles bytes, one per tile, row by row.
            din.readFully(tiles);

            // * Read tile groups.
            int tileGroups = din.readShort();
            this.tileGroups = new short[tileGroups][];

            for (int ni = 0; ni < tileGroups; ++ni) {
                int elements = din.readShort();
                this.tileGroups[ni] = new short[elements];
                for (int nj = 0; nj < elements; ++nj) {
                    this.tileGroups[ni][nj] = din.readShort();
                }
            }
            
            // Set before any actor is constructed below, so the static points at this map while
            // they are built.
            Actor.world = this;
            
            // * Read objects.
            int objects = din.readShort();
            // One slot fewer than the record count, because the hero record goes into hero rather
            // than objects; the sizing assumes exactly one hero record.
            this.objects = new Actor[objects - 1];

            enemy = null;
            
            objsLength = 1;

            int ei2 = 0;
            int oi = 0;
            // Record position of the hero, used later to shift trigger indices; -1 until found.
            int hIn = -1;

            // Each record is type, type id, x and y as shorts, a flag int and a swap short, 14
            // bytes in all; x and y are in pixels.
            for (int ni = 0; ni < objects; ++ni) {
                short objectType = din.readShort();
                short typeID = din.readShort();
                short x = din.readShort();

                int y = din.readShort();
                int flag = din.readInt();

                short swap = din.readShort();

                switch (objectType) {
                case 0:
                    // Type 0 is the hero; it is not stored in objects, so oi does not advance.
                    hIn = ni;

                    // * Place the hero to the initial position as
                    // specified in the map.
                    hero = new Player2();
                    hero.level = this;
                    hero.loadAnimations(gameRef);
                    // Convert pixel spawn coordinates to 16.16 fixed point.
                    hero.spawnX = x << 16;
                    hero.spawnY = y << 16;
                    
                    // Facing of -1 or 1 comes from the flag bits and is remembered as the facing
                    // to use on respawn.
                    if ((flag & Player2.defaultScale) == 1) {
                        hero.facing = -1;
                    } else {
                        hero.facing = 1;
                    }

                    hero.spawnFacing = hero.facing;

                    break;
                
                case 1:
                    // Type id 3 of this record type is built as type id 1.
                    if (typeID == 3) {
                        typeID = 1;
                    }

                    this.objects[oi] = new HumanEnemy(gameRef, objectType,
                            typeID, x, y, flag);
                    
                    oi++;
                    break;
                    
                case 2:
                    this.objects[oi] = new AwardItem(gameRef, objectType,
                            typeID, x, y, flag);
                        
                    oi++;
                    
                    // Award items of type id 0 are counted into objsLength.
                    if (typeID == 0) {
                        objsLength++;
                    }
                    
                    break;
                case 3:
                    this.objects[oi] = new Sprite2Controller(gameRef,
                            objectType, typeID, x, y, flag, swap);
                           
                    oi++;
                    
                    // Counted so the enemies array can be sized after the loop.
                    ei2++;
                    
                    break;
                    
                case 5:
                    // If several boss records appear, enemy keeps the last one, while all of them
                    // go into objects.
                    enemy = new Boss(gameRef, objectType, typeID, x, y,
                            flag);
                            
                    this.objects[oi] = enemy;
                    oi++;
                    break;
                case 6:
                    this.objects[oi] = new DirectionalAward(gameRef,
                            objectType, typeID, x, y, flag);
                              
                    oi++;
                    break;
                case 7:
                    // Type ids 38 and 39 are built as 13 and 19 and placed 20 pixels lower.
                    if (typeID == 38) {
                        typeID = 13;
                        y += 20;
                    } else if (typeID == 39) {
                        typeID = 19;
                        y += 20;
                    }
                    
                    this.objects[oi] = new AwardSprite(gameRef, objectType,
                            typeID, x, y, flag);
                    
                    oi++;
                    break;
                case 9:
                    this.objects[oi] = new Enemy(gameRef, objectType, typeID,
                            x, y, flag, swap);
                          
                    oi++;
                    break;
                // Records of other types are read and skipped without taking a slot.
                default:
                    break;
                }
            }

            hero.effect = null;
            
            // When a boss exists, an award item of subType 5 becomes its effect; if there are
            // several, the last one in objects wins.
            if (enemy != null) {
                for (int ni = 0; ni < this.objects.length; ++ni) {
                    if (this.objects[ni].actorType == 2) {
                        if (this.objects[ni].subType == 5) {
                            enemy.effect = (AwardItem) this.objects[ni];
                        }
                    }
                }
            }
            
            enemies = null;
            // A second pass collects the controller actors in object order, so enemies matches
            // their relative order in objects.
            if (ei2 > 0) {
                int nei = 0;
                enemies = new Sprite2Controller[ei2];
        
                for (int ni = 0; ni < this.objects.length; ++ni) {
                    if (this.objects[ni].actorType == 3) {
                        enemies[nei++] = (Sprite2Controller) this.objects[ni];
                    }
                }
            }
            
            // TRIGGERS.
            int len = din.read();
            
            if (len > 0) {
                // A byte count of groups, then for each group a byte count of shorts naming actor
                // records.
                tGroup = new Actor[len][];
                for (int ni = 0; ni < len; ++ni) {
                    int size = din.read();
                    tGroup[ni] = new Actor[size];
                    
                    for (int nj = 0; nj < size; ++nj) {
                        short v = din.readShort();
                        
                        // * Indices after the hero skip its slot.
                        if (v > hIn) {
                            --v;
                        }
                        
                        // Record indices count the hero, so the shift above maps them to objects:
                        // with the hero as record 2, index 5 becomes slot 4.
                        tGroup[ni][nj] = this.objects[v];
                        tGroup[ni][nj].refresh();
                    }
                }
            }
            
            mapTG = null;
            tgs = null;
            
            // Each rectangle is four shorts for x, y, width and height, followed by a byte naming
            // its group, so every entry in tgs starts with bit 15 clear.
            int lenTgs = din.readShort();
            
            if (lenTgs > 0) {
                mapTG = new short[lenTgs][4];
                tgs = new short[lenTgs];
                
                for (int nj = 0; nj < lenTgs; ++nj) {
                    mapTG[nj][0] = din.readShort();
                    mapTG[nj][1] = din.readShort();
                    mapTG[nj][2] = din.readShort();
                    mapTG[nj][3] = din.readShort();
                    
                    tgs[nj] = (short) din.read();
                }
            }
            
            din.close();
            
            // * Initialize the bullet clips.
            bullets = new Background[10];

            // Pool slots are created once per load and reused for every shot.
            for (int i = 0; i < bullets.length; ++i) {
                bullets[i] = new Background(gameRef);
            }

            // * Also, do the same for the broken clips.
            shrapnel = new Background[16];

            for (int i = 0; i < shrapnel.length; ++i) {
                shrapnel[i] = new Background(gameRef);
            }
            
            // Resets level, row and col to this stage, then respawns the hero at the spawn point
            // read above.
            setLevel(stage);
            hero.respawn();

        } catch (Exception e) {
            String msg = "loadMapex: " + e.getMessage();
        }
    }
    
    /**
     * Puts the actor in the first empty slot of the shared 16-entry tracked list; when all slots
     * are taken, nothing is recorded.
     */
    public final void registerSprite(Actor sp) {
        // * Try to find an open slot.
        for (int n = 0; n < 16; ++n) {
            if (GameScreen.trackedActors[n] == null) {
                GameScreen.trackedActors[n] = sp;
                return;
            }
        }
    }
    
    /**
     * Clears only the first slot holding this actor, so an actor registered twice keeps one entry.
     */
    public final void unregisterSprite(Actor sp) {
        // * Try to find this actor.
        for (int n = 0; n < 16; ++n) {
            if (GameScreen.trackedActors[n] == sp) {
                GameScreen.trackedActors[n] = null;
                return;
            }
        }
    }


    /**
     * Draws one frame: the tile background through refreshView, then actors in two passes, so that
     * collidable ones appear over the hero and non-collidable ones under it. Active bullets and
     * pieces come next, then the letterbox bars. Any exception ends this frame's drawing at that
     * point and is not passed on.
     */
    public final void paint(Graphics g) {
        try {
            refreshView(cameraX, cameraY);
            
            // refreshView leaves the clip at the view size, so widen it to the full screen again.
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // * Draw Low Objects.
            
            Actor actor;
            int n;

            if (objects != null) {
                for (n = 0; n < objects.length; ++n) {
                    actor = objects[n];
                    if (!actor.collidable) {
                        actor.draw(g);
                    }
                }
            }
            // * Draw hero.
            hero.paint(g);

            // * Draw Tall Objects.
            if (objects != null) {
                for (n = 0; n < objects.length; ++n) {
                    actor = objects[n];
                    if (actor.collidable) {
                        actor.draw(g);
                    }
                }
            }
            // * Draw bullets.

            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Only slots with a non-zero subType are live.
            for (n = 0; n < bullets.length; n++) {
                if (bullets[n].subType != 0) {
                    bullets[n].draw(g);
                }
            }

            // * Draw broken clips.
            for (n = 0; n < shrapnel.length; n++) {
                if (shrapnel[n].subType != 0) {
                    shrapnel[n].draw(g);
                }
            }

            // * Letterbox bars at the top and bottom of the view.
            if (ldbx >= 0) {
                if (ignoreBG) {
                    ldbx++;
                    if (ldbx > 16) {
                        ldbx = 16;
                    }
                } else {
                    ldbx--;
                    if (ldbx < 0) {
                        ldbx = 0;
                    }
                }

                g.setColor(0x000000);

                // At 0 both rectangles have zero height and draw nothing.
                g.fillRect(0, 0, viewWidth, ldbx);
                g.fillRect(0, viewHeight - ldbx, viewWidth, ldbx);
            }

        } catch (Exception e) {
            String msg = "ex: " + e.getMessage();
        }
    }
    
    // Camera Position
    public final void setCameraTarget(int x, int y) {
        // Jumps the camera straight to the point, leaving no gap for update to scroll across.
        cameraX = targetX = x;
        cameraY = targetY = y;
    }

    public boolean animate;
    public int anim;
    public int fastScroll;
    
    /**
     * Switches update to slow motion, where most updates happen on one frame in five.
     */
    public final void startAnimation() {
        animate = true;
        anim = 0;
    }
    
    public final void stopAnimation() {
        animate = false;
    }
    
    /**
     * Advances one frame in a fixed order: projectiles, hero, actors with the riding check, hero
     * movement, hero contact damage, trigger regions, bullet hits, melee hits, camera easing and
     * the fall check. Each collision pass reads the positions produced by the moves before it. Any
     * exception ends the frame at that point and is caught here.
     */
    public final void update(int delta) {
        boolean anmStep = true;
        
        try {
            if (animate) {
                // The step is true when anim is 0, 5, 10 and so on, so while animating, shrapnel
                // and most actors advance on one frame in five; otherwise every frame is a step.
                anmStep = (anim % 5) == 0 ? true : false;
                anim++;
            }
            
            Background proj;
            int n;

            // * Update bullets.
            if (bullets != null) {
                // Bullets advance every frame, even during slow motion.
                for (n = 0; n < bullets.length; ++n) {
                    proj = bullets[n];

                    if (proj.subType != 0) {
                        proj.update();
                    }
                }
            }

            // * Update broken clips.
            if (shrapnel != null && anmStep) {
                for (n = 0; n < shrapnel.length; ++n) {
                    proj = shrapnel[n];

                    if (proj.subType != 0) {
                        proj.update();
                    }
                }
            }
            
            // * Update hero.
            if (hero != null) {
                hero.updateWave();
                hero.update();
            }
            
            Sprite2Controller sprite;
            Boss skullCarrier;
            AwardSprite pk;
            
            Actor actor;
            
            // * Update other actors.
            for (n = 0; n < objects.length; ++n) {
                actor = objects[n];

                // Award sprites of subType 0 ignore slow motion and update every frame.
                if (anmStep || ((actor.actorType == 7) && (actor.subType == 0))) {
                    actor.update();
                }
                
                // Riding check for controller actors that are updating and have a cached hitbox.
                if (actor.actorType == 3 && actor.cachedHitBox != null && actor.updating) {
                    // * We've found a pair sprite. See if the hero has landed on
                    // * the sprite.

                    if (hero.velocityY >= 0) {
                        sprite = (Sprite2Controller) actor;
                        
                        if (!sprite.canSpecial) {
                            // nx and ny are the hero's next position in pixels: the current
                            // position plus velocity, added in 16.16 fixed point before the shift.
                            int nx = (hero.posX + hero.velocityX) >> 16;
                            int ny = (hero.posY + hero.velocityY) >> 16;
                            
                            // nnx is the top edge of the sprite's hitbox and cx0 its left edge,
                            // both in pixels.
                            int nnx = (actor.posY >> 16) + actor.cachedHitBox[1];
                            int cx0 = (actor.posX >> 16) + actor.cachedHitBox[0];
                            
                            if (nx >= cx0 && nx <= (cx0 + actor.cachedHitBox[2] - 1)) {
                                // The band starts at the top edge and reaches down by the sprite's
                                // upward speed in pixels: a sprite rising at 3 pixels per frame
                                // gives a band from top to top + 3, and one moving down by a pixel
                                // or more gives no band.
                                if (ny >= nnx && ny <= (nnx - (actor.velY >> 16))) {
                                    // * The hero is on top of the sprite.
                                    // * Ride the sprite.
                                    int rm = 0;
                                    // riderIndex is the sprite's position in enemies; if the
                                    // sprite is not found, the loop ends at enemies.length.
                                    for (rm = 0; rm < enemies.length; ++rm) {
                                        if (enemies[rm] == actor) {
                                            break;
                                        }
                                    }
                             
                                    hero.riderIndex = rm;
                                }
                            }
                        }
                    }
                }
            }
            
            // hero.move receives the same step flag that gated the actor updates.
            hero.move(anmStep);
            
            
            // * Test for collisons.
            int x;
            int y;
            int width;
            int height;
            int px;
            int py;
            int pw;
            int ph;
            short[] atkCol;
            
            // Contact damage: the hero's body box from its current frame, in pixels, is tested
            // against each updating actor's hitBox.
            if (hero.alive) {
                short[] body = hero.getFrame();
                px = (hero.posX >> 16) + body[0];
                py = (hero.posY >> 16) + body[1];
                pw = body[2];
                ph = body[3];

                int rx;
                int ry;
                int rw;
                int rh;
 
                for (n = 0; n < objects.length; ++n) {
                    
                    if (objects[n].updating) {
                        actor = objects[n];
                        
                        rx = (actor.posX >> 16) + actor.hitBox[0];
                        ry = (actor.posY >> 16) + actor.hitBox[1];
                        rw = actor.hitBox[2];
                        rh = actor.hitBox[3];

                        // Strict overlap, so boxes that only touch do not collide: a hero box at x
                        // 10 and 8 wide ends at 17 and misses an actor box starting at 18.
                        if (px < rx + rw && px + pw > rx && py < ry + rh && py + ph > ry) {
                            switch (actor.actorType) {
                            case 1:
                                // While blinkTimer is above 0, no branch applies damage.
                                if (hero.blinkTimer <= 0) {
                                    if (hero.state != 16) {
                                        HumanEnemy e = (HumanEnemy) actor;
                                        
                                        // Humans of subType 3 hurt only when the hero is not in
                                        // state 17, 18 or 19, or when the human is in state 4 or
                                        // 5; other humans hurt whenever the checks above pass.
                                        if ((e.subType != 3) || ((hero.state != 18)
                                                                 && (hero.state != 19)
                                                                 && (hero.state != 17)
                                                                 || ((e.state == 4) || (e.state == 5)))) {
                                            // The damage amount comes from the actor; the
                                            // direction is -1 when the actor is right of the hero,
                                            // otherwise 1.
                                            hero.takeDamage(e.throwCooldown, (e.posX > hero.posX) ? -1 : 1);
                                        }
                                    }
                                }

                                break;
                            case 3:
                                // * Pair Sprite.
                                if (hero.blinkTimer <= 0) {
                                    sprite = (Sprite2Controller) actor;

                                    if (sprite.lifeLimit > 0) {
                                        hero.takeDamage(sprite.lifeLimit, (sprite.posX > hero.posX) ? -1 : 1);
                                    }

                                    // Pair-type controllers skip the onEnter call below through
                                    // continue, but only when blinkTimer is not above 0.
                                    if (sprite.isPairType()) {
                                        continue;
                                    }
                                }
                                break;
                            case 5:
                                // * Boss.
                                if (hero.blinkTimer <= 0) {
                                    if (hero.state != 16) {
                                        skullCarrier = (Boss) actor;
                                        hero.takeDamage(skullCarrier.waitTimer, (skullCarrier.posX > hero.posX) ? -1 : 1);
                                    }
                                }
                                
                                break;
                            case 7:
                                // * Award Sprite.
                                if (hero.blinkTimer <= 0) {
                                    pk = (AwardSprite) actor;
                                    
                                    if (pk.timer > 0) {
                                        // Award sprite 31 does no damage while the hero is in
                                        // state 16.
                                        if ((actor.subType != 31) || (hero.state != 16)) {
                                        hero.takeDamage(pk.timer, (pk.posX > hero.posX) ? -1 : 1);
                                        }
                                    }
                                }
                                break;
                            case 9:
                                // * Enemy
                                if (hero.blinkTimer <= 0) {
                                    Enemy enemy = (Enemy) actor;
                                
                                    hero.takeDamage(enemy.idleTimer, (enemy.posX > hero.posX) ?
                                                    -1 : 1);
                                }
                                break;
                            default:
                                break;
                            }
                            
                            // Every overlapping actor gets onEnter whether or not damage was
                            // dealt, except in the continue case above.
                            actor.onEnter();
                        }
                    }
                }
                
                // * Test for collision with broken objects.
                if (hero.blinkTimer <= 0) {
                    // Pieces hit the hero only when the hero is not blinking; on contact a piece
                    // deals its damage, stops and resets.
                    for (n = 0; n < shrapnel.length; ++n) {
                        if (shrapnel[n].subType != 0) {
                            if (shrapnel[n].updating) {
                            
                            proj = shrapnel[n];
    
                            // * Test collision.
                            x = ((proj.posX >> 16) + proj.hitBox[0]);
                            y = ((proj.posY >> 16) + proj.hitBox[1]);
                            width = proj.hitBox[2];
                            height = proj.hitBox[3];
    
                            if (px < x + width) {
                                if (px + pw > x) {
                                    if (py < y + height) {
                                        if (py + ph > y) {
                                            // * The object is in collision with the hero.
                                            hero.takeDamage(proj.damage, 
                                                            (proj.posX > hero.posX) ?
                                                -1 : 1);
                                            // * Reset velocity to stop object from moving.
                                            proj.velX = 0;
                                            proj.velY = 0;
    
                                            // * Break the object.
                                            proj.reset();
                                        }
                                    }
                                }
                            }
                        } }
                    }
                }
            }
                
            // * Test for any trigger groups.
            if (mapTG != null) {
                // Trigger regions: compare the hero's origin in pixels with each rectangle that
                // has not fired yet.
                int mpx = hero.posX >> 16;
                int mpy = hero.posY >> 16;
                
                for (n = 0; n < mapTG.length; ++n) {
                    // tgs is a short, so setting bit 15 below makes it negative; the mask still
                    // sees the bit after sign extension, so the rectangle is skipped from then on.
                    if ((tgs[n] & 32768) == 0) {
                        // Half-open test: for a rectangle at x 0 that is 100 wide, x 0 to 99 is
                        // inside and x 100 is not.
                        if ((mpx >= mapTG[n][0]) && (mpx < (mapTG[n][0] + mapTG[n][2]))) {
                            if ((mpy >= mapTG[n][1]) && (mpy < (mapTG[n][1] + mapTG[n][3]))) {
                                int index = tgs[n];
                            
                                // * Get objects and activate them.
                                Actor[] array = tGroup[index];
                                
                                for (int nj = 0; nj < array.length; ++nj) {
                                    actor = array[nj];
                                    
                                    // Controllers with a path restart it from index 0 before
                                    // activation.
                                    if (actor.actorType == 3) {
                                        Sprite2Controller s = (Sprite2Controller) actor;
                                        
                                        if (s.pathLength > 0) {
                                            s.setPathIndex(0);
                                        }
                                        
                                        actor.activate();
                                    } else if (actor.actorType == 1) {
                                        // Humans in state 6 are left alone; those of subType 0 are
                                        // also set to not updating before activate.
                                        if (actor.state != 6) {
                                            if (actor.subType == 0){
                                                actor.updating = false;
                                            }
                                            actor.activate();
                                        }
                                    } else if (actor.actorType == 7) {
                                        // Award sprites are activated and their state is reset
                                        // first.
                                        actor.activate();
                                        ((AwardSprite) actor).resetState();
                                        // Award sprites of subType 6 to 9, 36 and 37 go into the
                                        // tracked list, and subType 31 gets onEnter at once.
                                        if ((actor.subType >= 6 && actor.subType <= 9) || (actor.subType == 36) || (actor.subType == 37)) {
                                            registerSprite(actor);
                                        } 
                                        if (actor.subType == 31) {
                                          actor.onEnter();
                                        }  
                                    } else {
                                        actor.activate();
                                    }
                                }
                                
                                // * Mark as implemented.
                                tgs[n] |= 32768;
                                
                                // At most one region fires per frame; another region the hero
                                // stands in fires on a later frame.
                                break;
                            }
                        }
                    }
                }
            }
            
            // * Test for bullet collisons.
            for (n = 0; n < bullets.length; ++n) {
                // Bullet hits: each live, updating bullet is tested against the actors in order,
                // then against the pieces.
                if (bullets[n].subType != 0) {
                    if (bullets[n].updating) {
                    proj = bullets[n];
                    
                    // * Test collisons between the clip and objects.
                    x = (proj.posX >> 16) + proj.hitBox[0];
                    y = (proj.posY >> 16) + proj.hitBox[1];

                    // Index of a boss of subType 2 among the actors scanned for this bullet, or
                    // -1; a weak-point piece damages that boss.
                    int m = -1;

                    int ixm = 0;
                    int iym = 0;
                    int iwm = 0;
                    int ihm = 0;
                    
                    for (int j = 0; j < objects.length; ++j) {
                        if (objects[j].updating) {
                            switch (objects[j].actorType) {
                            case 1:
                                if (objects[j].updating) {
                                    // * Human.
                                    HumanEnemy e = (HumanEnemy) objects[j];
                                    
                                    // Human hit: onHeroLeave runs, the human turns toward the
                                    // bullet's side and the bullet is reset; humans of subType 3
                                    // also enter state 5 and stop updating.
                                    px = ((e.posX >> 16) + e.cachedHitBox[0]);

                                    py = ((e.posY >> 16) + e.cachedHitBox[1]);
    
                                    pw = e.cachedHitBox[2];
                                    ph = e.cachedHitBox[3];
    
                                    if (x < px + pw) {
                                        if (x + proj.hitBox[2] > px) {
                                            if (y < py + ph) {
                                                if (y + proj.hitBox[3] > py) {
                                                    // * The bullet is in collision with the object.
                                                    e.onHeroLeave();
                                                    
                                                    e.facing = (proj.posX <= e.posX) ?
                                                        -1 : 1;
    
                                                    proj.reset();
                                                    
                                                    if (e.subType == 3) {
                                                        e.setState(5);
                                                        e.updating = false;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                            case 5:
                                // * Boss
                                skullCarrier = (Boss) objects[j];
                                
                                ixm = (skullCarrier.posX >> 16) +
                                    skullCarrier.cachedHitBox[0];

                                iym = (skullCarrier.posY >> 16) +
                                    skullCarrier.cachedHitBox[1];

                                iwm = skullCarrier.cachedHitBox[2];
                                ihm = skullCarrier.cachedHitBox[3];

                                if (x < ixm + iwm) {
                                    if (x + proj.hitBox[2] > ixm) {
                                        if (y < iym + ihm) {
                                            if (y + proj.hitBox[3] > iym) {
                                                // * The bullet is in collision with the object.
                                                skullCarrier.takeDamage(proj.damage);

                                                proj.reset();
                                            }
                                        }
                                    }
                                }
                                
                                break;
                            case 7:
                                // * Award Sprite.
                                pk = (AwardSprite) objects[j];
 
                                // Only award sprite 31 reacts to bullets, through onEnter.
                                if (pk.subType == 31) {
                                    ixm = (pk.posX >> 16) + pk.cachedHitBox[0];
                                    
                                    iym = (pk.posY >> 16) + pk.cachedHitBox[1];
                                    
                                    iwm = pk.cachedHitBox[2];
                                    ihm = pk.cachedHitBox[3];
                                    
                                    if (x < ixm + iwm) {
                                        if (x + proj.hitBox[2] > ixm) {
                                            if (y < iym + ihm) {
                                                if (y + proj.hitBox[3] > iym) {
                                                    pk.onEnter();
                                                    proj.reset();
                                                }
                                            }
                                        }
                                    } }
                                    
                                    break;
                            default:
                                break;
                            }
                            
                            // Stop scanning actors once the bullet's state is 5.
                            if (proj.state == 5) {
                                break;
                            }
                        }
                        
                        if (objects[j].actorType == 5) {
                            if (objects[j].subType == 2) {
                                m = j;
                            }
                        }
                    }
                            
                    // Pieces are tested whenever they hold a cached hitbox.
                    for (int w = 0; w < shrapnel.length; ++w) {
                        if (shrapnel[w].cachedHitBox != null) {
                            px = ((shrapnel[w].posX >> 16) +
                                  shrapnel[w].cachedHitBox[0]);
                            py = ((shrapnel[w].posY >> 16) +
                                  shrapnel[w].cachedHitBox[1]);

                            pw = shrapnel[w].cachedHitBox[2];
                            ph = shrapnel[w].cachedHitBox[3];

                            if (x < px + pw) {
                                if (x + proj.hitBox[2] > px) {
                                    if (y < py + ph) {
                                        if (y + proj.hitBox[3] > py) {
                                            // * Bullet is in collision with this object.
                                            // * If it is the weak point, damage the boss,
                                            // * otherwise just break the object.
                                            if (shrapnel[w].subType == 9) {
                                                // A weak point needs the boss found above; with m at
                                                // -1 nothing happens.
                                                if (m >= 0) {
                                                    Boss boss = (Boss) objects[m];
                                                    
                                                    boss.takeDamage(proj.damage);
                                                    proj.reset();
                                                }
                                            } else {
                                                shrapnel[w].reset();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } } }
            }
            
            // Melee: while the hero has an attack frame, its box is tested against the updating
            // actors, and the first hit ends the scan.
            if ((atkCol = hero.getAttackFrame()) != null) {
                x = (hero.posX >> 16) + atkCol[0];
                y = (hero.posY >> 16) + atkCol[1];
                
                boolean hit = false;
               
                for (n = 0; n < objects.length; ++n) {
                    if (objects[n].updating) {
                        switch (objects[n].actorType) {
                        case 1:
                                if (objects[n].updating) {
                                // * Human.
                                HumanEnemy e = (HumanEnemy) objects[n];
                                
                                px = ((e.posX >> 16) + e.cachedHitBox[0]);

                                py = ((e.posY >> 16) + e.cachedHitBox[1]);

                                pw = e.cachedHitBox[2];
                                ph = e.cachedHitBox[3];

                                if (x < px + pw) {
                                    if (x + atkCol[2] > px) {
                                        if (y < py + ph) {
                                            if (y + atkCol[3] > py) {
                                                // * The attack is in collision with the object.
                                                e.onHeroLeave();
                                                // The human turns toward the hero and the hero
                                                // starts a flinch.
                                                e.facing = (hero.posX <= e.posX) ? -1 : 1;

                                                hero.startFlinch();
                                                hit = true;
                                            }
                                        }
                                    }
                                }
                                }
                            break;
                        case 5:
                            // * Boss.
                                if (objects[n].updating) { 
                                skullCarrier = (Boss) objects[n];
                                
                                px = ((skullCarrier.posX >> 16) + skullCarrier.cachedHitBox[0]);
                                py = ((skullCarrier.posY >> 16) + skullCarrier.cachedHitBox[1]);
                                
                                pw = skullCarrier.cachedHitBox[2];
                                ph = skullCarrier.cachedHitBox[3];
                                
                                if (x < px + pw) {
                                    if (x + atkCol[2] > px) {
                                        if (y < py + ph) {
                                            if (y + atkCol[3] > py) {
                                                // * The attack is in collision with the object.
                                                hero.startFlinch();
                                                hit = true;
                                            }
                                        }
                                    }
                                }
                                }
                            break;
                            
                        case 7:
                            // * Award Sprite
                            
                            if (objects[n].updating) { 
                            pk = (AwardSprite) objects[n];
                            
                            // Only award sprites 31 and 33 react to melee, through deactivate2.
                            if ((pk.subType == 31) || (pk.subType == 33)) {
                                px = ((pk.posX >> 16) + pk.cachedHitBox[0]);
                                py = ((pk.posY >> 16) + pk.cachedHitBox[1]);
    
                                pw = pk.cachedHitBox[2];
                                ph = pk.cachedHitBox[3];
    
                                if (x < px + pw) {
                                    if (x + atkCol[2] > px) {
                                        if (y < py + ph) {
                                            if (y + atkCol[3] > py) {
                                                pk.deactivate2();
                                                hit = true;
                                            }
                                        }
                                    }
                                }
                            }}
                            break;
                        default:
                            break;
                        }
                        
                        if (hit) {
                            break;
                        }
                    }
                }
            }
            
            // * Move the camera towards its target.
            int dx = targetX - cameraX;
            // Camera easing: each axis moves at most 7 pixels per frame, or 20 while fastScroll is
            // 1, and snaps to the target when the gap is smaller than the step. A camera at 100
            // with target 150 moves to 107; a target of 104 is reached at once.
            int dy = targetY - cameraY;
            
            if (dx != 0) {
                int dp = 7;
        
                if (fastScroll == 1) {
                    // fastScroll ends once both gaps are 7 pixels or less; on the x axis this is
                    // checked before the move.
                    if (Math.abs(dx) <= 7 && Math.abs(dy) <= 7) {
                        fastScroll = 0;
                    }
        
                    dp = 20;
                }
        
                if (dx > 0) {
                    if (dx < dp) {
                        cameraX = targetX;
                    } else {
                        cameraX += dp;
                        // dx now holds the distance covered this frame, which the fastScroll check
                        // on the y axis reads.
                        dx = dp;
                    }
                } else {
                    if (-dx < dp) {
                        cameraX = targetX;
                    } else {
                        cameraX -= dp;
                        dx = -dp;
                    }
                }
            }
        
            if (dy != 0) {
                int dp = 7;
        
                if (fastScroll == 1) {
                    if (Math.abs(dx) <= 7 && Math.abs(dy) <= 7) {
                        fastScroll = 0;
                    }
        
                    dp = 20;
                }
        
                if (dy > 0) {
                    if (dy < dp) {
                        cameraY = targetY;
                    } else {
                        cameraY += dp;
                    }
                } else {
                    if (-dy < dp) {
                        cameraY = targetY;
                    } else {
                        cameraY -= dp;
                    }
                }
            }
            
            // * The hero fell out of the view.
            if (hero.posY >> 16 >= cameraY + viewHeight + 80) {
                // The hero dies once its origin is 80 pixels or more below the view's bottom edge.
                hero.die();
            }
            
        } catch (Exception e) {
            String msg = "ex: " + e.getMessage();
        }
    }

    /**
     * Tests whether a tile is a ledge edge: solid itself, open above, and with the neighbouring
     * column's three tiles, from the same row down, all open. That column is to the right when
     * direction is -1 and to the left otherwise. Tiles outside columns 0 to widthTiles-1 or rows 1
     * to heightTiles-3 count as not solid. Example: in a map 20 tiles wide, tile (5,3) has index
     * 65 and the tile above it 45; with direction -1 the checked tiles are 66, 86 and 106.
     */
    public final boolean isSolid(int nx, int ny, int direction) {
        if (nx < 0) {
            return false;
        }

        if (nx >= widthTiles) {
            return false;
        }

        // Rejecting the last two rows keeps the neighbour check's reads two rows further down
        // inside the map.
        if (ny >= heightTiles - (2)) {
            return false;
        }

        // Row 0 is rejected so the tile above always exists.
        if (ny <= 0) {
            return false;
        }

        int index = (ny * widthTiles) + nx;
        int ver = tiles[index] & 0xFF;
        int aVer0 = tiles[index - widthTiles] & 0xFF;
        
        // * An edge: open tile above a solid one, with open tiles beside it.
        if (tileFlags[aVer0] == 0 && tileFlags[ver] != 0) {
            int hor0;
            int hor1;
            int hor2;
            
            if (direction == -1) {
                hor0 = tiles[index + 1] & 0xFF;
                hor1 = tiles[index + 1 + widthTiles] & 0xFF;
                hor2 = tiles[index + 1 + widthTiles + widthTiles] & 0xFF;
            } else {
                hor0 = tiles[index - 1] & 0xFF;
                hor1 = tiles[index - 1 + widthTiles] & 0xFF;
                hor2 = tiles[index - 1 + widthTiles + widthTiles] & 0xFF;
            }
            
            if (tileFlags[hor0] == 0 && tileFlags[hor1] == 0 && tileFlags[hor2] == 0) {
                return true;
            }
            return false;
        }

        return false;
    }
    
    /**
     * Reads the tileset header to find the per-tile flags, then loads tileCount images into slots
     * 1 and up. It uses tileTableLength from loadStage, so it must run after a stage is loaded.
     */
    public final void loadTiles() throws Exception {
        DataInputStream tsl = new DataInputStream(getClass().getResourceAsStream("/t.tsl"));
        
        // Layout: a byte tint, then tileTableLength size bytes summed into total, then the tile
        // count. Skipping tint - 1 + total bytes reaches the flags; with tint 3 and sizes 10 and
        // 20, that skip is 32 bytes.
        int tint = tsl.read();
        int total = 0;
        int tmp = 0;
        
        for (int n = 0; n < tileTableLength; ++n) {
            tmp = tsl.read();
                                   
            total = total + tmp;
        }
        
        tileCount = tsl.read();
        
        tsl.skip(tint - 1 + total);
        
        // * Read tile flags.
        tileFlags = new byte[tileCount + 1];
        // One flag per tile id from 0 to tileCount, matching the image slots.
        tsl.readFully(tileFlags);
        
        tsl.close();
        
        // * Setup tiles.
        tileImages = new Image[tileCount + 1];

        // A single range from 1 to tileCount, with the summed size and three resource name
        // prefixes, goes to GameCanvas.loadImages.
        int[][] widx = new int[][] {
            { 1, tileCount }
        };
        int[] inf = new int[] {
            total
        };

        GameCanvas.loadImages(tileImages, widx, inf, "/ti", "/tp", "/td");
    }
    
    /**
     * Writes level then score as two big-endian ints, 8 bytes, into record 1 of the bolt record
     * store, creating the store and the record when missing. haveSave becomes true only when every
     * step succeeds; any exception leaves it as it was.
     */
    public final void saveGame() {
        try {
            ByteArrayOutputStream strm = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(strm);
            dos.writeInt(level);
            dos.writeInt(score);
            
            // DataOutputStream writes through to the byte array stream, so the bytes are complete
            // before the streams are closed.
            byte[] data = strm.toByteArray();
            dos.close();
            strm.close();
           
            // RMS Record Store.
            RecordStore rs = RecordStore.openRecordStore("bolt", true);
    
            // An empty store gets its first record, which takes id 1 in a new store, so later
            // saves overwrite record 1.
            if (rs.getNumRecords() == 0) {
                // Add a new game record.
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
    
            rs.closeRecordStore();
            
            haveSave = true;
        } catch (Exception e) {
        }
    }
    
    /**
     * Opens the store without creating it, so a missing save throws and is caught, leaving level,
     * score and haveSave unchanged. saveData must already hold at least two ints: the first
     * becomes the level through setLevel and the second becomes the score.
     */
    public final void loadGame() {
        // * Loads the saved level and score, if a save is available.
        try {
            RecordStore rs = RecordStore.openRecordStore("bolt", false);
            
            byte[] data = rs.getRecord(1);
            
            rs.closeRecordStore();
            
            // * Try and read the values stored into the save.
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            
            for (int i = 0; i < 2; ++i) {
                saveData[i] = dis.readInt();
            }
            
            setLevel(saveData[0]);
            score = saveData[1];
            
            dis.close();
            bis.close();
            
            haveSave = true;
            
        } catch (Exception e) {
        }
    }

    /**
     * Holds the level and score read by loadGame; loadGame and resetGame need it allocated with at
     * least two entries.
     */
    public int[] saveData;
    /**
     * Static, so it reflects the last successful save or load for any instance; the constructor
     * clears it.
     */
    public static boolean haveSave;

    /**
     * Returns to level 1 with score 1, zeroes saveData and overwrites the stored save with these
     * values.
     */
    public final void resetGame() {
        score = 1;
        setLevel(1);
        
        for (int ni = 0; ni < saveData.length; ++ni) {
            saveData[ni] = 0;
        }
        
        saveGame();
    }
    
    // * This function should deactivate all damage objects.
    public final void deactivateEffects() {
        
        // * Deactivate broken bits.
        for (int ni = 0; ni < shrapnel.length; ++ni) {
            // Zeroing subType frees the slot, since paint and update skip slots whose subType is
            // 0.
            shrapnel[ni].subType = 0;
        }

        // * Deactivate bullets.
        for (int ni = 0; ni < bullets.length; ++ni) {
            bullets[ni].subType = 0;
        }
        
        // * Clear all registered actors.
        for (int i = 0; i < 16; ++i) {
            GameScreen.trackedActors[i] = null;
        }
    }

    /**
     * Wrap-around image of the tiles near the view, shared by all instances; a map pixel lives at
     * its coordinate modulo bw and bh.
     */
    public static Image buffer;
    public static Graphics bufferGraphics;

    /**
     * Tile range last drawn into the buffer: lastX and lastW are its first and last columns, and
     * lastY and lastH its first and last rows.
     */
    private static int lastX;
    private static int lastY;

    private static int lastW;
    private static int lastH;

    /**
     * Buffer size in pixels; createBuffer replaces these defaults based on the view size.
     */
    private static int bw = 128;
    private static int bh = 168;

    /**
     * Makes the next refreshView redraw the whole visible range once.
     */
    public static boolean bufferInvalid;

    /**
     * Sizes the buffer to the view plus spare tiles, rounded to whole tiles, so a view that
     * straddles tile edges fits without overlapping itself. A 176 by 208 view gives 12 columns in
     * 192 pixels and 15 rows in 240 pixels.
     */
    public final void createBuffer() {
        bw = ((viewWidth / 16) + 1) * 16;
        bh = ((viewHeight / 16) + 2) * 16;

        buffer = Image.createImage(bw, bh);
        bufferGraphics = buffer.getGraphics();
        bufferInvalid = true;
    }
    
    /**
     * Keeps the wrap-around buffer in step with the view by drawing only the tiles that came into
     * range. It then copies the view out of the buffer in up to four pieces, treating the buffer
     * as repeating in both directions.
     */
    public final void refreshView(int vpx, int vpy) {
        try {

            // * Calculate the draw area. Divide the x and y coordinates of top left
            // * start of view pane by the tile size to get the index of the tile to start drawing
            // * at. Then divide x and y coordinates of the bottom right of the pane.
            int sx = vpx >> 4;
            int sy = vpy >> 4;

            // Example: vpx 100 with a 176 pixel view covers columns 6 to 17.
            int ex = (vpx + viewWidth - 1) >> 4;
            int ey = (vpy + viewHeight - 1) >> 4;

            if (bufferInvalid) {
                bufferInvalid = false;
                drawTiles(sx, sy, ex, ey);

                lastX = sx;
                lastY = sy;
                lastW = ex;
                lastH = ey;
            } else {
                // * Check to see if the visible tile range changed.
                // * If so, draw only the newly exposed tiles.
                if ((lastX != sx) || (lastW != ex)) {
                    // * If the range did not move right, draw the new columns on the
                    // * left, otherwise the new columns on the right.
                    int x0;
                    int x1;

                    // If the range moved left, draw from the new first column up to the old first
                    // column; otherwise draw the columns after the old last one. Moving from
                    // columns 6 to 17 to columns 7 to 18 draws only column 18.
                    if ((lastX >= sx) && (lastW >= ex)) {
                        x0 = sx;
                        x1 = lastX - 1;
                    } else {
                        x0 = lastW + 1;
                        x1 = ex;
                    }

                    drawTiles(x0, sy, x1, ey);

                    lastX = sx;
                    lastW = ex;
                }

                // Rows are handled the same way, across the full new column range, after the
                // columns are updated.
                if ((lastY != sy) || (lastH != ey)) {
                    int y0;
                    int y1;

                    if ((lastY >= sy) && (lastH >= ey)) {
                        y0 = sy;
                        y1 = lastY - 1;
                    } else {
                        y0 = lastH + 1;
                        y1 = ey;
                    }

                    drawTiles(sx, y0, ex, y1);

                    lastY = sy;
                    lastH = ey;
                }
            }

            // * Calculate the starting and ending coordinates for both the buffer and
            // * the view pane.
            int drawStartX = vpx % bw;
            int drawStartY = vpy % bh;

            // Where the view's edges fall inside the buffer; an end at or before the start means
            // the view wraps past the buffer edge on that axis.
            int drawEndX = (vpx + viewWidth) % bw;
            int drawEndY = (vpy + viewHeight) % bh;

            if (drawEndX > drawStartX) {
                if (drawEndY > drawStartY) {
                    // * TOP LEFT Buffer
                    drawBuffer(drawStartX, drawStartY, viewWidth,
                               viewHeight, 0, 0);
                } else {
                    // * TOP Buffer and BOTTOM Buffer
                    drawBuffer(drawStartX, drawStartY, viewWidth,
                               viewHeight - drawEndY, 0, 0);
                    drawBuffer(drawStartX, 0, viewWidth, drawEndY, 0, 0 +
                               viewHeight - drawEndY);
                }
            } else {
                if (drawEndY > drawStartY) {
                    // * LEFT Buffer and RIGHT Buffer
                    drawBuffer(drawStartX, drawStartY, viewWidth - drawEndX,
                               viewHeight, 0, 0);
                    // Example: with bw 192, vpx 100 and a 176 pixel view, start is 100 and end is
                    // 84, so buffer x 100 to 191 fills screen x 0 to 91 and buffer x 0 to 83 fills
                    // screen x 92 to 175.
                    drawBuffer(0, drawStartY, drawEndX, viewHeight,
                               viewWidth - drawEndX, 0);
                } else {
                    // * Buffer wraps on both axes: draw all four parts.
                    drawBuffer(drawStartX, drawStartY, viewWidth - drawEndX,
                               viewHeight - drawEndY, 0, 0);
                    drawBuffer(drawStartX, 0, viewWidth - drawEndX, drawEndY, 0,
                               0 + viewHeight - drawEndY);
                    drawBuffer(0, drawStartY, drawEndX, viewHeight - drawEndY,
                               viewWidth - drawEndX, 0);
                    drawBuffer(0, 0, drawEndX, drawEndY, viewWidth - drawEndX,
                               0 + viewHeight - drawEndY);
                }
            }

            // Ends with the clip set to the view area; paint widens it again afterwards.
            GameScreen.graphics.setClip(0, 0, viewWidth, viewHeight);
                     
        } catch (Exception e) {
            String msg = "ex: " + e.getMessage();
        }
    }

    /**
     * Draws the inclusive tile range c to maxX by y to maxY into the buffer, each tile at its
     * wrapped position. Each cell is first filled with the group's colour, so tile 0 shows only
     * that colour.
     */
    public final void drawTiles(int c, int y, int maxX, int maxY) {
        // Example: with bh 240, tile row 20 starts at 320 % 240 = 80.
        int ty = (y << 4) % bh;
        int startX = (c << 4) % bw;

        bufferGraphics.setColor(Formation.colors[row]);

        for (int ny = y; ny <= maxY; ny++) {
            int tx = startX;

            for (int nx = c; nx <= maxX; nx++) {
                int tile = tiles[ny * widthTiles + nx] & 0xFF;

                // * Clear the area where we will draw.
                bufferGraphics.fillRect(tx, ty, 16, 16);

                if (tile != 0) {
                    bufferGraphics.drawImage(tileImages[tile], tx, ty,
                                             Graphics.TOP | Graphics.LEFT);
                }

                tx += 16;

                // Wrap back to the buffer's left edge after its last column.
                if (tx >= bw) {
                    tx -= bw;
                }
            }

            ty += 16;

            if (ty >= bh) {
                ty -= bh;
            }
        }
    }

    /**
     * Draws a portion of the tile buffer onto the screen.
     * @param xStart X coordinate within the buffer to start drawing.
     * @param yStart Y coordinate within the buffer to start drawing.
     * @param width  Width of the area to draw onto the screen.
     * @param height Height of the area to draw onto the screen.
     * @param x      X coordinate within the view pane to start drawing.
     * @param y      Y coordinate within the view pane to start drawing.
     */
    public static final void drawBuffer(int xStart, int yStart, int width,
                                        int height, int x, int y) {
        // The clip limits output to the target rectangle, and the whole buffer is drawn offset so
        // that buffer point xStart, yStart lands on x, y; xStart 100 with x 0 gives an offset of
        // -100.
        GameScreen.graphics.setClip(x, y, width, height);
        
        int rx = x - xStart;
        int ry = y - yStart;
                                                  
        // In the MIDP graphics API, anchor 0 is treated as top-left.
        GameScreen.graphics.drawImage(buffer, rx, ry, 0);
    }
}
