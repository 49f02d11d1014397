/*
 * Holds background config, permission checker, executor factory and device SDK together.
 */
package com.raltatia

class BackgroundDependencies(
    val backgroundConfig: BackgroundConfig,
    val permissionChecker: PermissionChecker,
    val executorFactory: ExecutorFactory,
    val deviceSdk: DeviceSdk
)
