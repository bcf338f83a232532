package com.draronia.baseballking.view.view_inerface

import com.draronia.baseballking.model.FilterModel
import com.google.firebase.firestore.DocumentSnapshot

interface RankingView {
    fun setRankInfo(rankList: MutableList<DocumentSnapshot>)
    /**
     * The filter is nullable in both result callbacks, so implementers must accept null.
     */
    fun handleMyRankResult(rankList: MutableList<DocumentSnapshot>, filter: FilterModel?)
    fun handleMySchoolResult(rankList: MutableList<DocumentSnapshot>, filter: FilterModel?)
}
