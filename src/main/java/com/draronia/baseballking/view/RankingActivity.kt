package com.draronia.baseballking.view

/**
 * The three values must stay distinct so callers can tell them apart.
 */
const val SCHOOL = 0
const val ALL = 1
const val LOCAL = 2
