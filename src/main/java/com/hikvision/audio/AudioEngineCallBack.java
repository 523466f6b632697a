/*
 * Groups the interfaces through which audio code hands out byte buffers with a length;
 * AudioRecoder accepts RecordDataCallBack and CaptureDataCallBack through overloads of
 * setAudioDataCallBack.
 */
package com.hikvision.audio;

/**
 * 音频引擎回调接口
 */
public class AudioEngineCallBack {
    /** 对讲混音数据回调 */
    public interface AMerDataCallBack {
        void onAMerDataCallBack(byte[] data, int len);
    }

    /** 编码后的录音数据回调, codecType为编码类型 */
    public interface RecordDataCallBack {
        void onRecordDataCallBack(int codecType, byte[] data, int len);
    }

    /** 本地采集的PCM数据回调(单声道或左声道) */
    public interface CaptureDataCallBack {
        void onCaptureDataCallBack(byte[] data, int len);
    }

    /** 本地采集的PCM数据回调(右声道) */
    public interface CaptureDataCallBackEx {
        void onCaptureDataCallBackEx(byte[] data, int len);
    }
}
