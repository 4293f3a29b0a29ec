/*
 * Models an operation outcome: Ok carries a value and an optional message, while Err carries a
 * failure message, an optional code and an unauthorized flag.
 */
package bj.aiwibi.livreur

sealed class Result<out T> {
    data class Ok<T>(val value: T, val message: String? = null) : Result<T>()
    data class Err(
        val message: String,
        val code: String? = null,
        val unauthorized: Boolean = false,
    ) : Result<Nothing>()
}
