package com.draronia.baseballking.view

/**
 * Reward kind codes. Each constant has a distinct value.
 */
const val REWARD_AD = 1
const val REWARD_KAKAO = 2
const val REWARD_NONE = 3
const val REWARD_UNKNOWN = 4
