/*
 * Wires the app's native handlers into the Flutter engine. Each handler is built with this
 * activity and answers the MethodChannel that the Dart side calls by that name on the engine's
 * binary messenger.
 */
package com.galdalia.app

import com.galdalia.config.BluetoothConfig
import com.galdalia.config.EmasTlogPlugin
import com.galdalia.config.ShareConfig
import com.galdalia.config.SmartConfig
import com.galdalia.config.SmartConfigV2
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Hosts the Flutter screen and gives every native handler its channel, named after its class.
 */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Runs the base setup first, which registers the generated plugins, before these handlers
        // are added.
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger

        val bluetoothConfig = BluetoothConfig(this)
        val bluetoothChannel = MethodChannel(messenger, "BluetoothConfig")
        bluetoothChannel.setMethodCallHandler(bluetoothConfig)
        // BluetoothConfig also keeps its channel, so it can send progress calls such as
        // onBTProgress back to Dart.
        bluetoothConfig.setMethodChannel(bluetoothChannel)

        val smartConfig = SmartConfig(this)
        MethodChannel(messenger, "SmartConfig").setMethodCallHandler(smartConfig)
        // SmartConfig also opens an event channel on the same messenger for the events of a
        // running config.
        smartConfig.setupEventChannel(messenger)

        MethodChannel(messenger, "SmartConfigV2").setMethodCallHandler(SmartConfigV2(this))
        MethodChannel(messenger, "ShareConfig").setMethodCallHandler(ShareConfig(this))
        MethodChannel(messenger, "EmasTlogPlugin").setMethodCallHandler(EmasTlogPlugin(this))
        MethodChannel(messenger, "WechatChannel").setMethodCallHandler(WechatChannel(this))
    }
}
