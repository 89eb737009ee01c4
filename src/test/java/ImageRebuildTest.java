import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// PNG images rebuilt from the shipped banks, and the sprite bank loaded in steps
public class ImageRebuildTest {
    @BeforeClass
    public static void start() {
        GameDriver.start();
    }

    // Rebuilds the bank's images from record 'first' on into slots 1..; each has the size of its record
    private static void rebuild(String records, String palettes, String data, int first) throws Exception {
        DataInputStream in = new DataInputStream(ImageRebuildTest.class.getResourceAsStream(records));
        int count = in.readShort();
        int[][] sizes = new int[count][];
        for (int i = 0; i < count; i++) {
            sizes[i] = new int[] { in.readShort(), in.readShort() };
            in.skipBytes(7);
        }
        Image[] images = new Image[count - first + 1];
        GameCanvas.loadImages(images, new int[][] { { 1, count - first } }, new int[] { first }, records, palettes, data);
        assertNull(images[0]);
        for (int i = 1; i < images.length; i++) {
            assertEquals(records + " " + (first + i - 1), sizes[first + i - 1][0], images[i].getWidth());
            assertEquals(records + " " + (first + i - 1), sizes[first + i - 1][1], images[i].getHeight());
        }
    }

    @Test
    public void banksRebuildToImagesOfTheirSizes() throws Exception {
        rebuild("/i", "/p", "/d", 0);
        rebuild("/i", "/p", "/d", 40);
        rebuild("/ti", "/tp", "/td", 0);
    }

    private static int loaded(Image[] images) {
        int n = 0;
        for (Image image : images) {
            n += image == null ? 0 : 1;
        }
        return n;
    }

    @Test
    public void spriteBankLoadsInSteps() {
        AnimationData data = new AnimationData("a");
        for (int id = 0; id < data.bounds.length; id++) {
            data.createSprite(id, 0);
        }
        data.load();
        Image[] images = data.imageBank.images;
        data.setFrame(4);
        for (int call = 1, before = 0; call < 4; call++) {
            assertFalse("call " + call, data.updateBounds());
            assertTrue("call " + call + " loads a share", loaded(images) > before);
            before = loaded(images);
            assertEquals(0, data.bounds[0][2]);
        }
        assertTrue(data.updateBounds());
        for (int id = 0; id < data.bounds.length; id++) {
            if (data.imageIds[id].length == 0) {
                continue;
            }
            for (short[] part : data.imageIds[id]) {
                for (short image : part) {
                    assertNotNull("image " + image, images[image]);
                }
            }
            short[] b = data.bounds[id];
            int x = data.offsetX[id][0][0], y = data.offsetY[id][0][0];
            Image first = images[data.imageIds[id][0][0]];
            assertTrue("bounds of " + id, b[0] <= x && b[1] <= y && b[2] >= x + first.getWidth() && b[3] >= y + first.getHeight());
        }
        data.imageBank.release();
        assertEquals(0, loaded(images));
        assertTrue("nothing left to load", data.imageBank.loadImages());
        assertEquals(0, loaded(images));
    }
}
