/*
 * Reads dual-SIM and network details from Android system properties by reflection. Multi-SIM
 * devices hold one comma-separated value per slot under a single key. Single-value devices keep
 * slot two under the same key with "2" appended, and each reader picks one layout from its
 * isMultiSim flag. Two static caches, starting at -1, let repeat multi-SIM checks skip the
 * property reads. Readers fall back to 0 or "-32768" when a property is missing or malformed.
 */
package com.raltatia;

import android.os.Build;

import java.lang.reflect.Method;

public final class PhoneProperties {
   /**
    * -1 means unchecked. Here 0 records true and 1 records false, the reverse of
    * multiSimDeviceCache below.
    */
   public static int multiSimCache = -1;
   public static int multiSimDeviceCache = -1;

   /**
    * A comma in gsm.sim.state means one state per slot. If the read throws, true is returned and
    * nothing is cached, so the next call reads again.
    */
   public static boolean isMultiSim() {
      if(multiSimCache == 0) {
         return true;
      } else if(multiSimCache == 1) {
         return false;
      } else {
         try {
            if(getSystemProperty("gsm.sim.state").contains(",")) {
               multiSimCache = 0;
               return true;
            }
            multiSimCache = 1;
            return false;
         } catch (Exception e) {
            return true;
         }
      }
   }

   /**
    * Short-circuit evaluation returns true as soon as any listed property signals a second slot. A
    * throw returns false without caching, so the next call retries.
    */
   public static boolean isMultiSimDevice() {
      if(multiSimDeviceCache == 0) {
         return false;
      } else if(multiSimDeviceCache == 1) {
         return true;
      } else {
         try {
            if(getSystemProperty("ro.multisim.simslotcount").equals("2") || getSystemProperty("ro.telephony.sim.count").equals("2")
                  || !getSystemProperty("persist.radio.multisim.config").equals("") || getSystemProperty("persist.gemini.sim_num").equals("2")
                  || getSystemProperty("gsm.sim.state").contains(",") || getSystemProperty("ro.hw.dualsim").equals("true")
                  || !getSystemProperty("gsm.current.phone-type2").equals("")) {
               multiSimDeviceCache = 1;
               return true;
            }
         } catch (Exception e) {
            Logger2.log(LogLevel.ERROR.low, "TUPhoneProperty", "Error trying to define pre API22 multi SIM phone.", e);
            return false;
         }

         multiSimDeviceCache = 0;
         return false;
      }
   }

   // Maps a network type name to the matching TelephonyManager NETWORK_TYPE_* value
   public static int getNetworkTypeId(String networkType) {
      String upperType = networkType.toUpperCase();
      int sdkVersion = Build.VERSION.SDK_INT;
      int typeIndex = 20;
      // From SDK 25, five names resolve directly. Any other name, and every name on older
      // releases, goes through the two switches below.
      if(sdkVersion >= 25) {
         switch(upperType) {
         case "LTE_CA":
            return 19;
         case "TD_SCDMA":
            return 17;
         case "NR":
         case "NR_SA":
            return 20;
         case "GSM":
            return 16;
         case "IWLAN":
            return 18;
         default:
            break;
         }
      }

      // The first switch maps a name to an intermediate index, and the second maps that index to
      // the result; "LTE" gives 3 and then 13, and "HSPA" gives 7 and then 10.
      switch(upperType) {
      case "EVDO-REV.0":
         typeIndex = 0;
         break;
      case "EVDO-REV.A":
         typeIndex = 1;
         break;
      case "EVDO-REV.B":
         typeIndex = 2;
         break;
      case "LTE":
         typeIndex = 3;
         break;
      case "CDMA":
         typeIndex = 4;
         break;
      case "EDGE":
         typeIndex = 5;
         break;
      case "GPRS":
         typeIndex = 6;
         break;
      case "HSPA":
         typeIndex = 7;
         break;
      case "IDEN":
         typeIndex = 8;
         break;
      case "UMTS":
         typeIndex = 9;
         break;
      case "XRTT":
         typeIndex = 10;
         break;
      case "1XRTT":
         typeIndex = 11;
         break;
      case "EHRPD":
         typeIndex = 12;
         break;
      case "HSDPA":
         typeIndex = 13;
         break;
      case "HSPAP":
         typeIndex = 14;
         break;
      case "HSUPA":
         typeIndex = 15;
         break;
      case "CDMA-IS95A":
         typeIndex = 16;
         break;
      case "CDMA-IS95B":
         typeIndex = 17;
         break;
      case "EVDO_0":
         typeIndex = 18;
         break;
      case "EVDO_A":
         typeIndex = 19;
         break;
      // EVDO_B sets nothing, so it keeps the initial index 20, which maps to 12, the same as
      // EVDO-REV.B.
      case "EVDO_B":
         break;
      // Unknown names, including "GSM" or "NR" below SDK 25, get -1 and end up as 0.
      default:
         typeIndex = -1;
         break;
      }

      switch(typeIndex) {
      case 0:
      case 18:
         return 5;
      case 1:
      case 19:
         return 6;
      case 2:
      case 20:
         return 12;
      case 3:
         return 13;
      case 4:
      case 16:
      case 17:
         return 4;
      case 5:
         return 2;
      case 6:
         return 1;
      case 7:
         return 10;
      case 8:
         return 11;
      case 9:
         return 3;
      case 10:
      case 11:
         return 7;
      case 12:
         return 14;
      case 13:
         return 8;
      case 14:
         return 15;
      case 15:
         return 9;
      default:
         return 0;
      }
   }

   /**
    * Returns both slot states as parsed by parseSimState. With isMultiSim the property must split
    * into exactly two parts, otherwise both slots are 0.
    */
   public static int[] getSimStates(boolean isMultiSim) {
      int firstState = 0;
      int secondState;
      try {
         String simState = getSystemProperty("gsm.sim.state");
         if(isMultiSim) {
            String[] states = simState.split(",");
            if(states.length == 2) {
               firstState = parseSimState(states[0]);
               secondState = parseSimState(states[1]);
            } else {
               secondState = 0;
               firstState = 0;
            }
         } else {
            firstState = parseSimState(simState);
            secondState = parseSimState(getSystemProperty("gsm.sim.state" + String.valueOf(2)));
         }
      } catch (Exception e) {
         Logger2.log(LogLevel.ERROR.low, "TUPhoneProperty", "Error trying to getSimState.", e);
         secondState = 0;
      }

      return new int[]{firstState, secondState};
   }

   /**
    * Calls the static SystemProperties.get(String) by reflection, so the receiver passed to invoke
    * is ignored. A null result becomes "", and reflection failures propagate to the caller.
    */
   public static String getSystemProperty(String key) throws Exception {
      Class propertiesClass = Class.forName("android.os.SystemProperties");
      Method getMethod = propertiesClass.getMethod("get", String.class);
      Object[] arguments = {key};
      if(getMethod != null) {
         Object value = getMethod.invoke(propertiesClass, arguments);
         if(value != null) {
            return value.toString();
         }
      }

      return "";
   }

   // Maps a SIM state name to the matching TelephonyManager SIM_STATE_* value
   public static int parseSimState(String state) {
      // NOT_READY is tested before READY because "NOT_READY" also contains "READY"; moved later,
      // it would map to 5 instead of 6.
      if(state.toUpperCase().contains("ABSENT")) {
         return 1;
      } else if(state.toUpperCase().contains("PIN_REQUIRED")) {
         return 2;
      } else if(state.toUpperCase().contains("PUK_REQUIRED")) {
         return 3;
      } else if(state.toUpperCase().contains("NETWORK_LOCKED")) {
         return 4;
      } else if(state.toUpperCase().contains("NOT_READY")) {
         return 6;
      } else if(state.toUpperCase().contains("READY")) {
         return 5;
      } else if(state.toUpperCase().contains("LOADED")) {
         return 5;
      } else {
         return 0;
      }
   }

   /**
    * Splits each slot's numeric operator into a three-character MCC and the remaining MNC, so
    * "123456" yields "123" and "456". A slot keeps "-32768" when its value is missing or is not 4
    * to 6 characters long.
    */
   public static String[] getSimOperatorParts(boolean isMultiSim, int[] simStates) {
      Constants constants = Defaults.constants;
      String firstMcc = "-32768";
      String firstMnc = "-32768";
      String secondMcc = "-32768";
      String secondMnc = "-32768";

      try {
         String firstOperator = getSystemProperty("gsm.sim.operator.numeric");
         String secondOperator = null;
         if(isMultiSim) {
            if(!firstOperator.contains(",")) {
               // A single value belongs to the one SIM that is not absent (state 1)
               String presentOperator = simStates[0] != 1 && simStates[1] == 1 ? firstOperator : null;
               // When both SIMs or neither SIM is absent, presentOperator is null, so the single
               // value is dropped and both slots keep "-32768".
               if(simStates[0] == 1 && simStates[1] != 1) {
                  secondOperator = firstOperator;
                  firstOperator = null;
               } else {
                  firstOperator = presentOperator;
               }
            } else {
               String[] operators = firstOperator.split(",");
               // A comma-separated value must have exactly two parts; anything else leaves both
               // slots empty.
               if(operators.length == 2) {
                  firstOperator = operators[0];
                  secondOperator = operators[1];
               } else {
                  firstOperator = null;
               }
            }
         } else {
            secondOperator = getSystemProperty("gsm.sim.operator.numeric" + String.valueOf(2));
         }

         if(firstOperator != null && firstOperator.length() > 3 && firstOperator.length() < 7 && !firstOperator.contains(",")) {
            firstMcc = firstOperator.substring(0, 3);
            firstMnc = firstOperator.substring(3);
         }

         if(secondOperator != null && secondOperator.length() > 3 && secondOperator.length() < 7 && !secondOperator.contains(",")) {
            secondMcc = secondOperator.substring(0, 3);
            secondMnc = secondOperator.substring(3);
         }
      } catch (Exception e) {
         Logger2.log(LogLevel.INFO.low, "TUPhoneProperty", "Exception in get properties #1", e);
      }

      return new String[]{firstMcc, firstMnc, secondMcc, secondMnc};
   }

   /**
    * Returns 0 for a negative index or an unreadable value, and maps only the part before any
    * colon.
    */
   public static int getNetworkType(int simIndex, boolean isMultiSim) {
      int networkType = 0;
      if(simIndex < 0) {
         return 0;
      }

      try {
         String typeProperty = getSystemProperty("gsm.network.type");
         if(isMultiSim) {
            if(typeProperty.contains(",")) {
               String[] types = typeProperty.split(",");
               // Only exactly two comma parts are used, so "LTE,HSPA" gives 13 for slot 0 and 10
               // for slot 1. A value without a comma stays 0, and an index above 1 throws, is
               // caught and yields 0.
               if(types.length == 2) {
                  networkType = types[simIndex].contains(":") ? getNetworkTypeId(types[simIndex].split(":")[0]) : getNetworkTypeId(types[simIndex]);
               }
            }
         } else {
            if(simIndex != 0) {
               typeProperty = getSystemProperty("gsm.network.type" + String.valueOf(2));
            }
            networkType = typeProperty.contains(":") ? getNetworkTypeId(typeProperty.split(":")[0]) : getNetworkTypeId(typeProperty);
         }
      } catch (Exception e) {
         Logger2.log(LogLevel.INFO.low, "TUPhoneProperty", "Exception in get properties #4", e);
      }

      return networkType;
   }

   /**
    * Returns two "-32768" entries when the slot is negative, when the value is shorter than 4
    * characters or is the text "null", or when it fails the MCC check below.
    */
   public static String[] getOperatorParts(OperatorIdentity operator, boolean isMultiSim) {
      Constants constants = Defaults.constants;
      String[] parts = new String[]{"-32768", "-32768"};
      if(operator.slotIndex < 0) {
         return parts;
      }

      try {
         String numeric = getSystemProperty("gsm.operator.numeric");
         if(isMultiSim) {
            // With a comma, the slot picks its part, or "" (rejected below) when the list is too
            // short. Without a comma, the whole value serves every slot.
            if(numeric.contains(",")) {
               String[] numerics = numeric.split(",");
               int length = numerics.length;
               int slotIndex = operator.slotIndex;
               if(length >= slotIndex + 1) {
                  numeric = numerics[slotIndex];
               } else {
                  numeric = "";
               }
            }
         } else if(operator.slotIndex != 0) {
            numeric = getSystemProperty("gsm.operator.numeric" + String.valueOf(2));
         }

         if(numeric == null || numeric.length() < 4 || numeric.equals("null")) {
            return parts;
         }

         String mcc = numeric.substring(0, 3);
         String mnc = numeric.substring(3);
         // A reading whose MCC matches operator.mcc is kept only if its MNC matches too, while a
         // different MCC is accepted. With operator 123/45, "12345" and "99945" are kept, but
         // "12399" is not.
         if(!mcc.equals(operator.mcc) || mcc.equals(operator.mcc) && mnc.equals(operator.mnc)) {
            parts[0] = mcc;
            parts[1] = mnc;
         }
      } catch (Exception e) {
         Logger2.log(LogLevel.INFO.low, "TUPhoneProperty", "Exception in get properties #5", e);
      }

      return parts;
   }
}
