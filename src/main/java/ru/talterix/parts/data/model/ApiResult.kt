/*
 * Wraps a call's result as either a value or a coded failure with a retry flag and numeric
 * details.
 */
package ru.talterix.parts.data.model

sealed interface ApiResult<out T> {
    data class Success<T>(val value: T) : ApiResult<T>
    data class Failure(
        val code: String,
        val message: String,
        val retryable: Boolean,
        val details: Map<String, Double> = emptyMap(),
    ) : ApiResult<Nothing>
}
