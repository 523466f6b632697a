/*
 * Stand-in for the callbacks of the maker's native player engine (PlayM4): only those the project uses.
 */
package org.MediaPlayer.PlayM4;

public interface PlayerCallBack {
    interface PlayerPreRecordCB {
        void onPreRecord(int nPort, byte[] pData, int nDataLen);
    }

    interface PlayerDisplayCB {
        void onDisplay(int nPort, byte[] data, int nDataLen, int nWidth, int nHeight, int nFrameTime, int nDataType,
                       int nReserved);
    }

    interface PlayerCheckWatermarkCB {
        void onCheckWatermark(int nPort, byte[] data, int nDataLen);
    }
}
