/*
 * Holds a HashMap of entries; SingletonHolder creates one shared instance lazily, on first access.
 */
package com.raltatia;

import java.util.HashMap;

public final class ObjectRegistry {
   public final HashMap entries;

   public ObjectRegistry() {
      this.entries = new HashMap<>();
   }

   public static final class SingletonHolder {
      public static final ObjectRegistry instance = new ObjectRegistry();
   }
}
