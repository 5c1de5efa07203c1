/*
 * Hosts the app's single Compose screen and connects Android lifecycle, window and sensor events
 * to the shared view model and the accessory session manager. onCreate sets up logging, an
 * immersive edge-to-edge window, the orientation sensor, the session manager and network
 * discovery, then composes the UI, whose effects react to settings for rotation, system bars,
 * dimming and locale. Session callbacks from the manager are forwarded to the view model, while
 * onStart and onStop pair the manager's start and stop with frame-timing registration. Two places
 * write requestedOrientation: the composition effect keyed on settings and tab, and the sensor
 * listener while auto-rotate is on for the stream tab.
 */
package com.talvora.displaystudio

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.OrientationEventListener
import android.view.WindowManager
import android.widget.Toast

import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.talvora.displaystudio.aoa.AoaSessionManager
import com.talvora.displaystudio.model.AppTab
import com.talvora.displaystudio.model.StreamConnectionState
import com.talvora.displaystudio.util.AppLogger
import com.talvora.displaystudio.util.AppUpdateManager
import com.talvora.displaystudio.util.BuildExpiryManager
import com.talvora.displaystudio.util.CrashHandler
import com.talvora.displaystudio.util.TelemetryReporter
import com.talvora.displaystudio.viewmodel.DisplayViewModel

/**
 * Implements SessionListener so the session manager built in onCreate can report back through the
 * four overrides at the end of the class.
 */
class MainActivity : AppCompatActivity(), AoaSessionManager.SessionListener {

    /**
     * Obtained through viewModels(), so the same instance survives the configuration changes that
     * the rotations requested here cause.
     */
    private val viewModel: DisplayViewModel by viewModels()
    /**
     * lateinit: assigned in onCreate, which runs before onStart, onResume, onStop and onNewIntent
     * read it.
     */
    private lateinit var aoaSessionManager: AoaSessionManager
    /**
     * Created and enabled in onCreate, then disabled and cleared in onDestroy.
     */
    private var orientationListener: OrientationEventListener? = null
    /**
     * Main-thread handler on which frame-metrics callbacks are delivered.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null only between onStart and onStop; the null check in onStart keeps it from being
     * registered twice.
     */
    private var frameMetricsListener: android.view.Window.OnFrameMetricsAvailableListener? = null

    // Track last physical orientation to avoid flooding requestedOrientation
    private var lastPhysicalOrientation = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 初始化日志系统与全局异常收集崩溃桩
        AppLogger.init(applicationContext)
        CrashHandler.install(applicationContext)

        // Keep screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        // Support notch displays in landscape mode:
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // Window attributes are edited as a copy and take effect only once assigned back to
            // the window.
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
        }
        
        WindowCompat.setDecorFitsSystemWindows(window, false) // Edge-to-edge
        // Bars are hidden at once; the status-bar effect in the composition may show them again
        // once settings are read, and until then a swipe reveals them only transiently.
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())

        // Initialize dynamic physical orientation hardware sensor listener
        initOrientationListener()
        // The listener reads the view model's settings and tab on each reading, so it does not
        // depend on the session manager created below.
        orientationListener?.enable()

        // The activity serves as both the context and the listener for session events.
        aoaSessionManager = AoaSessionManager(this, this)

        // Handle the launch intent (e.g. when a USB accessory is attached)
        val hasIntentAccessory = aoaSessionManager.handleIntent(intent)
        
        // 初始化旋转：未开启自动旋转或不在推流页面时，强制竖屏
        viewModel.initSettings(this)
        // initSettings must run first so this check sees the stored settings; when auto-rotate is
        // on and the stream tab is current, nothing is requested here and the composition effect
        // later sets UNSPECIFIED.
        if (!viewModel.appSettings.value.autoRotateScreen || viewModel.currentTab.value != AppTab.STREAM) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        
        // Start Wi-Fi Bonjour network discovery
        val hasAccessory = hasIntentAccessory || aoaSessionManager.hasAttachedAccessory()
        // Passes true when either the launch intent carried an accessory or one is already
        // attached.
        viewModel.checkAndStartNetworkDiscovery(this, hasAccessory)

        // 异步上报启动统计
        TelemetryReporter.reportTelemetryAsync(this)

        // 检查更新
        AppUpdateManager.checkForUpdates(this)

        // 智能拦截系统返回按键逻辑
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Three cases: streaming on the stream tab forwards back to the peer, any other
                // tab returns to the stream tab, and otherwise the default back behaviour runs.
                if (viewModel.metrics.value.connectionState == StreamConnectionState.STREAMING &&
                    viewModel.currentTab.value == AppTab.STREAM
                ) {
                    // 推流中，将返回事件发送给对端
                    viewModel.sendNavBack()
                } else if (viewModel.currentTab.value != AppTab.STREAM) {
                    // 用户在其他页面，点击返回时直接切换回首页
                    viewModel.selectTab(AppTab.STREAM)
                } else {
                    // 都在默认首页且未开始推流时，正常执行物理设备返回
                    isEnabled = false
                    // Disabling first is required, since an enabled callback would receive this
                    // re-dispatch and loop; it stays disabled afterwards, so later presses skip
                    // these checks.
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })

        setContent {
            // Collecting both flows recomposes the content and restarts the keyed effects below
            // whenever settings or the tab change.
            val settings by viewModel.appSettings.collectAsState()
            val tab by viewModel.currentTab.collectAsState()

            // 自动横竖屏逻辑：仅监听 Settings 中的开关，且仅在推流页面允许自动旋转
            LaunchedEffect(settings.autoRotateScreen, tab) {
                if (tab == AppTab.STREAM && settings.autoRotateScreen) {
                    // UNSPECIFIED leaves rotation to the system and the sensor listener; any other
                    // combination forces portrait, replacing a landscape request made by the
                    // sensor.
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                } else {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }

            // 动态状态栏展示/隐藏逻辑：关闭时沉浸全屏，展开时根据深色/浅色反转图标颜色
            LaunchedEffect(settings.showSystemStatusBar, settings.isDarkMode) {
                // Keyed on isDarkMode as well so icon contrast is recomputed when only the theme
                // changes: dark icons on the light theme, light icons on the dark one.
                if (settings.showSystemStatusBar) {
                    // 展开系统状态栏
                    windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
                    
                    // 动态设置状态栏图标颜色
                    windowInsetsController.isAppearanceLightStatusBars = !settings.isDarkMode
                } else {
                    // 隐藏系统状态栏，实现沉浸体验
                    windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
                }
            }

            // Fixed palettes picked by the dark-mode setting; roles not passed keep the Material
            // defaults.
            val colorScheme = if (settings.isDarkMode) {
                darkColorScheme(
                    primary = Color(0xFF00E676),
                    onPrimary = Color(0xFF003919),
                    primaryContainer = Color(0xFF133B28),
                    onPrimaryContainer = Color(0xFFA7F3D0),
                    background = Color(0xFF04120B),
                    surface = Color(0xFF081C12),
                    onSurface = Color(0xFFE2F1E8),
                    surfaceVariant = Color(0xFF0E2B1D),
                    onSurfaceVariant = Color(0xFF8BA896),
                    outline = Color(0xFF3B5C49),
                    outlineVariant = Color(0xFF1B402D)
                )
            } else {
                lightColorScheme(
                    primary = Color(0xFF0284C7),
                    primaryContainer = Color(0xFFE0F2FE),
                    onPrimaryContainer = Color(0xFF0369A1),
                    background = Color(0xFFF8FAFC),
                    surface = Color.White,
                    onSurface = Color(0xFF0F172A),
                    surfaceVariant = Color(0xFFF1F5F9),
                    onSurfaceVariant = Color(0xFF64748B),
                    outlineVariant = Color(0xFFCBD5E1)
                )
            }

            val isScreenSleeping by viewModel.isScreenSleeping.collectAsState()
            LaunchedEffect(isScreenSleeping) {
                if (isScreenSleeping) {
                    // A window-level brightness override, so the dimming applies only while this
                    // window is shown; BRIGHTNESS_OVERRIDE_NONE hands control back to the system
                    // brightness.
                    val lp = window.attributes
                    lp.screenBrightness = 0.01f // Set window brightness to very dim
                    window.attributes = lp
                } else {
                    val lp = window.attributes
                    lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                    window.attributes = lp
                }
            }
            
            // 检查当前构建是否已过期
            val isExpired = remember {
                // Remembered without keys, so the expiry check runs once when this composition
                // starts rather than on every recomposition.
                BuildExpiryManager.checkIsExpired(applicationContext)
            }

            // 多语言 Context 包装层：在 Compose 组合层替换 LocalContext，使资源按目标语言解析
            val currentLang = settings.language
            // Maps the language setting to a Locale; for SYSTEM it takes the first configured
            // locale, falling back to Locale.getDefault() when the list is empty or its first
            // entry is null.
            val localeObj = remember(currentLang) {
                when (currentLang) {
                    com.talvora.displaystudio.model.AppLanguage.ZH -> java.util.Locale.SIMPLIFIED_CHINESE
                    com.talvora.displaystudio.model.AppLanguage.EN -> java.util.Locale.ENGLISH
                    com.talvora.displaystudio.model.AppLanguage.SYSTEM -> {
                        val sysLocales = androidx.core.os.ConfigurationCompat.getLocales(resources.configuration)
                        if (!sysLocales.isEmpty) sysLocales[0] ?: java.util.Locale.getDefault()
                        else java.util.Locale.getDefault()
                    }
                }
            }

            // Copies the activity configuration instead of changing it, and builds a context whose
            // resources resolve in localeObj; rebuilt only when the locale changes.
            val localizedCtx = remember(localeObj) {
                val config = Configuration(resources.configuration)
                config.setLocale(localeObj)
                createConfigurationContext(config)
            }

            // Only composables below see this context through LocalContext, so strings they load
            // follow the chosen language while the activity's own resources keep the device
            // locale.
            androidx.compose.runtime.CompositionLocalProvider(LocalContext provides localizedCtx) {
                MainContent(colorScheme, isExpired, settings, this@MainActivity, isScreenSleeping)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return the new accessory intent; the handleIntent
        // result is ignored here, unlike in onCreate where it feeds the discovery decision.
        setIntent(intent)
        AppLogger.i("MainActivity", "Received onNewIntent, re-handling AOA accessory attach")
        aoaSessionManager.handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Discovery restarts with no accessory only when scanAndConnect returns false; a true
        // result leaves discovery as it is.
        if (!aoaSessionManager.scanAndConnect()) {
            // Restart Bonjour discovery if no accessory connected
            viewModel.checkAndStartNetworkDiscovery(this, false)
        }
    }

    override fun onStart() {
        super.onStart()
        aoaSessionManager.start()
        
        // 注册界面渲染时间性能指标实时感知回调
        if (frameMetricsListener == null) {
            // Each rendered frame's GPU and total durations, in nanoseconds as FrameMetrics
            // reports them, are passed to SystemLoadMonitor.
            frameMetricsListener = android.view.Window.OnFrameMetricsAvailableListener { _, frameMetrics, _ ->
                val gpuDuration = frameMetrics.getMetric(android.view.FrameMetrics.GPU_DURATION)
                val totalDuration = frameMetrics.getMetric(android.view.FrameMetrics.TOTAL_DURATION)
                com.talvora.displaystudio.util.SystemLoadMonitor.recordGpuMetrics(gpuDuration, totalDuration)
            }
            // A registration failure is only logged; the field stays set, so later onStart calls
            // do not retry until onStop clears it.
            try {
                window.addOnFrameMetricsAvailableListener(frameMetricsListener!!, mainHandler)
            } catch (e: Exception) {
                AppLogger.w("MainActivity", "Failed to register FrameMetrics: ${e.message}")
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Mirrors onStart: discovery and the session manager stop, and the listener is removed and
        // cleared so the next onStart registers a fresh one.
        viewModel.stopBonjourDiscovery()
        aoaSessionManager.stop()
        
        // 反注册性能指标监听
        frameMetricsListener?.let {
            try {
                window.removeOnFrameMetricsAvailableListener(it)
            } catch (e: Exception) { /* ignore */ }
            frameMetricsListener = null
        }
    }

    private fun initOrientationListener() {
        orientationListener = object : OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            override fun onOrientationChanged(orientation: Int) {
                // ORIENTATION_UNKNOWN is reported while the device lies flat and carries no angle,
                // so it is ignored.
                if (orientation == ORIENTATION_UNKNOWN) return

                val isAutoRotateEnabled = viewModel.appSettings.value.autoRotateScreen
                val currentTab = viewModel.currentTab.value

                if (isAutoRotateEnabled && currentTab == AppTab.STREAM) {
                    // Determine the current Screen Orientation state
                    val currentConfig = resources.configuration.orientation
                    val isCurrentlyLandscape = (currentConfig == Configuration.ORIENTATION_LANDSCAPE)

                    // Device angles ranges
                    val isPortraitAngle = (orientation in 330..360) || (orientation in 0..30) || (orientation in 150..210)
                    val isLandscapeAngle = (orientation in 60..120) || (orientation in 240..300)

                    if (isLandscapeAngle && !isCurrentlyLandscape) {
                        // Pick normal or reverse landscape based on the angle
                        val targetOrientation = if (orientation in 60..120) {
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        } else {
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        }

                        // Only apply to requestedOrientation if it differs from the last applied one
                        if (lastPhysicalOrientation != targetOrientation) {
                            lastPhysicalOrientation = targetOrientation
                            requestedOrientation = targetOrientation
                            AppLogger.d("MainActivity", "Orientation sensor switched to landscape: angle=$orientation")
                        }
                    }
                    else if (isPortraitAngle && isCurrentlyLandscape) {
                        // Switch back to portrait
                        if (lastPhysicalOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                            lastPhysicalOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                            AppLogger.d("MainActivity", "Orientation sensor switched to portrait: angle=$orientation")
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops sensor readings once the activity is gone and drops the reference.
        orientationListener?.disable()
        orientationListener = null
    }

    // SessionListener implementation
    override fun onConnectionStateChanged(state: StreamConnectionState) {
        // Session callbacks go to the view model; only errors are handled in the activity, shown
        // as a short toast.
        viewModel.onConnectionStateChanged(state)
    }

    override fun onAccessoryOpened(pfd: ParcelFileDescriptor) {
        viewModel.onAoaAccessoryOpened(pfd)
    }

    override fun onAccessoryClosed() {
        viewModel.onAoaAccessoryClosed()
    }

    override fun onError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
