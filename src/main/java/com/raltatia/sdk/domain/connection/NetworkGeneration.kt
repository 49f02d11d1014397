/*
 * Network generation categories; the empty companion object lets extensions be declared on
 * NetworkGeneration.
 */
package com.raltatia.sdk.domain.connection

enum class NetworkGeneration {
  TWO_G,
  THREE_G,
  FOUR_G,
  FIVE_G,
  IWLAN,
  UNKNOWN;

  companion object
}
