package africa.aquaops.tech.sync

import africa.aquaops.tech.Graph
import africa.aquaops.tech.R
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object SyncScheduler {

  /**
   * Shared constraint: work waits until some network is connected.
   */
  private val online = Constraints.Builder()
    .setRequiredNetworkType(NetworkType.CONNECTED)
    .build()

  /** Watch connectivity for the whole lifetime of the process through the
   *  default-network callback, and push queued work out as soon as a network
   *  becomes available while signed in. */
  fun watchNetwork(context: Context) {
    // Called once per process. Each call registers another callback, and none is ever
    // unregistered.
    val cm = context.getSystemService(ConnectivityManager::class.java)

    // Seed the flag from the network that exists right now.
    setOnline(cm.activeNetwork != null)

    cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {

      override fun onAvailable(network: Network) {
        setOnline(true)
        if (Graph.session.value == null) return
        // Only the WorkManager jobs depend on queued work. The in-process kicks and sync below run
        // on every reconnect.
        if (Graph.prefs.hasWaiting()) flushEverything(context)
        // A new network should be tried at once, not after delays built up while offline.
        Graph.uploader.resetBackoff(); Graph.uploader.kick()
        Graph.uploads.resetBackoff();  Graph.uploads.kick()
        Graph.scope.launchSync()
      }

      override fun onLost(network: Network) {
        setOnline(false)
      }

      override fun onUnavailable() {
        setOnline(false)
      }

      override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        // A network can be up without internet capability, so this may clear the flag that
        // onAvailable just set.
        setOnline(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
      }
    })
  }

  /** Record the connectivity flag, and start the offline clock on the way down. */
  private fun setOnline(on: Boolean) {
    Graph.online.value = on
    // offlineSince holds the first moment of going offline. Repeated offline signals do not move
    // it, and coming online clears it.
    if (on) Graph.offlineSince.value = null
    else if (Graph.offlineSince.value == null) Graph.offlineSince.value = System.currentTimeMillis()
  }

  /** Pull inbound changes without blocking the caller. */
  private fun CoroutineScope.launchSync() {
    // Runs in Graph.scope, so the network callback returns without waiting for the sync.
    launch { Graph.repo.sync() }
  }

  /** Background sync every 15 minutes while online. */
  fun schedulePeriodic(context: Context) {
    // 15 minutes is the shortest interval WorkManager allows for periodic work. KEEP leaves an
    // existing schedule untouched when this is called again.
    val req = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
      .setConstraints(online)
      .build()
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
      "sync-periodic",
      ExistingPeriodicWorkPolicy.KEEP,
      req,
    )
  }

  /** Check for new notifications in the background every 15 minutes while online. */
  fun scheduleNotifications(context: Context) {
    val req = PeriodicWorkRequestBuilder<NotificationsWorker>(
      15, TimeUnit.MINUTES,
    ).setConstraints(
      Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
    ).build()
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
      "notifications-check",
      ExistingPeriodicWorkPolicy.KEEP,
      req,
    )
  }

  /**
   *  The ongoing notice shown while changes are being sent.
   *
   *  Kept deliberately quiet: minimal importance and no badge.
   */
  fun foregroundInfo(context: Context): ForegroundInfo {
    val nm = context.getSystemService(NotificationManager::class.java)
    val channel = NotificationChannel(
      SYNC_CHANNEL, "Sending changes", NotificationManager.IMPORTANCE_MIN,
    ).apply { setShowBadge(false) }
    // Creating a channel that already exists does not replace its importance, so this can run on
    // every call.
    nm.createNotificationChannel(channel)

    val notification = NotificationCompat.Builder(context, SYNC_CHANNEL)
      .setSmallIcon(R.drawable.ic_stat_location)
      .setContentTitle("Sending your changes")
      .setOngoing(true)
      .setPriority(NotificationCompat.PRIORITY_MIN)
      .build()

    return ForegroundInfo(4103, notification)
  }

  private const val SYNC_CHANNEL = "sync"

  /**
   *  Push every kind of queued work out in the background: the sync pass, the
   *  uploads and the tracking flush.
   */
  fun flushEverything(context: Context) {
    // Each job is unique work under KEEP, so calling this repeatedly does not stack duplicates.
    kick(context)
    scheduleUploads(context)
    scheduleFlush(context)
  }

  /** Periodic check of the trip recorder every 15 minutes, with no network constraint. */
  fun scheduleTripGuard(context: Context) {
    // No network constraint, so this also runs while offline.
    val req = PeriodicWorkRequestBuilder<TripGuardWorker>(
      15, TimeUnit.MINUTES,
    ).build()
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
      "trip-guard",
      ExistingPeriodicWorkPolicy.KEEP,
      req,
    )
  }

  /** Flush queued tracking data once online. */
  fun scheduleFlush(context: Context) {
    // Retries back off exponentially from 10 seconds: 10, 20, 40 seconds and so on.
    val req = OneTimeWorkRequestBuilder<TrackingFlushWorker>()
      .setConstraints(online)
      .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
      .build()
    // KEEP drops this request while a flush is already queued or running.
    WorkManager.getInstance(context).enqueueUniqueWork(
      "tracking-flush",
      ExistingWorkPolicy.KEEP,
      req,
    )
  }

  /** Run the upload worker once online. */
  fun scheduleUploads(context: Context) {
    val builder = OneTimeWorkRequestBuilder<UploadWorker>()
      .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
      .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
    WorkManager.getInstance(context).enqueueUniqueWork(
      "uploads",
      ExistingWorkPolicy.KEEP,
      builder.build(),
    )
  }

  /** Cancel all scheduled background work. */
  fun cancel(context: Context) {
    // These names must match the unique names used when enqueueing. Renaming one there leaves its
    // work uncancelled here.
    val wm = WorkManager.getInstance(context)
    wm.cancelUniqueWork("sync-periodic")
    wm.cancelUniqueWork("sync-now")
    wm.cancelUniqueWork("tracking-flush")
    wm.cancelUniqueWork("trip-guard")
    wm.cancelUniqueWork("uploads")
    wm.cancelUniqueWork("notifications-check")
  }

  /** Sync right now. */
  fun kick(context: Context) {
    val builder = OneTimeWorkRequestBuilder<SyncWorker>()
      .setConstraints(online)
      // Run immediately when the expedited quota allows, as a normal request when it does not.
      .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
      .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
    WorkManager.getInstance(context).enqueueUniqueWork(
      "sync-now",
      ExistingWorkPolicy.KEEP,
      builder.build(),
    )
  }
}
