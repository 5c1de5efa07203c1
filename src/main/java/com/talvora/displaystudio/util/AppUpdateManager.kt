/*
 * Checks a remote JSON manifest for a newer build of the app, downloads and verifies its APK, and
 * hands the file to the system package installer, publishing each stage through StateFlows.
 * checkForUpdates fetches the manifest off the main thread and compares it with the installed
 * version code and name. It then reuses a cached APK, waits for Wi-Fi, or calls startDownloadApk.
 * The download streams into a .part file, is checked against the manifest's SHA-256 when one is
 * given, is renamed into place and ends as ReadyToInstall, after which installApk can open it
 * through a FileProvider URI. The dismiss and re-show methods only adjust the shared flows and the
 * per-session dismissed version, and every onComplete callback that fires runs on the main
 * dispatcher.
 */
package com.talvora.displaystudio.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.io.readText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * A process-wide singleton, so every screen observes the same flows, and a new download always
 * cancels the previous one through downloadJob.
 */
object AppUpdateManager {
    private const val TAG = "AppUpdateManager"
    
    // JSON Manifest URL
    const val MANIFEST_URL = "https://updates.example/android_updates/update_manifest.json"

    // States
    private val _status = MutableStateFlow<UpdateCheckStatus>(UpdateCheckStatus.Idle)
    /**
     * status and updateStatus wrap the same backing flow, so observers of either see identical
     * values.
     */
    val status: StateFlow<UpdateCheckStatus> = _status.asStateFlow()

    val updateStatus: StateFlow<UpdateCheckStatus> = _status.asStateFlow()

    /**
     * Set to true when the manifest is newer and to false when the app is up to date; a failed
     * check leaves it unchanged.
     */
    private val _hasNewVersion = MutableStateFlow(false)
    val hasNewVersion: StateFlow<Boolean> = _hasNewVersion.asStateFlow()

    /**
     * Only assigned when a newer manifest is found, so an up-to-date or failed check keeps the
     * earlier value.
     */
    private val _latestUpdateInfo = MutableStateFlow<UpdateInfo?>(null)
    val latestUpdateInfo: StateFlow<UpdateInfo?> = _latestUpdateInfo.asStateFlow()

    /**
     * Set only after a cached or freshly downloaded file has passed the size and checksum tests.
     */
    private val _readyApkFile = MutableStateFlow<File?>(null)
    val readyApkFile: StateFlow<File?> = _readyApkFile.asStateFlow()

    // Prompt dialog hooks
    private val _showUpdatePrompt = MutableStateFlow(false)
    /**
     * Raised by the automatic off-Wi-Fi branch of checkForUpdates and by showPromptAgain, and
     * lowered by dismissUpdatePrompt.
     */
    val showUpdatePrompt: StateFlow<Boolean> = _showUpdatePrompt.asStateFlow()
    
    // Tracks whether the user dismissed the update prompt for this specific version this session
    private var dismissedVersionName: String = ""
    /**
     * Matched against both latestVersion and versionCode of a new manifest; -1 means no version
     * has been dismissed yet in this process.
     */
    private var dismissedVersionCode: Int = -1
    
    /**
     * Set only after registration succeeds, so a failed attempt is retried on the next check that
     * has to wait for Wi-Fi.
     */
    private var networkCallbackRegistered = false

    /**
     * Checks if the device is currently connected to a Wi-Fi network.
     */
    fun isConnectedToWifi(context: Context): Boolean {
        // Every failure path yields false, including a missing service, no active network or no
        // capabilities, so an automatic check then treats the device as off Wi-Fi and waits.
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
            val network = cm.activeNetwork ?: return false
            val capabilities = cm.getNetworkCapabilities(network) ?: return false
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        } catch (e: Exception) {
            AppLogger.w(TAG, "Failed to check Wi-Fi connectivity: ${e.message}")
            false
        }
    }

    /**
     * Register a NetworkCallback to trigger a re-check when connected to Wi-Fi
     * so the pending update can be downloaded.
     */
    private fun registerWifiCallbackIfNeeded(context: Context) {
        if (networkCallbackRegistered) return
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build()
            // onAvailable runs on ConnectivityManager's callback thread and calls checkForUpdates
            // with its default scope and isManual false; with Wi-Fi now up, that check normally
            // reaches the download branch.
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    AppLogger.i(TAG, "Wi-Fi network became available, re-checking update download")
                    // Re-trigger update download/install flow
                    if (_latestUpdateInfo.value != null && _status.value !is UpdateCheckStatus.ReadyToInstall && _status.value !is UpdateCheckStatus.Downloading) {
                        checkForUpdates(context)
                    }
                }
            }
            // The callback stays registered for the life of the process, because nothing in this
            // object unregisters it.
            cm.registerNetworkCallback(request, callback)
            networkCallbackRegistered = true
        } catch (e: Exception) {
            AppLogger.w(TAG, "Failed to register Wi-Fi network callback: ${e.message}")
        }
    }

    /**
     * Retrieves the current app version code.
     */
    fun getCurrentVersionCode(context: Context): Long {
        // Falls back to 1L when the lookup throws, which equals the manifest's default
        // versionCode, so the code comparison alone can then never report a newer version.
        return try {
            // API 33 added the PackageInfoFlags overload; older platforms use the deprecated
            // int-flags overload.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            // PackageInfoCompat returns a Long version code on every API level, including the
            // major part where the platform has one.
            PackageInfoCompat.getLongVersionCode(packageInfo)
        } catch (e: Exception) {
            1L
        }
    }

    fun getCurrentVersionName(context: Context): String {
        return try {
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            // A null versionName falls back to "1.0.0" so that compareSemanticVersion always
            // receives a parsable string.
            packageInfo.versionName ?: "1.0.0"
        } catch (e: Exception) {
            "1.0.0"
        }
    }

    /**
     * Compare two semantic version strings (e.g. "1.2.3" vs "1.2.4", "v1.0.0" vs "1.0.0").
     * Returns 1 if v1 > v2, 0 if equal, -1 if v1 < v2.
     */
    fun compareSemanticVersion(v1: String, v2: String): Int {
        // Whitespace and a leading v or V are dropped, so "v1.2.0" and "1.2.0" compare equal.
        val cv1 = v1.trim().removePrefix("v").removePrefix("V")
        val cv2 = v2.trim().removePrefix("v").removePrefix("V")
        
        // Splitting on dots and hyphens and dropping non-numeric pieces turns "1.2.3-beta" into
        // [1, 2, 3], equal to "1.2.3", while "1.2.3-4" becomes [1, 2, 3, 4] and ranks as newer.
        val parts1 = cv1.split(".", "-").mapNotNull { it.toIntOrNull() }
        val parts2 = cv2.split(".", "-").mapNotNull { it.toIntOrNull() }
        
        // The shorter list is padded with zeros, so "1.2" equals "1.2.0"; "1.2.10" against "1.2.9"
        // compares 10 with 9 at index 2 and returns 1, unlike a text comparison.
        val maxLength = maxOf(parts1.size, parts2.size)
        for (i in 0 until maxLength) {
            val p1 = if (i < parts1.size) parts1[i] else 0
            val p2 = if (i < parts2.size) parts2[i] else 0
            if (p1 != p2) {
                // The first differing component decides the result, and later components are never
                // examined.
                return p1.compareTo(p2)
            }
        }
        return 0
    }

    /**
     * Fetch manifest and check for new updates.
     */
    fun checkForUpdates(
        context: Context,
        scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
        isManual: Boolean = false,
        onComplete: ((UpdateCheckStatus) -> Unit)? = null
    ) {
        // Set synchronously before the coroutine starts, so observers see Checking at once even if
        // the scope starts late.
        _status.value = UpdateCheckStatus.Checking
        // The default scope is a new CoroutineScope held by no one, so a caller that passes none
        // cannot cancel the check.
        scope.launch(Dispatchers.IO) {
            try {
                // A JVM system property with this key overrides the manifest URL; without it the
                // MANIFEST_URL constant is used.
                val manifestInfo = fetchManifest(System.getProperty("displaystudio.update.manifestUrl", MANIFEST_URL))
                
                val currentVersionCode = getCurrentVersionCode(context)
                val currentVersionName = getCurrentVersionName(context)
                
                // Determine if there is a newer version
                val isNewer = (manifestInfo.versionCode > currentVersionCode && manifestInfo.versionCode > 1) || 
                              compareSemanticVersion(manifestInfo.latestVersion, currentVersionName) > 0
                
                // Either test is enough: installed 1.4.0 with code 14 against manifest 1.4.1 with
                // code 14 fails the code test, but the names compare to 1, so isNewer is true; a
                // manifest code of 1 can only win through its name.
                AppLogger.i(TAG, "Update check [channel=website]: server=${manifestInfo.latestVersion} (code=${manifestInfo.versionCode}), current=$currentVersionName (code=$currentVersionCode) -> isNewer=$isNewer")
                
                if (isNewer) {
                    _latestUpdateInfo.value = manifestInfo
                    _hasNewVersion.value = true
                    
                    // check if we have already downloaded this version in the cache folder
                    val cacheDir = File(context.externalCacheDir ?: context.cacheDir, "apk_updates")
                    if (!cacheDir.exists()) cacheDir.mkdirs()
                    // The file name depends only on latestVersion, so a republished manifest with
                    // the same name reuses the cached file unless its size or checksum disagrees.
                    val targetApkFile = File(cacheDir, "DisplayStudio_${manifestInfo.latestVersion}.apk")
                    
                    val fileExists = targetApkFile.exists()
                    // A non-positive fileSize in the manifest skips the size test, so any existing
                    // file goes straight to checksum verification.
                    val fileSizeMatches = fileExists && (manifestInfo.fileSize <= 0 || targetApkFile.length() == manifestInfo.fileSize)
                    
                    if (fileSizeMatches) {
                        // Verify checksum if provided
                        val checksumValid = manifestInfo.checksumSha256.isBlank() || verifyChecksum(targetApkFile, manifestInfo.checksumSha256)
                        // A blank manifest checksum accepts the cached file on size alone; a
                        // mismatch deletes the file and falls through to a fresh download.
                        if (checksumValid) {
                            AppLogger.i(TAG, "Valid update APK already cached locally: ${targetApkFile.absolutePath}")
                            val readyStatus = UpdateCheckStatus.ReadyToInstall(manifestInfo, targetApkFile)
                            _readyApkFile.value = targetApkFile
                            _status.value = readyStatus
                            withContext(Dispatchers.Main) {
                                onComplete?.invoke(readyStatus)
                            }
                            // Returns from this coroutine only, skipping the download decision
                            // below.
                            return@launch
                        } else {
                            // Corrupted download, delete it and restart
                            targetApkFile.delete()
                        }
                    }
                    
                    // The APK is not downloaded. Start download based on connection type:
                    val isWifi = isConnectedToWifi(context)
                    // A manual check downloads on any connection; only an automatic check off
                    // Wi-Fi waits for the callback registered here.
                    if (!isWifi && !isManual) {
                        // non-Wi-Fi automatic check -> interrupt and wait for Wi-Fi to download
                        AppLogger.i(TAG, "New version detected, waiting for Wi-Fi to start download.")
                        registerWifiCallbackIfNeeded(context)
                        val hasUpdateStatus = UpdateCheckStatus.HasUpdate(manifestInfo)
                        _status.value = hasUpdateStatus
                        
                        // If this is the first time discovering this version this session, show prompt. 
                        // If this exact version was dismissed before in this session and it's an automatic check, don't bother the user again.
                        val isDismissed = (manifestInfo.latestVersion == dismissedVersionName && manifestInfo.versionCode == dismissedVersionCode)
                        // The prompt is shown unless this exact name-and-code pair was dismissed
                        // earlier in the process via dismissUpdatePrompt.
                        if (isManual || !isDismissed) {
                            _showUpdatePrompt.value = true
                        }
                        
                        withContext(Dispatchers.Main) {
                            onComplete?.invoke(hasUpdateStatus)
                        }
                    } else {
                        // Wi-Fi connected or manual trigger -> start the download
                        AppLogger.i(TAG, "Starting APK download (isWifi=$isWifi, isManual=$isManual, target: ${targetApkFile.name})")
                        // startDownloadApk launches its own coroutine and returns at once;
                        // onComplete travels with it and fires when the download finishes or
                        // fails.
                        startDownloadApk(context, manifestInfo, targetApkFile, onComplete)
                    }
                } else {
                    // latestUpdateInfo and readyApkFile keep whatever an earlier check stored.
                    _hasNewVersion.value = false
                    val upToDate = UpdateCheckStatus.UpToDate
                    _status.value = upToDate
                    withContext(Dispatchers.Main) {
                        onComplete?.invoke(upToDate)
                    }
                }
            } catch (e: Exception) {
                // HTTP, I/O and JSON errors thrown by fetchManifest all end here as an Error
                // status.
                AppLogger.w(TAG, "Failed to check update manifest: ${e.message}")
                val errorStatus = UpdateCheckStatus.Error(e.message ?: "Network error")
                _status.value = errorStatus
                withContext(Dispatchers.Main) {
                    onComplete?.invoke(errorStatus)
                }
            }
        }
    }

    /**
     * Holds the one download that may run; startDownloadApk cancels it before launching a
     * replacement.
     */
    private var downloadJob: Job? = null
    
    private fun startDownloadApk(
        context: Context,
        manifest: UpdateInfo,
        targetFile: File,
        onComplete: ((UpdateCheckStatus) -> Unit)?
    ) {
        // A blank URL fails at once, and the callback is posted on a new Main scope because this
        // method is reached from an IO coroutine.
        if (manifest.downloadUrl.isBlank()) {
            val err = UpdateCheckStatus.Error("Empty download URL")
            _status.value = err
            CoroutineScope(Dispatchers.Main).launch { onComplete?.invoke(err) }
            return
        }
        
        // Cancelling stops the old job's read loop at its isActive check and makes its
        // ensureActive throw, so it never renames its partial file.
        downloadJob?.cancel()
        downloadJob = CoroutineScope(Dispatchers.IO).launch {
            var connection: HttpURLConnection? = null
            var inputStream: InputStream? = null
            var outputStream: FileOutputStream? = null
            // The .part suffix keeps a partial download from matching the name checkForUpdates
            // looks for in the cache.
            val tempFile = File(targetFile.parentFile, targetFile.name + ".part")
            
            try {
                val url = URL(manifest.downloadUrl)
                connection = url.openConnection() as HttpURLConnection
                // Waits up to 15 s to connect and up to 30 s for each read.
                connection.connectTimeout = 15000
                connection.readTimeout = 30000
                connection.instanceFollowRedirects = true
                // Identity encoding keeps the body uncompressed, so the bytes written to disk are
                // the APK itself and the byte count matches Content-Length for progress.
                connection.setRequestProperty("Accept-Encoding", "identity")
                
                val responseCode = connection.responseCode
                if (responseCode !in 200..299) {
                    throw IllegalStateException("Download failed with HTTP $responseCode")
                }
                
                // contentLengthLong is -1 when the header is absent, so the manifest fileSize is
                // used instead; if that is also 0, progress stays at 0.
                val contentLength = connection.contentLengthLong.let {
                    if (it > 0) it else manifest.fileSize
                }
                
                inputStream = connection.inputStream
                // Opened with append set to false, so an existing file at this path is truncated
                // and rewritten.
                outputStream = FileOutputStream(tempFile, false)
                
                val buffer = ByteArray(32768)
                var downloaded = 0L
                var lastEmitTime = 0L
                
                // Emitted before the first read so the UI can switch to a progress view at 0.
                _status.value = UpdateCheckStatus.Downloading(0f, 0L, contentLength)
                
                // isActive is tested before each read, so a cancellation takes effect after at
                // most one 32 KiB buffer, though a blocked read can still wait up to the read
                // timeout.
                while (isActive) {
                    val bytesRead = inputStream.read(buffer)
                    if (bytesRead == -1) {
                        break
                    }
                    outputStream.write(buffer, 0, bytesRead)
                    downloaded += bytesRead
                    
                    val now = System.currentTimeMillis()
                    // Emissions are throttled to one per 200 ms, plus one when the count reaches
                    // contentLength; for example, 2,500,000 of 10,000,000 bytes gives progress
                    // 0.25.
                    if (now - lastEmitTime > 200 || downloaded == contentLength) {
                        lastEmitTime = now
                        val progress = if (contentLength > 0) {
                            (downloaded.toFloat() / contentLength.toFloat())
                        } else 0f
                        _status.value = UpdateCheckStatus.Downloading(
                            progress.coerceIn(0f, 1f),
                            downloaded,
                            contentLength
                        )
                    }
                }
                // A cancelled download (a newer check took over) ends here, before its partial
                // file could be finalized.
                ensureActive()
                
                // Flushing and closing before hashing ensures verifyChecksum reads every byte from
                // disk.
                outputStream.flush()
                outputStream.close()
                
                // Completed successfully, verify file checksum
                if (manifest.checksumSha256.isNotBlank()) {
                    // A mismatch deletes the partial file and throws, which the generic catch
                    // below reports as Error.
                    if (!verifyChecksum(tempFile, manifest.checksumSha256)) {
                        tempFile.delete()
                        throw IllegalStateException("Checksum verification failed")
                    }
                }
                
                // Success, rename temp file to final
                if (targetFile.exists()) targetFile.delete()
                // renameTo stays within one directory; false means the file could not be moved
                // into place, and that is reported as a download error.
                if (!tempFile.renameTo(targetFile)) {
                    throw IllegalStateException("Failed to finalize downloaded APK")
                }
                
                AppLogger.i(TAG, "Update APK successfully downloaded and verified: ${targetFile.absolutePath}")
                val readyStatus = UpdateCheckStatus.ReadyToInstall(manifest, targetFile)
                _readyApkFile.value = targetFile
                _status.value = readyStatus
                withContext(Dispatchers.Main) {
                    onComplete?.invoke(readyStatus)
                }
            } catch (e: CancellationException) {
                // The download that replaced this one owns the .part file and the status.
                throw e
            } catch (e: Exception) {
                // Any non-cancellation failure removes the partial file so the next attempt starts
                // from empty.
                AppLogger.e(TAG, "Download error: ${e.message}")
                if (tempFile.exists()) tempFile.delete()
                val err = UpdateCheckStatus.Error(e.message ?: "Download failed")
                _status.value = err
                withContext(Dispatchers.Main) {
                    onComplete?.invoke(err)
                }
            } finally {
                // Closing in finally covers early exits, and the close exceptions are swallowed so
                // that disconnect still runs.
                try { outputStream?.close() } catch (_: Exception) {}
                try { inputStream?.close() } catch (_: Exception) {}
                connection?.disconnect()
            }
        }
    }

    /**
     * Returns false for a missing file or a blank expected value, so callers test for a blank
     * checksum themselves before calling it; the file is read in 16 KiB chunks, so memory use does
     * not grow with APK size.
     */
    fun verifyChecksum(file: File, expectedHex: String): Boolean {
        if (!file.exists() || expectedHex.isBlank()) return false
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            FileInputStream(file).use { fis ->
                val buffer = ByteArray(16384)
                var n: Int
                while (fis.read(buffer).also { n = it } != -1) {
                    digest.update(buffer, 0, n)
                }
            }
            val hashBytes = digest.digest()
            // The 32 digest bytes become 64 lowercase hex characters, compared without regard to
            // case against the trimmed expected value.
            val hexString = hashBytes.joinToString("") { "%02x".format(it) }
            hexString.equals(expectedHex.trim(), ignoreCase = true)
        } catch (e: Exception) {
            AppLogger.w(TAG, "Error calculating SHA-256: ${e.message}")
            false
        }
    }

    /**
     * Launches Android package installer for the specified APK file.
     */
    fun installApk(context: Context, apkFile: File) {
        // A missing file only logs and returns; no status changes.
        if (!apkFile.exists()) {
            AppLogger.w(TAG, "Target APK file does not exist: ${apkFile.absolutePath}")
            return
        }
        
        // Ensure app has permission to install unknown apps on Android 8.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Without install permission, this opens the per-app settings page and returns, so
            // installApk must be called again after the user grants it.
            if (!context.packageManager.canRequestPackageInstalls()) {
                // Request intent
                AppLogger.i(TAG, "Requesting ACTION_MANAGE_UNKNOWN_APP_SOURCES permission")
                val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:${context.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(settingsIntent)
                return
            }
        }
        
        try {
            // The authority must match a FileProvider declared as packageName plus ".fileprovider"
            // with a path covering the cache folder; otherwise getUriForFile throws, and the catch
            // below logs the failure.
            val uri = FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                apkFile
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI, and NEW_TASK allows
                // starting from a non-Activity context.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            AppLogger.i(TAG, "Launching package installer for URI: $uri")
            context.startActivity(intent)
        } catch (e: Exception) {
            AppLogger.e(TAG, "Failed to launch package installer: ${e.message}")
        }
    }

    /**
     * Changes status only when it is ReadyToInstall; readyApkFile keeps pointing at the cached
     * file so showPromptAgain can restore it.
     */
    fun dismissInstallPrompt() {
        // Reset status so UI drops the "Ready to install" box, but actual .apk file remains cached
        // so it can be installed later without re-downloading.
        if (_status.value is UpdateCheckStatus.ReadyToInstall) {
            val currentInfo = _latestUpdateInfo.value
            if (currentInfo != null) {
                _status.value = UpdateCheckStatus.HasUpdate(currentInfo)
            } else {
                _status.value = UpdateCheckStatus.Idle
            }
        }
    }

    /**
     * Dismisses the popup UI and remembers the dismissed version for this session.
     */
    fun dismissUpdatePrompt() {
        // Remembers both name and code so checkForUpdates suppresses only this exact version, and
        // only for the current process.
        val currentInfo = _latestUpdateInfo.value
        if (currentInfo != null) {
            dismissedVersionName = currentInfo.latestVersion
            dismissedVersionCode = currentInfo.versionCode
        }
        _showUpdatePrompt.value = false
    }

    /**
     * Re-shows the update prompt for the currently discovered update version.
     */
    fun showPromptAgain() {
        // A still-present ready file restores ReadyToInstall instead of raising the prompt flag;
        // otherwise the prompt is raised only if a newer version is known.
        val readyFile = _readyApkFile.value
        val info = _latestUpdateInfo.value
        if (readyFile != null && readyFile.exists() && info != null) {
            _status.value = UpdateCheckStatus.ReadyToInstall(info, readyFile)
        } else if (_hasNewVersion.value && info != null) {
            _showUpdatePrompt.value = true
        }
    }

    /**
     * Performs blocking network I/O and is called only from the IO coroutine in checkForUpdates;
     * it throws on non-2xx responses, I/O errors or invalid JSON.
     */
    private fun fetchManifest(manifestUrl: String): UpdateInfo {
        val url = URL(manifestUrl)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 8000
        connection.readTimeout = 8000
        connection.setRequestProperty("Accept", "application/json")
        
        try {
            val responseCode = connection.responseCode
            if (responseCode !in 200..299) {
                throw IllegalStateException("Server returned HTTP ${connection.responseCode}")
            }
            
            val inputStream = connection.inputStream
            val jsonString = inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(jsonString)
            
            // Each field prefers its snake_case key and falls back to camelCase, whose defaults
            // apply when neither key exists; for example
            // {"latest_version":"2.1.0","versionCode":21} yields 2.1.0, code 21 and a blank
            // download URL.
            return UpdateInfo(
                latestVersion = if (json.has("latest_version")) json.optString("latest_version") else json.optString("latestVersion", "v1.0.0"),
                versionCode = if (json.has("version_code")) json.optInt("version_code") else json.optInt("versionCode", 1),
                forceUpdate = if (json.has("force_update")) json.optBoolean("force_update") else json.optBoolean("forceUpdate", false),
                releaseNotes = if (json.has("release_notes")) json.optString("release_notes") else json.optString("releaseNotes", ""),
                downloadUrl = if (json.has("download_url")) json.optString("download_url") else json.optString("downloadUrl", ""),
                checksumSha256 = if (json.has("checksum_sha256")) json.optString("checksum_sha256") else json.optString("checksumSha256", ""),
                fileSize = if (json.has("file_size")) json.optLong("file_size") else json.optLong("fileSize", 0L),
                releaseDate = if (json.has("release_date")) json.optString("release_date") else json.optString("releaseDate", "")
            )
        } finally {
            // Disconnects in finally, so the connection is released on both success and failure.
            connection.disconnect()
        }
    }
}
