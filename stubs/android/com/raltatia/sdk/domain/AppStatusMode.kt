// Stand-in for a Raltatia SDK type that the first commit lacks: whether the app is in the foreground.
package com.raltatia.sdk.domain

enum class AppStatusMode { FOREGROUND, BACKGROUND }
