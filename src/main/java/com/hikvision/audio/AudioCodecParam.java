package com.hikvision.audio;

/**
 * 音频编解码参数
 */
public class AudioCodecParam {
    /** 采样率(Hz) */
    public int nSampleRate = 8000;
    /** 声道数, 2为立体声, 其他按单声道 */
    public int nChannel = 1;
    /** 编码类型: 0 PCM, 1 G711A, 2 G711U ... */
    public int nCodecType = 0;
}
