package com.torredor.external_tools

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

/**
 * Flutter plugin exposing the current Wi-Fi connection and Wi-Fi scan results
 * over the "external_tools" method channel.
 */
class ExternalToolsPlugin : FlutterPlugin, MethodCallHandler {
  companion object {
    private const val TAG = "ExternalToolsPlugin"
  }

  private var channel: MethodChannel? = null
  private var context: Context? = null
  private var result: MethodChannel.Result? = null
  private var wifiManager: WifiManager? = null
  private var wifiReceiver: WifiScanReceiver? = null

  private fun initWithContext(context: Context) {
    this.context = context
    this.wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
  }

  /**
   * Dispatches the Wi-Fi info and Wi-Fi scan method calls.
   */
  override fun onMethodCall(call: MethodCall, res: MethodChannel.Result) {
    // Only one current reply is kept, so a new call replaces it; a pending scan keeps its own
    // reply in its receiver, which the later scan broadcast answers.
    this.result = res

    when (call.method) {
      "wifi_scan" -> scanWifiNetworks()
      "wifi-scan" -> scanWifiNetworks()
      "wifi-info" -> fetchWifiInfo()
      "signal_strength" -> fetchWifiInfo()
      else -> this.result?.notImplemented()
    }
  }

  /**
   * Fetches current Wi-Fi network details.
   *
   * Returns a map containing the details of the connected network.
   */
  private fun fetchWifiInfo() {
    val info = wifiManager?.connectionInfo
    val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
    val isWifiConnected = cm?.let {
      // A VPN transport is also reported as connected, on both the capabilities path and the older
      // NetworkInfo path.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        val capabilities = it.getNetworkCapabilities(it.activeNetwork)
        capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ||
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
      } else {
        @Suppress("DEPRECATION")
        val activeNetworkInfo = it.activeNetworkInfo
        activeNetworkInfo != null && activeNetworkInfo.isConnected &&
                (activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI ||
                        activeNetworkInfo.type == ConnectivityManager.TYPE_VPN)
      }
    } ?: false

    if (info != null) {
      result?.success(generateWifiResult(connectionInfo = info, currentNetwork = isWifiConnected))
    } else {
      result?.error("Wifi services unavailable", null, null)
    }
  }

  /**
   * Starts a Wi-Fi scan, registers the [WifiScanReceiver] as a scan results listener.
   *
   * Returns a list of maps containing the details of found networks.
   */
  private fun scanWifiNetworks(){
    // On success the reply is sent later by WifiScanReceiver, not here; a refused scan or missing
    // context fails at once.
    val started = wifiManager?.startScan() ?: false
    if (started && context != null) {
      val pending = wifiReceiver
      if (pending != null && pending.isRegistered) {
        result?.let { pending.replies.add(it) }
        return
      }
      wifiReceiver = WifiScanReceiver()
      try {
        context!!.registerReceiver(wifiReceiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
      } finally {
        wifiReceiver?.isRegistered = true
      }
    } else {
      result?.error("Scan wifi networks failed", null, null)
    }
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "external_tools")
    channel?.setMethodCallHandler(this)
    val appContext = flutterPluginBinding.applicationContext
    initWithContext(appContext)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel?.setMethodCallHandler(null)
    cleanup()
  }

  private fun cleanup() {
    channel = null
    result = null
    // Unregister only when registered, and before the context is cleared below, since it is needed
    // for the call.
    if (wifiReceiver?.isRegistered == true) {
      try {
        context?.unregisterReceiver(wifiReceiver)
      } finally {
        wifiReceiver?.isRegistered = false
      }
    }
    context = null
    wifiManager = null
    wifiReceiver = null
  }

  /**
   * Instantiates a [BroadcastReceiver] responsible for receiving and
   * handling the result of a WiFi scan started in [scanWifiNetworks].
   * Used to register/unregister itself as a scan result listener.
   */
  private inner class WifiScanReceiver : BroadcastReceiver() {
    var isRegistered = false
    // Every scan call made while this receiver waits is answered by the same broadcast.
    val replies = mutableListOf<MethodChannel.Result>().apply { result?.let { add(it) } }

    override fun onReceive(c: Context, intent: Intent) {
      val results = mutableListOf<Map<String, Any?>>()
      val scanResults = wifiManager?.scanResults ?: emptyList()
      val connectedNet = wifiManager?.connectionInfo
      for (sc in scanResults) {
        val wifiResult = generateWifiResult(
          scanResult = sc,
          connectionInfo = connectedNet,
          currentNetwork = (sc.BSSID == connectedNet?.bssid)
        )
        results.add(wifiResult)
      }
      // The receiver removes itself after the first broadcast so each scan sends exactly one
      // reply; the flag prevents a second unregister, which would throw.
      if (isRegistered) {
        try {
          context?.unregisterReceiver(this)
        } finally {
          isRegistered = false
        }
      }
      replies.forEach { it.success(results) }
      replies.clear()
    }
  }

  /**
   * Generates a `Map<String, Object>` based on a provided [ScanResult] or [WifiInfo].
   */
  private fun generateWifiResult(scanResult: ScanResult? = null, connectionInfo: WifiInfo? = null, currentNetwork: Boolean = false): Map<String, Any?> {
    // With neither source given the result is an empty map.
    if (scanResult == null && connectionInfo == null) return mapOf()

    val ssid = buildString {
      for (char in (scanResult?.SSID ?: connectionInfo!!.ssid)!!) {
        if (char.isAsciiPrintable()) append(char)
      }
    }.let { if (it.startsWith("\"") && it.endsWith("\"")) it.substring(1, it.length - 1) else it }

    val freq = scanResult?.frequency ?: connectionInfo?.frequency ?: 0
    val channel = convertFrequencyToChannel(freq).toString()
    val bssid = scanResult?.BSSID ?: connectionInfo!!.bssid
    // Signal is the raw dBm level, 0 when neither source gives one.
    val signal = scanResult?.level ?: connectionInfo?.rssi ?: 0

    return mapOf(
      "ssid" to ssid,
      "bssid" to bssid,
      "signalStrength" to signal.toString(),
      "channel" to channel,
      "securityMode" to scanResult?.capabilities,
      "currentNetwork" to currentNetwork
    )
  }

  /**
   * Utility method used to convert a `integer` representing a frequency
   * to the corresponding `WLAN channel` for that frequency.
   */
  private fun convertFrequencyToChannel(freq: Int): Int {
    // Integer channel from MHz, for example 2437 gives (25 / 5) + 1 = 6 and 5180 gives (10 / 5) +
    // 34 = 36; anything outside both ranges, including the 0 fallback, gives -1.
    return when (freq) {
      2484 -> 14
      in 2412..2484 -> (freq - 2412) / 5 + 1
      in 5170..5825 -> (freq - 5170) / 5 + 34
      else -> -1
    }
  }

  /**
   * Returns a boolean determining whether or not this [Char] is an ASCII printable character.
   */
  private fun Char.isAsciiPrintable(): Boolean {
    return this in ' '..'~'
  }
}
