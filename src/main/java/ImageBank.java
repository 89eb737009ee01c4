/*
 * Rebuilds images on demand from a record file, a chunk file and an offset file. The constructor
 * reads only the image count from the record file and sizes the per-image arrays to it.
 * requestImage marks ids, and each loadImages call decodes a share of the requested images that
 * are not yet loaded through GameCanvas.loadImages, then stores their sizes. Setting currentFrame
 * to N before the first call spreads the work over about N calls. release drops every image and
 * request so the bank can be filled again.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

// 图片库：按需从 记录/调色板/数据 三个文件重建 PNG 图片，分几步载入
public final class ImageBank {
    public Image[] images;
    public short[] widths;
    public short[] heights;
    public int currentFrame;            // 剩余的载入步数
    private boolean[] requested;
    private String recordFile;
    private String chunkFile;
    private String offsetFile;

    public ImageBank(String recordFile, String chunkFile, String offsetFile) {
        this.recordFile = recordFile;
        this.chunkFile = chunkFile;
        this.offsetFile = offsetFile;
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(recordFile));
            int count = dis.readShort();
            dis.close();
            images = new Image[count];
            widths = new short[count];
            heights = new short[count];
            requested = new boolean[count];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void requestImage(short id) {
        requested[id] = true;
    }

    // Loads this step's share of the requested images; true once all of them are loaded
    public final boolean loadImages() {
        int pending = 0;
        for (int i = 0; i < images.length; i++) {
            if (requested[i] && images[i] == null) {
                pending++;
            }
        }
        int share = pending;
        // Each call divides what is still pending over the steps left, rounding up. With 10
        // pending and currentFrame 4 the shares are 3, 3 and 2, then the fourth call, at
        // currentFrame 1, takes the last 2.
        if (currentFrame > 1) {
            share = (pending + currentFrame - 1) / currentFrame;
            currentFrame--;
        }
        try {
            for (int i = 0; i < images.length && share > 0; i++) {
                if (requested[i] && images[i] == null) {
                    // one range of consecutive pending images per call
                    int last = i;
                    // A range ends at the share, at the end of the array, or before the first id
                    // that is not requested or is already loaded.
                    while (last + 1 < images.length && last - i + 1 < share && requested[last + 1] && images[last + 1] == null) {
                        last++;
                    }
                    GameCanvas.loadImages(images, new int[][] { { i, last } }, new int[] { i }, recordFile, chunkFile, offsetFile);
                    for (int j = i; j <= last; j++) {
                        widths[j] = (short) images[j].getWidth();
                        heights[j] = (short) images[j].getHeight();
                    }
                    share -= last - i + 1;
                    pending -= last - i + 1;
                    // Setting i to last lets the loop's i++ resume just after the range.
                    i = last;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Images loaded before the failure stay loaded, and the next call recounts what is
            // pending and goes on from there.
            return false;
        }
        // Also true at once when nothing was requested.
        return pending == 0;
    }

    public final void release() {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
            requested[i] = false;
        }
    }
}
