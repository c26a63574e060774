/*
 * Checks that VoiceDistinguish returns the stub's transcript for a valid wav file. It also checks
 * that an empty path, a missing file and a wrong secret key give null, and that only calls with a
 * readable file reach AsrStub.
 */
package com.hn.asr.qcloud.voice;

import com.hn.TestSupport;
import com.hn.stubs.AsrStub;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Speech recognition of a wav file against the ASR stand-in. */
class VoiceDistinguishTest {

    @Test
    void sendVoice(@TempDir Path dir) throws Exception {
        AsrStub stub = AsrStub.start();
        File wav = dir.resolve("a.wav").toFile();
        AudioFormat format = new AudioFormat(16000, 16, 1, true, false);
        // 48000 zero bytes of 16-bit mono audio are 2 bytes per frame, so 24000 frames at 16000 Hz
        // make the 1.5 seconds in the expected answer.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[48000]), format, 24000),
                AudioFileFormat.Type.WAVE, wav);
        TestSupport.settings("asr.qcloud.secretId", AsrStub.SECRET_ID, "asr.qcloud.secretKey", AsrStub.SECRET_KEY);
        VoiceDistinguish voice = new VoiceDistinguish();

        assertEquals("1.5 seconds at 16000 Hz", voice.sendVoice(wav.getPath()));
        assertNull(voice.sendVoice(""));
        assertNull(voice.sendVoice(dir.resolve("none.wav").toString()));
        // A single answer shows that the empty and missing paths never reached the stub.
        assertEquals(1, stub.answers.size());

        // The same instance is reused after the key changes, so the test expects the settings to
        // be read on each call.
        TestSupport.settings("asr.qcloud.secretKey", "wrong");
        assertNull(voice.sendVoice(wav.getPath()));
        assertEquals("AuthFailure.SignatureFailure", stub.answers.get(1));
    }
}
