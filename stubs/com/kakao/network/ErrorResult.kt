// Stand-in for the Kakao SDK's error result (not served here).
package com.kakao.network

class ErrorResult(val errorMessage: String) {
    override fun toString() = "ErrorResult{errorMessage='$errorMessage'}"
}
