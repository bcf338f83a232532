package com.draronia.baseballking.view.view_inerface

import com.draronia.baseballking.model.FilterModel
import com.google.firebase.firestore.DocumentSnapshot

interface RankingView {
    fun setRankInfo(rankList: MutableList<DocumentSnapshot>?)
    /**
     * The list is null in every callback when the query fails, so implementers must accept null.
     */
    fun handleMyRankResult(rankList: List<DocumentSnapshot>?, filter: FilterModel)
    fun handleMySchoolResult(rankList: List<DocumentSnapshot>?, filter: FilterModel)
}
