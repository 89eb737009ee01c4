/*
 * Holds per-frame layout data for an animation resource and loads only the frames that are asked
 * for. The constructor reads just the frame count and sizes the per-frame arrays. createSprite
 * marks a frame by giving it a bounds slot, and load then reads only marked frames and registers
 * every image they use with imageBank. updateBounds fills the bounds once imageBank reports its
 * images loaded. unload drops all frame data and bounds, so frames must be marked again before the
 * next load.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class AnimationData {
    private String resourcePath;
    public ImageBank imageBank;
    /**
     * Frame data is indexed by frame and then by type, with per-element arrays below that; a
     * frame's slot stays null until load reads it.
     */
    public byte[][] frameTypes;
    public short[][][] imageIds;
    public short[][][] offsetX;
    public short[][][] offsetY;
    public byte[][][] opacities;
    public short[][][][] rects;
    public short[][][][] clipRects;
    /**
     * A non-null entry is what makes load read that frame; computeBounds fills it as minimum x,
     * minimum y, maximum x, maximum y.
     */
    public short[][] bounds;

    public AnimationData(String resourcePath) {
        this.resourcePath = resourcePath;
        imageBank = new ImageBank("i", "p", "d");
        // allocate opens the resource once only to size the arrays; if that read fails the arrays
        // stay null.
        allocate();
    }

    // Loads data only for frames whose bounds slot has been requested
    public final void load() {
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/" + resourcePath));

            // Layout is a short count, that many int offsets, then the frame records; only
            // differences between offsets are used, so their origin does not matter.
            int frameCount = dis.readShort();
            int[] frameOffsets = new int[frameCount];
            for (int i = 0; i < frameCount; i++) {
                frameOffsets[i] = dis.readInt();
            }

            // The table has one entry more than there are frames, the same count-1 that allocate
            // used.
            frameCount--;
            int lastLoaded = -1;

            for (int frame = 0; frame < frameCount; frame++) {
                if (bounds[frame] != null) {
                    // The stream always sits at the start of frame lastLoaded+1, because each
                    // loaded frame is read to its end. After loading frame 2, wanting frame 5
                    // skips offsets[5]-offsets[3] bytes; wanting frame 0 first skips nothing.
                    if (frame > lastLoaded + 1) {
                        dis.skipBytes(frameOffsets[frame] - frameOffsets[lastLoaded + 1]);
                    }
                    lastLoaded = frame;

                    // Masking keeps counts in 0-255, so a byte above 127 is not read as negative.
                    int typeCount = dis.readByte() & 255;
                    imageIds[frame] = new short[typeCount][];
                    offsetX[frame] = new short[typeCount][];
                    offsetY[frame] = new short[typeCount][];
                    opacities[frame] = new byte[typeCount][];
                    frameTypes[frame] = new byte[typeCount];
                    rects[frame] = new short[typeCount][][];
                    clipRects[frame] = new short[typeCount][][];

                    for (int type = 0; type < typeCount; type++) {
                        frameTypes[frame][type] = dis.readByte();
                        int elemCount = dis.readByte() & 255;

                        imageIds[frame][type] = new short[elemCount];
                        offsetX[frame][type] = new short[elemCount];
                        offsetY[frame][type] = new short[elemCount];
                        opacities[frame][type] = new byte[elemCount];

                        for (int elem = 0; elem < elemCount; elem++) {
                            imageIds[frame][type][elem] = dis.readShort();
                            // Registering each id lets the later imageBank.loadImages call in
                            // updateBounds cover it.
                            imageBank.requestImage(imageIds[frame][type][elem]);
                            offsetX[frame][type][elem] = dis.readShort();
                            offsetY[frame][type][elem] = dis.readShort();
                            opacities[frame][type][elem] = dis.readByte();
                        }

                        // This count is read signed, so only 1 to 127 allocate records; zero or a
                        // byte above 127 leaves the slot null.
                        byte rectCount = dis.readByte();
                        if (rectCount > 0) {
                            rects[frame][type] = new short[rectCount][4];
                            for (int r = 0; r < rectCount; r++) {
                                rects[frame][type][r][0] = dis.readShort();
                                rects[frame][type][r][1] = dis.readShort();
                                rects[frame][type][r][2] = dis.readShort();
                                rects[frame][type][r][3] = dis.readShort();
                            }
                        }

                        byte clipRectCount = dis.readByte();
                        if (clipRectCount > 0) {
                            clipRects[frame][type] = new short[clipRectCount][4];
                            for (int c = 0; c < clipRectCount; c++) {
                                clipRects[frame][type][c][0] = dis.readShort();
                                clipRects[frame][type][c][1] = dis.readShort();
                                clipRects[frame][type][c][2] = dis.readShort();
                                clipRects[frame][type][c][3] = dis.readShort();
                            }
                        }
                    }
                }
            }
            dis.close();
        } catch (IOException e) {
            String msg = e.getMessage();
        }
        System.gc();
    }

    public final void setFrame(int frame) {
        imageBank.currentFrame = frame;
    }

    /**
     * Computes nothing and returns false while imageBank.loadImages returns false. Once it returns
     * true, every frame with a bounds slot is recomputed, because computeBounds needs the image
     * sizes.
     */
    public final boolean updateBounds() {
        if (!imageBank.loadImages()) {
            return false;
        }
        for (int i = bounds.length - 1; i >= 0; i--) {
            if (bounds[i] != null) {
                computeBounds(i);
            }
        }
        return true;
    }

    /**
     * The bounds slot created here is what makes the next load read this frame, so sprites are
     * created before load. Any nonzero type makes the sprite loop.
     */
    public final FrameAnimation createSprite(int frameIndex, int type) {
        if (bounds[frameIndex] == null) {
            bounds[frameIndex] = new short[4];
        }
        FrameAnimation sprite = new FrameAnimation(this, frameIndex);
        sprite.looping = type != 0;
        return sprite;
    }

    /**
     * Clears bounds too, so afterwards every frame counts as unrequested. Returns at once if
     * allocate failed and left bounds null.
     */
    public final void unload() {
        if (bounds == null) {
            return;
        }
        for (int i = bounds.length - 1; i >= 0; i--) {
            frameTypes[i] = null;
            imageIds[i] = (short[][]) null;
            offsetX[i] = (short[][]) null;
            offsetY[i] = (short[][]) null;
            opacities[i] = (byte[][]) null;
            rects[i] = (short[][][]) null;
            clipRects[i] = (short[][][]) null;
            bounds[i] = null;
        }
        imageBank.release();
    }

    private void allocate() {
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/" + resourcePath));
            int frameCount = dis.readShort() - 1;
            frameTypes = new byte[frameCount][];
            imageIds = new short[frameCount][][];
            offsetX = new short[frameCount][][];
            offsetY = new short[frameCount][][];
            opacities = new byte[frameCount][][];
            rects = new short[frameCount][][][];
            clipRects = new short[frameCount][][][];
            bounds = new short[frameCount][];
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects the frame to be loaded and its images present. Example: an element at (-10, 5) with
     * a 20x30 image and one at (4, -2) with an 8x8 image give [-10, -2, 12, 35].
     */
    public final void computeBounds(int frameIndex) {
        int xMin = Integer.MAX_VALUE;
        int yMin = Integer.MAX_VALUE;
        // If the frame has no elements these starting values survive, and the short casts below
        // store -1, -1, 1, 1.
        int xMax = -2147483647;
        int yMax = -2147483647;

        for (int type = imageIds[frameIndex].length - 1; type >= 0; type--) {
            if (imageIds[frameIndex][type] != null) {
                for (int elem = imageIds[frameIndex][type].length - 1; elem >= 0; elem--) {
                    int imgWidth = imageBank.images[imageIds[frameIndex][type][elem]].getWidth();
                    int imgHeight = imageBank.images[imageIds[frameIndex][type][elem]].getHeight();

                    if (offsetX[frameIndex][type][elem] < xMin) {
                        xMin = offsetX[frameIndex][type][elem];
                    }
                    if (offsetY[frameIndex][type][elem] < yMin) {
                        yMin = offsetY[frameIndex][type][elem];
                    }

                    int right = offsetX[frameIndex][type][elem] + imgWidth;
                    if (right > xMax) {
                        xMax = right;
                    }

                    int bottom = offsetY[frameIndex][type][elem] + imgHeight;
                    if (bottom > yMax) {
                        yMax = bottom;
                    }
                }
            }
        }

        bounds[frameIndex][0] = (short) xMin;
        bounds[frameIndex][1] = (short) yMin;
        bounds[frameIndex][2] = (short) xMax;
        bounds[frameIndex][3] = (short) yMax;
    }
}
