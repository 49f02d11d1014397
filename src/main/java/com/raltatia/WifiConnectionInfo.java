/*
 * Captures a snapshot of the current Wi-Fi connection when constructed. Fields start at
 * not-performed values, and an UNKNOWN connection type keeps them. An unavailable manager or
 * missing connection info switches them to error values through setErrorState. Otherwise each
 * field is read through WifiInfoReader from the connection info and, when readable, the scan
 * results.
 */
package com.raltatia;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.List;

public final class WifiConnectionInfo extends ConnectionInfoBase {
   public String ssid;
   public String bssid;
   public int signalStrength;
   public int networkCount;
   public int linkSpeed;
   public String ipAddress;
   public int wifiStatus;

   public WifiConnectionInfo(Context context, long time, ConnectionType connectionType) {
      // The base class is told whether the type is UNKNOWN, the same case that skips all Wi-Fi
      // queries below.
      super(time, connectionType, connectionType == ConnectionType.UNKNOWN);
      Constants constants = Defaults.constants;
      this.ssid = "-16384";
      this.bssid = "-16384";
      this.signalStrength = -32768;
      this.networkCount = ConnectionStatus.NOT_PERFORMED.getCode();
      this.linkSpeed = ResultCode.NOT_PERFORMED.getCode();
      this.ipAddress = "-16384";
      this.wifiStatus = WifiStatus.NOT_PERFORMED.getCode();
      if(connectionType != ConnectionType.UNKNOWN) {
         WifiManagerWrapper wifiManager = WifiManagerWrapper.getInstance(context);
         List<ScanResult> scanResults = null;
         if(!wifiManager.isAvailable()) {
            this.setErrorState();
            Logger2.log(LogLevel.ERROR.low, "TUConnection_WIFI_Info", "WifiManager system service could not be acquired when creating WiFi info object", null);
         } else {
            boolean canReadScanResults = WifiInfoReader.canReadScanResults(context);
            WifiInfo wifiInfo = null;

            // Both calls share one try, so if getScanResults throws WifiManagerException after
            // getConnectionInfo succeeded, the fields are still filled from wifiInfo, with
            // scanResults left null.
            try {
               wifiInfo = wifiManager.getConnectionInfo();
               if(canReadScanResults) {
                  scanResults = wifiManager.getScanResults();
               }
            } catch (WifiManagerException e) {
               Logger2.log(LogLevel.WARNING.high, "TUConnection_WIFI_Info", (new StringBuilder()).append("TUWifiManagerException failed to get WifiInfo: ").append(e.getMessage()).toString(), e);
            }

            if(wifiInfo == null) {
               this.setErrorState();
            } else {
               this.ssid = WifiInfoReader.getSsid(context, wifiInfo);
               this.bssid = WifiInfoReader.getBssid(context, wifiInfo);
               this.signalStrength = WifiInfoReader.getSignalStrength(context, wifiInfo, scanResults);
               // networkCount uses the ssid read just above, so that line must stay first.
               this.networkCount = WifiInfoReader.getNetworkCount(scanResults, canReadScanResults, this.ssid);
               this.linkSpeed = WifiInfoReader.getLinkSpeed(context, wifiInfo);
               this.ipAddress = WifiInfoReader.getIpAddress(context, wifiInfo);
               this.wifiStatus = WifiInfoReader.getWifiStatus(wifiInfo);
            }
         }
      }
   }

   /**
    * Marks every field as failed: strings become "-32768" and networkCount takes
    * ConnectionStatus.UNKNOWN rather than an error code. signalStrength stays at -32768, as in the
    * presets.
    */
   public final void setErrorState() {
      Constants constants = Defaults.constants;
      this.ssid = "-32768";
      this.bssid = "-32768";
      this.signalStrength = -32768;
      this.networkCount = ConnectionStatus.UNKNOWN.getCode();
      this.linkSpeed = ResultCode.ERROR.getCode();
      this.ipAddress = "-32768";
      this.wifiStatus = WifiStatus.ERROR.getCode();
   }
}
