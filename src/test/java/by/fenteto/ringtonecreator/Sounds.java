package by.fenteto.ringtonecreator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** Sound files for the tests, built byte by byte; the gain of each frame follows its index. */
public final class Sounds {
    /** MPEG 1 layer III, 128 kbit/s, 44100 Hz, mono: 417 bytes and 1152 samples a frame. */
    public static final double MP3_FRAME_SECONDS = 1152 / 44100.0;

    /** Frames whose global gain is 100 + (index % 50) in both granules. */
    public static File mp3(File file, double seconds) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, 5, 1, 2, 3, 4, 5 });
        for (int i = 0; i < seconds / MP3_FRAME_SECONDS; i++) {
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xff; frame[1] = (byte) 0xfb; frame[2] = (byte) 0x90; frame[3] = (byte) 0xc0;
            for (int granule : new int[] { 18, 77 }) {
                setBits(frame, 32 + granule, 12, 100);
                setBits(frame, 32 + granule + 21, 8, 100 + i % 50);
            }
            out.write(frame);
        }
        return write(file, out.toByteArray());
    }

    /** 16-bit mono PCM at 8000 Hz whose loudness rises and falls each second. */
    public static File wav(File file, double seconds) throws IOException {
        int samples = (int) (seconds * 8000);
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16);
        b.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (Math.sin(i * 0.3) * (i % 8000) * 4));
        }
        return write(file, b.array());
    }

    /** A 3GP recording: ftyp, then mdat with AMR-NB frames, every fifth one silence (SID). */
    public static File threeGp(File file, double seconds) throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (int i = 0; i < seconds * 50; i++) {
            byte[] frame = new byte[i % 5 == 4 ? 6 : 32];
            frame[0] = (byte) (i % 5 == 4 ? 0x44 : 0x3c);
            frames.write(frame);
        }
        ByteBuffer b = ByteBuffer.allocate(24 + 8 + frames.size());
        b.putInt(24).put("ftyp3gp4".getBytes()).putInt(0).put("isom3gp4".getBytes());
        b.putInt(8 + frames.size()).put("mdat".getBytes()).put(frames.toByteArray());
        return write(file, b.array());
    }

    private static void setBits(byte[] data, int bit, int count, int value) {
        for (int i = 0; i < count; i++) {
            int b = (value >> (count - 1 - i)) & 1;
            int at = bit + i;
            data[at / 8] |= (byte) (b << (7 - at % 8));
        }
    }

    private static File write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }
}
