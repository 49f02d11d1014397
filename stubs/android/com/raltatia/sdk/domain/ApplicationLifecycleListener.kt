// Stand-in for the Raltatia SDK's listener of the app's process lifecycle, which the first commit lacks.
package com.raltatia.sdk.domain

import androidx.lifecycle.DefaultLifecycleObserver

open class ApplicationLifecycleListener : DefaultLifecycleObserver
