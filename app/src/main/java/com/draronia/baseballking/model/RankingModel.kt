/*
 * Holds one ranking row: position, user, title and velocity text.
 */
package com.draronia.baseballking.model

data class RankingModel(
    val ranking: Int,
    val userId: String,
    val title: String,
    val velocity: String
)
