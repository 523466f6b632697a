/*
 * Int constants for fish-eye correction modes, grouped in an annotation kept only in source, so it
 * can mark int values and is gone at run time.
 */
package com.hikvision.hatomplayer.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

// Fish-eye correction types.
@Retention(RetentionPolicy.SOURCE)
public @interface CorrectType {
    int FEC_CORRECT_PTZ            = 0;
    int FEC_CORRECT_180            = 1;
    int FEC_CORRECT_360            = 2;
    int FEC_CORRECT_SEMISPHERE     = 4;
    int FEC_CORRECT_CYLINDER       = 5;
    int FEC_CORRECT_CYLINDER_SPLIT = 6;
    int FEC_CORRECT_PLANET         = 7;
}
