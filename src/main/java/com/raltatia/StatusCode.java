/*
 * Enumerates eight status codes whose integer values, 0 to 7, follow declaration order and are
 * returned by getCode().
 */
package com.raltatia;

public enum StatusCode {
   UNKNOWN(0),
   NOT_PERFORMED(1),
   ERROR(2),
   SENSOR_STATUS_NO_CONTACT(3),
   SENSOR_STATUS_UNRELIABLE(4),
   SENSOR_STATUS_LOW(5),
   SENSOR_STATUS_MEDIUM(6),
   SENSOR_STATUS_HIGH(7);

   private final int value;

   private StatusCode(int value) {
      this.value = value;
   }

   public final int getCode() {
      return this.value;
   }
}
