// Stand-in for the Aliyun auth gateway SDK's request error: the code and message a request failed with.
package com.mobile.auth.gatewayauth.manager.base

data class RequestError(val code: String, val msg: String)
