/*
 * Class with one public static field of its own type, null until assigned.
 */
package com.raltatia;

public final class SharedHolder {
   public static SharedHolder instance;
}
