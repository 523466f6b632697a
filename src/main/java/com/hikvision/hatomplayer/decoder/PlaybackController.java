/*
 * Plays a local media file through the shared Player instance on a caller-given port, onto
 * whichever surface was set last. playFile opens and starts the file and reports the outcome to
 * the status callback. setPlaySpeed steps the player with fast and slow calls, tracking them in
 * speedStep. Failures return ErrorCodes values, or -1 for a bad speed, and success returns 0.
 */
package com.hikvision.hatomplayer.decoder;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

import com.hikvision.hatomplayer.PlayCallback;
import com.hikvision.hatomplayer.PlayConfig;
import com.hikvision.hatomplayer.log.LogUtil;

import org.MediaPlayer.PlayM4.Player;

// Plays a local file on a player port.
public class PlaybackController {
    private SurfaceTexture                  surfaceTexture = null;
    private SurfaceHolder                   surfaceHolder  = null;
    private PlayConfig                      playConfig     = new PlayConfig();
    private PlayCallback.PlayStatusCallback statusCallback = null;
    // The player's speed step: 0 is normal speed, each step up (fast) doubles it, each step down (slow) halves it.
    private int                             speedStep      = 0;

    /**
     * Each surface setter clears the other surface, so playFile uses only the one set last.
     */
    public void setSurfaceTexture(SurfaceTexture texture) {
        this.surfaceTexture = texture;
        this.surfaceHolder = null;
    }

    public void setSurfaceHolder(SurfaceHolder holder) {
        this.surfaceTexture = null;
        this.surfaceHolder = holder;
    }

    public void setPlayConfig(PlayConfig playConfig) {
        this.playConfig = playConfig;
    }

    public void setStatusCallback(PlayCallback.PlayStatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    public int playFile(int port, String mediaFilePath) {
        Player player = Player.getInstance();
        // setPlaySpeed counts steps from here, so each file starts counting at normal speed.
        this.speedStep = 0;
        int errorCode = 0;
        if (!player.openFile(port, mediaFilePath)) {
            errorCode = ErrorCodes.convert(player.getLastError(port));
            LogUtil.error("playFile failed! Port=" + port + " ,openFile() ErrorCode is = " + errorCode);
        } else {
            player.setHardDecode(port, this.playConfig.hardDecode ? 1 : 0);
            // Prefers the texture; with no surface set, playing is false and the player's last
            // error is reported.
            boolean playing = this.surfaceTexture != null ? player.playEx(port, this.surfaceTexture)
                    : this.surfaceHolder != null && player.play(port, this.surfaceHolder);
            if (!playing) {
                // A player error of 0 still becomes a failure: convert maps it to 0x02600000 + 99
                // = 0x02600063.
                errorCode = ErrorCodes.convert(player.getLastError(port));
                LogUtil.error("playFile failed! Port=" + port + " ,play() ErrorCode is = " + errorCode);
                // Closes the file opened above, so a failed play leaves no file open on the port.
                player.closeFile(port);
            }
        }
        if (this.statusCallback != null) {
            this.statusCallback.onPlayerStatus(errorCode == 0 ? PlayCallback.Status.SUCCESS
                    : PlayCallback.Status.FAILED, errorCode);
        }
        return errorCode;
    }

    public void stop(int port) {
        Player.getInstance().stop(port);
        Player.getInstance().closeFile(port);
        Player.getInstance().freePort(port);
        this.speedStep = 0;
    }

    // In percent of the file.
    public int getPlayPosition(int port) {
        // A fraction of the file: 0.257 gives 25, truncated; a negative value gives -1.
        float position = Player.getInstance().getPlayPos(port);
        return position < 0 ? -1 : (int) (position * 100);
    }

    // In seconds.
    public long getFileTime(int port) {
        return Player.getInstance().getFileTime(port);
    }

    // speed: 1 is normal; it is rounded to a power of two, the player's steps.
    public int setPlaySpeed(int port, double speed) {
        if (speed <= 0) {
            return -1;
        }
        // Nearest power of two: speed 3 has log2 1.58, so step 2 (4×); speed 0.3 has log2 -1.74,
        // so step -2 (¼×); speed 1.4 rounds to step 0.
        int targetStep = (int) Math.round(Math.log(speed) / Math.log(2));
        while (this.speedStep != targetStep) {
            boolean faster = this.speedStep < targetStep;
            // One fast or slow call per step; on a failure speedStep keeps the steps already
            // taken, so the next call continues from there.
            if (!(faster ? Player.getInstance().fast(port) : Player.getInstance().slow(port))) {
                int errorCode = ErrorCodes.convert(Player.getInstance().getLastError(port));
                LogUtil.error("setPlaySpeed failed! Port=" + port + " ,ErrorCode is = " + errorCode);
                return errorCode;
            }
            this.speedStep += faster ? 1 : -1;
        }
        return 0;
    }
}
