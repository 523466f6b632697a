package com.hikvision.hatomplayer.decoder;

public class ErrorCodes {
    // SDK error codes of the player: this base plus the player's error number.
    private static final int PLAYER_ERROR_BASE = 0x02600000;
    // The player's number for an unknown failure, used when it reports none.
    private static final int PLAYER_FAIL_UNKNOWN = 99;

    public static int convert(int playerError) {
        return PLAYER_ERROR_BASE + (playerError == 0 ? PLAYER_FAIL_UNKNOWN : playerError);
    }
}
