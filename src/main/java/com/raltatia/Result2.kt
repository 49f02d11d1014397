/*
 * Holds either a Config2 on success or the Exception from a failure, and being sealed lets a when
 * over it be exhaustive.
 */
package com.raltatia

sealed class Result2 {
    data class Success(val config: Config2) : Result2()
    data class Failure(val exception: Exception) : Result2()
}
