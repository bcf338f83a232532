// Stand-in for the Kakao SDK's network callback (not served here).
package com.kakao.network.callback

import com.kakao.network.ErrorResult

abstract class ResponseCallback<T> {
    abstract fun onSuccess(result: T)
    abstract fun onFailure(errorResult: ErrorResult?)
}
