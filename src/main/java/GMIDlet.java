/*
 * Acts as the MIDlet entry point. `startApp` creates one `GameCanvas`, shows it and runs it on its
 * own thread, and `destroyApp` releases it. The static helpers cover the rest. `callUrl` hands a
 * link to the platform and then restores the canvas. `resolveJadProperty` and `urlEncode` turn
 * "jad:" references into descriptor values or links. `readStringArray` and `readDiffImage` parse
 * length-prefixed data streams, the latter decoding images stored as one base plus byte patches.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GMIDlet
extends MIDlet {
    public static GMIDlet instance;
    /**
     * Null until the first `startApp`, and set back to null by `destroyApp`; `startApp` uses it as
     * its create-once guard.
     */
    public static GameCanvas gameCanvas;
    public static Display display;
    public static boolean running;

    public final void destroyApp(boolean unconditional) {
        // The screen is cleared before `notifyDestroyed`, and the statics are dropped afterwards.
        GMIDlet.display.setCurrent(null);
        this.notifyDestroyed();
        GMIDlet.display = null;
        GMIDlet.gameCanvas = null;
    }

    public final void pauseApp() {
    }

    public final void startApp() {
        // `startApp` can run again after a pause; the guard prevents a second canvas and a second
        // game thread.
        if (GMIDlet.gameCanvas == null) {
            instance = this;
            if (display == null) {
                display = Display.getDisplay(this);
            }
            gameCanvas = new GameCanvas(this);
            display.setCurrent(gameCanvas);
            // The canvas is passed to `Thread`, so its `run` method is the game loop.
            Thread thread = new Thread(gameCanvas);
            thread.start();
        }
    }

    public static final void callUrl(String url) {
        new StringBuffer().append("Call URL: ").append(url).toString();
        try {
            // Records the playing sound index in `GameCanvas.savedState` before `stopAll` silences
            // everything.
            GameCanvas.savedState = SoundPlayer.currentSoundIndex;
            SoundPlayer.stopAll();
            // Leaves full screen and clears the display so the platform can show the request, then
            // waits 100 ms.
            GMIDlet.gameCanvas.setFullScreenMode(false);
            GMIDlet.display.setCurrent(null);
            try {
                Thread.sleep(100L);
            }
            catch (Exception e) {}
            try {
                if (url == null || url.length() == 0) {
                    // A null or empty argument falls back to `GameCanvas.communityUrl`.
                    url = GameCanvas.communityUrl;
                }
                new StringBuffer().append("platform request...").append(url).toString();
                System.gc();
                // A failure here is caught locally, so the canvas below is restored whether or not
                // the request worked.
                GMIDlet.instance.platformRequest(url);
            }
            catch (Exception e) {
                new StringBuffer().append("platEx: ").append(e.getMessage()).toString();
            }
            // Brings the canvas back in full screen, then pauses 100 ms plus 300 ms before
            // returning.
            GMIDlet.gameCanvas.setFullScreenMode(true);
            GMIDlet.display.setCurrent(GMIDlet.gameCanvas);
            try {
                Thread.sleep(100L);
            }
            catch (Exception e) {
            }
            try {
                Thread.sleep(300L);
                return;
            }
            catch (Exception e) {}
            return;
        }
        catch (Exception e) {
            new StringBuffer().append("CallURLex: ").append(e.getMessage()).toString();
            return;
        }
    }

    /**
     * Resolves "jad:name" to a JAD property, or "jad:name|link" to the link
     * with the property appended url-encoded.
     */
    public final String resolveJadProperty(String value) {
        int separator;
        // Strings without the "jad:" prefix come back unchanged.
        if (!value.startsWith("jad:")) {
            return value;
        }
        String spec = value.substring(4);
        // `lastIndexOf` means the key itself may contain '|'. "jad:Key" and "jad:Key| " both
        // return the plain property, which may be null.
        if ((separator = spec.lastIndexOf('|')) == -1 || spec.substring(separator + 1).trim().length() == 0) {
            value = this.getAppProperty(separator == -1 ? spec : spec.substring(0, separator));
            return value;
        }
        String key = spec.substring(0, separator);
        String link = spec.substring(separator + 1);
        String property;
        // A missing property yields the bare link text.
        if ((property = this.getAppProperty(key)) == null) return link;
        // For "jad:Key|L" with the property "a b", the result is "L&url=a+b". If the combined
        // string exceeds 128 characters, the raw property value is returned instead.
        if ((link += new StringBuffer().append("&url=").append(GMIDlet.urlEncode(property)).toString()).length() > 128) return property;
        return link;
    }

    /**
     * Spaces become '+', and ASCII letters, digits, '-', '_' and '.' pass through. Every other
     * character becomes one %XX per UTF-8 byte. If UTF-8 is unavailable, the character is dropped.
     */
    private static String urlEncode(String text) {
        StringBuffer buffer = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            char c;
            if ((c = text.charAt(i)) == ' ') {
                buffer.append("+");
            } else if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') {
                buffer.append(c);
            } else if (c == '-' || c == '_' || c == '.') {
                buffer.append(c);
            } else {
                try {
                    byte[] bytes = String.valueOf(c).getBytes("UTF-8");
                    for (int b = 0; b < bytes.length; b++) {
                        buffer.append("%");
                        // OR-ing in 0x100 and dropping the first digit forces two hex digits: '/'
                        // is 0x2F, giving "12f", then "2f", then "2F".
                        buffer.append(Integer.toHexString(bytes[b] & 0xFF | 0x100).substring(1).toUpperCase());
                    }
                } catch (UnsupportedEncodingException e) {
                }
            }
            ++i;
        }
        return buffer.toString();
    }

    public static final String[] readStringArray(DataInputStream stream) throws IOException {
        // A signed short count is followed by that many `readUTF` strings; a negative count makes
        // the array allocation throw.
        String[] strings = new String[stream.readShort()];
        int i = 0;
        while (i < strings.length) {
            strings[i] = stream.readUTF();
            ++i;
        }
        return strings;
    }

    /**
     * Reads a base image and its variants; each further variant is the base
     * data patched at (offset, value) pairs.
     */
    public static final void readDiffImage(DataInputStream stream, Image[] images, short[] flags, int startIndex, int variant, boolean storeByVariant) throws IOException {
        short variantMask = 0;
        Object pending = null;
        if (startIndex < 0) {
            System.out.println("ASSERT: readDiffImage: startCacheIndex < 0");
        }
        // Header bit 2 clear means the record has only the base image, so `variant` is forced to
        // 0. Bit 4 sets flag 0x80 at the end.
        byte header = stream.readByte();
        short baseLength = stream.readShort();
        boolean singleVariant = false;
        if ((header & 2) == 0) {
            singleVariant = true;
            variant = 0;
        }
        // A zero base length returns before any image or flag is written.
        if (baseLength == 0) {
            return;
        }
        byte[] baseData = new byte[baseLength];
        stream.readFully(baseData);
        short variantCount = 1;
        if (!singleVariant) {
            variantCount = stream.readShort();
        }
        // A negative `variant` decodes every variant into consecutive slots starting at
        // `startIndex`.
        if (variant < 0) {
            if (startIndex < 0) {
                System.out.println("ASSERT: startCacheIndex < 0 pro diffVariant < 0 nema smysl");
            }
            int index = startIndex;
            byte[] data = new byte[baseLength];
            int current = 0;
            while (current < variantCount) {
                // Bit 8 + i records that variant i was decoded.
                variantMask |= 1 << 8 + current;
                // Each variant starts from a fresh copy of the base, so patches apply to the base,
                // not to the previous variant.
                System.arraycopy(baseData, 0, data, 0, baseData.length);
                if (current > 0) {
                    int patchCount;
                    // A patch count of 0 in the byte means the real count follows as a short. Each
                    // entry is a short offset and a byte value, 3 bytes in all.
                    if ((patchCount = stream.readByte() & 255) == 0) {
                        patchCount = stream.readShort();
                    }
                    int patch = 0;
                    while (patch < patchCount) {
                        data[stream.readShort()] = stream.readByte();
                        ++patch;
                    }
                }
                // Slots that are already filled keep their image, but their patches were still
                // read above, keeping the stream aligned.
                if (images[index] == null) {
                    images[index] = Image.createImage(data, 0, data.length);
                    try {
                        Thread.sleep(50L);
                    }
                    catch (InterruptedException e) {
                    }
                }
                ++index;
                ++current;
            }
        } else {
            int current = 0;
            if (variant > 0) {
                // Skips the patch lists of variants 1 to `variant` - 1 at 3 bytes per entry. For
                // `variant` 2 of 3, it skips list 1, applies list 2 and skips nothing after.
                while (++current < variant) {
                    int skipCount;
                    if ((skipCount = stream.readByte() & 255) == 0) {
                        skipCount = stream.readShort();
                    }
                    stream.skipBytes(skipCount * 3);
                }
                int patchCount;
                if ((patchCount = stream.readByte() & 255) == 0) {
                    patchCount = stream.readShort();
                }
                int patch = 0;
                while (patch < patchCount) {
                    // Here the patches go straight into `baseData`, since only this one variant is
                    // built.
                    baseData[stream.readShort()] = stream.readByte();
                    ++patch;
                }
            }
            variantMask = (short)(0 | 1 << 8 + variant);
            // The image is built only if its slot is empty: slot `startIndex + variant`, or
            // `startIndex` when `storeByVariant` is false.
            if (storeByVariant && images[startIndex + variant] == null || !storeByVariant && images[startIndex] == null) {
                Image image = Image.createImage(baseData, 0, baseData.length);
                try {
                    Thread.sleep(50L);
                }
                catch (InterruptedException e) {
                }
                if (storeByVariant) {
                    images[startIndex + variant] = image;
                } else {
                    images[startIndex] = image;
                }
            }
            // Skips the remaining lists so the stream ends just past this record.
            while (++current < variantCount) {
                int skipCount;
                if ((skipCount = stream.readByte() & 255) == 0) {
                    skipCount = stream.readShort();
                }
                stream.skipBytes(skipCount * 3);
            }
        }
        // The low bits hold the variant count, and bits 8 and up mark decoded variants. Two
        // variants decoded together give 2 | 0x100 | 0x200 = 0x302.
        flags[startIndex] = variantCount;
        flags[startIndex] |= variantMask;
        if ((header & 4) != 0) {
            flags[startIndex] |= 0x80;
        }
    }
}
