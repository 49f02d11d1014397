/*
 * An empty final class with no fields or methods, and it cannot be subclassed.
 */
package com.veltania.gasnow.activities;

public final class PlaceholderActivityP2 {
}
