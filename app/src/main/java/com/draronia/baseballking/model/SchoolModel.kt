/*
 * Holds one school's code, name, address and grade level as strings.
 */
package com.draronia.baseballking.model

data class SchoolModel(
    val code: String,
    val name: String,
    val address: String,
    val schoolGrade: String
)
