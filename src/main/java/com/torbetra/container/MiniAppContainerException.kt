package com.torbetra.container

/**
 * 统一容器的语义异常，携带稳定错误码。
 */
class MiniAppContainerException(
    val errorCode: MiniAppContainerErrorCode,
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
