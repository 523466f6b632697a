/*
 * Checks the audio recorder against a scripted microphone. Robolectric's ShadowAudioRecord source
 * provider fills each read with the PCM samples in turn. The recorder's callbacks collect encoded
 * frames with their codec types into out and types, and captured frames into cap. start sets one
 * play parameter per codec type and then starts recording, and onPeriodicNotification with the
 * captured device processes one read. Tests cover frame sizes, RTP packets, stereo splitting,
 * refused codecs, and the calls that the record state refuses or changes.
 */
package com.hikvision.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AudioEffect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioRecoderTest {
    /** 输入样本及其G.711编码(A律/u律) */
    private static final short[] PCM = {0, 1000, -1000, 32767, -32768, -1, 8, 300};
    private static final int[] ALAW = {0xD5, 0xFA, 0x7A, 0xAA, 0x2A, 0x55, 0xD5, 0xC7};
    private static final int[] ULAW = {0xFF, 0xCE, 0x4E, 0x80, 0x00, 0x7E, 0xFE, 0xE4};

    private final AudioRecoder rec = new AudioRecoder(new AudioCodec());
    /**
     * Payloads of the record callback in the order given; types holds the codec type of each one
     * at the same index.
     */
    private final List<byte[]> out = new ArrayList<>();
    private final List<Integer> types = new ArrayList<>();
    private final List<byte[]> cap = new ArrayList<>();
    private AudioRecord device;

    @Before
    public void setUp() {
        // 设备音源: 单声道逐样本取PCM, 立体声时右声道为其相反数
        ShadowAudioRecord.setSourceProvider(r -> {
            // Kept so tests can call onPeriodicNotification with it and read its audio source.
            device = r;
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
                    int ch = r.getChannelCount();
                    for (int i = 0; i < size / 2; i++) {
                        int s = PCM[i / ch % PCM.length];
                        // The right channel gets -s - 1, which is ~s, so each of its bytes is the
                        // complement of the left's; for 1000 it is -1001.
                        s = i % ch == 1 ? -s - 1 : s;
                        // Little-endian 16-bit samples.
                        b[off + 2 * i] = (byte) s;
                        b[off + 2 * i + 1] = (byte) (s >> 8);
                    }
                    return size;
                }
            };
        });
        rec.setAudioDataCallBack((AudioEngineCallBack.RecordDataCallBack) (t, d, len) -> {
            types.add(t);
            out.add(Arrays.copyOf(d, len));
        });
        rec.setAudioDataCallBack((AudioEngineCallBack.CaptureDataCallBack) (d, len) -> cap.add(Arrays.copyOf(d, len)));
        rec.setAudioDataCallBack((AudioEngineCallBack.CaptureDataCallBackEx) (d, len) -> cap.add(Arrays.copyOf(d, len)));
    }

    /**
     * Each codec type set adds one output per frame, in the order set: start(1, 0, 1) yields type
     * 0, then type 1.
     */
    private int start(int channels, int... codecs) {
        for (int c : codecs) {
            AudioCodecParam p = new AudioCodecParam();
            p.nSampleRate = 8000;
            p.nChannel = channels;
            p.nCodecType = c;
            rec.setAudioPlayParam(p);
        }
        return rec.startRecord(0);
    }

    /**
     * Repeats the table the way the source repeats PCM, so n encoded samples line up with it.
     */
    private static byte[] g711(int[] table, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) table[i % table.length];
        }
        return b;
    }

    @Test
    public void encodesMonoFramesAndMuxesRtp() {
        assertEquals(0, start(1, 0, 1));
        rec.onPeriodicNotification(device);
        assertEquals(Arrays.asList(0, 1), types);
        // The type 0 output is the captured PCM itself: 256 bytes are 128 two-byte samples, which
        // encode to the 128 G.711 bytes checked below.
        assertArrayEquals(cap.get(0), out.get(0));
        assertEquals(256, out.get(0).length);
        assertArrayEquals(g711(ALAW, 128), out.get(1));

        assertEquals(0, rec.stopRecord());
        out.clear();
        rec.setRTPType(true);
        assertEquals(0, start(1, 2));
        rec.onPeriodicNotification(device);
        rec.onPeriodicNotification(device);
        assertEquals(2, out.size());
        for (int i = 0; i < 2; i++) {
            byte[] pkt = out.get(i);
            assertEquals(12 + 128, pkt.length);
            // RTP version 2 with no padding, extension or CSRCs; the next byte holds marker 0 and
            // payload type 0.
            assertEquals(0x80, pkt[0] & 0xFF);
            assertEquals(0, pkt[1]);
            assertArrayEquals(g711(ULAW, 128), Arrays.copyOfRange(pkt, 12, pkt.length));
        }
        ByteBuffer p0 = ByteBuffer.wrap(out.get(0));
        ByteBuffer p1 = ByteBuffer.wrap(out.get(1));
        // Sequence numbers rise by one, masked for wrap-around, and timestamps rise by 128, the
        // number of samples in each packet.
        assertEquals(1, (p1.getShort(2) - p0.getShort(2)) & 0xFFFF);
        assertEquals(128, p1.getInt(4) - p0.getInt(4));
        assertEquals(0, rec.closeRecord());
    }

    @Test
    public void stereoSplitsChannelsAndEncodesNear() {
        assertEquals(0, start(2, 1));
        rec.onPeriodicNotification(device);
        assertEquals(2, cap.size());
        // 320 bytes per channel are 160 samples; the single A-law output matches the left
        // channel's pattern.
        assertEquals(320, cap.get(0).length);
        for (int i = 0; i < 320; i++) {
            assertEquals(~cap.get(0)[i], cap.get(1)[i]);
        }
        assertEquals(Arrays.asList(1), types);
        assertArrayEquals(g711(ALAW, 160), out.get(0));
    }

    @Test
    public void refusedEncoderFailsStartAndReleasesTheRecorder() throws ReflectiveOperationException {
        assertEquals(AudioCodec.ERR_TYPE, start(1, 3));
        Field recorder = AudioRecoder.class.getDeclaredField("mAudioRecorder");
        recorder.setAccessible(true);
        // The failed start leaves no recorder behind.
        assertNull(recorder.get(rec));
    }

    @Test
    public void microPhoneIsSetOnlyWhenReleased() {
        // Source 7 is refused while the recorder is released; 2 is accepted.
        assertEquals(-2147483645, rec.setMicroPhone(7));
        assertEquals(0, rec.setMicroPhone(2));
        rec.setAECType(1);
        assertEquals(0, start(1, 1));
        // After start, the device reports CAMCORDER as its source. During recording, setMicroPhone
        // fails with the same code a second start gets.
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, device.getAudioSource());
        assertEquals(-2147483634, rec.setMicroPhone(1));
    }

    @Test
    public void startTwiceAndStopBeforeStartAreRefused() {
        assertEquals(-2147483634, rec.stopRecord());
        assertEquals(0, start(1, 0));
        assertEquals(-2147483634, rec.startRecord(0));
    }

    @Test
    public void aecTypeFollowsRecordState() {
        // -1 while released; 1 when recording starts with no AEC effect registered, and 0 once the
        // shadow lists one.
        assertEquals(-1, rec.getAECType());
        assertEquals(0, start(1, 0));
        assertEquals(1, rec.getAECType());
        rec.closeRecord();
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AEC.toString(),
                "bb392ec0-8d4d-11e0-a896-0002a5d5c51b", AudioEffect.EFFECT_INSERT, "AEC", "test"));
        assertEquals(0, start(1, 0));
        assertEquals(0, rec.getAECType());
        rec.closeRecord();
        assertEquals(-1, rec.getAECType());
    }

    @Test
    public void stereo2monoRejectsBadInput() {
        byte[] l = new byte[4];
        byte[] r = new byte[4];
        // A null source gives 0, and so does passing 8 where the call above passes 16 as its last
        // argument.
        assertEquals(0, rec.stereo2mono(null, 8, l, r, 16));
        assertEquals(0, rec.stereo2mono(new byte[8], 8, l, r, 8));
    }
}
