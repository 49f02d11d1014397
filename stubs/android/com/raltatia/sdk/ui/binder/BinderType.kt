// Stand-in for a Raltatia SDK type that the first commit lacks: the kinds of binder its services hand out.
package com.raltatia.sdk.ui.binder

enum class BinderType { JOB_RESULT, VIDEO }
