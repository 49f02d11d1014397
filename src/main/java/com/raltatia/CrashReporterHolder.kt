package com.raltatia

/**
 * This class holds the reference to the crashreporter.
 */
class CrashReporterHolder(val crashReporter: ErrorLogger)
