package com.draronia.baseballking.view

/**
 * Top-level constants, referenced from other files without a class prefix.
 */
const val EDIT_OPTION_KEY = "edit_option_key"
const val EDIT_NINKNAME = "edit_nickname"
const val EDIT_LOCAL = "edit_local"
const val EDIT_SCHOOL = "edit_school"
const val IS_EDITABLE_KEY = "is_editable_key"
