package com.velsano.toothbrush.ui.device

/** 牙膏用量年龄组 */
enum class PasteAmountAgeGroup { AGE_3_6, AGE_6_9, AGE_9_PLUS }
