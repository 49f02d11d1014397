package com.k.basemanager.Utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.hash.Hashing;
import com.k.basemanager.Logger;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;

/**
 * Util to get information from based istems or convert bytes or objs to string
 */
public class Utils
{

  /**
   * Return a string representantion of the Beacon.
   * Format Id1-Id2-Id3
   *
   * @param beacon a Beacon
   * @return a string representing the Beacon
   */
  @NonNull public static String beaconToString(@NonNull Beacon beacon)
  {
    // Optional.of throws NullPointerException on a null beacon. Id2 and Id3 are read as ints,
    // giving "<lowercase uuid>-1-2" for ids 1 and 2.
    Optional<Beacon> optBeacon = Optional.of(beacon);
    return Joiner.on("-")
        .join(optBeacon.get().getId1().toUuid().toString().toLowerCase(),
            String.valueOf(optBeacon.get().getId2().toInt()),
            String.valueOf(optBeacon.get().getId3().toInt()));
  }

  /** Current date moved forward by the given hours, minutes and seconds */
  @NonNull public static Date dateInFuture(@Nullable int addHours, @Nullable int addMinutes,
      @Nullable int addSeconds)
  {
    // The parameters are primitive ints, so every Optional is present and all three amounts are
    // always added. Pass 0 to leave a field unchanged.
    Optional<Integer> optAddHours = Optional.fromNullable(addHours);
    Optional<Integer> optAddMinutes = Optional.fromNullable(addMinutes);
    Optional<Integer> optAddSeconds = Optional.fromNullable(addSeconds);

    Calendar currCalendar = Calendar.getInstance();
    currCalendar.setTime(new Date());
    if (optAddHours.isPresent())
    {
      currCalendar.add(Calendar.HOUR, optAddHours.get());
    }
    if (optAddMinutes.isPresent())
    {
      currCalendar.add(Calendar.MINUTE, optAddMinutes.get());
    }
    if (optAddSeconds.isPresent())
    {
      currCalendar.add(Calendar.SECOND, optAddSeconds.get());
    }
    return currCalendar.getTime();
  }

  /**
   * @param date Parse Date to ISO8601 without Nullable
   * @return ISO8601 format date in string
   */
  @NonNull public static String dateToISO8601(@NonNull Date date)
  {
    Locale locale = Locale.US;
    // A new formatter is built per call because SimpleDateFormat keeps mutable state. 'Z' writes
    // the offset as +0100, without a colon.
    SimpleDateFormat simpleDateFormat =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", locale); //Locale.US

    return simpleDateFormat.format(Optional.of(date).get());
  }

  /**
   * Convert Date without Nullable to timestamp
   *
   * @param date date
   * @return timestamp in string
   */
  @NonNull public static String dateToTimestamp(@NonNull Date date)
  {
    // Integer division drops the milliseconds, e.g. 1999 ms gives "1".
    return Long.valueOf(date.getTime() / 1000).toString();
  }

  public static String safeToString(Object o)
  {
    if (o == null)
    {
      return "unknown";
    }
    else
    {
      return o.toString();
    }
  }

  /** Current date without Nullable */
  @NonNull public static String getCurrentDate()
  {
    return dateToISO8601(new Date());
  }

  /** Current time without Nullable */
  @NonNull public static String getCurrentTimestamp()
  {
    return Long.valueOf(System.currentTimeMillis() / 1000).toString();
  }

  /**
   * Generate a Optional Map of Strings used by Authentication headers using the GET method
   *
   * @param httpUrl Url (/uri) to use in hash generation
   * @param amwcAppkey client Appkey
   * @param amwcSecretkey Secret to generate a hash key
   * @param date can be the header (x-date) or an Optional value
   * @param headers A Optional Map of others headers
   * @param body A Optional body request
   * @return coded headers to send to the server
   */
  public static Optional getHmacHeaders(@NonNull String httpUrl, @NonNull String amwcAppkey,
      @NonNull String amwcSecretkey, @NonNull String date, Optional headers, Optional body)
  {
    // Method and Authorization prefix are fixed here. Every other argument passes through
    // unchanged.
    return getHmacHeaders(httpUrl, "GET", amwcAppkey, amwcSecretkey, "kairos", date, headers, body);
  }

  /**
   * Generate a Optional Map of Strings used by Authentication headers using the given method
   *
   * @param httpUrl Url (/uri)to use in hash generation
   * @param method HTTP method
   * @param amwcAppkey client Appkey
   * @param amwcSecretkey Secret to generate a hash key
   * @param preTokenid prefix of the Authorization value
   * @param date can be the header (x-date) or an Optional value
   * @param headers A Optional Map of others headers
   * @param body A Optional body request
   * @return coded headers to send to the server
   */
  @NonNull public static Optional getHmacHeaders(@NonNull String httpUrl,
      @NonNull String method, @NonNull String amwcAppkey, @NonNull String amwcSecretkey,
      @NonNull String preTokenid, @NonNull String date, Optional headers, Optional body)
  {
    // An absent body is hashed as the empty string, so the MD5 line is always present in the
    // signed text.
    Optional bodyMd5 = Optional.of(md5((String) body.or("")));

    String contentType = "application/json; charset=utf-8";

    // The signed text is six lines joined by "\n": method, body MD5, content type, date, canonical
    // headers, URL. Changing the order or any value changes the signature.
    List<String> list = new ArrayList<>();
    list.add(method);
    list.add((String) bodyMd5.get());
    list.add(contentType);
    list.add(date);
    list.add(headerToString(headers));
    list.add(httpUrl);
    String token = TextUtils.join("\n", list);
    // Authorization value has the form "<prefix> <appKey>:<Base64 HMAC>".
    String hmac = preTokenid + " " + amwcAppkey + ":" + hash_hmac(token, amwcSecretkey);

    Map<String, Object> m1 = new HashMap();
    m1.put("x-date", date);
    m1.put("Authorization", hmac);
    // Must be the same contentType that was signed above.
    m1.put("Content-Type", contentType);

    return Optional.of(m1);
  }

  /**
   * @return user look and feel language
   */
  public static String getLang()
  {
    Locale locale = Locale.getDefault();
    // Example: en_US becomes "en-us".
    return parseLocale(locale.toString());
  }

  /**
   * @param context  user context
   * @return user last/passive location if there was in 5 minutes, and uses network if does not have FINE permission
   */
  @Nullable public static Optional getLocation(Context context)
  {
    // Stays absent when neither location permission is granted or the lookup throws
    // SecurityException. Fine permission reads the passive provider, coarse reads the network
    // provider.
    Optional location = Optional.absent();
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    try {
      if (hasFineLocation(context))
      {
        location =
            Optional.fromNullable(locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER));
      }
      else if (hasCoarseLocation(context))
      {
        location =
            Optional.fromNullable(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
      }
    }

    catch(SecurityException e){
      //do nothing
    }

    // Fixes 300 s (5 min) old or older are dropped. Age is measured against the device clock, so a
    // fix stamped in the future has negative age and is kept.
    if (location.isPresent() && Long.valueOf((new Date().getTime() - ((Location) location.get()).getTime()) / 1000)
        .longValue() >= 300L) {
      location = Optional.absent();
    }
    return location;
  }

  public static DisplayMetrics getMetrics(Context context)
  {
    return context.getResources().getDisplayMetrics();
  }

  /**
   * @param context app/user context
   * @return data  Screen width and usable height. Should be same as view size
   */
  public static Point getScreenRes(Context context){
    Optional<WindowManager> windowManager = Optional.fromNullable((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
    if(windowManager.isPresent()) {
      Display display = windowManager.get().getDefaultDisplay();
      Point size = new Point();
      display.getSize(size);
      return size;
    }
    // Returned when no WindowManager is available.
    return new Point(0, 0);
  }

  /**
   * @return Wifi network connection status
   */
  @NonNull public static boolean getWifiStatus(Context context)
  {
    ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    Optional<NetworkInfo> activeNetwork = Optional.fromNullable(cm.getActiveNetworkInfo());
    // False when there is no active network.
    return activeNetwork.isPresent() && activeNetwork.get().getType() == ConnectivityManager.TYPE_WIFI;
  }

  /**
   * @param context user context
   * @return if device has BLE
   */
  public static boolean hasBLE(Context context){
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
  }

  @TargetApi(29)
  @NonNull
  public static boolean hasBackgroundLocation(Context context){
    int granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    return (granted == PackageManager.PERMISSION_GRANTED);
  }

  @TargetApi(23)
  @NonNull
  public static boolean hasCoarseLocation(Context context){
    int granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    return (granted == PackageManager.PERMISSION_GRANTED);
  }

  @TargetApi(23)
  @NonNull
  public static boolean hasFineLocation(Context context){
    int granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    return (granted == PackageManager.PERMISSION_GRANTED);
  }

  public static boolean hasLocationAllowed(Context context){
    return (hasFineLocation(context) || hasCoarseLocation(context));
  }

  /**
   * Generate an hmac key
   *
   * @param  text plain text
   * @param  key hash key
   * @return Generated hash key
   */
  @NonNull public static String hash_hmac(@NonNull String text, @NonNull String key)
  {
    // Uses the algorithm named by Hash.SHA1.
    return hash_hmac(Hash.SHA1, text, key);
  }

  /**
   * Generate an hmac key
   *
   * @param  algo Mac algorithm
   * @param  text plain text
   * @param  key hash key
   * @return Generated hash key
   */
  @NonNull public static String hash_hmac(@NonNull String algo, @NonNull String text,
      @NonNull String key)
  {
    Mac sha1_HMAC = null;
    try
    {
      sha1_HMAC = Mac.getInstance(algo);
      // The key is encoded as UTF-8. The text uses the platform default charset, which is UTF-8 on
      // Android. Returns null when the algorithm is unavailable or the key is rejected.
      SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("UTF-8"), sha1_HMAC.getAlgorithm());
      sha1_HMAC.init(secret_key);
      // NO_WRAP keeps the Base64 on one line so it fits in a header value.
      return Base64.encodeToString(sha1_HMAC.doFinal(text.getBytes()), Base64.NO_WRAP);
    }
    catch (NoSuchAlgorithmException | UnsupportedEncodingException | InvalidKeyException e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Headers to string, one sorted "key: value" line per header
   *
   * @param headers Optional Map of headers
   * @return conversion to string
   */
  @NonNull public static String headerToString(Optional headers)
  {
    // An absent map contributes an empty line to the signed text.
    if (!headers.isPresent())
    {
      return "";
    }
    List<String> headAux = new ArrayList<>();
    for (Object item : ((Map) headers.get()).entrySet())
    {
      Map.Entry<String, String> entry = (Map.Entry) item;
      // Keys are lowercased and lines are sorted, so map iteration order does not affect the
      // signature. Example: {"X-B":"2","X-A":"1"} gives "x-a: 1\nx-b: 2". Keys and values must be
      // non-null.
      headAux.add(entry.getKey().toLowerCase() + ": " + entry.getValue().toString());
    }
    String[] headerArr = headAux.toArray(new String[headAux.size()]);
    Arrays.sort(headerArr);
    return TextUtils.join("\n", headerArr);
  }

  /**
   * Check if device has Bluetooth enabled
   *
   * @param blueAdapter bluetoothAdapter
   * @return return if there is Bluetooth enabled
   */
  @NonNull public static boolean isBluetoothEnabled(BluetoothAdapter blueAdapter)
  {
    Optional<BluetoothAdapter> optionalBluetoothAdapter = Optional.fromNullable(blueAdapter);
    return optionalBluetoothAdapter.isPresent() && optionalBluetoothAdapter.get().isEnabled();
  }

  /**
   * Check if wifi or service is connected
   *
   * @return return if the active network is connected
   */
  @NonNull
  public static boolean isConnected(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    Optional<NetworkInfo> activeNetwork = Optional.fromNullable(cm.getActiveNetworkInfo());
    return activeNetwork.isPresent() && activeNetwork.get().isConnected();
  }

  /**
   * Check if String is a number, optionally signed and with decimals
   * @param str string
   * @return return if is only numbers
   */
  public static boolean isNumeric(@NonNull String str){
    // "-3.5" and "42" match. "+3", ".5" and "3." do not.
    return str.matches("-?\\d+(\\.\\d+)?");
  }

  @NonNull
  public static boolean isSimulator() {
    return Build.FINGERPRINT.startsWith("generic");
  }

  /**
   * MD5 hex digest of the UTF-8 string
   *
   * @param  str values
   * @return hash key
   */
  @NonNull public static String md5(@NonNull String str)
  {
    return Hashing.md5().newHasher().putString(str, Charsets.UTF_8).hash().toString();
  }

  /**
   * Remove diacritical marks from a string
   *
   * @param  str text
   * @return text without diacritical marks
   */
  public static String normalizeString(String str){
    // NFD splits "é" into "e" plus a combining accent, and the accent is then removed.
    return Normalizer.normalize(str, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
  }

  /**
   * Convert a locale string to lower case with '-' as separator
   * @param locale user Local
   * @return parsed locale value
   */
  public static String parseLocale(@NonNull String locale)
  {
    // Reached only when a caller ignores @NonNull. Failing here gives a clear message instead of a
    // NullPointerException.
    if (locale == null)
    {
      throw new IllegalArgumentException("Locale cannot be null");
    }
    return locale.replace('_', '-').toLowerCase();
  }

  /**
   * Convert Region to readable String
   * @param region  beacon region
   * @return conversion to string
   */
  @NonNull public static String regionToString(@NonNull Region region)
  {
    Optional<Region> optRegion = Optional.of(region);
    return optRegion.get().getId1().toUuid().toString().toLowerCase();
  }

  /**
   * Reset current Bluetooth. does not reset if there is a bonded device
   */
  @NonNull public static void resetBluetooth(BluetoothAdapter blueAdapter, Logger logger)
  {
    final Optional<BluetoothAdapter> optionalBluetoothAdapter = Optional.fromNullable(blueAdapter);
    if (optionalBluetoothAdapter.isPresent())
    {
      // Restarts only an enabled adapter with no bonded devices.
      if (optionalBluetoothAdapter.get().isEnabled() && optionalBluetoothAdapter.get().getBondedDevices().isEmpty())
      {
        logger.i("no Bluetooth bonded, can restart Bluetooth");
        if (!optionalBluetoothAdapter.get().disable())
        {
          logger.i("Bluetooth disable request refused, not restarting");
          return;
        }
        final long tsLong = System.currentTimeMillis();

        final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
        // Polls every 200 ms until the adapter reports STATE_OFF, then enables it and shuts down
        // its own executor. Polling also stops if the adapter turns back on before reaching
        // STATE_OFF.
        executor.scheduleAtFixedRate(
            new Runnable() {
              private boolean turningOff;

              @Override
              public void run() {
                // wait until the adapter is off, then turn it back on
                int state = optionalBluetoothAdapter.get().getState();
                if (state == BluetoothAdapter.STATE_OFF) {
                  optionalBluetoothAdapter.get().enable();
                  logger.i("Bluetooth restarted after " + (System.currentTimeMillis() - tsLong) + " ms");
                  executor.shutdown();
                } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                  turningOff = true;
                } else if (turningOff || state == BluetoothAdapter.STATE_TURNING_ON) {
                  logger.i("Bluetooth turned back on before reaching off state, not restarting");
                  executor.shutdown();
                }
              }
            }, 200L, 200L,
            TimeUnit.MILLISECONDS);
      }
    }
  }

  /**
   * Generate sampling to reset Bluetooth
   * @param sampleRate 0 - 100
   * @return if reset BLE
   */
  @NonNull public static boolean shouldResetBluetooth(int sampleRate)
  {
    // Draws an integer from 0 to 99. A rate of 0 never resets, 100 always resets, and 25 resets
    // about a quarter of the time.
    return Long.valueOf((long) (Math.random() * 100.0)) < sampleRate;
  }
}
