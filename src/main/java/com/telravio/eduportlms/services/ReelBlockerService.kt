/*
 * Watches accessibility events from Instagram and YouTube and, when scrolling looks like reels or
 * shorts, clicks the app's back or Home control, opens BlockerActivity, and after three seconds
 * relaunches the app unless the blocker was closed by hand. Events are copied and handled on a
 * dedicated HandlerThread, which also runs the setup from onCreate (wake lock, periodic health
 * check) and the notification work. The reelsEnabled and shortsEnabled flags, changed through
 * setReelsBlocking and setShortsBlocking on the instance exposed by the companion, decide whether
 * events are acted on, whether the ongoing notification is shown, and whether the service stops
 * itself. A "manual_close" boolean in the "blocker_prefs" preferences is the only state shared
 * with BlockerActivity.
 */
package com.telravio.eduportlms.services

import android.accessibilityservice.AccessibilityService
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

import androidx.core.app.NotificationCompat

import com.telravio.eduportlms.activities.BlockerActivity

class ReelBlockerService : AccessibilityService() {
    /**
     * Two-step Instagram detector: the first qualifying scroll only sets this, and the second one
     * blocks and clears it.
     */
    private var reelsPending = false
    /**
     * Master switches; while both are false, events are ignored and the service tries to stop
     * itself.
     */
    private var reelsEnabled = false
    private var shortsEnabled = false
    /**
     * True from onCreate until onDestroy; the self-rescheduling health-check and wake-lock loops
     * stop posting themselves once this is false.
     */
    private var serviceRunning = false
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Null before onCreate and after onDestroy, so every workHandler?.post call in those windows
     * does nothing.
     */
    private var workHandler: Handler? = null
    private var workThread: HandlerThread? = null
    /**
     * 5 * 60 * 1000 = 300,000 ms between health checks.
     */
    private val healthCheckIntervalMs = 5 * 60 * 1000L // 5 minutes
    /**
     * YouTube Shorts state: set when the first Shorts event is seen, and cleared by resetState
     * whenever the screen is no longer Shorts.
     */
    private var inShortsSection = false
    /**
     * False until one full threshold of Shorts scrolling has passed; only after that can a block
     * happen.
     */
    private var firstShortAllowed = false
    private var overlayView: View? = null
    /**
     * Counts TYPE_WINDOW_CONTENT_CHANGED events while in Shorts; reset on entry, after the
     * allowance, and after each block.
     */
    private var shortsScrollCount = 0
    /**
     * Wall-clock time of the last Shorts block; starting at 0 means the first check is never in
     * cooldown.
     */
    private var lastBlockTime = 0L

    private val instagramPackage = "com.instagram.android"
    private val youtubePackage = "com.google.android.youtube"
    private val tag = "ReelBlockerService"
    /**
     * Its queue is cleared on destroy and when the service stops itself.
     */
    private var mainHandler: Handler = Handler(Looper.getMainLooper())

    companion object {
        // Assigned in onCreate and cleared at the end of onDestroy, so getService and isBlocking
        // see null outside that span.
        private var instance: ReelBlockerService? = null

        fun getService(): ReelBlockerService? = instance

        // Returns false when no instance exists, otherwise true if either feature is on.
        fun isBlocking(): Boolean {
            return instance?.let {
                it.reelsEnabled || it.shortsEnabled
            } ?: false
        }
    }

    // Settings
    private val shortsThreshold = 15
    /**
     * A Shorts block is skipped if the previous one was less than 1000 ms ago.
     */
    private val cooldownMs = 1000L

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // Events are handled on the worker thread, so node queries stay off the main thread. If
        // the worker is gone (null handler), events are dropped. The worker reads a copy, as the
        // system may recycle the event once this call returns.
        val copy = AccessibilityEvent.obtain(event)
        workHandler?.post {
            try {
                // Events from any other package fall through the when and are ignored.
                when (copy.packageName) {
                    instagramPackage -> handleReelsEvent(copy)
                    youtubePackage -> handleYoutubeEvent(copy)
                }
            } catch (e: Exception) {
                Log.e(tag, "Error processing accessibility event", e)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(tag, "Service onCreate started")
        try {
            // Published before the worker exists, so a setter called right away can still run; its
            // posts are skipped while workHandler is null.
            instance = this
            serviceRunning = true
            workThread = HandlerThread("ReelBlockerService", Process.THREAD_PRIORITY_DEFAULT).apply { start() }
            workHandler = Handler(workThread!!.looper)
            // The flags start false, so this task shows the notification only if a setter turned a
            // feature on before the task ran.
            workHandler?.post {
                acquireWakeLock()
                scheduleHealthCheck()

                // Only start notification if reels or shorts are enabled
                if (reelsEnabled || shortsEnabled) {
                    showNotification()
                }
            }
            Log.d(tag, "Service created Reel")
        } catch (e: Exception) {
            Log.e(tag, "Error in onCreate", e)
        }
    }

    override fun onInterrupt() {
        Log.w(tag, "Service interrupted")
        // Treats an interruption as a reason to start the service again.
        restartService()
    }

    override fun onDestroy() {
        Log.d(tag, "onDestroy called, service shutting down")
        // Cleared first so any looping runnable that still runs stops rescheduling itself.
        serviceRunning = false
        releaseWakeLock()
        // Quitting the looper drops pending tasks, and the handler's queue is cleared as well
        // before the reference is dropped.
        workThread?.quit()
        workThread = null
        workHandler?.removeCallbacksAndMessages(null)
        workHandler = null
        mainHandler.removeCallbacksAndMessages(null)
        overlayView?.let {
            try {
                val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
                windowManager.removeView(it)
            } catch (e: Exception) {
                Log.e(tag, "Error removing overlay view", e)
            }
            overlayView = null
        }
        reelsPending = false
        reelsEnabled = false
        shortsEnabled = false
        inShortsSection = false
        firstShortAllowed = false
        super.onDestroy()
        // Cleared after super.onDestroy, so the instance is reachable until teardown ends.
        instance = null
        Log.d(tag, "instance set to null, isRunning() will now return false")
    }

    private fun releaseWakeLock() {
        wakeLock?.let {
            // Reference counting is off, so a single release frees the lock no matter how often it
            // was acquired.
            if (it.isHeld) it.release()
        }
    }

    /**
     * findAccessibilityNodeInfosByText matches by case-insensitive containment, so any node whose
     * text includes either fragment counts as Shorts.
     */
    private fun hasShortsText(info: AccessibilityNodeInfo): Boolean {
        val shortsUrl = info.findAccessibilityNodeInfosByText("youtube.com/shorts")
        if (shortsUrl.isNotEmpty()) return true

        val shortsPath = info.findAccessibilityNodeInfosByText("/shorts/")
        if (shortsPath.isNotEmpty()) return true

        return false
    }

    /**
     * shortsScrollCount is left as is, because it is reset when the Shorts section is entered
     * again.
     */
    private fun resetState() {
        inShortsSection = false
        firstShortAllowed = false
    }

    private fun restartService() {
        Log.d(tag, "Attempting to restart service")
        // Sends a start intent for this same service class.
        val intent = Intent(this, ReelBlockerService::class.java)
        // Only a start that will show the notification may promise a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (reelsEnabled || shortsEnabled)) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    /**
     * Posts to the worker even when already on it, so the notification is built after any work
     * already queued.
     */
    private fun showNotification() {
        workHandler?.post {
            try {
                Log.d(tag, "Setting up foreground notification")
                // Creating a channel with an existing id is allowed, so calling this on every show
                // is harmless.
                createNotificationChannel()
                // Tapping the notification opens this app's own launcher activity, or falls back
                // to a MAIN/LAUNCHER intent limited to this package.
                val intent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                } ?: Intent().apply {
                    setPackage(packageName)
                    action = Intent.ACTION_MAIN
                    addCategory(Intent.CATEGORY_LAUNCHER)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                // From Android 12 a PendingIntent must state mutability, so FLAG_IMMUTABLE is set
                // there and no flags below it.
                val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.getActivity(
                        this,
                        0,
                        intent,
                        PendingIntent.FLAG_IMMUTABLE
                    )
                } else {
                    PendingIntent.getActivity(
                        this,
                        0,
                        intent,
                        0
                    )
                }
                val notification = NotificationCompat.Builder(
                    this,
                    "reel_blocker_channel"
                ).apply {
                    setContentTitle("Doom Scrolling")
                    setContentText("Monitoring doom scrolling")
                    // Reuses the app's own icon as the small icon.
                    setSmallIcon(applicationInfo.icon)
                    setPriority(NotificationCompat.PRIORITY_LOW)
                    setOngoing(true)
                    setContentIntent(pendingIntent)
                    setSilent(true)
                }.build()
                try {
                    // From Android 14, startForeground is given an explicit service type.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        startForeground(
                            2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                        )
                    } else {
                        // The same id is used each time, so repeated calls replace one
                        // notification rather than adding more.
                        startForeground(2, notification)
                    }
                    Log.d(tag, "Notification started successfully")
                } catch (e: Exception) {
                    Log.e(tag, "Failed to start notification", e)
                }
            } catch (e: Exception) {
                Log.e(tag, "Error in setupNotification", e)
            }
        }
    }

    private fun showBlockerActivity(packageName: String) {
        Log.d(tag, "Showing blocker activity for package: $packageName")
        try {
            val intent = Intent(this, BlockerActivity::class.java)
            // NEW_TASK is required to start an activity from a service context.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // BlockerActivity reads this extra to show the app's label.
            intent.putExtra("package_name", packageName)
            startActivity(intent)
            Log.d(tag, "Successfully launched blocker activity for $packageName")

            // After the blocker activity shows
            // we NEED to redirect back to the app we were in originally
            // But ONLY if the user didn't manually close the blocker
            Handler(Looper.getMainLooper()).postDelayed({
                // Runs 3000 ms later on a fresh main-looper Handler.
                redirectAfterBlock(packageName)
            }, 3000)
        } catch (e: Exception) {
            Log.e(tag, "Error launching blocker activity", e)
        }
    }

    /**
     * BlockerActivity.goHome sets "manual_close" before leaving. If it is true when this runs, the
     * flag is cleared and the app is not relaunched; otherwise the blocked app's launch intent is
     * started again.
     */
    private fun redirectAfterBlock(packageName: String) {
        try {
            // Check if the user manually closed the blocker
            val sharedPrefs = getSharedPreferences("blocker_prefs", MODE_PRIVATE)
            val manuallyClosedBlocker = sharedPrefs.getBoolean("manual_close", false)

            if (manuallyClosedBlocker) {
                // Reset the flag for future use
                sharedPrefs.edit().putBoolean("manual_close", false).apply()
                Log.d(tag, "User manually closed the blocker, not redirecting back to app")
                return
            }

            // This will relaunch the original app (Instagram or YouTube)
            // after it has been pushed to background by going home
            val intent = applicationContext.packageManager.getLaunchIntentForPackage(packageName)
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                // Used only for the log line; any package other than Instagram is labelled
                // YouTube.
                val appName = if (packageName == instagramPackage) "Instagram" else "YouTube"
                Log.d(tag, "Redirecting back to $appName after blocking")
            } else {
                Log.e(tag, "Could not find launch intent for $packageName")
            }
        } catch (e: Exception) {
            Log.e(tag, "Error in post-blocking handling", e)
        }
    }

    private fun recordBlockTime() {
        // Uses System.currentTimeMillis, the same clock that isInCooldown compares against.
        lastBlockTime = System.currentTimeMillis()
    }

    private fun scheduleHealthCheck() {
        // The first check runs 5 minutes after scheduling and then every 5 minutes while
        // serviceRunning stays true.
        workHandler?.postDelayed(object : Runnable {
            override fun run() {
                if (serviceRunning) {
                    checkServiceHealth()
                    workHandler?.postDelayed(this, healthCheckIntervalMs)
                }
            }
        }, healthCheckIntervalMs)
    }

    private fun updateNotification() {
        if (reelsEnabled || shortsEnabled) {
            showNotification()
            Log.d(tag, "Notification shown as service is enabled")
        } else {
            // Passing true also removes the notification, not only the foreground state.
            stopForeground(true)
            Log.d(tag, "Notification removed as service is disabled")
        }
    }

    private fun acquireWakeLock() {
        try {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            // A partial wake lock keeps the CPU running with the screen off; the first acquire
            // times out after 3 hours.
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "ReelBlockerService::WakeLock"
            ).apply {
                // Without reference counting, repeated acquire calls do not stack, and one release
                // frees the lock.
                setReferenceCounted(false)
                acquire(3 * 60 * 60 * 1000L)
            }
            // Every 30 minutes, if the lock is still held, it is released and taken again with a
            // 1-hour timeout. Each call to acquireWakeLock, including the ones from
            // onStartCommand, posts its own renewal loop.
            workHandler?.postDelayed(object : Runnable {
                override fun run() {
                    if (serviceRunning && wakeLock?.isHeld == true) {
                        try {
                            wakeLock?.apply {
                                release()
                                acquire(60 * 60 * 1000L)
                            }
                            Log.d(tag, "Wake lock renewed")
                        } catch (e: Exception) {
                            Log.e(tag, "Error renewing wake lock", e)
                        }
                        workHandler?.postDelayed(this, 30 * 60 * 1000L)
                    }
                }
            }, 30 * 60 * 1000L)
            Log.d(tag, "Wake lock acquired successfully")
        } catch (e: Exception) {
            Log.e(tag, "Failed to acquire wake lock", e)
        }
    }

    private fun goBackAndBlock(packageName: String) {
        // With no active window there is nothing to click, so the blocker is not shown either.
        val root = rootInActiveWindow ?: return

        // Try to go back by clicking the app's back button if available
        // or else click the "Home" entry
        val backButtonNodes = root.findAccessibilityNodeInfosByViewId("$packageName:id/back_button")
        if (backButtonNodes.isNotEmpty()) {
            // Only the first match is clicked, and the click result is not checked.
            backButtonNodes[0].performAction(AccessibilityNodeInfo.ACTION_CLICK)
        } else {
            // If back button not found, try to navigate to default screen
            val mainNodes = root.findAccessibilityNodeInfosByText("Home")
            if (mainNodes.isNotEmpty()) {
                mainNodes[0].performAction(AccessibilityNodeInfo.ACTION_CLICK)
            }
        }
        // If the navigation to home is not happened then the blocker activity will still work
        showBlockerActivity(packageName)
    }

    /**
     * Acts only when both features are off. Wake-lock release and clearing the worker queue happen
     * on the worker; overlay removal and stopSelf then run on the main thread. Each catch still
     * calls stopSelf.
     */
    private fun checkIfShouldStop() {
        Log.d(tag, "checkIfShouldStop called - Reels: $reelsEnabled, Shorts: $shortsEnabled")

        if (!reelsEnabled && !shortsEnabled) {
            Log.d(tag, "Both features disabled, preparing to stop service")
            workHandler?.post {
                try {
                    releaseWakeLock()
                    // This also cancels the health-check and wake-lock renewal loops queued on the
                    // worker.
                    workHandler?.removeCallbacksAndMessages(null)

                    // Move remaining cleanup to main thread
                    Handler(Looper.getMainLooper()).post {
                        try {
                            // Clean up any remaining resources
                            mainHandler.removeCallbacksAndMessages(null)

                            // Clean up overlay
                            overlayView?.let {
                                try {
                                    val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
                                    windowManager.removeView(it)
                                } catch (e: Exception) {
                                    Log.e(tag, "Error removing overlay view", e)
                                }
                                overlayView = null
                            }

                            stopSelf()
                            Log.d(tag, "stopSelf called after cleanup")
                        } catch (e: Exception) {
                            Log.e(tag, "Error in main thread cleanup", e)
                            stopSelf() // Still try to stop the service
                        }
                    }
                } catch (e: Exception) {
                    Log.e(tag, "Error in background thread cleanup", e)
                    stopSelf() // Still try to stop the service
                }
            }
        } else {
            Log.d(tag, "Service continues running with active features")
        }
    }

    private fun checkServiceHealth() {
        // Called only from the health-check loop, which runs only while serviceRunning is true.
        if (!serviceRunning) {
            Log.w(tag, "Service health check failed - service not running")
            restartService()
            return
        }
        // A null root window is treated as lost accessibility access and triggers a restart; the
        // check does nothing if a root exists.
        val root = rootInActiveWindow
        if (root == null) {
            Log.w(tag, "Service health check failed - cannot access accessibility features")
            restartService()
        }
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android 8, and older versions ignore the channel id given to
        // the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val channel = NotificationChannel(
                    "reel_blocker_channel",
                    "App Usage Monitor",
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = "Monitors app usage time"
                    setShowBadge(false)
                    enableLights(false)
                    enableVibration(false)
                    // Silent, unlit, and without vibration, to match the PRIORITY_LOW and
                    // setSilent notification.
                    setSound(null, null)
                }
                val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
                Log.d(tag, "Notification channel created successfully")
            } catch (e: Exception) {
                Log.e(tag, "Failed to create notification channel", e)
            }
        }
    }

    @SuppressLint("SuspiciousIndentation")
    private fun handleReelsEvent(event: AccessibilityEvent){
        // Runs on the worker thread and only for Instagram events.
        if (!reelsEnabled) return

        if (event.eventType == AccessibilityEvent.TYPE_VIEW_SCROLLED) {
            // && binds tighter than ||, so this is (description equals "Reels") or (class is
            // ViewPager). A ViewPager scroll qualifies whatever its description is.
            val isReelsScreen =
                !event.contentDescription.isNullOrEmpty() &&
                        event.contentDescription == "Reels" ||
                        (event.className == "androidx.viewpager.widget.ViewPager")

            // Example: the first qualifying scroll sets reelsPending, and the second calls
            // goBackAndBlock and clears it. Events that do not qualify leave the pending state as
            // it is.
            if (isReelsScreen) {
                if (!reelsPending) {
                    reelsPending = true
                } else {
                    goBackAndBlock(event.packageName.toString())
                    reelsPending = false
                }
            }
        }
    }

    /**
     * Any non-Shorts screen resets the state, and the first Shorts event only marks entry. After
     * that, each content-changed event counts. The first 15 use up the allowance; each later 15
     * block unless the last block was under 1000 ms ago.
     */
    private fun handleYoutubeEvent(event: AccessibilityEvent) {
        if (!shortsEnabled) return

        Log.d(
            tag,
            "YouTube Event: type=${event.eventType}, class=${event.className}, desc=${event.contentDescription}"
        )

        // With no active window the event is dropped and the state is left unchanged.
        val root = rootInActiveWindow ?: return

        if (!isOnShortsScreen(root)) {
            resetState()
            return
        }

        // The event that detects entry is not counted.
        if (!inShortsSection) {
            inShortsSection = true
            firstShortAllowed = false
            shortsScrollCount = 0
            Log.d(tag, "Entered Shorts section")
            return
        }

        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            shortsScrollCount++
            if (shortsScrollCount >= shortsThreshold) {
                if (!firstShortAllowed) {
                    firstShortAllowed = true
                    // Example: events 1–15 reach the threshold, set the allowance, and reset the
                    // count; events 16–30 reach it again and block.
                    shortsScrollCount = 0
                    Log.d(tag, "First Shorts viewed, allowing")
                } else if (!isInCooldown()) {
                    Log.d(tag, "Blocking additional Shorts scrolling")
                    goBackAndBlock(event.packageName.toString())
                    recordBlockTime()
                    shortsScrollCount = 0
                }
            }
        }
    }

    private fun isInCooldown(): Boolean {
        // Example: with a block at t=10,000 ms, a check at 10,800 ms gives 800 < 1000, so it is in
        // cooldown.
        return System.currentTimeMillis() - lastBlockTime < cooldownMs
    }

    private fun isOnShortsScreen(root: AccessibilityNodeInfo): Boolean {
        // Common YouTube Shorts view IDs
        val shortsViewIds = listOf(
            "reel_watch_fragment_root",
            "reel_recycler",
            "shorts_container",
            "shorts_page",
            "shorts_inner_container"
        )

        // Check for Shorts view IDs
        for (id in shortsViewIds) {
            // IDs are qualified with the YouTube package, and the first match ends the search.
            val nodes = root.findAccessibilityNodeInfosByViewId("$youtubePackage:id/$id")
            if (!nodes.isNullOrEmpty()) {
                return true
            }
        }

        // Falls back to text search when none of the view IDs are found.
        if (hasShortsText(root)) return true

        return false
    }

    // Public methods for service control
    fun setReelsBlocking(enabled: Boolean) {
        // Called on the caller's thread, not the worker. The order is set the flag, then show or
        // remove the notification, then stop the service if both features are now off.
        Log.d(
            tag,
            "setReelsBlocking called with value: $enabled (was: $reelsEnabled)"
        )
        reelsEnabled = enabled
        updateNotification()
        checkIfShouldStop()
    }

    fun setShortsBlocking(enabled: Boolean) {
        // Same sequence as setReelsBlocking, for the Shorts flag.
        Log.d(
            tag,
            "setShortsBlocking called with value: $enabled (was: $shortsEnabled)"
        )
        shortsEnabled = enabled
        updateNotification()
        checkIfShouldStop()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(tag, "onStartCommand called with action: ${intent?.action}")
        // The wake lock may not exist yet when onStartCommand runs before the background setup
        if (!(wakeLock?.isHeld == true)) {
            // Also re-acquires the lock if it has timed out or been released.
            acquireWakeLock()
        }
        // Only show notification if reels or shorts are enabled
        if (reelsEnabled || shortsEnabled) {
            showNotification()
        } else {
            Log.d(tag, "Service running without notification as blocking is not enabled")
            // Don't show notification when blocking is not enabled
        }
        intent?.let {
            // The action is only logged and does not change behaviour.
            when (it.action) {
                Intent.ACTION_BOOT_COMPLETED -> {
                    Log.d(tag, "Service started after device boot")
                }
                else -> {
                    Log.d(tag, "Service started with action: ${it.action}")
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, calling this
        // again with a null intent.
        return START_STICKY
    }
}
