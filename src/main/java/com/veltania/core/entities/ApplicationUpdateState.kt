/*
 * Three plain constants with no data; NOT_DEFINED stands for neither case.
 */
package com.veltania.core.entities

/**
 * Whether a newer version of the application is offered (AVAILABLE) or needed (REQUIRED).
 */
enum class ApplicationUpdateState {
    NOT_DEFINED,
    AVAILABLE,
    REQUIRED
}
