/*
 * The one error type that the repository lets out: a machine code, a readable message and, for
 * answers from the server, the HTTP status.
 */
package com.example.workbench.core.network

import java.io.IOException
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import retrofit2.HttpException
import retrofit2.Response

class ApiException(
    val code: String,
    override val message: String,
    /** HTTP 状态码；网络层失败时为 null。 */
    val httpCode: Int? = null,
) : Exception(message) {

    @Serializable
    private class ErrorBody(val code: String? = null, val message: String? = null)

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /** 读取服务端错误体 `{code, message}`；读不出时按状态码给出通用文案。 */
        fun from(response: Response<*>): ApiException {
            val body = runCatching {
                json.decodeFromString<ErrorBody>(response.errorBody()?.string().orEmpty())
            }.getOrNull()
            val status = response.code()
            return ApiException(
                code = body?.code ?: "http_$status",
                message = body?.message?.takeIf { it.isNotBlank() } ?: "请求失败（$status）",
                httpCode = status,
            )
        }
    }
}

/** ApiException 原样返回；其余异常按类型转换成可读文案。 */
fun Throwable.toApiException(): ApiException = when (this) {
    is ApiException -> this
    is HttpException -> response()?.let { ApiException.from(it) }
        ?: ApiException("http_${code()}", "请求失败（${code()}）", code())
    is IOException -> ApiException("network", "网络连接失败，请检查网络或服务器地址")
    is SerializationException -> ApiException("bad_response", "服务返回的数据无法解析")
    else -> ApiException("unknown", message ?: javaClass.simpleName)
}
