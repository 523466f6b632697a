/*
 * Captures audio through Android's AudioRecord, encodes it with every codec the caller has
 * switched on, and delivers each encoded packet through callbacks. Callers set the sample rate,
 * channels, codecs and callbacks first, then call startRecord. startRecord builds the recorder,
 * sizes the buffers from initAudioFormat, opens one encoder per codec flag and registers this
 * object as the periodic position listener. Each onPeriodicNotification reads one period of 16-bit
 * PCM. A stereo period is first split into left and right mono buffers. The PCM goes to the
 * capture callbacks and then through each enabled encoder, with optional RTP muxing, out to the
 * record callback. mRecordState moves from release to start to stop and back, and every public
 * entry point checks it; stopRecord keeps the recorder for a later restart, while closeRecord
 * releases it.
 */
package com.hikvision.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.os.Build;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 音频采集，采集数据编码后通过回调输出
 */
class AudioRecoder implements AudioRecord.OnRecordPositionUpdateListener {
    /** 日志标识 */
    private final String TAG = "AudioRecoder";
    /** PCM采样格式  16bit */
    private final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    /** 开启音频 */
    private final int RECORD_STATUS_START = 0x0;
    /** 停止音频 */
    private final int RECORD_STATUS_STOP = 0x1;
    /** 释放音频 */
    private final int RECORD_STATUS_RELEASE = 0x2;

    /**
     * 对讲的混音回调(所有的混音回调合到同一个函数中)
     */
    private static AudioEngineCallBack.AMerDataCallBack mAMerDataCallBack = null;
    /**
     * Receives encoded or muxed packets from onPeriodicNotification, tagged with the codec type
     * number; closeRecord sets it to null, so it must be set again before the next session.
     */
    private AudioEngineCallBack.RecordDataCallBack mDataCallBack = null;
    /**
     * Receives the raw mono PCM in mono mode, or the left channel in stereo mode, before any
     * encoding.
     */
    private AudioEngineCallBack.CaptureDataCallBack mCapDataCallBack = null;
    /**
     * Receives the right channel in stereo mode only; mono capture never calls it.
     */
    private AudioEngineCallBack.CaptureDataCallBackEx mCapDataCallBackEx = null;
    /** PCM音频源数据 */
    private byte mAudioBuffer[] = null;

    /**
     *  编码输出缓存
     */
    private byte mEncOutBuffer[] = null;
    /**
     * RTP output of muxAudioData, allocated at 4096 bytes in startRecord when the recorder is
     * created, and set to null by closeRecord.
     */
    private byte mMuxOutBuffer[] = null;
    /**
     * Per-channel halves filled by stereo2mono, each mBuffLen/2 bytes. The right half is passed to
     * the encoder as the reference signal together with the left.
     */
    private byte mLeftAudioBuffer[] = null;
    private byte mRightAudioBuffer[] = null;

    /**
     * Set only by setAudioPlayParam: stereo when nChannel is 2, mono otherwise.
     */
    private int mChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    /**
     * 1 or 2. It picks the mono or stereo branch in both startRecord and onPeriodicNotification.
     */
    private int mChannelNum    = 1;
    /**
     * True only after the platform echo canceller was created and enabled in the mAECType 0 path.
     * getAECType reports it.
     */
    private boolean mbSystemAEC = false;
    /**
     * Audio source used only when mAECType is not 0. setMicroPhone changes it while the recorder
     * is released.
     */
    private int mMic = MediaRecorder.AudioSource.MIC;
    private int mSampleRateInHz = 8000;
    /**
     * Static, so it holds the audio session id of the most recently built recorder across all
     * instances; it is -1 below Jelly Bean in the AEC path.
     */
    private static int mID = 0;
    /**
     * Frames per position notification, derived in initAudioFormat and adjusted for stereo in
     * startRecord. In the stereo loop it also serves as the per-channel byte count consumed per
     * pass.
     */
    private int mPeriodInFrames = 320;
    /**
     * Size in bytes of mAudioBuffer, i.e. one period read. It is doubled for stereo in
     * startRecord.
     */
    private int mBuffLen = 640;
    /**
     * Byte count handed to preAudioData and consumed per pass of the mono encode loop.
     */
    private int mReadDataLen = 256;
    /**
     * One of the three RECORD_STATUS values. Starting at release means the first startRecord
     * builds the recorder.
     */
    private int mRecordState = RECORD_STATUS_RELEASE;

    /** 音频编解码 */
    private AudioCodec mAudioCodec = null;
    /**
     * Created only in startRecord while in the release state. A stopped recorder is reused by the
     * next startRecord.
     */
    private AudioRecord mAudioRecorder = null;
    /**
     * When true, each encoded frame is passed through muxAudioData and the RTP package is
     * delivered instead of the raw frame. It is read on every period, so it can change
     * mid-session.
     */
    private boolean mbRTPType = false;
    /**
     * 0 records from the voice-communication source and tries the system echo canceller; any other
     * value records from mMic.
     */
    private int mAECType = 0;
    private AcousticEchoCanceler mAec = null;
    private AutomaticGainControl mAgc = null;

    /**
     * Result of getMinBufferSize, passed unchanged as the AudioRecord internal buffer size.
     */
    private int mMinBufferSize = 0;
    /**
     * When true, every period's PCM is appended to files on /sdcard. The streams are opened lazily
     * and closed in closeRecord.
     */
    private boolean mbDebug = false;

    /**
     * Debug dump streams: original stereo, left, right, and mono PCM.
     */
    private FileOutputStream fos_Ori = null;
    private FileOutputStream fos_L = null;
    private FileOutputStream fos_R = null;
    private FileOutputStream fos_pcm = null;

    /**
     * Locks the sample rate and channels to the first setAudioPlayParam call after a stop. The
     * codec flags below keep accumulating across calls.
     */
    private boolean mbRecordParam = false;
    /**
     * One flag per codec type number (0 PCM, 1 G711A, 2 G711U, 3 G722, 4 G726, 5 MPEG2, 6 AAC, 9
     * OPUS, 10 AACLD, 11 MP3, 12 G722basic). Each set flag opens an encoder in startRecord and
     * yields one packet per period. stopRecord clears them all.
     */
    private boolean mbPCM = false;
    private boolean mbG711A = false;
    private boolean mbG711U = false;
    private boolean mbG722 = false;
    private boolean mbG726 = false;
    private boolean mbMPEG2 = false;
    private boolean mbAAC = false;
    private boolean mbOPUS = false;
    private boolean mbAACLD = false;
    private boolean mbG722basic = false;
    private boolean mbMP3 = false;

    /** 构造函数 */
    public AudioRecoder(AudioCodec c) {
        mAudioCodec = c;
    }

    /**
     * Returns the static session id last set by startRecord, which is 0 before any recorder was
     * built.
     */
    public static int getSessionID() {
        return mID;
    }

    /**
     * Passes data on to the shared static mixing callback when one is set.
     */
    private void mixAudio(byte[] datas, int len) {
        if (datas != null || len > 0) {
            /** 音频混音回调 */
            if (mAMerDataCallBack != null) {
                mAMerDataCallBack.onAMerDataCallBack(datas, len);
            }
        }
    }

    /**
     * Hands data to the same shared static callback as mixAudio.
     */
    private void rtpAudio(byte[] datas, int len) {
        if ((datas != null) || (len > 0)) {
            /** 接收的nvr音频码流回调 */
            if (mAMerDataCallBack != null) {
                mAMerDataCallBack.onAMerDataCallBack(datas, len);
            }
        }
    }

    /**
     * 关闭音频录制并释放资源
     * @return 0表示成功，非0表示错误号
     */
    public synchronized  int closeRecord() {
        /*如果录制已释放,则不进行关闭操作*/
        if (mRecordState == RECORD_STATUS_RELEASE) {
            // Calling it a second time, or before any start, is a no-op that reports success.
            return 0;
        }

        // stop, then clear the listener, then release, so no periodic notification arrives for a
        // released recorder. onPeriodicNotification also returns early once the state is no longer
        // start.
        if (null != mAudioRecorder) {
            mAudioRecorder.stop();

            mAudioRecorder.setRecordPositionUpdateListener(null);
            mAudioRecorder.release();
            mAudioRecorder = null;
        }
        if (null != mAec) {
            mAec.release();
            mAec = null;
        }
        if (null != mAgc) {
            mAgc.release();
            mAgc = null;
        }
        // The dump streams are closed only while debug is on, and the first IOException skips the
        // remaining closes.
        if (mbDebug) {
            try {
                if (fos_Ori != null) {
                    fos_Ori.close();
                    fos_Ori = null;
                }
                if (fos_L != null) {
                    fos_L.close();
                    fos_L = null;
                }
                if (fos_R != null) {
                    fos_R.close();
                    fos_R = null;
                }
                if (fos_pcm != null) {
                    fos_pcm.close();
                    fos_pcm = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This drops the record callback and the encode buffers. The encoders themselves are
        // closed only in stopRecord.
        mDataCallBack = null;
        mEncOutBuffer = null;
        mMuxOutBuffer = null;
        Log.i(TAG, "close record");
        // From here on, the next startRecord builds a new AudioRecord, reads the rate and channels
        // again, and reallocates every buffer.
        mRecordState = RECORD_STATUS_RELEASE;
        return AudioRecord.SUCCESS;
    }

    /**
     * 开启失败时释放已创建的录制和系统AEC, 回到释放状态
     */
    private void releaseRecorder() {
        // Used on start failure paths. It releases without calling stop, leaves the AGC and the
        // debug streams alone, and forces the release state so the next start rebuilds from
        // scratch.
        if (null != mAudioRecorder) {
            mAudioRecorder.release();
            mAudioRecorder = null;
        }
        if (null != mAec) {
            mAec.release();
            mAec = null;
        }
        // closeRecord returns early in this state, so anything not released above stays as it is.
        mRecordState = RECORD_STATUS_RELEASE;
    }

    /**
     * 返回AEC类型
     * @return -1表示录制未开启，0表示系统AEC，1表示非系统AEC
     */
    public int getAECType() {
        if(mRecordState == RECORD_STATUS_RELEASE) {
            return -1;
        }

        // mbSystemAEC is written only on the mAECType 0 path of startRecord, so in the other path
        // it keeps whatever an earlier session left.
        if(mbSystemAEC) {
            return 0;
        }
        return 1;
    }

    /**
     * 初始化音频录制的参数
     *
     * @return 初始化成功返回true, 否则false
     */
    @SuppressLint("LongLogTag")
    protected boolean initAudioFormat() {
        // Stereo at 8000 Hz uses fixed sizes, which startRecord then doubles: 640-byte reads, 320
        // bytes per channel, and notification every 160 frames.
        if (mChannelNum == 2 && mSampleRateInHz == 8000) {
            mBuffLen = 320;
            mPeriodInFrames = 160;
            mReadDataLen = 320;
        } else if(mSampleRateInHz == 8000 || mSampleRateInHz == 16000 || mSampleRateInHz == 32000 || mSampleRateInHz == 48000) {
            // 16 ms of 16-bit mono: rate/1000 samples per ms × 2 bytes × 16 ms. For 16000 Hz that
            // is 16×2×16 = 512 bytes, 256 frames, and 512 bytes per encode pass.
            mBuffLen = mSampleRateInHz/1000 * 2 * 16;
            mPeriodInFrames = mBuffLen/2;
            mReadDataLen = mBuffLen;

        } else {
            // Any other rate falls back to 320 bytes, 160 frames per period, and 320 bytes per
            // encode pass.
            mBuffLen = 320;
            mPeriodInFrames = 160;
            mReadDataLen = 320;
        }

        return true;
    }

    @Override
    public void onMarkerReached(AudioRecord arg0) {
        // 没有使用
    }

    /**
     * recordingState 0 开启; 1 停止; 2 释放;. OnRecordPositionUpdateListener
     * 回调
     */
    @SuppressLint("LongLogTag")
    @Override
    public synchronized void onPeriodicNotification(AudioRecord recorder) {

        // Drops notifications that arrive after stopRecord or closeRecord have changed the state.
        // Being synchronized, this method cannot overlap with them.
        if (mRecordState != RECORD_STATUS_START) {
            return;
        }

        if (recorder == null) {
            Log.i(TAG, "record obj is null");
            return;
        }

        // 将录制的音频数据读到缓存中
        int bytes_pkg = recorder.read(mAudioBuffer, 0, mAudioBuffer.length);
        // A zero or negative read, which includes AudioRecord error codes, skips the whole period.
        if (bytes_pkg <= 0) {
            Log.i(TAG, "read bytes is 0");
            return;
        }

        // Mono path: capture callback, optional dump, then encoding in chunks of mReadDataLen
        // bytes.
        if (mChannelNum == 1) {

            if(mCapDataCallBack != null) {
                mCapDataCallBack.onCaptureDataCallBack(mAudioBuffer, bytes_pkg);
            }

            if(mbDebug) {
                try {
                    // The file is created on the first period with debug on and appended to until
                    // closeRecord.
                    if (fos_pcm == null) {
                        fos_pcm = new FileOutputStream("/sdcard/Pcm.pcm");
                    }
                    if (fos_pcm != null) {
                        fos_pcm.write(mAudioBuffer, 0, bytes_pkg);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Each pass encodes one mReadDataLen chunk and then shifts the rest of the buffer
            // down. A normal 256-byte read at 8000 Hz with mReadDataLen 256 is one pass, because
            // 256 - 256 = 0 ends the loop.
            while (true) {
                // preAudioData stages the chunk for every encoder below; a non-zero result
                // abandons the rest of the period.
                if (0 != mAudioCodec.preAudioData(mAudioBuffer, mReadDataLen)) {
                    break;
                }

                int nRetSize = 0;


                // Every enabled codec encodes the same staged chunk, so one period can yield
                // several packets, each tagged with its codec type number as the first callback
                // argument.
                if(mbPCM) {
                    // Grows the output buffer when a read exceeds it. It is allocated at 4096
                    // bytes in startRecord, so typical period sizes never trigger this.
                    if(mEncOutBuffer.length < bytes_pkg) {
                        mEncOutBuffer = new byte[bytes_pkg];
                    }
                    nRetSize = mAudioCodec.encodeAudioData(mEncOutBuffer, 0);

                    if((nRetSize > 0) ) {
                        // mMuxOutBuffer is reused for every codec, so each package must be
                        // consumed inside the callback before the next codec overwrites it.
                        if(mbRTPType) {
                            int nPackageSize = mAudioCodec.muxAudioData(mEncOutBuffer , nRetSize, mMuxOutBuffer);
                            if(mDataCallBack != null) {
                                mDataCallBack.onRecordDataCallBack(0,mMuxOutBuffer, nPackageSize);
                            }
                        }else {
                            if(mDataCallBack != null) {
                                mDataCallBack.onRecordDataCallBack(0,mEncOutBuffer, nRetSize);
                            }
                        }
                    }
                }

                if (mbG711A) {
                    nRetSize = mAudioCodec.encodeAudioData(mEncOutBuffer, 1);
                    if ((nRetSize > 0)) {
                        if (mbRTPType) {
                            int nPackageSize = mAudioCodec.muxAudioData(mEncOutBuffer, nRetSize, mMuxOutBuffer);
                            if (mDataCallBack != null) {
                                mDataCallBack.onRecordDataCallBack(1, mMuxOutBuffer, nPackageSize);
                            }
                        } else {
                            if (mDataCallBack != null) {
                                mDataCallBack.onRecordDataCallBack(1, mEncOutBuffer, nRetSize);
                            }
                        }
                    }
                }

                if (mbG711U) {
                    nRetSize = mAudioCodec.encodeAudioData(mEncOutBuffer, 2);
                    if ((nRetSize > 0)) {
                        if (mbRTPType) {
                            int nPackageSize = mAudioCodec.muxAudioData(mEncOutBuffer, nRetSize, mMuxOutBuffer);
                            if (mDataCallBack != null) {
                                mDataCallBack.onRecordDataCallBack(2, mMuxOutBuffer, nPackageSize);
                            }
                        } else {
                            if (mDataCallBack != null) {
                                mDataCallBack.onRecordDataCallBack(2, mEncOutBuffer, nRetSize);
                            }
                        }
                    }
                }

                if (mbG722) {
                    nRetSize = mAudioCodec.encodeAudioData(mEncOutBuffer, 3);
                    if ((nRetSize > 0)) {
                        if (mbRTPType) {
                            int nPackageSize = mAudioCodec.muxAudioData(mEncOutBuffer, nRetSize, mMuxOutBuffer);
                            if (mDataCallBack != null) {
                                mDataCallBack.onRecordDataCallBack(3, mMuxOutBuffer, nPackageSize);
                            }
                        } else {
                            if (mDataCallBack != null) {
                                mDataCallBack.onRecordDataCallBack(3, mEncOutBuffer, nRetSize);
                            }
                        }
                    }
                }
                if (mbG726) {
                    nRetSize = mAudioCodec.encodeAudioData(mEncOutBuffer, 4);
                    if ((nRetSize > 0)) {
                        if (mbRTPType) {
                            int nPackageSize = mAudioCodec.muxAudioData(mEncOutBuffer, nRetSize, mMuxOutBuffer);
                            if (mDataCallBack != null) {
                                mDataCallBack.onRecordDataCallBack(4, mMuxOutBuffer, nPackageSize);
                            }
                        } else {
                            if (mDataCallBack != null) {
                                mDataCallBack.onRecordDataCallBack(4, mEncOutBuffer, nRetSize);
                            }
                        }
                    }
                }
                if (mbMPEG2) {
                    nRetSize = mAudioCodec.encodeAudioData(mEncOutBuffer, 5);
                    if ((nRetSize > 0)) {
                        if (mbRTPType) {
                            int nPackageSize = mAudioCodec.muxAudioData(mEncOutBuffer, nRetSize, mMuxOutBuffer);
                            if (mDataCallBack != null) {
                                mDataCallBack.onRecordDataCallBack(5, mMuxOutBuffer, nPackageSize);
                            }
                        } else {
                            if (mDataCallBack != null) {
                                mDataCallBack.onRecordDataCallBack(5, mEncOutBuffer, nRetSize);
                            }
                        }
                    }
                }

                // The tag passed to the callback is the codec number given to encodeAudioData, for
                // example 9 for OPUS, and not the order of these blocks.
                if (mbOPUS) {
                    nRetSize = mAudioCodec.encodeAudioData(mEncOutBuffer, 9);
                    if ((nRetSize > 0)) {
                        if (mbRTPType) {
                            int nPackageSize = mAudioCodec.muxAudioData(mEncOutBuffer, nRetSize, mMuxOutBuffer);
                            if (mDataCallBack != null) {
                                mDataCallBack.onRecordDataCallBack(9, mMuxOutBuffer, nPackageSize);
                            }
                        } else {
                            if (mDataCallBack != null) {
                                mDataCallBack.onRecordDataCallBack(9, mEncOutBuffer, nRetSize);
                            }
                        }
                    }
                }

                if (mbAACLD) {
                    nRetSize = mAudioCodec.encodeAudioData(mEncOutBuffer, 10);
                    if ((nRetSize > 0)) {
                        if (mbRTPType) {
                            int nPackageSize = mAudioCodec.muxAudioData(mEncOutBuffer, nRetSize, mMuxOutBuffer);
                            if (mDataCallBack != null) {
                                mDataCallBack.onRecordDataCallBack(10, mMuxOutBuffer, nPackageSize);
                            }
                        } else {
                            if (mDataCallBack != null) {
                                mDataCallBack.onRecordDataCallBack(10, mEncOutBuffer, nRetSize);
                            }
                        }
                    }
                }

                if (mbG722basic) {
                    nRetSize = mAudioCodec.encodeAudioData(mEncOutBuffer, 12);
                    if ((nRetSize > 0)) {
                        if (mbRTPType) {
                            int nPackageSize = mAudioCodec.muxAudioData(mEncOutBuffer, nRetSize, mMuxOutBuffer);
                            if (mDataCallBack != null) {
                                mDataCallBack.onRecordDataCallBack(12, mMuxOutBuffer, nPackageSize);
                            }
                        } else {
                            if (mDataCallBack != null) {
                                mDataCallBack.onRecordDataCallBack(12, mEncOutBuffer, nRetSize);
                            }
                        }
                    }
                }

                if (mbAAC) {
                    nRetSize = mAudioCodec.encodeAudioData(mEncOutBuffer, 6);
                    if ((nRetSize > 0)) {
                        if (mbRTPType) {
                            int nPackageSize = mAudioCodec.muxAudioData(mEncOutBuffer, nRetSize, mMuxOutBuffer);
                            if (mDataCallBack != null) {
                                mDataCallBack.onRecordDataCallBack(6, mMuxOutBuffer, nPackageSize);
                            }
                        } else {
                            if (mDataCallBack != null) {
                                mDataCallBack.onRecordDataCallBack(6, mEncOutBuffer, nRetSize);
                            }
                        }
                    }
                }

                if (mbMP3) {
                    nRetSize = mAudioCodec.encodeAudioData(mEncOutBuffer, 11);
                    if ((nRetSize > 0)) {
                        if (mbRTPType) {
                            int nPackageSize = mAudioCodec.muxAudioData(mEncOutBuffer, nRetSize, mMuxOutBuffer);
                            if (mDataCallBack != null) {
                                mDataCallBack.onRecordDataCallBack(11, mMuxOutBuffer, nPackageSize);
                            }
                        } else {
                            if (mDataCallBack != null) {
                                mDataCallBack.onRecordDataCallBack(11, mEncOutBuffer, nRetSize);
                            }
                        }
                    }
                }

                // 消耗掉已处理的音频数据并在剩余数据移动至开始处
                bytes_pkg -= mReadDataLen;
                // A read larger than mReadDataLen leaves a tail, which is moved to the front for
                // the next pass. A tail shorter than mReadDataLen is still sent through
                // preAudioData at full length.
                if (bytes_pkg > 0) {
                    System.arraycopy(mAudioBuffer, mReadDataLen, mAudioBuffer, 0, bytes_pkg);
                } else {
                    break;
                }
            }
        } else if (mChannelNum == 2) {

            // Splits the interleaved period into per-channel buffers. For 8000 Hz stereo, 640
            // bytes become 320 bytes each for left and right.
            int len = stereo2mono(mAudioBuffer, bytes_pkg, mLeftAudioBuffer, mRightAudioBuffer, 16);
            // A zero return, for a null buffer or an unsupported sample width, skips both the
            // callbacks and the encoding.
            if(len>0) {

                if(mCapDataCallBack != null) {
                    mCapDataCallBack.onCaptureDataCallBack(mLeftAudioBuffer, len);
                }
                // The left channel goes to the first capture callback and the right channel to the
                // Ex callback, with the same length.
                if(mCapDataCallBackEx != null) {
                    mCapDataCallBackEx.onCaptureDataCallBackEx(mRightAudioBuffer, len);
                }
                if(mbDebug) {
                    try {
                        if (fos_Ori == null) {
                            fos_Ori = new FileOutputStream("/sdcard/original.pcm");
                        }
                        if (fos_Ori != null) {
                            fos_Ori.write(mAudioBuffer, 0, bytes_pkg);
                        }
                        if (fos_L == null) {
                            fos_L = new FileOutputStream("/sdcard/mono_left.pcm");
                        }
                        if (fos_L != null) {
                            fos_L.write(mLeftAudioBuffer, 0, len);
                        }
                        if (fos_R == null) {
                            fos_R = new FileOutputStream("/sdcard/mono_right.pcm");
                        }
                        if (fos_R != null) {
                            fos_R.write(mRightAudioBuffer, 0, len);
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Only PCM, G711A, G711U, OPUS, AACLD and G722basic are checked here. Each one
                // encodes left as the signal and right as the reference, with mPeriodInFrames
                // bytes from each.
                while (true) {

                    int nRetSize = 0;
                    if(mbG711A) {
                        // mPeriodInFrames here equals the per-channel byte count after the stereo
                        // doubling in startRecord: 320 at 8000 Hz, or 512 at 16000 Hz.
                        nRetSize = mAudioCodec.encodeAudioDataWithRef(mLeftAudioBuffer, mPeriodInFrames, mRightAudioBuffer, mPeriodInFrames,mEncOutBuffer);
                        if ((nRetSize > 0)) {
                            if (mbRTPType) {
                                int nPackageSize = mAudioCodec.muxAudioData(mEncOutBuffer, nRetSize, mMuxOutBuffer);
                                if (mDataCallBack != null) {
                                    mDataCallBack.onRecordDataCallBack(1, mMuxOutBuffer, nPackageSize);
                                }
                            } else {
                                if (mDataCallBack != null) {
                                    mDataCallBack.onRecordDataCallBack(1, mEncOutBuffer, nRetSize);
                                }
                            }
                        }
                    }

                    if(mbG711U) {
                        nRetSize = mAudioCodec.encodeAudioDataWithRef(mLeftAudioBuffer, mPeriodInFrames, mRightAudioBuffer, mPeriodInFrames,mEncOutBuffer);
                        if ((nRetSize > 0)) {
                            if (mbRTPType) {
                                int nPackageSize = mAudioCodec.muxAudioData(mEncOutBuffer, nRetSize, mMuxOutBuffer);
                                if (mDataCallBack != null) {
                                    mDataCallBack.onRecordDataCallBack(2, mMuxOutBuffer, nPackageSize);
                                }
                            } else {
                                if (mDataCallBack != null) {
                                    mDataCallBack.onRecordDataCallBack(2, mEncOutBuffer, nRetSize);
                                }
                            }
                        }
                    }

                    if(mbPCM) {
                        nRetSize = mAudioCodec.encodeAudioDataWithRef(mLeftAudioBuffer, mPeriodInFrames, mRightAudioBuffer, mPeriodInFrames,mEncOutBuffer);
                        if ((nRetSize > 0)) {
                            if (mbRTPType) {
                                int nPackageSize = mAudioCodec.muxAudioData(mEncOutBuffer, nRetSize, mMuxOutBuffer);
                                if (mDataCallBack != null) {
                                    mDataCallBack.onRecordDataCallBack(0, mMuxOutBuffer, nPackageSize);
                                }
                            } else {
                                if (mDataCallBack != null) {
                                    mDataCallBack.onRecordDataCallBack(0, mEncOutBuffer, nRetSize);
                                }
                            }
                        }
                    }

                    if(mbOPUS) {
                        nRetSize = mAudioCodec.encodeAudioDataWithRef(mLeftAudioBuffer, mPeriodInFrames, mRightAudioBuffer, mPeriodInFrames,mEncOutBuffer);
                        if ((nRetSize > 0)) {
                            if (mbRTPType) {
                                int nPackageSize = mAudioCodec.muxAudioData(mEncOutBuffer, nRetSize, mMuxOutBuffer);
                                if (mDataCallBack != null) {
                                    mDataCallBack.onRecordDataCallBack(9, mMuxOutBuffer, nPackageSize);
                                }
                            } else {
                                if (mDataCallBack != null) {
                                    mDataCallBack.onRecordDataCallBack(9, mEncOutBuffer, nRetSize);
                                }
                            }
                        }
                    }

                    if(mbAACLD) {
                        nRetSize = mAudioCodec.encodeAudioDataWithRef(mLeftAudioBuffer, mPeriodInFrames, mRightAudioBuffer, mPeriodInFrames,mEncOutBuffer);
                        if ((nRetSize > 0)) {
                            if (mbRTPType) {
                                int nPackageSize = mAudioCodec.muxAudioData(mEncOutBuffer, nRetSize, mMuxOutBuffer);
                                if (mDataCallBack != null) {
                                    mDataCallBack.onRecordDataCallBack(10, mMuxOutBuffer, nPackageSize);
                                }
                            } else {
                                if (mDataCallBack != null) {
                                    mDataCallBack.onRecordDataCallBack(10, mEncOutBuffer, nRetSize);
                                }
                            }
                        }
                    }

                    if(mbG722basic) {
                        nRetSize = mAudioCodec.encodeAudioDataWithRef(mLeftAudioBuffer, mPeriodInFrames, mRightAudioBuffer, mPeriodInFrames,mEncOutBuffer);
                        if ((nRetSize > 0)) {
                            if (mbRTPType) {
                                int nPackageSize = mAudioCodec.muxAudioData(mEncOutBuffer, nRetSize, mMuxOutBuffer);
                                if (mDataCallBack != null) {
                                    mDataCallBack.onRecordDataCallBack(12, mMuxOutBuffer, nPackageSize);
                                }
                            } else {
                                if (mDataCallBack != null) {
                                    mDataCallBack.onRecordDataCallBack(12, mEncOutBuffer, nRetSize);
                                }
                            }
                        }
                    }

                    // 消耗掉已处理的音频数据并在剩余数据移动至开始处
                    len -= mPeriodInFrames;
                    // With a full read, len equals mPeriodInFrames, so len becomes 0 and the loop
                    // runs once. A longer len would shift both channel buffers by one period.
                    if (len > 0) {
                        System.arraycopy(mLeftAudioBuffer, mPeriodInFrames, mLeftAudioBuffer, 0, len);
                        System.arraycopy(mRightAudioBuffer, mPeriodInFrames, mRightAudioBuffer, 0, len);
                    } else {
                        break;
                    }
                }
            }

        }
    }

    /**
     * AEC类型
     * @param nType (0, 系统AEC 1:非系统AEC)
     */
    public void setAECType(int nType) {
        // It is read only when startRecord builds a new recorder, so a change takes effect after
        // the next release.
        mAECType = nType;
    }

    /**
     * 设置音频混音回调
     * @param mAMerDataCallBack 混音回调函数
     */
    public synchronized void setAudioDataCallBack(AudioEngineCallBack.AMerDataCallBack mAMerDataCallBack) {
        // Writes the static field, so this callback is replaced for every instance at once.
        AudioRecoder.mAMerDataCallBack = mAMerDataCallBack;
    }

    /**
     * 音频本地采集数据的回调函数
     * @param captureDataCallBack 音频采集回调函数
     */
    public synchronized void setAudioDataCallBack(AudioEngineCallBack.CaptureDataCallBack captureDataCallBack) {
        mCapDataCallBack = captureDataCallBack;
    }

    /**
     * 音频本地采集数据的回调函数(右声道)
     * @param captureDataCallBackEx 音频采集回调函数
     */
    public synchronized void setAudioDataCallBack(AudioEngineCallBack.CaptureDataCallBackEx captureDataCallBackEx) {
        mCapDataCallBackEx = captureDataCallBackEx;
    }
    /**
     * 设置音频数据回调
     * @param recordDataCallBack 音频回调函数
     */
    public synchronized void setAudioDataCallBack(AudioEngineCallBack.RecordDataCallBack recordDataCallBack) {
        this.mDataCallBack = recordDataCallBack;
    }

    /**
     * 设置音频编解码参数
     * @param audioCodecParam 音频参数实例
     */
    public void setAudioPlayParam(AudioCodecParam audioCodecParam) {
        // The format is taken only from the first call after construction or stopRecord, so a
        // later call with another rate or channel count changes only the codec flags. For example,
        // {8000, 1 ch, type 1} followed by {16000, 2 ch, type 9} records 8000 Hz mono with both
        // G711A and OPUS enabled.
        if (!mbRecordParam) {
            mSampleRateInHz = audioCodecParam.nSampleRate;
            // 采样声道，双声道时按立体声采集，否则按单声道采集
            if (audioCodecParam.nChannel != 2) {
                // Any channel count other than 2, including 0 or 6, falls back to mono.
                mChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
                mChannelNum = 1;
            } else {
                mChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
                mChannelNum = audioCodecParam.nChannel;
            }
            mbRecordParam = true;
        }

        // Flags only accumulate; there is no way to turn a single codec off other than stopRecord,
        // which clears them all.
        switch (audioCodecParam.nCodecType) {
            case 0:
                mbPCM = true;
                break;
            case 1:
                mbG711A = true;
                break;
            case 2:
                mbG711U = true;
                break;
            case 3:
                mbG722 = true;
                break;
            case 4:
                mbG726 = true;
                break;
            case 5:
                mbMPEG2 = true;
                break;
            case 6:
                mbAAC = true;
                break;
            case 9:
                mbOPUS = true;
                break;
            case 10:
                mbAACLD = true;
                break;
            case 11:
                mbMP3 = true;
                break;
            case 12:
                mbG722basic = true;
                break;

            // An unknown type, for example 7 or 8, is logged and ignored, and the channel and rate
            // settings from this call still apply.
            default:
                Log.e(TAG, "setAudioParam param err");
                break;
        }

    }

    /**
     * 设置MIC音源
     * @param nMicType 0表示默认音源，1表示麦克风，2表示摄像方向麦克风
     * @return 0表示成功，非0表示错误号
     */
    int setMicroPhone(int nMicType) {
        // The source can change only while no recorder exists, because it is read only when
        // startRecord creates one.
        if (mRecordState != RECORD_STATUS_RELEASE) {
            return -2147483634;
        }

        // Maps 0, 1 and 2 to the DEFAULT, MIC and CAMCORDER audio sources; any other value is
        // rejected and mMic stays as it was.
        switch (nMicType)
        {
            case 0:
                mMic = MediaRecorder.AudioSource.DEFAULT;
                break;
            case 1:
                mMic = MediaRecorder.AudioSource.MIC;
                break;
            case 2:
                mMic = MediaRecorder.AudioSource.CAMCORDER;
                break;
            default:
                return -2147483645;
        }

        return 0;
    }


    /**
     * 条件类型设置
     * @param bRTP 是否为RTP封装
     */
    public void setRTPType(boolean bRTP) {
        // Takes effect from the next period, because onPeriodicNotification checks it every time.
        mbRTPType = bRTP;
    }

    /**
     * 设置音频写文件
     * @param bDebug 是否将采集数据写入文件
     */
    public void setWriteFile(boolean bDebug) {
        // Affects only periods read after the change; streams already opened stay open until
        // closeRecord.
        mbDebug = bDebug;
    }

    /**
     * 开始音频录制
     *
     * @param param 未使用
     * @return 0表示成功，非0表示错误号
     */
    @SuppressLint("LongLogTag")
    public int startRecord(int param) {
        // Rejects a second start. Both release and stop states proceed.
        if (RECORD_STATUS_START == mRecordState) {
            return -2147483634;
        }

        try {
            // Only a released instance builds a recorder. From the stop state, the existing
            // recorder, buffers and sizes are reused, so format changes made while stopped do not
            // apply.
            if (mRecordState == RECORD_STATUS_RELEASE) {
                // A negative error result here is not checked; the AudioRecord constructor rejects
                // it, and the catch below handles that.
                mMinBufferSize = AudioRecord.getMinBufferSize(mSampleRateInHz,
                        mChannelConfig, AUDIO_FORMAT);

                // The voice-communication source and the session id are used to attach the
                // platform echo canceller.
                if (0 == mAECType) {

                    // 音频输入-语音通话音源
                    mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, // 音频源=语音通话
                            mSampleRateInHz, // 采样频率
                            mChannelConfig, // 采样声道
                            AUDIO_FORMAT, // 采样格式
                            mMinBufferSize); // 采样缓冲区大小

                    // Session ids and audio effects need Jelly Bean or later; older devices get -1
                    // and no system AEC.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // 音频ID
                        mID = mAudioRecorder.getAudioSessionId();

                        // When the canceller exists and enables, the codec is switched to intercom
                        // type 0. A null create leaves mbSystemAEC unchanged.
                        if (AcousticEchoCanceler.isAvailable()) {
                            /**
                             * 系统AEC加载
                             *
                             * 创建AEC并设置sessionID
                             */
                            mAec = AcousticEchoCanceler.create(mID);
                            if (mAec != null) {
                                int enableRet = mAec.setEnabled(true);
                                if (enableRet == AudioEffect.SUCCESS) {
                                    mbSystemAEC = true;

                                    if (mAudioCodec != null) {
                                        mAudioCodec.setIntercomType(0);// 关闭库内AEC
                                    }

                                    Log.e(TAG, "system aec set succ,close acme aec");
                                } else {
                                    mbSystemAEC = false;
                                    Log.e(TAG, "system aec set fail");
                                }
                            }
                        } else {
                            mbSystemAEC = false;
                            Log.e(TAG, "system aec unsupportable");
                        }
                    } else {
                        mID = -1;
                    }
                } else {
                    // 音频输入-设置的音源
                    mAudioRecorder = new AudioRecord(mMic, // 音频源
                            mSampleRateInHz, // 采样频率
                            mChannelConfig, // 采样声道
                            AUDIO_FORMAT, // 采样格式
                            mMinBufferSize); // 采样缓冲区大小
                }

                // A recorder can be built yet uninitialised, for example when the device rejects
                // the rate; it is released before returning.
                if (mAudioRecorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
                    Log.i(TAG, "AudioRecord STATE_UNINITIALIZED");
                    releaseRecorder();
                    return Integer.MIN_VALUE;
                }

                // Sizes derive from the rate and channel count; the stereo adjustment below must
                // follow it.
                initAudioFormat();

                // Stereo doubles the read so that each channel still gets a full period. At 8000
                // Hz this gives 320→640 bytes, with mPeriodInFrames 320 equal to the per-channel
                // byte count.
                if (mChannelNum == 2) {
                    mBuffLen *= 2;
                    mPeriodInFrames = mBuffLen / 2;
                }
                mAudioBuffer = new byte[mBuffLen];
                if (mChannelNum == 2) {
                    mLeftAudioBuffer = new byte[mBuffLen / 2];
                    mRightAudioBuffer = new byte[mBuffLen / 2];
                }

                // Converts back to frames. Stereo 8000 Hz gives 320/2 = 160 frames, and 160 × 2
                // channels × 2 bytes = 640 bytes, exactly one mAudioBuffer. Mono 16000 Hz gives
                // 256 frames = 512 bytes.
                int notificationPeriod = mPeriodInFrames;
                if (mChannelNum == 2) {
                    notificationPeriod /= 2;
                }

                // The listener must be in place before startRecording, or early notifications
                // would be missed.
                mAudioRecorder.setRecordPositionUpdateListener(this); // 设置回调方法

                // 设置监听周期回调值
                int periodRet = mAudioRecorder.setPositionNotificationPeriod(notificationPeriod);
                // A negative result is an AudioRecord error code; the recorder is released and
                // creation fails.
                if (periodRet < 0) {
                    releaseRecorder();
                    return Integer.MIN_VALUE;
                }

                mMuxOutBuffer = new byte[4096];

            }

            // 开始捕获波形数据，这仅存储在录制音频数据的缓冲区
            mAudioRecorder.startRecording();

        } catch (Exception e) {
            // Catches construction and start failures, including bad buffer sizes, and leaves the
            // instance released.
            Log.i(TAG, "AudioRecord record exception: " + e.toString());
            releaseRecorder();
            mAudioRecorder = null;
            return -2147483632;
        }

        // Allocated on every start, because closeRecord sets it to null but a stopped instance
        // keeps the recorder.
        mEncOutBuffer = new byte[4096];
        int iRet;
        // Opens one encoder per enabled flag, with the same type numbers used in the period
        // callback. The first failure releases the recorder and returns that encoder's error code.
        if (mbPCM) {
            iRet = mAudioCodec.openAudioEncoder(0);
            if (0 != iRet) {
                Log.e(TAG, "pcm openAudioEncoder ERR:" + iRet);
                releaseRecorder();
                return iRet;
            }
        }

        if (mbG711A) {
            iRet = mAudioCodec.openAudioEncoder(1);
            if (0 != iRet) {
                Log.e(TAG, "G711A openAudioEncoder ERR:" + iRet);
                releaseRecorder();
                return iRet;
            }
        }


        if(mbG711U) {
            iRet = mAudioCodec.openAudioEncoder(2);
            if (0 != iRet) {
                Log.e(TAG, "G711U openAudioEncoder ERR:" + iRet);
                releaseRecorder();
                return iRet;
            }
        }

        if(mbG722) {
            iRet = mAudioCodec.openAudioEncoder(3);
            if (0 != iRet) {
                Log.e(TAG, "G722 openAudioEncoder ERR:" + iRet);
                releaseRecorder();
                return iRet;
            }
        }

        if(mbG726) {
            iRet = mAudioCodec.openAudioEncoder(4);
            if (0 != iRet) {
                Log.e(TAG, "G726 openAudioEncoder ERR:" + iRet);
                releaseRecorder();
                return iRet;
            }
        }
        if(mbMPEG2) {
            iRet = mAudioCodec.openAudioEncoder(5);
            if (0 != iRet) {
                Log.e(TAG, "MPEG2 openAudioEncoder ERR:" + iRet);
                releaseRecorder();
                return iRet;
            }
        }
        if(mbAAC) {
            iRet = mAudioCodec.openAudioEncoder(6);
            if (0 != iRet) {
                Log.e(TAG, "AAC openAudioEncoder ERR:" + iRet);
                releaseRecorder();
                return iRet;
            }
        }

        if(mbOPUS) {
            iRet = mAudioCodec.openAudioEncoder(9);
            if (0 != iRet) {
                Log.e(TAG, "OPUS openAudioEncoder ERR:" + iRet);
                releaseRecorder();
                return iRet;
            }
        }
        if(mbAACLD) {
            iRet = mAudioCodec.openAudioEncoder(10);
            if (0 != iRet) {
                Log.e(TAG, "AACLD openAudioEncoder ERR:" + iRet);
                releaseRecorder();
                return iRet;
            }
        }
        if(mbG722basic) {
            iRet = mAudioCodec.openAudioEncoder(12);
            if (0 != iRet) {
                Log.e(TAG, "G722basic openAudioEncoder ERR:" + iRet);
                releaseRecorder();
                return iRet;
            }
        }
        if(mbMP3) {
            iRet = mAudioCodec.openAudioEncoder(11);
            if (0 != iRet) {
                Log.e(TAG, "MPR openAudioEncoder ERR:" + iRet);
                releaseRecorder();
                return iRet;
            }
        }

        // One blocking read confirms that data flows before going live; its samples are discarded.
        iRet = mAudioRecorder.read(mAudioBuffer, 0, mAudioBuffer.length);
        if (iRet < 0) {
            releaseRecorder();
            return -2147483632;
        }

        // Set before the check below so that closeRecord, which does nothing in the release state,
        // really tears down the recorder on failure.
        mRecordState = RECORD_STATUS_START;

        // Startup can still fail here, for example when another client holds the microphone; the
        // session is then closed.
        if (mAudioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            closeRecord();
            Log.e(TAG, "AudioRecord RECORDSTATE_STOPPED");
            return -2147483632;
        }

        return AudioRecord.SUCCESS;
    }

    /**
     * 将16位立体声数据拆分为左右两路单声道数据
     * @return 每路单声道数据的字节数
     */
    public int stereo2mono(byte pInPtr[], int nInlen, byte pLPMono[], byte pRPMono[], int nBitsPerSample) {
        // Needs pLPMono and pRPMono each with at least nInlen/2 bytes.
        if (pInPtr == null || nInlen <= 0 || pLPMono == null || pRPMono == null) {
            return 0;
        }

        // Accepts widths whose value >> 3 equals 2, that is 16 through 23; only 16-bit interleaved
        // data is laid out as the loop expects.
        if ((nBitsPerSample >> 3) == 2) {
            int i = 0, iMono = 0;
            // Each 4-byte stereo frame holds left bytes 0–1 and right bytes 2–3. Frame k goes to
            // bytes 2k and 2k+1 of each output. For nInlen 640 that gives 160 frames and a return
            // of 320.
            for (; i < nInlen; iMono++, i += 4) {
                pLPMono[iMono * 2] = pInPtr[i];
                pLPMono[iMono * 2 + 1] = pInPtr[i + 1];
                pRPMono[iMono * 2] = pInPtr[i + 2];
                pRPMono[iMono * 2 + 1] = pInPtr[i + 3];
            }

            // Both branches return the per-channel byte count, which is half of nInlen when nInlen
            // is a multiple of 4.
            if (iMono * 2 == nInlen / 2) {
                return iMono * 2;
            } else {
                return iMono * 2;
            }
        }

        // Other sample widths, such as 8 or 32 bits, return 0, which makes the stereo path skip
        // the period.
        Log.e(TAG, "stereo2mono: unsupport bits per sample:" + nBitsPerSample);
        return 0;
    }


    /**
     * 停止音频录制
     *
     * @return 0表示成功，非0表示错误号
     */
    @SuppressLint("LongLogTag")
    public synchronized int stopRecord() {
        // Only a running session can stop; a repeated stop returns an error code.
        if (mRecordState != RECORD_STATUS_START) {
            return -2147483634;
        }

        // The recorder is stopped but not released, so startRecord can restart it without
        // rebuilding.
        if (null != mAudioRecorder) {
            mAudioRecorder.stop();
        }

        // closeAudioEncoder is called once and must close every encoder opened in startRecord.
        if(mAudioCodec!= null) {
            mAudioCodec.closeAudioEncoder();
        }

        mRecordState = RECORD_STATUS_STOP;
        // Clears the format lock and every codec flag, so setAudioPlayParam must run again before
        // restarting, or no encoder opens and no packets are produced.
        mbRecordParam = false;
        mbPCM = false;
        mbG711A = false;
        mbG711U = false;
        mbG722 = false;
        mbG726 = false;
        mbMPEG2 = false;
        mbAAC = false;
        mbOPUS = false;
        mbAACLD = false;
        mbG722basic = false;
        mbMP3 = false;
        Log.i(TAG, "stop record");
        return AudioRecord.SUCCESS;
    }
}
