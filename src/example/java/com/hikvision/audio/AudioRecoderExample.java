/*
 * Runs AudioRecoder under Robolectric with a shadow microphone instead of a device. The provider
 * keeps the AudioRecord it is handed in mic and feeds it a sine tone. The test then sets codec
 * parameters and both callbacks, starts recording, drives three periodic notifications on mic and
 * prints the stop and close results.
 */
package com.hikvision.audio;

import android.media.AudioRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Example: record G.711 A-law and PCM at 8000 Hz mono from a 1 kHz tone.
 * Run: mvn -q test -Dtest=AudioRecoderExample
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecoderExample {
    private AudioRecord mic;

    @Test
    public void record() {
        // the device's microphone: a 1 kHz tone, 16 bit little-endian
        ShadowAudioRecord.setSourceProvider(r -> {
            mic = r;
            return new ShadowAudioRecord.AudioRecordSource() {
                // Counts samples across reads, so the tone continues from one buffer to the next.
                int n;
                @Override
                public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
                    for (int i = off; i < off + size; i += 2, n++) {
                        // With 1000 Hz at 8000 samples a second, one period is 8 samples: n = 1
                        // gives 8000·sin(π/4) = 5656 (0x1618), written low byte first as 18 16.
                        int s = (int) (8000 * Math.sin(2 * Math.PI * 1000 * n / 8000));
                        b[i] = (byte) s;
                        b[i + 1] = (byte) (s >> 8);
                    }
                    return size;
                }
            };
        });

        AudioRecoder recoder = new AudioRecoder(new AudioCodec());
        for (int type : new int[] {1, 0}) {
            AudioCodecParam param = new AudioCodecParam();
            param.nSampleRate = 8000;
            param.nChannel = 1;
            param.nCodecType = type;
            recoder.setAudioPlayParam(param);
        }
        // The cast names which callback interface the lambda implements, and so which
        // setAudioDataCallBack overload is called.
        recoder.setAudioDataCallBack((AudioEngineCallBack.RecordDataCallBack) (type, data, len) ->
                System.out.println("record  type " + type + " len " + len + ": " + hex(data)));
        recoder.setAudioDataCallBack((AudioEngineCallBack.CaptureDataCallBack) (data, len) ->
                System.out.println("capture len " + len + ": " + hex(data)));
        System.out.println("startRecord: " + recoder.startRecord(0));

        // the device's audio thread: periodic notifications
        for (int i = 0; i < 3; i++) {
            recoder.onPeriodicNotification(mic);
        }
        System.out.println("stopRecord: " + recoder.stopRecord() + ", closeRecord: " + recoder.closeRecord());
    }

    /**
     * Reads data[0] to data[7], so data needs at least 8 bytes; %02x shows a negative byte
     * unsigned, so -1 prints as ff.
     */
    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(String.format("%02x ", data[i]));
        }
        return sb + "...";
    }
}
