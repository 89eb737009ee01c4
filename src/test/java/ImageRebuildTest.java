/*
 * Rebuilds images through GameCanvas.loadImages from three shipped banks and from small banks the
 * test writes itself, and checks that each slot gets the width and height its record gives. A bank
 * is three resources: records with one header per image, palettes, and data holding the deflated
 * pixel chunks behind their offsets. The last test loads sprite bank a through AnimationData over
 * repeated updateBounds calls, then checks bounds, spans and release.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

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
        // Each record is 11 bytes, as bank writes them: width and height (2 + 2) are read, then
        // the byte, the CRC and the palette (1 + 4 + 2) are skipped.
        int count = in.readShort();
        int[][] sizes = new int[count][];
        for (int i = 0; i < count; i++) {
            sizes[i] = new int[] { in.readShort(), in.readShort() };
            in.skipBytes(7);
        }
        Image[] images = new Image[count - first + 1];
        // The group {1, count - first} fills slots 1 to count - first inclusive from record first
        // on: first = 40 puts record 40 in slot 1 and record count - 1 in the last slot, and slot
        // 0 stays empty.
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

    private static int crc(String type, byte[] data) {
        // A PNG chunk's CRC covers its type and then its data; the int cast keeps its 32 bits.
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        return (int) crc.getValue();
    }

    // Writes the resource /name beside the test classes
    private static void resource(String name, ByteArrayOutputStream data) throws Exception {
        // The directory of the class file is on the class path, so getResourceAsStream("/" + name)
        // finds the written file.
        File file = new File(new File(ImageRebuildTest.class.getResource("/ImageRebuildTest.class").toURI()).getParentFile(), name);
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            data.writeTo(out);
        }
    }

    // A bank as the loader reads it (/name.i, /name.p, /name.d) of 8-bit images {width, height, palette}, with one-colour palettes
    private static void bank(String name, int[][] images, int palettes) throws Exception {
        ByteArrayOutputStream records = new ByteArrayOutputStream(), colours = new ByteArrayOutputStream(), idat = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(records), p = new DataOutputStream(colours), d = new DataOutputStream(data);
        DataOutputStream x = new DataOutputStream(idat);
        r.writeShort(images.length);
        // The data resource starts with count + 1 offsets: each image's start in the chunk stream,
        // then the stream's end.
        d.writeShort(images.length + 1);
        for (int[] image : images) {
            // IHDR body: width, height, bit depth 8, colour type 3 (indexed) and three zero bytes
            // left from the zero-filled buffer.
            byte[] ihdr = ByteBuffer.allocate(13).putInt(image[0]).putInt(image[1]).put((byte) 8).put((byte) 3).array();
            r.writeShort(image[0]);
            r.writeShort(image[1]);
            r.writeByte(8);
            r.writeInt(crc("IHDR", ihdr));
            r.writeShort(image[2]);
            // The offset is taken before the deflated bytes and their CRC, so each image's range
            // holds both.
            d.writeInt(idat.size());
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                // One filter byte per row plus one index per pixel, all zero: a 3 x 4 image
                // deflates 16 zero bytes.
                z.write(new byte[(image[0] + 1) * image[1]]);
            }
            x.write(pixels.toByteArray());
            x.writeInt(crc("IDAT", pixels.toByteArray()));
        }
        d.writeInt(idat.size());
        idat.writeTo(d);
        p.writeShort(palettes);
        for (int i = 0; i < palettes; i++) {
            byte[] plte = { (byte) i, 0, 0 };
            // Each palette: length 7 (three colour bytes plus the CRC), one colour whose first
            // byte is the palette number, its CRC and a zero short.
            p.writeShort(plte.length + 4);
            p.write(plte);
            p.writeInt(crc("PLTE", plte));
            p.writeShort(0);
        }
        resource(name + ".i", records);
        resource(name + ".p", colours);
        resource(name + ".d", data);
    }

    // Sizes and a palette number whose low bytes read negative, and two groups of images with one left out between
    @Test
    public void largeSizesHighPaletteAndGroupsWithAGap() throws Exception {
        int[][] sizes = { { 130, 129, 128 }, { 3, 4, 0 }, { 5, 6, 1 }, { 7, 200, 2 } };
        bank("large", sizes, 129);
        Image[] images = new Image[4];
        // Groups {0, 0} and {2, 3} start at records 0 and 2, so slot 1 is never filled.
        GameCanvas.loadImages(images, new int[][] { { 0, 0 }, { 2, 3 } }, new int[] { 0, 2 }, "/large.i", "/large.p", "/large.d");
        assertNull(images[1]);
        for (int i : new int[] { 0, 2, 3 }) {
            assertEquals(sizes[i][0], images[i].getWidth());
            assertEquals(sizes[i][1], images[i].getHeight());
        }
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
        // After setFrame(4) the bank loads over four updateBounds calls: the first three return
        // false, each adds images, and bounds[0][2] stays 0 through them.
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
            // The bounds must enclose the first image of the first part at its offset.
            int x = data.offsetX[id][0][0], y = data.offsetY[id][0][0];
            Image first = images[data.imageIds[id][0][0]];
            if (data.imageIds[id][0].length == 1) {
                assertEquals("span of " + id, first.getHeight(), data.createSprite(id, 0).getSpanHeight(0));
            }
            assertTrue("bounds of " + id, b[0] <= x && b[1] <= y && b[2] >= x + first.getWidth() && b[3] >= y + first.getHeight());
        }
        // release empties the shared images array, and loadImages afterwards loads nothing back.
        data.imageBank.release();
        assertEquals(0, loaded(images));
        assertTrue("nothing left to load", data.imageBank.loadImages());
        assertEquals(0, loaded(images));
    }
}
