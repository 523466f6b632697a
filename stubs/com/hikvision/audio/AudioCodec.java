package com.hikvision.audio;

import java.util.Arrays;

/**
 * Stand-in for the maker's native audio codec: only the members AudioRecoder calls.
 * Encoders: 0 PCM (16 bit, as it is), 1 G.711 A-law, 2 G.711 u-law; others are refused.
 * No echo cancelling: the stereo path encodes the near channel only.
 */
public class AudioCodec {
    /** 不支持的编码类型 */
    public static final int ERR_TYPE = -2147483645;
    /** 各编码的RTP负载类型: PCM(动态), PCMA, PCMU */
    private static final int[] RTP_PT = {96, 8, 0};

    /** 最近打开的编码器, -1表示未打开 */
    private int mEncoder = -1;
    /** 对讲类型(0: 关闭库内AEC), 仅保存 */
    private int mIntercomType = 0;
    private byte[] mFrame = null;
    private int mLastType = 0;
    private int mSeq = 0;
    private int mTimestamp = 0;

    public int openAudioEncoder(int type) {
        if (type < 0 || type >= RTP_PT.length) {
            return ERR_TYPE;
        }
        mEncoder = type;
        return 0;
    }

    public int closeAudioEncoder() {
        mEncoder = -1;
        mFrame = null;
        return 0;
    }

    public void setIntercomType(int type) {
        mIntercomType = type;
    }

    /** 取一帧16bit PCM供下次编码, 0表示已取 */
    public int preAudioData(byte[] pcm, int len) {
        if (pcm == null || len <= 0) {
            return -1;
        }
        mFrame = Arrays.copyOf(pcm, Math.min(len, pcm.length));
        return 0;
    }

    /** 按type编码当前帧, 返回写入out的字节数 */
    public int encodeAudioData(byte[] out, int type) {
        if (mFrame == null) {
            return 0;
        }
        return encode(mFrame, mFrame.length, out, type);
    }

    /** 立体声: 用已打开的编码器编码近端声道(无回声消除) */
    public int encodeAudioDataWithRef(byte[] near, int nearLen, byte[] far, int farLen, byte[] out) {
        if (mEncoder < 0 || near == null) {
            return 0;
        }
        return encode(near, Math.min(nearLen, near.length), out, mEncoder);
    }

    /** RTP封装: 12字节头 + 数据, 返回包长 */
    public int muxAudioData(byte[] data, int len, byte[] out) {
        if (data == null || len <= 0 || out == null || out.length < len + 12) {
            return 0;
        }
        putInt(out, 0, 0x80 << 24 | RTP_PT[mLastType] << 16 | mSeq);
        putInt(out, 4, mTimestamp);
        putInt(out, 8, System.identityHashCode(this));
        System.arraycopy(data, 0, out, 12, len);
        mSeq = (mSeq + 1) & 0xFFFF;
        mTimestamp += mLastType == 0 ? len / 2 : len;
        return len + 12;
    }

    private int encode(byte[] pcm, int len, byte[] out, int type) {
        if (type < 0 || type >= RTP_PT.length) {
            return 0;
        }
        mLastType = type;
        if (type == 0) {
            len = Math.min(len, out.length);
            System.arraycopy(pcm, 0, out, 0, len);
            return len;
        }
        int n = Math.min(len / 2, out.length);
        for (int i = 0; i < n; i++) {
            out[i] = (byte) g711((short) ((pcm[2 * i] & 0xFF) | pcm[2 * i + 1] << 8), type == 1);
        }
        return n;
    }

    /** G.711: 16bit线性PCM转A律(13bit)或u律(14bit), 分段量化 */
    private static int g711(int pcm, boolean aLaw) {
        int mask;
        if (aLaw) {
            pcm >>= 3;
            mask = 0xD5;
            if (pcm < 0) {
                mask = 0x55;
                pcm = -pcm - 1;
            }
        } else {
            pcm >>= 2;
            mask = 0xFF;
            if (pcm < 0) {
                mask = 0x7F;
                pcm = -pcm;
            }
            pcm = Math.min(pcm, 8159) + 33;
        }
        int seg = 0;
        while (seg < 8 && pcm >= (aLaw ? 0x20 : 0x40) << seg) {
            seg++;
        }
        if (seg == 8) {
            return 0x7F ^ mask;
        }
        int shift = aLaw ? Math.max(seg, 1) : seg + 1;
        return ((seg << 4) | ((pcm >> shift) & 0xF)) ^ mask;
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }
}
