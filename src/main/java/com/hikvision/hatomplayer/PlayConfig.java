/*
 * Player options; PlaybackController.playFile passes hardDecode to the player as 1 or 0.
 */
package com.hikvision.hatomplayer;

public class PlayConfig {
    public boolean hardDecode;
    public boolean privateData;
    public String  secretKey;
    public String  waterConfig;
}
