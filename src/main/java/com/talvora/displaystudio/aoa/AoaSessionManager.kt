/*
 * Manages the USB accessory connection and hands an opened ParcelFileDescriptor to a
 * SessionListener. Accessories arrive from start()/scanAndConnect(), from handleIntent() or from
 * the broadcast receiver, and each path either opens the accessory directly when permission is
 * already held or requests permission, whose answer comes back later as an ACTION_USB_PERMISSION
 * broadcast. currentAccessory and parcelFileDescriptor are set together on a successful open and
 * cleared together in closeAccessory(). Call start() first so the receiver is registered before
 * permission replies or detach events can arrive, and stop() to close and unregister.
 */
package com.talvora.displaystudio.aoa

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.ParcelFileDescriptor
import com.talvora.displaystudio.model.StreamConnectionState
import com.talvora.displaystudio.util.AppLogger
import java.io.IOException

/**
 * Handles Native Android Open Accessory (AOA) communication with USB cable.
 * Opens a native USB ParcelFileDescriptor without any TCP/IP layers.
 */
class AoaSessionManager(
    private val context: Context,
    private val listener: SessionListener
) {
    /**
     * Receives every state change and outcome; callbacks run on whichever thread invoked the
     * method or receiver that triggers them.
     */
    interface SessionListener {
        fun onConnectionStateChanged(state: StreamConnectionState)
        fun onAccessoryOpened(pfd: ParcelFileDescriptor)
        fun onAccessoryClosed()
        fun onError(message: String)
    }

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Guards register/unregister so repeated start() or stop() calls do not register twice or
     * unregister an unregistered receiver.
     */
    private var isReceiverRegistered = false

    /**
     * Non-null only while parcelFileDescriptor is open; detach handling compares incoming
     * accessories against it.
     */
    private var currentAccessory: UsbAccessory? = null
    private var parcelFileDescriptor: ParcelFileDescriptor? = null

    companion object {
        private const val TAG = "AoaManager"
        /**
         * Action of the PendingIntent passed to requestPermission; the receiver below filters on
         * it to get the user's answer.
         */
        private const val ACTION_USB_PERMISSION = "com.talvora.displaystudio.USB_PERMISSION"
    }

    /**
     * Registers broadcast receivers for USB attachment and permissions,
     * then scans for an attached accessory.
     */
    fun start() {
        if (!isReceiverRegistered) {
            val filter = IntentFilter().apply {
                addAction(ACTION_USB_PERMISSION)
                addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
                addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED)
            }
            // API 33+ takes an explicit export flag; NOT_EXPORTED keeps other apps from sending to
            // this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(usbReceiver, filter)
            }
            isReceiverRegistered = true
            AppLogger.d(TAG, "AOA broadcast receiver registered successfully")
        }
        // Runs on every start(), even when the receiver was already registered, so a restart
        // rescans.
        scanAndConnect()
    }

    /**
     * Closes any open accessory and unregisters the receivers.
     */
    fun stop() {
        // Runs even when nothing is open, so listeners always get onAccessoryClosed and
        // DISCONNECTED.
        closeAccessory()
        if (isReceiverRegistered) {
            try { 
                context.unregisterReceiver(usbReceiver) 
            } catch (e: Exception) { 
                AppLogger.w(TAG, "Error unregistering receiver: ${e.message}") 
            }
            // Cleared even if unregistering threw, so a later start() registers again.
            isReceiverRegistered = false
        }
    }

    /**
     * Returns true if any USB Accessory is currently plugged in and visible to the OS.
     */
    fun hasAttachedAccessory(): Boolean {
        val accessories = usbManager.accessoryList
        return accessories != null && accessories.isNotEmpty()
    }

    /**
     * Returns true if we are actively holding an open file descriptor.
     */
    fun isAccessoryConnected(): Boolean {
        // Reflects only this manager's open descriptor, not whether the peer is still
        // transmitting.
        return parcelFileDescriptor != null
    }

    /**
     * Parses a USB intent and triggers immediate permission requests or connection.
     */
    fun handleIntent(intent: Intent?): Boolean {
        if (intent == null) return false
        // API 33+ uses the typed getParcelableExtra; older versions use the deprecated untyped
        // overload.
        val accessory = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY, UsbAccessory::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<UsbAccessory>(UsbManager.EXTRA_ACCESSORY)
        }
        if (accessory != null) {
            AppLogger.i(TAG, "Accessory recognized from Intent: ${accessory.manufacturer} - ${accessory.model}")
            // With permission already held, the accessory opens synchronously here; otherwise the
            // open waits for the permission broadcast.
            if (usbManager.hasPermission(accessory)) {
                openAccessory(accessory)
            } else {
                listener.onConnectionStateChanged(StreamConnectionState.CONNECTING)
                requestPermission(accessory)
            }
            // True means an accessory was found in the intent, not that it opened.
            return true
        }
        return false
    }

    /**
     * Scans for an attached accessory and requests permission or connects.
     */
    fun scanAndConnect(): Boolean {
        val accessories = usbManager.accessoryList
        if (accessories != null && accessories.isNotEmpty()) {
            // With several accessories, only the first in the list is used.
            val accessory = accessories[0]
            AppLogger.i(TAG, "Discovered accessory: ${accessory.manufacturer} - ${accessory.model}")
            if (usbManager.hasPermission(accessory)) {
                openAccessory(accessory)
            } else {
                listener.onConnectionStateChanged(StreamConnectionState.CONNECTING)
                requestPermission(accessory)
            }
            return true
        } else {
            AppLogger.d(TAG, "AOA scan: No accessories attached")
            // Avoids reporting DISCONNECTED while an accessory is still held open.
            if (currentAccessory == null) {
                listener.onConnectionStateChanged(StreamConnectionState.DISCONNECTED)
            }
            return false
        }
    }

    private fun requestPermission(accessory: UsbAccessory) {
        // On API 31+ the PendingIntent must be mutable so the system can add EXTRA_ACCESSORY and
        // EXTRA_PERMISSION_GRANTED; FLAG_UPDATE_CURRENT reuses the single request-code-0 intent.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        val permissionIntent = PendingIntent.getBroadcast(context, 0, Intent(ACTION_USB_PERMISSION).apply {
            // Restricts delivery to this app's package.
            setPackage(context.packageName)
        }, flags)
        AppLogger.i(TAG, "Requesting USB accessory permission...")
        usbManager.requestPermission(accessory, permissionIntent)
    }

    /**
     * Opens the USB accessory pipe and passes it to the listener.
     */
    private fun openAccessory(accessory: UsbAccessory) {
        // Reopening the accessory already held is a no-op, so duplicate attach and scan events do
        // not reset the channel.
        if (parcelFileDescriptor != null && currentAccessory == accessory) {
            AppLogger.d(TAG, "Accessory already opened")
            return
        }
        // A different accessory replaces the open one; closeAccessory fires onAccessoryClosed and
        // DISCONNECTED before the new CONNECTING.
        if (parcelFileDescriptor != null) {
            closeAccessory()
        }
        try {
            // May return null or throw; both paths end in DISCONNECTED plus onError and leave the
            // fields unchanged.
            val pfd = usbManager.openAccessory(accessory)
            if (pfd != null) {
                currentAccessory = accessory
                parcelFileDescriptor = pfd
                AppLogger.i(TAG, ">>> AOA 2.0 channel opened! Native fd = ${pfd.fd} <<<")
                // CONNECTING rather than a connected state: the descriptor is open, and the
                // listener decides when streaming is established.
                listener.onConnectionStateChanged(StreamConnectionState.CONNECTING)
                listener.onAccessoryOpened(pfd)
            } else {
                AppLogger.e(TAG, "openAccessory returned null")
                listener.onConnectionStateChanged(StreamConnectionState.DISCONNECTED)
                listener.onError("Failed to open USB accessory")
            }
        } catch (e: Exception) {
            AppLogger.e(TAG, "Failed to open USB accessory: ${e.message}")
            listener.onConnectionStateChanged(StreamConnectionState.DISCONNECTED)
            listener.onError("AOA exception: ${e.message}")
        }
    }

    /**
     * Closes the file descriptor and dispatches disconnection callbacks.
     */
    fun closeAccessory() {
        // The finally block clears state and notifies even if close() throws IOException.
        try {
            parcelFileDescriptor?.close()
        } catch (e: IOException) {
            AppLogger.w(TAG, "Error closing pfd: ${e.message}")
        } finally {
            parcelFileDescriptor = null
            currentAccessory = null
            listener.onAccessoryClosed()
            listener.onConnectionStateChanged(StreamConnectionState.DISCONNECTED)
            AppLogger.w(TAG, "AOA channel closed")
        }
    }

    /**
     * Attach events reuse handleIntent; permission and detach events are handled inline here.
     */
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent?) {
            val action = intent?.action ?: return
            AppLogger.d(TAG, "Broadcast received: $action")
            when (action) {
                UsbManager.ACTION_USB_ACCESSORY_ATTACHED -> {
                    AppLogger.i(TAG, "USB accessory attached broadcast received")
                    handleIntent(intent)
                }
                // The lock is the receiver object itself, so it only serializes work done inside
                // this receiver.
                ACTION_USB_PERMISSION -> synchronized(this) {
                    val acc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY, UsbAccessory::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra<UsbAccessory>(UsbManager.EXTRA_ACCESSORY)
                    }
                    // A missing extra counts as denied, as does a grant without an accessory.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && acc != null) {
                        AppLogger.i(TAG, "USB accessory permission granted: ${acc.description}")
                        openAccessory(acc)
                    } else {
                        AppLogger.w(TAG, "USB accessory permission denied by user")
                        listener.onConnectionStateChanged(StreamConnectionState.DISCONNECTED)
                        listener.onError("USB permission denied")
                    }
                }
                UsbManager.ACTION_USB_ACCESSORY_DETACHED -> {
                    val acc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY, UsbAccessory::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra<UsbAccessory>(UsbManager.EXTRA_ACCESSORY)
                    }
                    // Snapshot so the null check and comparison use one value.
                    val currentAcc = currentAccessory
                    if (acc != null && currentAcc != null) {
                        // Falls back to manufacturer, model and version when the detached instance
                        // is not equal to the stored one; for example, a detach reporting the same
                        // three strings as the open accessory still closes it, while any other
                        // accessory's detach is ignored.
                        if (acc == currentAcc ||
                            (acc.manufacturer == currentAcc.manufacturer && 
                             acc.model == currentAcc.model && 
                             acc.version == currentAcc.version)) {
                            AppLogger.w(TAG, "USB accessory detached: ${acc.description}")
                            closeAccessory()
                        }
                    }
                }
            }
        }
    }
}
