/*
 * Declares the mutable Analytics property that an implementing activity must expose.
 */
package com.veltania.gasnow.utilities

/**
 * An activity that hands its Analytics to the adapters it hosts (they cast their context to it).
 */
interface ActivityAnalytics {
    var analytics: Analytics
}
