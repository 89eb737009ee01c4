/*
 * Loads a table of sounds from a stream and plays them through the MIDP media API, keeping at most
 * one Player alive at a time in static state. loadSounds fills sounds with either tone triples or
 * byte buffers whose last byte indexes mimeTypes, and fills soundMap from game sound ids 0 to 2 to
 * those entries. playSound2 then either starts a Player for a buffer, looping ids 0 and 1 forever,
 * or plays a single tone with Manager.playTone. Nothing is played unless GameScreen.difficulty is
 * 1. One listener instance, built in the static initializer, is attached to every Player.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {

    /**
     * Stays null until loadSounds runs, and a -1 entry marks an id with no sound.
     */
    private static int[] soundMap = null;
    /**
     * Set in the constructor from prefixes of the platform string.
     */
    public static boolean isPhone1 = false, isPhone2 = false;
    /**
     * Each entry is either a byte[] buffer with a trailing MIME byte or a short[3] tone.
     */
    public static Object[] sounds;
    private static final String[] mimeTypes = new String[]{"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"};
    public static Player currentPlayer;
    /**
     * Holds the id given to playSound2 for the Player that started successfully, or -1.
     */
    public static volatile int currentSoundIndex;
    public static volatile boolean soundLoaded;
    public static int lastSoundId;
    /**
     * Building this instance runs the platform check once, when the class loads.
     */
    private static final SoundPlayer listener;

    static {
        byte[] levels = {33, 66, 100};
        currentSoundIndex = -1;
        soundLoaded = false;
        lastSoundId = -1;

        listener = new SoundPlayer();
    }

    public SoundPlayer() {
        try {
            String phonePlatform = System.getProperty("microedition.platform");
            // Without the platform property every flag keeps its default of false.
            if (phonePlatform == null) {
                return;
            }
            // Identify Sony Ericsson models
            boolean isPhone0 = phonePlatform.toUpperCase().startsWith("SONYERICSSONK770");
            isPhone0 = phonePlatform.toUpperCase().startsWith("SONYERICSSONK850I");
            isPhone1 = phonePlatform.toUpperCase().startsWith("SONYERICSSONW910I");
            isPhone2 = phonePlatform.toUpperCase().startsWith("SONYERICSSONZ750I");
            if (isPhone1 || isPhone2) {
                byte[] levels = {55, 75, 99};
            }

            if (phonePlatform.toUpperCase().startsWith("NOKIA6288")) {
                byte[] levels = {5, 55, 100};
            }
        } catch (Exception ex) {
        }

    }

    private static final void setLoop(Player player, int soundIndex) throws Exception {
        int numLoop = 1;
        // The id is passed here, so ids 0 and 1 loop without end (a loop count of -1) and the
        // others play once.
        if (soundIndex <= 1) {
            numLoop = -1; // Infinite loop
        }

        new StringBuffer().append("handleLoop() : ").append(numLoop).toString();
        player.setLoopCount(numLoop);
    }

    public static final void stopAll() {

        stopCurrent();
    }

    private static final void stopCurrent() {

        // Stop, deallocate and close are each tried on their own, so one failure does not skip the
        // rest. The index is reset even when no Player exists.
        if (currentPlayer != null) {

            try {
                currentPlayer.stop();
            } catch (Exception ex) {
                new StringBuffer().append("stop EXC: ").append(ex.toString()).toString();
            }

            try {
                currentPlayer.deallocate();
            } catch (Exception ex) {
                new StringBuffer().append("deallocate EXC: ").append(ex.toString()).toString();
            }

            try {
                currentPlayer.close();
            } catch (Exception ex) {
                new StringBuffer().append("close EXC: ").append(ex.toString()).toString();
            }

            currentPlayer = null;

        }

        currentSoundIndex = -1;
    }

    public static final void playSound2(int id) {

        // An unloaded map, an out-of-range id or an unmapped id is ignored.
        if (soundMap == null || id < 0 || id >= soundMap.length || soundMap[id] < 0) {
            new StringBuffer().append("Unknown snd id: ").append(id).append(", returning").toString();
            return;
        }
        // The id is recorded even when the difficulty check below then mutes it.
        lastSoundId = id;
        if (GameScreen.difficulty != 1) {
            return;
        }

        new StringBuffer().append("-- playSound(").append(id).append(") --").toString();

        // True for ids above 1, which are the non-looping sounds.
        boolean midi = id > 1;
        new StringBuffer().append("isSfx : ").append(midi).toString();

        int soundIndex = soundMap[id];
        new StringBuffer().append("Sound ID ").append(id).append(" maps to #").append(soundIndex).toString();

        try {

            if (currentSoundIndex >= 0) {

                // While a Player is running: the same id keeps it, an id above 1 is dropped, and
                // id 0 or 1 replaces it. For example, id 2 during looping id 0 is ignored, but id
                // 1 during id 2 stops id 2.
                if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
                    if (id == currentSoundIndex) {
                        return;
                    } else if (midi) {

                        return;

                    } else {
                        stopCurrent();
                    }

                }
                currentSoundIndex = -1;
            }

            if (currentPlayer != null) {
                // Stop current playing sound
                stopCurrent();

            }

            // The stored type decides between a full Player and a one-off tone.
            if (sounds[soundIndex] instanceof byte[]) {

                // Load new sound
                currentPlayer = loadSound2(soundIndex);
                if (currentPlayer != null) {
                    setLoop(currentPlayer, id);
                }
                if (startPlayer(currentPlayer)) {
                    currentSoundIndex = id;
                    new StringBuffer().append("lpSndIdx: ").append(currentSoundIndex).toString();
                } else {
                    currentSoundIndex = -1;
                    currentPlayer.removePlayerListener(listener);
                    currentPlayer = null;
                }

            } else {
                // The triple gives note, duration and volume for Manager.playTone, which leaves
                // currentPlayer untouched.
                short[] data = (short[]) sounds[soundIndex];
                try {
                    Manager.playTone(data[0], data[1], data[2]);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } catch (Exception ex) {
            lastSoundId = id;
            new StringBuffer().append("playSndEXC!!!: ").append(ex.toString()).toString();
        }
    }

    /**
     * Adds the listener, prefetches and starts the Player, and returns true. On any failure it
     * removes the listener, closes the Player and returns false.
     */
    private static boolean startPlayer(Player player) {

        // Play
        if (player != null) {
            try {
                player.addPlayerListener(listener);
                new StringBuffer().append("STATE: ").append(player.getState()).toString();

                player.prefetch();
                player.start();
                return true;
            } catch (Exception ex) {
                new StringBuffer().append("startsndEXC1: ").append(ex.toString()).toString();
            }
        }
        if (player != null) {
            try {
                player.removePlayerListener(listener);
            } catch (Exception ex) {
                new StringBuffer().append("startsndEXC2: ").append(ex.toString()).toString();
            }
            try {
                player.close();
            } catch (Exception ex2) {
                new StringBuffer().append("startsndEXC3: ").append(ex2.toString()).toString();
            }
        }
        return false;
    }

    private static final Player loadSound2(int index) {

        new StringBuffer().append("loadSound(#").append(index).append(")").toString();
        byte[] buff = (byte[]) sounds[index];
        Player result = createPlayer(buff);
        return result;
    }

    private static final Player createPlayer(byte[] buff) {

        Player result = null;

        // Create player
        InputStream is = new ByteArrayInputStream(buff, 0, buff.length - 1);
        try {
            result = Manager.createPlayer(is, "audio/" + mimeTypes[buff[buff.length - 1]]);
            // The Player is realized here, and startPlayer prefetches and starts it later.
            result.realize();
            result.addPlayerListener(listener);
        } catch (Exception ex) {
            new StringBuffer().append("realize EXC: ").append(ex.toString()).toString();
            ex.printStackTrace();
            try {
                result.close();
            } catch (Exception closeEx) {
            }
            result = null;
        } finally {
            try {
                is.close();
            } catch (IOException closeEx1) {
            }
        }

        return result;
    }

    /**
     * Each entry is a type byte, its payload, a short count of ids, that many id bytes, and a
     * trailing short read to keep the stream aligned.
     */
    public static final void loadSounds(DataInputStream dis) throws IOException {
        Object soundObj = null;
        byte[] buff;
        short[] toneSeq;
        int devId;
        int probPassed;
        byte type;

        int COUNT = dis.readShort();
        new StringBuffer().append("- reading ").append(COUNT).append(" sounds -").toString();

        sounds = new Object[COUNT];

        // Only three game sound ids can be mapped.
        soundMap = new int[0x3];
        for (int i = 0; i < soundMap.length; ++i) {
            soundMap[i] = -1;
        }

        for (int i = 0; i < COUNT; ++i) {
            // An exception inside an entry is swallowed, and the loop goes on to the next entry.
            try {

                switch (type = dis.readByte()) {
                    case 0x5: // Tone
                        toneSeq = new short[3];
                        toneSeq[0] = dis.readByte(); // Note
                        toneSeq[1] = dis.readShort(); // Duration
                        toneSeq[2] = dis.readByte(); // Volume
                        soundObj = toneSeq;
                        break;

                    case 0x4: // Byte array

                        // Read buffer using specified length
                        short soundLen = dis.readShort();
                        int len = soundLen;
                        // One extra byte holds the MIME index; for example, a length of 100 reads
                        // 101 bytes.
                        ++len; // MIME type
                        buff = new byte[len];
                        dis.readFully(buff);
                        soundObj = buff;
                        break;

                    default:
                        // Invalid type
                        return;

                }
                probPassed = dis.readShort(); // Number of sound IDs mapped to this sound
                // The entry is stored only after its id count has been read.
                sounds[i] = soundObj;

                for (int j = probPassed; j > 0; --j) {
                    type = dis.readByte(); // Sound ID
                    new StringBuffer().append("Sound ID:").append(type).append(" maps to sound #").append(i).toString();
                    soundMap[type] = i;
                }

                devId = dis.readShort();

            } catch (Exception ex) {
            }
        }
    }

    /**
     * Called by every Player that carries this listener; it changes no state.
     */
    public final void playerUpdate(Player player, String event, Object data) {

        new StringBuffer().append("-- PLUPD: ").append(event).append(" at ").append(System.currentTimeMillis()).toString();
    }
}
