import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GMIDlet extends MIDlet {

    public static GMIDlet instance;
    private static GameCanvas canvas;
    public static Display display;

    public static byte flags;

    static {
        flags = 5;
    }

    public GMIDlet() {
        instance = this;
        canvas = new GameCanvas();
        GameCanvas.version = getAppProperty("MIDlet-Version");
        canvas.display = Display.getDisplay(this);
        GameCanvas.phase = 0;
    }

    public final void startApp() throws MIDletStateChangeException {
        if (display == null || GameCanvas.phase == 1) {
            if (GameCanvas.phase == 0) {
                canvas.initGame();
                display = Display.getDisplay(this);
                display.setCurrent(canvas);
            } else if (GameCanvas.phase == 1) {
                canvas.resumeGame();
            }
        }
    }

    public final void pauseApp() {
        if (GameCanvas.phase == 2) {
            canvas.pauseGame();
        }
    }

    public final void destroyApp(boolean flag) {
        ResourceReleaser.release();
        System.gc();
        notifyDestroyed();
    }

    public static final void openUrl(String url) {
        try {
            instance.platformRequest(url);
        } catch (Exception e) {
        }
        instance.destroyApp(true);
    }

    /**
     * Reads a big-endian short count followed by that many modified-UTF-8 strings. A count of zero
     * gives an empty array; a negative count throws when the array is allocated.
     */
    public static final String[] readStringArray(DataInputStream reader) throws IOException {
        String[] strings = new String[reader.readShort()];
        for (int idx = 0; idx < strings.length; ++idx) {
            strings[idx] = reader.readUTF();
        }
        return strings;
    }

    // Reads a base image followed by per-frame byte patches and builds the frame images.
    public static final void readImageFrames(DataInputStream reader, Image[] images, byte[] frameData,
            int startFrame, int pickedFrame) throws IOException {
        int flags = reader.readByte();
        short baseLength = reader.readShort();
        boolean singleFrame = false;
        // Bit 2 of the header marks a multi-frame record. Without it there is exactly one frame,
        // and the caller's frame selection is forced to the "pick one" branch with no patches to
        // apply.
        if ((flags & 2) == 0) {
            singleFrame = true;
            pickedFrame = 0;
        }
        // A zero-length base image means the record holds nothing, so frameData is left untouched
        // and the caller's slot count stays as it was.
        if (baseLength == 0) {
            return;
        }
        byte[] baseImage = new byte[baseLength];
        reader.readFully(baseImage);
        short totalFrames = 1;
        if (!singleFrame) {
            totalFrames = reader.readShort();
        }
        // A negative pickedFrame builds every frame into consecutive slots starting at startFrame.
        // Otherwise only one frame is materialised into startFrame, and the rest of the record is
        // skipped.
        if (pickedFrame < 0) {
            int currentFrame = startFrame;
            byte[] frameBytes = new byte[baseLength];
            for (int j = 0; j < totalFrames; ++j) {
                // Each frame starts again from the unpatched base bytes, so patches are never
                // cumulative between frames.
                System.arraycopy(baseImage, 0, frameBytes, 0, baseImage.length);
                if (j > 0) {
                    // Frame 0 is the base image itself. Later frames carry a one-byte patch count
                    // (zero: the real count follows as a short) and (short offset, byte value) triples.
                    int chunkCount = unsignedByte(reader.readByte());
                    if (chunkCount == 0) {
                        chunkCount = reader.readShort();
                    }
                    for (int i = 0; i < chunkCount; ++i) {
                        int offset = reader.readShort();
                        byte value = reader.readByte();
                        frameBytes[offset] = value;
                    }
                }
                // Slots that are already filled are kept, but their patch bytes have still been
                // consumed, so the stream stays aligned.
                if (images[currentFrame] == null) {
                    images[currentFrame] = Image.createImage(frameBytes, 0, frameBytes.length);

                    try {
                        // The short pause after each decode gives the VM room between large image
                        // allocations; an interrupt only cuts the pause short.
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                    }
                }

                ++currentFrame;
            }
        } else {
            int frameIndex = 0;
            if (pickedFrame > 0) {
                // Frames before the wanted one are skipped as count*3 bytes. A count byte of zero
                // means the real count follows as a short. For example, pickedFrame 3 skips frames 1
                // and 2 and then patches frame 3.
                while (++frameIndex < pickedFrame) {
                    int count;
                    if ((count = unsignedByte(reader.readByte())) == 0) {
                        count = reader.readShort();
                    }

                    reader.skipBytes(count * 3);
                }

                int chunkCount;
                if ((chunkCount = unsignedByte(reader.readByte())) == 0) {
                    chunkCount = reader.readShort();
                }

                for (int i = 0; i < chunkCount; ++i) {
                    int offset = reader.readShort();
                    byte value = reader.readByte();
                    baseImage[offset] = value;
                }
            }

            if (images[startFrame] == null) {
                Image image = Image.createImage(baseImage, 0, baseImage.length);

                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                }

                images[startFrame] = image;
            }

            // The remaining patch blocks are skipped so the reader ends at the record's end, their
            // counts read as above.
            while (++frameIndex < totalFrames) {
                int skipCount = unsignedByte(reader.readByte());
                if (skipCount == 0) {
                    skipCount = reader.readShort();
                }
                reader.skipBytes(skipCount * 3);
            }
        }

        // Stores the frame count so callers can advance by it. Bit 4 of the header is carried in
        // the sign bit, so a count of 128 or more would collide with that flag.
        frameData[startFrame] = (byte) totalFrames;
        if ((flags & 4) != 0) {
            frameData[startFrame] = (byte) (frameData[startFrame] | -128);
        }

    }

    /**
     * Maps a signed byte to 0..255; for example, -1 becomes 255.
     */
    public static final int unsignedByte(byte value) {
        if (value < 0) {
            return value + 256;
        }
        return value;
    }
}
