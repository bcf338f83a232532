package com.draronia.baseballking.model

/**
 * FilterModel 검색 필터
 * 대분류(대상)와 소분류(부) 데이터를 주고 받기 위한 데이터 클래스
 */

data class FilterModel(
    var target: String,
    var subTarget: String?
)
