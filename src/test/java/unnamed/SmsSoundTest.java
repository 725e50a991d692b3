/*
 * Checks that an in-memory mobilet can send an SMS through native 607 and play a stored sound
 * through the sound natives. Each test assembles bytecode with MobiletAssembler, caches it under a
 * name and starts MainMidlet with that name as StartApp. It then reads the mobilet's globals
 * through its interpreter and always stops the midlet in a finally block. The SMS test routes sent
 * messages to a temporary file named by the sms.out system property, which it clears afterwards.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.MobiletAssembler.*;

import com.weltalin.mitr.j2me.midlet.MainMidlet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A mobilet sends SMS through the WMA stand-in and plays a sound through MMAPI. */
class SmsSoundTest {
    @TempDir
    Path folder;

    private static MainMidlet start(String app) throws Exception {
        return Midp.startMidlet("StartApp", app, "HoldScreen", "holdscreen", "ServerURL", "http://127.0.0.1:9");
    }

    /** Native 607 sends on its own thread: the address with its port and the text cut to 140 arrive; a failed send leaves the engine running. */
    @Test
    void sendsSmsAndSurvivesAFailedSend() throws Throwable {
        Path out = folder.resolve("sms.txt");
        System.setProperty("sms.out", out.toString());
        // 150 characters, so the 140 kept are the 130 x's plus "0123456789".
        String text = "x".repeat(130) + "0123456789ABCDEFGHIJ";
        MobiletAssembler a = new MobiletAssembler();
        Ref failed = a.intGlobal(), sent = a.intGlobal();
        Fn f = a.fn(EXECUTE).args(3);
        ServerJobsTest.showText(a, f, "Texting");
        // A send with a null address and port -1; the test still expects 0 stored and no line
        // written for it.
        f.nat(607, INT, local(2), NULL, a.num(-1), a.str("lost")).store(failed);
        f.nat(607, INT, local(2), a.str("+15550100"), a.num(5000), a.str(text)).store(sent).ret();
        ServerJobsTest.cache("texter", a.build());
        MainMidlet midlet = start("texter");
        try {
            MobiletManager engine = Midp.engine();
            // The sends run on their own thread, so the test polls for the file rather than
            // reading it at once.
            assertTrue(Midp.await(() -> Files.exists(out), 5000));
            // Gives any further write time to land before the line count is checked.
            Thread.sleep(300);
            List<String> lines = Files.readAllLines(out);
            assertEquals(1, lines.size());
            assertTrue(lines.get(0).endsWith("\tsms://+15550100:5000\t" + text.substring(0, 140)), lines.get(0));
            Interpreter in = MobiletAssembler.interpreter(engine.mobiletsByName.get("texter"));
            assertEquals(0, a.get(in, failed));
            assertEquals(0, a.get(in, sent));
            // The failed send must not put the engine into its crashing state or replace the shown
            // mobilet.
            assertFalse(engine.crashing);
            assertSame(engine.mobiletsByName.get("texter"), engine.shownMobilet);
        } finally {
            Midp.stop(midlet);
            System.clearProperty("sms.out");
        }
    }

    static byte[] wav() throws Exception {
        byte[] pcm = new byte[800];
        // A square wave of 8 samples at +40 then 8 at -40: a period of 16 samples, 500 Hz at 8000
        // Hz, lasting 0.1 s over 800 samples.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (i % 16 < 8 ? 40 : -40);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One byte per mono 8-bit frame, so the frame count equals the byte count.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 8, 1, true, false),
                pcm.length), AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    /** Natives 52, 592-595, 597, 598: a sound kept in the record store is played once at the volume set. */
    @Test
    void playsStoredSound() throws Throwable {
        MobiletAssembler a = new MobiletAssembler();
        Ref player = a.objGlobal(), volume = a.intGlobal();
        Fn f = a.fn(EXECUTE).args(3);
        Ref res = f.local();
        f.nat(52, OBJ, local(2), a.str("beep")).store(res);
        f.nat(592, OBJ, res, a.str("audio/x-wav")).store(player);
        f.nat(593, NONE, player, a.num(1)).nat(598, NONE, player, a.num(40));
        f.nat(594, NONE, player).nat(595, NONE, player).nat(597, INT, player).store(volume).ret();
        ServerJobsTest.cache("sounder", a.build());
        byte[] beep = wav();
        RecordStoreManager rs = new RecordStoreManager();
        rs.addRecordRange("sounder", "beep", beep, 0, beep.length);
        // Flushed so the record store the midlet opens sees the sound.
        rs.flushAll();
        MainMidlet midlet = start("sounder");
        try {
            MobiletManager engine = Midp.engine();
            Interpreter in = MobiletAssembler.interpreter(engine.mobiletsByName.get("sounder"));
            SoundPlayer sound = (SoundPlayer) a.get(in, player);
            assertNotNull(sound.player);
            // Native 597 reads back the 40 that native 598 set.
            assertEquals(40, a.get(in, volume));
            assertTrue(Midp.await(() -> sound.playCount == 1, 5000), "the sound played to its end");
            assertFalse(engine.crashing);
        } finally {
            Midp.stop(midlet);
        }
    }
}
