/*
 * Checks CheapSoundFile.create, which picks a reader for a path, on MP3, WAV and 3GP/AMR files
 * built by Sounds. It covers the frame count, sample rate and per-frame gains each reader derives,
 * and seekable offsets. It also covers writeFile copying a range of frames into a file that reads
 * back as the same format. Files whose bytes don't match their extension must fail with
 * IOException, and the progress listener can cut a read short.
 */
package by.fenteto.ringtonecreator.soundfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import by.fenteto.ringtonecreator.Sounds;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The readers and writers of each format. */
public class CheapSoundFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File file(String name) {
        return new File(folder.getRoot(), name);
    }

    @Test
    public void mp3FramesFollowTheirHeadersAfterTheTagAndCopyWhole() throws Exception {
        File in = Sounds.mp3(file("in.mp3"), 3);
        CheapSoundFile mp3 = CheapSoundFile.create(in.getPath(), null);
        // 115 frames of 1152 samples at 44100 Hz; the expected gains rise from 100 at frame 0 to
        // 149 at frame 49 and start again at 100 at frame 50.
        assertEquals(115, mp3.getNumFrames());
        assertEquals(44100, mp3.getSampleRate());
        assertEquals(1152, mp3.getSamplesPerFrame());
        assertEquals(100, mp3.getFrameGains()[0]);
        assertEquals(149, mp3.getFrameGains()[49]);
        assertEquals(100, mp3.getFrameGains()[50]);
        // The ID3 tag takes 15 bytes, each frame 417.
        assertEquals(15 + 10 * 417, mp3.getSeekableFrameOffset(10));
        // Frames run from 0 to 114, so frame 115 has no offset.
        assertEquals(-1, mp3.getSeekableFrameOffset(115));

        // Writes frames 10 to 14: the output must be exactly input bytes 4185 to 6270, 2085 bytes
        // with no tag of its own, and still parse as 5 frames.
        mp3.writeFile(file("out.mp3"), 10, 5);
        byte[] data = Files.readAllBytes(in.toPath());
        assertArrayEquals(Arrays.copyOfRange(data, 15 + 10 * 417, 15 + 15 * 417),
                Files.readAllBytes(file("out.mp3").toPath()));
        assertEquals(5, CheapSoundFile.create(file("out.mp3").getPath(), null).getNumFrames());
    }

    @Test
    public void wavFramesAreFixedRunsOfSamplesAndWriteAValidHeader() throws Exception {
        CheapSoundFile wav = CheapSoundFile.create(Sounds.wav(file("in.wav"), 2).getPath(), null);
        // 16 frames: 16000 samples at 1024 per frame make 15 full frames and a last one of 640.
        assertEquals(16, wav.getNumFrames());
        assertEquals(8000, wav.getSampleRate());
        assertTrue(wav.getFrameGains()[7] > wav.getFrameGains()[0]);
        // WAV frames have no seekable byte offset, so this reports -1.
        assertEquals(-1, wav.getSeekableFrameOffset(3));

        // Asks for ten frames from frame 14 though only 16 exist; the count is cut short rather
        // than failing.
        wav.writeFile(file("out.wav"), 14, 10);
        // Only the two frames that exist, the last one short: 1024 + 640 samples.
        assertEquals(44 + (1024 + 640) * 2, file("out.wav").length());
        CheapSoundFile out = CheapSoundFile.create(file("out.wav").getPath(), null);
        assertEquals(2, out.getNumFrames());
        assertEquals(8000, out.getSampleRate());
    }

    @Test
    public void amrFramesGetTheirGainFromTheirKindAndWriteAsBareAmr() throws Exception {
        CheapSoundFile amr = CheapSoundFile.create(Sounds.threeGp(file("in.3gp"), 1).getPath(), null);
        // 50 frames of 160 samples at 8000 Hz.
        assertEquals(50, amr.getNumFrames());
        assertEquals(8000, amr.getSampleRate());
        assertEquals(160, amr.getSamplesPerFrame());
        // Gain comes from the frame's kind: frame 3 is expected at 64 and frame 4 at 0.
        assertEquals(64, amr.getFrameGains()[3]);
        assertEquals(0, amr.getFrameGains()[4]);

        amr.writeFile(file("out.3gp"), 3, 2);
        byte[] out = Files.readAllBytes(file("out.3gp").toPath());
        assertEquals("#!AMR\n", new String(out, 0, 6));
        // Six header bytes, then frame 3 of 32 bytes and frame 4 of 6 bytes, with no 3GP container
        // around them.
        assertEquals(6 + 32 + 6, out.length);
        // Though named .3gp, the bare AMR output is read back with the same gains.
        assertArrayEquals(new int[] { 64, 0 }, CheapSoundFile.create(file("out.3gp").getPath(), null).getFrameGains());
    }

    @Test
    public void filesThatAreNotWhatTheirExtensionSaysAreRefused() throws Exception {
        for (String name : new String[] { "text.mp3", "text.wav", "text.3gp" }) {
            // The text starts with RIFF, so the WAV reader must check more than the first four
            // bytes.
            Files.write(file(name).toPath(), "RIFF but not a sound at all".getBytes());
            try {
                CheapSoundFile.create(file(name).getPath(), null);
                fail(name);
            } catch (IOException expected) {
                // refused
            }
        }
    }

    @Test
    public void aListenerThatSaysStopEndsTheRead() throws Exception {
        File in = Sounds.mp3(file("in.mp3"), 3);
        int[] calls = { 0 };
        // The listener returns true for its first ten calls and false on the eleventh; exactly ten
        // frames are expected, so the read stops there.
        CheapSoundFile mp3 = CheapSoundFile.create(in.getPath(), fraction -> ++calls[0] <= 10);
        assertEquals(10, mp3.getNumFrames());
    }
}
