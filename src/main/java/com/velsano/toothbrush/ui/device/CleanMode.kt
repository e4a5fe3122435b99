package com.velsano.toothbrush.ui.device

/**
 * Modes go by tooth stage, from baby teeth to permanent teeth.
 */
enum class CleanMode {
    /*乳牙护理*/
    BABY_TEETH,

    /*混合护理*/
    MIXED_TEETH,

    /*恒牙护理*/
    PERMANENT_TEETH
}
