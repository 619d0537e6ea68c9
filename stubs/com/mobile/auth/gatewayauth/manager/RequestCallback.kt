// Stand-in for the Aliyun auth gateway SDK's request callback: a request's result or error.
package com.mobile.auth.gatewayauth.manager

interface RequestCallback<T, E> {
  fun onSuccess(result: T)

  fun onError(error: E)
}
