/*
 * Builds the game's binary resource files from tables written into the code and from the text and
 * stage files under tools, all into one output folder. defineAnimations fills the static anims
 * table, and through image() it also fills the shared images list and imageIds map.
 * writeAnimations then serialises anims and passes images to writeBank, so it must run after
 * defineAnimations. The remaining writers each read their own input and write their own files,
 * using the shared PNG helpers (ihdr, rows, deflate, crc, chunk) and write(). Pictures and MIDI
 * tunes are assembled byte by byte with CRC32 and Deflater rather than with an image or sound
 * library.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's resources into src/main/resources, in the formats its readers read
 * (../shared/RESOURCES.md): the animation archive and the sprite and tile image banks (art is
 * missing: every image is a plain solid-colour rectangle, one colour per kind of thing), the
 * tileset flags, the languages and their texts (tools/text/*.txt), the sounds, the pictures and
 * the twelve levels (tools/levels/StageN.txt).
 *
 * Run from the project root: java tools/MakeResources.java
 */
public class MakeResources {

    /**
     * Relative path, so it resolves against the working directory; write() puts every output file
     * directly in this folder.
     */
    static final File OUT = new File("src/main/resources");
    /**
     * The order here is the order the codes appear in the lang file, and each code selects both
     * tools/text/<code>.txt and the output text__<code>.txt.
     */
    static final String[] LANGUAGES = { "en", "de" };

    // One colour per kind of thing
    static final int HERO = 0xF4F1E6, ENEMY = 0xD02828, BOSS = 0x9A2EB4, PLATFORM = 0x8B5A2B, MOVER = 0x6B4A8B,
            PICKUP = 0xFFD21E, HAZARD = 0xFF7A00, HUD = 0x2A2A2A, HUD_LIGHT = 0x8C8C8C, HEART = 0xE8304A,
            MENU = 0x50C8FF, SHOT = 0x7FE8FF, BULLET = 0xFF4040, SIGN = 0x2E8B57, EVENT = 0x00FF00,
            DECOR = 0x4F7F4F, PORTRAIT = 0xE0B080, SCENE = 0x24407A, BUBBLE = 0x183050, EFFECT = 0xFFFFA0,
            DEFAULT = 0x808080;

    /**
     * The order matters: writeAnimations reads the anims and images that defineAnimations fills.
     * mkdirs runs first so that every later FileOutputStream finds the folder.
     */
    public static void main(String[] args) throws IOException {
        OUT.mkdirs();
        defineAnimations();
        writeAnimations();
        writeTiles();
        writeTexts();
        writeLang();
        writePictures();
        writeSounds();
        // Reads Stage1.txt through Stage12.txt; a missing file makes Files.readAllLines throw and
        // stops the run before the final message.
        for (int level = 1; level <= 12; level++) {
            writeStage(level);
        }
        System.out.println("resources written to " + OUT);
    }

    // ---------------------------------------------------------------- animations and sprite images

    static final class Part {
        /**
         * image is an index into the images list built by image(); dx and dy offset the piece from
         * the sprite's position. flip is never assigned here, so it is always written as 0.
         */
        int image, dx, dy, flip;
        Part(int image, int dx, int dy) { this.image = image; this.dx = dx; this.dy = dy; }
    }

    /**
     * delay and each rect are written as raw numbers; rects hold {x, y, w, h} boxes relative to
     * the sprite's position.
     */
    static final class Frame {
        int delay;
        List<Part> parts = new ArrayList<>();
        List<int[]> rects = new ArrayList<>();
    }

    /**
     * Ids run from 0 to 229; every id used below must stay under this bound, or anims[id] throws.
     */
    static final int ANIMATIONS = 230;
    static final List<Frame>[] anims = new List[ANIMATIONS];
    /**
     * Each entry is {w, h, colour}, and its list index is the image id that Parts refer to.
     */
    static final List<int[]> images = new ArrayList<>();          // w, h, colour
    /**
     * Maps "WxH#colour" to the id, so identical blocks share one image. For example, all 230
     * default 16x16 grey frames resolve to a single entry.
     */
    static final Map<String, Integer> imageIds = new HashMap<>();

    /**
     * Returns the existing id when the key is known, otherwise appends the block. The new id
     * equals the list size before the add, so ids stay dense from 0.
     */
    static int image(int w, int h, int color) {
        String key = w + "x" + h + "#" + color;
        Integer id = imageIds.get(key);
        if (id == null) {
            id = images.size();
            images.add(new int[] { w, h, color });
            imageIds.put(key, id);
        }
        return id;
    }

    // A frame showing a w x h block at (dx, dy), split in pieces narrower than 128 px, with a box
    static Frame frame(int color, int w, int h, int dx, int dy, int delay, int[] box) {
        Frame f = new Frame();
        f.delay = delay;
        // The 120 px step keeps every piece below the 128 px limit that writeBank enforces. For
        // example, the 145x36 HUD bar becomes pieces 120 and 25 wide, at dx 0 and 120.
        for (int y = 0; y < h; y += 120) {
            for (int x = 0; x < w; x += 120) {
                f.parts.add(new Part(image(Math.min(120, w - x), Math.min(120, h - y), color), dx + x, dy + y));
            }
        }
        // The same box array is added to every frame that boxed() builds for an animation, so all
        // those frames share one array instance.
        f.rects.add(box);
        return f;
    }

    // An animation of identical frames: a block at (dx, dy) whose box is the block
    static void block(int id, int color, int w, int h, int dx, int dy, int frames, int delay) {
        boxed(id, color, w, h, dx, dy, frames, delay, new int[] { dx, dy, w, h });
    }

    /**
     * Replaces any earlier list for this id, which is how the defaults from defineAnimations get
     * overridden. Each frame gets its own parts, built from deduplicated images.
     */
    static void boxed(int id, int color, int w, int h, int dx, int dy, int frames, int delay, int[] box) {
        anims[id] = new ArrayList<>();
        for (int i = 0; i < frames; i++) {
            anims[id].add(frame(color, w, h, dx, dy, delay, box));
        }
    }

    // Standing on its feet: the block is centred above the position
    static void feet(int id, int color, int w, int h, int frames, int delay) {
        // For a 16x28 block, dx = -8 and dy = -28, so the block's bottom edge sits on the
        // position.
        block(id, color, w, h, -w / 2, -h, frames, delay);
    }

    // Centred on the position
    static void centred(int id, int color, int w, int h, int frames, int delay) {
        // For a 10x6 shot, dx = -5 and dy = -3.
        block(id, color, w, h, -w / 2, -h / 2, frames, delay);
    }

    // The hero is drawn 4 px below his position (Player2.paint): his picture is raised by as much
    static void hero(int id, int w, int h, int frames, int delay) {
        // For 16x28 the picture spans dy -32 to -4, while the box keeps dy -28 to 0, so the hit
        // area still ends at the position.
        boxed(id, HERO, w, h, -w / 2, -h - 4, frames, delay, new int[] { -w / 2, -h, w, h });
    }

    static void defineAnimations() {
        // Every id first gets a one-frame 16x16 grey block, so writeAnimations finds a non-null
        // list for every id, including ids that no later line redefines.
        for (int id = 0; id < ANIMATIONS; id++) {
            feet(id, DEFAULT, 16, 16, 1, 0);
        }
        // the hero (Player2.loadAnimations)
        for (int id : new int[] { 83, 9, 60, 15, 58, 8 }) hero(id, 16, 28, 2, 2);
        for (int id : new int[] { 7, 3, 4, 0, 5, 1 }) hero(id, 16, 28, 1, 0);
        for (int id : new int[] { 6, 2 }) hero(id, 16, 26, 2, 1);       // landing
        for (int id : new int[] { 18, 19, 20 }) hero(id, 16, 28, 4, 4); // idle variants
        for (int id : new int[] { 17, 57, 68 }) hero(id, 16, 28, 4, 2); // hurt and dying, charging
        for (int id : new int[] { 16, 37, 36 }) hero(id, 16, 26, 2, 1); // dash wind-up, flinch
        hero(12, 16, 16, 1, 0);                                          // crouch
        hero(13, 20, 14, 2, 2);                                          // crawl
        hero(14, 24, 24, 2, 1);                                          // dash attack: the attack box
        hero(11, 16, 28, 4, 2);                                          // ledge climb
        // As with hero(), the box is 4 px lower than the picture: image top at -8, box top at -4.
        boxed(10, HERO, 12, 28, -14, -8, 2, 4, new int[] { -14, -4, 12, 28 }); // hanging from a ledge
        centred(200, EFFECT, 28, 36, 8, 2);                              // health upgrade effect
        // Centring puts the 36 px tall picture at dy -18; this moves every piece up 14 to dy -32.
        // The box array is untouched and stays at -18.
        anims[200].forEach(f -> f.parts.forEach(p -> p.dy -= 14));

        // projectiles (Background): flying loops, breaking ends
        centred(34, SHOT, 10, 6, 2, 1);
        for (int id : new int[] { 41, 53, 148 }) centred(id, BULLET, 8, 6, 2, 1);
        centred(45, BULLET, 12, 12, 2, 1);                               // boss 1's throw
        centred(59, BULLET, 10, 10, 2, 1);                               // bomb
        for (int id : new int[] { 64, 119 }) centred(id, BULLET, 8, 14, 2, 1); // missiles
        centred(113, BULLET, 24, 24, 2, 1);                              // rollers, on the floor
        centred(120, BOSS, 24, 24, 2, 4);                                // the hands
        for (int id : new int[] { 169, 170, 171, 185, 196, 197, 202, 203, 204, 205 }) centred(id, EFFECT, 12, 12, 3, 1);

        // enemies (HumanEnemy, Enemy)
        for (int id : new int[] { 44, 21, 22, 25, 26, 24, 61, 62, 65, 214, 163 }) feet(id, ENEMY, 16, 28, 2, 3);
        for (int id : new int[] { 152, 153, 23 }) feet(id, ENEMY, 16, 28, 4, 2);  // appear, fire at frame 2
        feet(63, ENEMY, 16, 28, 5, 2);                                            // fires at frame 3
        for (int id : new int[] { 154, 38, 215, 164 }) feet(id, ENEMY, 16, 20, 4, 2); // defeated
        for (int id : new int[] { 55, 56 }) centred(id, ENEMY, 14, 14, 2, 2);
        centred(35, ENEMY, 10, 10, 4, 2);

        // bosses
        for (int id : new int[] { 27, 33, 30, 32 }) feet(id, BOSS, 40, 48, 2, 3);
        for (int id : new int[] { 31, 28, 29 }) feet(id, BOSS, 40, 48, 4, 3);    // attacks at frame 2
        for (int id : new int[] { 115, 114, 118 }) feet(id, BOSS, 48, 32, 2, 3);
        feet(116, BOSS, 48, 32, 7, 1);                                            // bomb at frame 5
        feet(117, BOSS, 48, 32, 10, 1);                                           // bomb at frame 8
        feet(146, BOSS, 100, 100, 2, 4);
        centred(147, BOSS, 24, 24, 2, 4);                                         // its hands
        for (int id : new int[] { 149, 150, 151 }) feet(id, DECOR, 40, 6, 2, 4);  // follows the boss

        // platforms and movers (Sprite2Controller)
        for (int id : new int[] { 52, 50, 51, 49, 47, 48, 108, 140, 141, 142, 228, 229 }) feet(id, PLATFORM, 48, 8, 1, 0);
        for (int id : new int[] { 69, 71 }) feet(id, PICKUP, 24, 10, 1, 0);      // bouncers
        for (int id : new int[] { 70, 72 }) feet(id, PICKUP, 24, 6, 3, 1);
        for (int id : new int[] { 84, 85, 94, 95, 86, 87, 96, 97 }) feet(id, PLATFORM, 32, 8, 2, 2); // crumbling
        for (int id : new int[] { 88, 89, 98, 99 }) feet(id, PLATFORM, 32, 4, 4, 2);
        for (int id : new int[] { 77, 93, 103, 104, 105, 106, 80, 79, 82, 81, 107 }) feet(id, HAZARD, 24, 16, 2, 2);
        for (int id : new int[] { 92, 101 }) feet(id, MOVER, 20, 12, 2, 3);       // background movers
        // the camera junction: a tall kill barrier
        anims[78] = new ArrayList<>();
        // 480 px tall, so frame() splits it into four 120 px pieces stacked from dy -240, all
        // sharing one 8x120 image.
        anims[78].add(frame(HAZARD, 8, 480, -4, -240, 0, new int[] { -4, -240, 8, 480 }));

        // pick-ups (AwardItem, DirectionalAward)
        feet(54, PICKUP, 10, 8, 2, 4);
        feet(40, PICKUP, 10, 8, 3, 1);
        feet(43, SIGN, 10, 32, 1, 0);
        feet(42, PICKUP, 10, 32, 3, 2);
        feet(181, PICKUP, 10, 32, 2, 4);
        feet(189, PICKUP, 24, 40, 2, 4);                                          // the exit
        feet(190, EFFECT, 24, 40, 2, 2);
        feet(46, MENU, 14, 14, 2, 4);                                             // combo item
        feet(39, PICKUP, 14, 14, 3, 1);
        feet(201, HEART, 16, 16, 2, 4);                                           // health upgrade
        feet(213, SHOT, 14, 14, 2, 4);                                            // slow motion
        // the cinematic trigger and stop: invisible, tall boxes; 134 is also the group arrow
        boxed(135, EVENT, 8, 8, -4, -8, 1, 0, new int[] { -8, -96, 16, 96 });
        // Both boxes reach 96 px above the position and are 16 px wide, which is much larger than
        // their small pictures.
        boxed(134, MENU, 8, 12, -8, -6, 1, 0, new int[] { -8, -96, 16, 96 });
        feet(73, SHOT, 20, 8, 2, 4);                                              // jump pads
        feet(74, SHOT, 20, 8, 2, 4);
        feet(75, EFFECT, 20, 8, 3, 1);
        feet(76, EFFECT, 20, 8, 3, 1);

        // award sprites
        feet(180, DECOR, 24, 24, 2, 4);                                           // the launcher
        feet(66, DECOR, 24, 24, 4, 2);
        feet(67, DECOR, 24, 24, 3, 2);
        for (int id : new int[] { 100, 179, 102, 112 }) feet(id, DECOR, 16, 16, 2, 4);
        for (int id : new int[] { 90, 109 }) feet(id, DECOR, 20, 16, 2, 4);
        for (int id : new int[] { 91, 110 }) feet(id, DECOR, 20, 12, 3, 1);
        for (int id : new int[] { 157, 158, 159, 160, 161, 166, 162, 165 }) feet(id, HAZARD, 20, 20, 2, 2); // moving hazards
        for (int id : new int[] { 172, 173, 174, 175, 176, 177, 178, 188, 191, 192, 193, 194, 226 }) feet(id, SIGN, 12, 12, 1, 0);
        for (int id : new int[] { 167, 144 }) feet(id, DECOR, 20, 14, 2, 4);
        for (int id : new int[] { 168, 145 }) feet(id, DECOR, 20, 20, 3, 2);
        feet(111, EFFECT, 24, 24, 6, 2);
        feet(219, PLATFORM, 20, 32, 1, 0);                                        // breakables
        feet(216, PLATFORM, 20, 20, 1, 0);
        for (int id : new int[] { 221, 220, 218, 217 }) feet(id, EFFECT, 20, 12, 4, 1);
        for (int id : new int[] { 223, 224 }) feet(id, HAZARD, 16, 8, 2, 3);

        // HUD (GameScreen.drawHud): top-left anchored in the 36 px bar
        block(123, HUD, 145, 36, 0, 0, 1, 0);
        // Offset (1, 2) places the 32x32 portrait inside the 36 px tall bar drawn by id 123 at (0,
        // 0).
        block(122, PORTRAIT, 32, 32, 1, 2, 2, 8);                                 // the hero's portrait
        for (int id : new int[] { 155, 156, 183, 184, 195 }) block(id, PORTRAIT, 32, 32, 1, 2, 2, 8);
        block(125, HEART, 12, 11, 0, 0, 1, 0);
        block(124, HUD_LIGHT, 12, 11, 0, 0, 1, 0);
        block(131, HEART, 6, 11, 0, 0, 1, 0);
        block(126, HUD_LIGHT, 90, 10, 0, 0, 1, 0);
        block(127, PICKUP, 3, 4, 0, 0, 1, 0);
        block(128, EFFECT, 90, 10, 0, 0, 2, 1);
        block(129, PICKUP, 90, 10, 0, 0, 2, 4);
        block(130, PICKUP, 12, 12, 0, 0, 1, 0);

        // menus
        for (int id : new int[] { 132, 143 }) block(id, MENU, 8, 8, -10, 2, 2, 4);  // arrows beside an item
        block(136, MENU, 16, 6, 0, 1, 1, 0);                                      // level select border
        block(137, 0x6E9BD2, 100, 50, 0, 0, 1, 0);                                // group pictures
        block(138, 0xE6BE82, 100, 50, 0, 0, 1, 0);
        block(139, 0x6C7488, 100, 50, 0, 0, 1, 0);
        block(121, MENU, 8, 8, -4, 0, 2, 3);                                      // edge arrows
        block(225, MENU, 8, 8, -8, -4, 2, 3);
        block(227, MENU, 8, 8, -8, -4, 2, 3);
        // the title animation: a bar that shrinks and grows back, then ends on its first frame
        anims[133] = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // Width falls by 24 per step and then rises again: i = 0 gives 120, i = 4 and 5 give
            // 24, i = 9 gives 120. The bar stays centred through -w / 2, while the box stays the
            // full 120 px.
            int w = 120 - 24 * Math.min(i, 9 - i);
            anims[133].add(frame(MENU, w, 8, -w / 2, 20, 2, new int[] { -60, 20, 120, 8 }));
        }
        // cutscenes: scenes over the lower screen, speech bubbles above them with their text boxes
        block(182, SCENE, 176, 100, -88, -100, 1, 0);
        block(186, 0x3A5A2A, 176, 100, -88, -100, 1, 0);
        block(187, 0x5A2A3A, 176, 100, -88, -100, 1, 0);
        // The text box is inset 4 px on each side of the 168x76 bubble: 168 - 8 = 160 wide, 76 - 8
        // = 68 tall, and -84 + 4 = -80.
        boxed(198, BUBBLE, 168, 76, -84, -78, 1, 0, new int[] { -80, -74, 160, 68 });
        boxed(199, BUBBLE, 168, 76, -84, -78, 1, 0, new int[] { -80, -74, 160, 68 });
    }

    static void writeAnimations() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(data);
        // One more slot than animations, so the size of animation id is offsets[id + 1] -
        // offsets[id]. The offsets count from the start of the frame data, not from the start of
        // the file.
        int[] offsets = new int[ANIMATIONS + 1];
        for (int id = 0; id < ANIMATIONS; id++) {
            offsets[id] = out.size();
            // Frame, part and rect counts are single bytes, so each must stay at or below 255.
            out.writeByte(anims[id].size());
            for (Frame f : anims[id]) {
                out.writeByte(f.delay);
                out.writeByte(f.parts.size());
                for (Part p : f.parts) {
                    out.writeShort(p.image);
                    // Negative offsets such as -14 are written as two's-complement shorts.
                    out.writeShort(p.dx);
                    out.writeShort(p.dy);
                    out.writeByte(p.flip);
                }
                out.writeByte(f.rects.size());
                for (int[] r : f.rects) {
                    for (int v : r) out.writeShort(v);
                }
                // A zero byte closes every frame, after its rects.
                out.writeByte(0);
            }
        }
        offsets[ANIMATIONS] = out.size();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream a = new DataOutputStream(file);
        // The header is the offset count (231), then the offsets as ints, then the frame data they
        // index.
        a.writeShort(ANIMATIONS + 1);
        for (int o : offsets) a.writeInt(o);
        a.write(data.toByteArray());
        write("a", file.toByteArray());
        writeBank("i", "p", "d", images);
    }

    // ---------------------------------------------------------------- image banks

    // Splits indexed PNGs of solid colour into header records, palettes and image data
    static void writeBank(String recordFile, String paletteFile, String dataFile, List<int[]> bank) throws IOException {
        List<Integer> colors = new ArrayList<>();
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(records);
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        int[] offsets = new int[bank.size() + 1];
        r.writeShort(bank.size());
        for (int i = 0; i < bank.size(); i++) {
            int w = bank.get(i)[0], h = bank.get(i)[1], color = bank.get(i)[2];
            // Only the low byte of each size is tested. Pieces from frame() are at most 120 px,
            // and tiles are 16 px.
            if ((w & 0xFF) >= 128 || (h & 0xFF) >= 128) throw new IllegalArgumentException("image too large: " + w + "x" + h);
            // Colours become palette indexes in order of first appearance. For the four tile
            // colours that gives palettes 0 to 3, and a repeated colour reuses its index.
            if (!colors.contains(color)) colors.add(color);
            int palette = colors.indexOf(color);
            byte[] ihdr = ihdr(w, h, 1);
            r.writeShort(w);
            r.writeShort(h);
            // The record stores the IHDR CRC computed for the chunk rather than the chunk itself,
            // with bit depth 1 and indexed colour from ihdr().
            r.writeByte(1);
            r.writeInt(crc("IHDR", ihdr));
            r.writeShort(palette);
            offsets[i] = idat.size();
            // w * h zero bytes means every pixel is index 0, so each image is a solid block of its
            // palette's only colour. At depth 1, a 10-wide row packs into 2 bytes plus the filter
            // byte.
            byte[] pixels = deflate(rows(w, h, 1, new byte[w * h]));
            idat.write(pixels);
            // The IDAT CRC follows the compressed bytes and lies inside the range up to the next
            // offset.
            idat.write(intBytes(crc("IDAT", pixels)));
        }
        offsets[bank.size()] = idat.size();
        // Checked after the loop, once every colour of the bank has been collected.
        if (colors.size() >= 128) throw new IllegalArgumentException("too many palettes");
        ByteArrayOutputStream palettes = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(palettes);
        p.writeShort(colors.size());
        for (int color : colors) {
            byte[] plte = { (byte) (color >> 16), (byte) (color >> 8), (byte) color };
            // The length is the 3 colour bytes plus the 4-byte CRC that follows them, so it is 7
            // for every palette.
            p.writeShort(plte.length + 4);
            p.write(plte);
            p.writeInt(crc("PLTE", plte));
            p.writeShort(0);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(data);
        d.writeShort(offsets.length);
        for (int o : offsets) d.writeInt(o);
        d.write(idat.toByteArray());
        write(recordFile, records.toByteArray());
        write(paletteFile, palettes.toByteArray());
        write(dataFile, data.toByteArray());
    }

    // ---------------------------------------------------------------- tiles

    // Tile flags: 1 one-way floor, 2 solid, 4 ledge corner, 8 hazard
    static final char[] TILE_CHARS = { '.', '#', '=', 'L', '^' };
    /**
     * Flags combine the bits listed above: L is 5 (ledge corner 4 plus one-way 1), and ^ is 10
     * (hazard 8 plus solid 2).
     */
    static final int[] TILE_FLAGS = { 0, 2, 1, 5, 10 };
    static final int[] TILE_COLORS = { 0, 0x5C4A3A, 0xB08850, 0xE0E0E0, 0xFF3C3C };

    static void writeTiles() throws IOException {
        ByteArrayOutputStream tsl = new ByteArrayOutputStream();
        tsl.write(1);                       // one tileset
        // The count excludes '.', but the loop below still writes all five flags, starting with 0
        // for empty.
        tsl.write(TILE_CHARS.length - 1);   // its tiles
        for (int flag : TILE_FLAGS) tsl.write(flag);
        write("t.tsl", tsl.toByteArray());
        List<int[]> tiles = new ArrayList<>();
        // Starts at 1, so '.' gets no image and tile character k becomes bank image k - 1.
        for (int k = 1; k < TILE_CHARS.length; k++) tiles.add(new int[] { 16, 16, TILE_COLORS[k] });
        writeBank("ti", "tp", "td", tiles);
    }

    // ---------------------------------------------------------------- texts and languages

    static void writeTexts() throws IOException {
        for (String lang : LANGUAGES) {
            // Ids must fall within 0 to 159. Any id that is not listed stays null, and writeUTF
            // then throws.
            String[] texts = new String[160];
            for (String line : Files.readAllLines(new File("tools/text/" + lang + ".txt").toPath(), StandardCharsets.UTF_8)) {
                int space = line.indexOf(' ');
                // A line with no space is a bare id and gets an empty text. A blank line makes
                // parseInt fail.
                int id = Integer.parseInt(space < 0 ? line : line.substring(0, space));
                texts[id] = space < 0 ? "" : line.substring(space + 1);
            }
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(file);
            // The 160 texts are written as two counted blocks: a count of 8, texts 0 to 7, then a
            // count of 152 before text 8, followed by the rest.
            out.writeShort(8);
            for (int n = 0; n < 160; n++) {
                if (n == 8) out.writeShort(152);
                out.writeUTF(texts[n]);
            }
            write("text__" + lang + ".txt", file.toByteArray());
        }
    }

    static void writeLang() throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeShort(LANGUAGES.length);
        for (String lang : LANGUAGES) out.writeUTF(lang);
        // The language list is followed by a fixed key and value pair of UTF strings.
        out.writeUTF("portalURL");
        out.writeUTF("http://localhost/");
        write("lang", file.toByteArray());
    }

    // ---------------------------------------------------------------- pictures

    static final String[] GLYPHS = {
        "B", "1111010001111101000111110", "O", "0111010001100011000101110", "L", "1000010000100001000011111",
        "T", "1111100100001000010000100", "E", "1111110000111101000011111", "N", "1000111001101011001110001",
        "G", "0111110000100111000101111", "I", "0111000100001000010001110", "S", "0111110000011100000111110",
        "H", "1000110001111111000110001", "D", "1111010001100011000111110", "U", "1000110001100011000101110",
        "C", "0111110000100001000001111", "K", "1000110010111001001010001",
    };

    // A plain picture: a filled box with a border and a word in large block letters
    static byte[] picture(int w, int h, int fill, int border, int ink, String word, int scale) throws IOException {
        // Palette indexes: 0 is the fill, 1 is the 2 px border set here, and 2 is the ink used for
        // letters.
        byte[] px = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                px[y * w + x] = (byte) (x < 2 || y < 2 || x >= w - 2 || y >= h - 2 ? 1 : 0);
            }
        }
        // Each letter takes 6 columns of scale px (5 glyph columns plus a gap), and the trailing
        // gap is dropped. For "BOLT" at scale 4: textW = 4 * 24 - 4 = 92; in 120x60, left = 14 and
        // top = (60 - 20) / 2 = 20.
        int textW = word.length() * 6 * scale - scale;
        int left = (w - textW) / 2, top = (h - 5 * scale) / 2;
        for (int c = 0; c < word.length(); c++) {
            String glyph = null;
            // Looks up the glyph by letter in the name/bitmap pairs; the bitmap lists 5 rows of 5
            // cells, read row by row.
            for (int g = 0; g < GLYPHS.length; g += 2) if (GLYPHS[g].charAt(0) == word.charAt(c)) glyph = GLYPHS[g + 1];
            for (int gy = 0; gy < 5; gy++) {
                for (int gx = 0; gx < 5; gx++) {
                    if (glyph.charAt(gy * 5 + gx) != '1') continue;
                    for (int sy = 0; sy < scale; sy++) {
                        for (int sx = 0; sx < scale; sx++) {
                            // Each '1' cell becomes a scale x scale square of ink, placed column c
                            // * 6 + gx from the left edge of the word.
                            px[(top + gy * scale + sy) * w + left + (c * 6 + gx) * scale + sx] = 2;
                        }
                    }
                }
            }
        }
        // Unlike the banks, pictures are complete PNG files at 8 bits per pixel, so each byte of
        // px is one palette index.
        return png(w, h, new int[] { fill, border, ink }, px);
    }

    static void writePictures() throws IOException {
        write("disney.png", picture(120, 60, 0xFFFFFF, 0x1A3C8C, 0x1A3C8C, "BOLT", 4));
        write("l1", picture(150, 80, 0x24407A, 0xFFD21E, 0xF4F1E6, "BOLT", 6));
        write("l2", picture(120, 40, 0x24407A, 0xFFD21E, 0xF4F1E6, "BOLT", 4));
        // "ENGLISH" at scale 2 is 7 * 12 - 2 = 82 px wide, so left = (100 - 82) / 2 = 9 and top =
        // (24 - 10) / 2 = 7.
        write("lp__en", picture(100, 24, 0x1A3C8C, 0xFFFFFF, 0xFFFFFF, "ENGLISH", 2));
        write("lp__de", picture(100, 24, 0x202020, 0xD02828, 0xFFD21E, "DEUTSCH", 2));
        write("lpok", picture(40, 16, 0x24407A, 0xFFD21E, 0xF4F1E6, "BOLT", 1));
    }

    // ---------------------------------------------------------------- sounds

    static void writeSounds() throws IOException {
        // Each tune is a flat list of pairs, a MIDI note number and a length in eighths; its index
        // becomes the sound id written below.
        int[][] tunes = {
            // 0 level music (loops)
            { 60, 2, 64, 2, 67, 2, 64, 2, 62, 2, 65, 2, 69, 2, 65, 2, 64, 2, 67, 2, 72, 2, 67, 2, 65, 2, 62, 2, 60, 4 },
            // 1 menu music (loops)
            { 67, 4, 64, 2, 65, 2, 67, 4, 72, 4, 71, 2, 69, 2, 67, 4, 65, 4, 64, 8 },
            // 2 level complete
            { 60, 1, 64, 1, 67, 1, 72, 4 },
        };
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeShort(tunes.length);
        for (int s = 0; s < tunes.length; s++) {
            byte[] midi = midi(tunes[s]);
            out.writeByte(4);
            // The length of the MIDI bytes comes before them, and the fixed fields after them are
            // written the same way for every sound.
            out.writeShort(midi.length);
            out.write(midi);
            out.writeByte(0);           // format: audio/midi
            out.writeShort(1);
            out.writeByte(s);           // the sound id it plays
            out.writeShort(0);
        }
        write("s", file.toByteArray());
    }

    // A standard MIDI file (format 0): notes and lengths in eighths
    static byte[] midi(int[] notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // The tempo meta event is 0x07A120 microseconds per quarter note, as all MIDI deltas here
        // start with a zero delta byte.
        track.write(new byte[] { 0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20 });   // 120 bpm
        track.write(new byte[] { 0, (byte) 0xC0, 80 });                                    // lead
        for (int i = 0; i < notes.length; i += 2) {
            // Note on with velocity 100 at delta 0, then note off on the same channel after the
            // note's length in ticks.
            track.write(new byte[] { 0, (byte) 0x90, (byte) notes[i], 100 });
            // 48 ticks make an eighth at 96 ticks per quarter: length 2 gives 96 (one byte, 0x60),
            // and length 4 gives 192 (bytes 0x81 0x40).
            writeVarLen(track, notes[i + 1] * 48);
            track.write(new byte[] { (byte) 0x80, (byte) notes[i], 0 });
        }
        // The end-of-track meta event closes the only track.
        track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        // The header gives format 0, one track, and a division of 96 ticks per quarter note.
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        out.write(track.toByteArray());
        return file.toByteArray();
    }

    static void writeVarLen(ByteArrayOutputStream out, int value) {
        // MIDI variable length, big-endian in 7-bit groups with the high bit marking continuation;
        // this form holds values up to 16383 in at most two bytes. The longest note here is 8 * 48
        // = 384.
        if (value >= 128) out.write(0x80 | (value >> 7));
        out.write(value & 0x7F);
    }

    // ---------------------------------------------------------------- levels

    /*
     * tools/levels/StageN.txt:
     *   layout N              camera layout (map flags bits 1-3), 0 by default
     *   map                   then one row of tiles per line, until "end":
     *                         . empty, # solid, = one-way floor, L ledge corner, ^ hazard
     *   path D L D L ...      a path (numbered from 1 in file order): direction 0-7, length in px
     *   obj T S C R F P       an object: type, subtype, tile column and row (it stands on the
     *                         bottom of that cell, centred), flags, param; numbered from 0
     *   group N N ...         a trigger group (numbered from 0) of object numbers
     *   area C R W H G        a trigger area in tiles, waking group G
     *   # ...                 a comment
     */
    static void writeStage(int level) throws IOException {
        List<String> rows = new ArrayList<>();
        List<int[]> paths = new ArrayList<>(), objects = new ArrayList<>(), groups = new ArrayList<>(), areas = new ArrayList<>();
        int layout = 0;
        boolean inMap = false;
        for (String raw : Files.readAllLines(new File("tools/levels/Stage" + level + ".txt").toPath(), StandardCharsets.UTF_8)) {
            String line = raw.trim();
            // Inside a map, every trimmed line up to "end" is a tile row, even lines that start
            // with '#'.
            if (inMap) {
                if (line.equals("end")) inMap = false;
                else rows.add(line);
                continue;
            }
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] w = line.split("\\s+");
            // Every value after the keyword must be an integer, or parseInt throws.
            int[] v = new int[w.length - 1];
            for (int i = 1; i < w.length; i++) v[i - 1] = Integer.parseInt(w[i]);
            switch (w[0]) {
                case "layout": layout = v[0]; break;
                case "map": inMap = true; break;
                case "path": paths.add(v); break;
                case "obj": objects.add(v); break;
                case "group": groups.add(v); break;
                case "area": areas.add(v); break;
                default: throw new IllegalArgumentException("Stage" + level + ": " + line);
            }
        }
        // Width comes from the first row and is checked against every row below. A stage without a
        // map makes rows.get(0) throw.
        int width = rows.get(0).length(), height = rows.size();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        // A fixed tag int, then zero fields and the size, written in the order the map reader
        // expects.
        out.writeInt(0x504D3241);
        out.writeInt(0);
        out.writeShort(width);
        out.writeShort(height);
        out.writeInt(0);
        // Shifting by one puts the layout in bits 1 to 3 of the map flags; layout 3 becomes 6.
        out.writeInt(layout << 1);
        out.writeByte(0);                                   // tileset
        for (String row : rows) {
            if (row.length() != width) throw new IllegalArgumentException("Stage" + level + ": ragged row " + row);
            // Each tile is its character's index in TILE_CHARS, which matches the tileset flag
            // order.
            for (char c : row.toCharArray()) out.writeByte(new String(TILE_CHARS).indexOf(c));
        }
        out.writeShort(paths.size());
        for (int[] path : paths) {
            // Each path is written as its value count, then its direction/length pairs.
            out.writeShort(path.length);
            for (int v : path) out.writeShort(v);
        }
        out.writeShort(objects.size());
        for (int[] o : objects) {
            out.writeShort(o[0]);
            out.writeShort(o[1]);
            // Tile cells are 16 px. An object in column 3, row 5 is stored at x = 56 (cell centre)
            // and y = 96 (cell bottom).
            out.writeShort(o[2] * 16 + 8);
            out.writeShort(o[3] * 16 + 16);
            out.writeInt(o[4]);
            out.writeShort(o[5]);
        }
        // Group count and group size are bytes, so each must stay at or below 255; object numbers
        // are shorts.
        out.writeByte(groups.size());
        for (int[] g : groups) {
            out.writeByte(g.length);
            for (int v : g) out.writeShort(v);
        }
        out.writeShort(areas.size());
        for (int[] a : areas) {
            // All four values, width and height included, are converted from tiles to pixels; the
            // group number follows as a byte.
            for (int i = 0; i < 4; i++) out.writeShort(a[i] * 16);
            out.writeByte(a[4]);
        }
        write("Stage" + level + ".a2m", file.toByteArray());
    }

    // ---------------------------------------------------------------- PNG

    static byte[] ihdr(int w, int h, int depth) {
        // The PNG IHDR data: width and height as 4-byte big-endian with the top two bytes zero, so
        // both must stay below 65536. Colour type 3 (indexed), with compression, filter and
        // interlace all 0.
        return new byte[] { 0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, (byte) depth, 3, 0, 0, 0 };
    }

    // Filter byte 0 before each row of packed pixels
    static byte[] rows(int w, int h, int depth, byte[] px) {
        // Bytes per row, rounded up. For example, depth 1 and w = 10 give (10 + 7) / 8 = 2.
        int stride = (w * depth + 7) / 8;
        byte[] raw = new byte[h * (stride + 1)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int bit = x * depth;
                // The first pixel lands in the highest bits. At depth 8 the shift is 0, so each
                // index fills its byte; at depth 1, x = 0 goes to bit 7.
                raw[y * (stride + 1) + 1 + bit / 8] |= px[y * w + x] << (8 - depth - bit % 8);
            }
        }
        return raw;
    }

    static byte[] png(int w, int h, int[] palette, byte[] px) throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The standard 8-byte PNG signature, with -119 being 0x89 as a signed byte.
        file.write(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 });
        chunk(file, "IHDR", ihdr(w, h, 8));
        byte[] plte = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++) {
            plte[i * 3] = (byte) (palette[i] >> 16);
            plte[i * 3 + 1] = (byte) (palette[i] >> 8);
            plte[i * 3 + 2] = (byte) palette[i];
        }
        chunk(file, "PLTE", plte);
        chunk(file, "IDAT", deflate(rows(w, h, 8, px)));
        chunk(file, "IEND", new byte[0]);
        return file.toByteArray();
    }

    /**
     * The PNG chunk layout: data length, type, data, then a CRC over type and data.
     */
    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        out.write(intBytes(data.length));
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(intBytes(crc(type, data)));
    }

    static int crc(String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        // The cast keeps the low 32 bits, and intBytes writes them unchanged even when the int is
        // negative.
        return (int) crc.getValue();
    }

    static byte[] deflate(byte[] raw) {
        // Level 9 compression with the zlib wrapper that PNG IDAT data requires. The loop drains
        // output until the stream is finished, and end() then frees the native resources.
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();
        return out.toByteArray();
    }

    static byte[] intBytes(int v) {
        // Big-endian, as PNG and the resource readers' int fields use.
        return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
    }

    static void write(String name, byte[] data) throws IOException {
        // Overwrites any existing file of the same name in OUT.
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
            out.write(data);
        }
    }
}
