package africa.aquaops.tech.data

import africa.aquaops.tech.MainActivity
import africa.aquaops.tech.R
import africa.aquaops.tech.domain.NotificationTarget
import africa.aquaops.tech.domain.Target
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

/** Source of truth for the notification inbox, shared by the shell (badge) and the
 *  tab (list). One realtime event updates both.
 *  [checkInbox] never advances the watermark on a failed fetch.
 */
class NotificationsRepo(
    private val app: Application,
    private val api: AquaApi,
    private val prefs: AppPrefs,
    private val scope: CoroutineScope,
) {
    val unread = MutableStateFlow(0)
    val state = MutableStateFlow(InboxState())

    private val mutex = Mutex()
    private val pageSize = 20

    /** First page (or re-fetch). Failure on a refresh keeps prior items + flags an error. */
    suspend fun refresh() = mutex.withLock {
        state.value = state.value.copy(loading = true, error = null)
        try {
            val (items, total) = api.inbox(0, pageSize)
            // A failed count fetch keeps the old badge and does not fail the refresh.
            runCatching { unread.value = api.unreadCount() }
            // Replaces the list with the first page, dropping any pages loaded by loadMore.
            state.value = InboxState(
                items = items, total = total, loading = false, loadedOnce = true,
            )
        } catch (e: CancellationException) {
            // Clears the spinner, then rethrows so cancellation still reaches the caller instead
            // of showing up as an error.
            state.value = state.value.copy(loading = false); throw e
        } catch (e: Exception) {
            state.value = state.value.copy(loading = false, error = e.plainWords())
        }
    }

    /** Page-clamped load-more. A failure shows an inline error and stops until an explicit retry. */
    suspend fun loadMore(retry: Boolean = false) = mutex.withLock {
        val s = state.value
        if (s.loading || s.loadingMore || s.endReached || !s.loadedOnce) return@withLock
        // An error left by an earlier page blocks automatic paging until the caller passes retry =
        // true.
        if (s.error != null && !retry) return@withLock              // require explicit retry
        state.value = s.copy(loadingMore = true, error = null)
        try {
            val from = s.items.size                                  // clamp OFFSET → no gaps
            val (items, total) = api.inbox(from, pageSize)
            // Read now, not from the snapshot, so live items and read marks that came in
            // during the fetch are kept.
            val have = state.value.items.map { it.id }.toSet()
            // The offset is the loaded count, so items pushed down by new arrivals at the top come
            // back again; filtering by id drops them.
            val fresh = items.filterNot { it.id in have }            // de-dup overlap
            state.value = state.value.copy(items = state.value.items + fresh, total = total, loadingMore = false)
        } catch (e: CancellationException) { state.value = state.value.copy(loadingMore = false); throw e }
        catch (e: Exception) { state.value = state.value.copy(loadingMore = false, error = e.plainWords()) }
    }

    /** Mark ids read (server is authoritative by id). Optimistic; each chunk returns the unread count.
     *  A failed request is ignored. */
    suspend fun markRead(ids: List<String>) {
        if (ids.isEmpty()) return
        val prev = state.value.items
        state.value = state.value.copy(items = prev.map { if (it.id in ids) it.copy(read = true) else it })
        // The badge ends at the count from the last chunk. Because the failure is caught outside
        // the loop, a failed chunk skips the later chunks. The optimistic read flags are never
        // rolled back.
        runCatching { ids.chunked(50).forEach { unread.value = api.markRead(it) } }
    }

    /** Mark VISIBLE unread read so the badge equals the feed. */
    suspend fun markSeen(shownIds: List<String>) {
        markRead(state.value.items.filter { !it.read && it.id in shownIds }.map { it.id })
    }

    /** "Mark all read": marks the currently loaded unread items read. */
    suspend fun markAllShownRead() =
        markRead(state.value.items.filter { !it.read }.map { it.id })

    /** Realtime `receive`: put the item at the top of the list (de-duped). The unread COUNT is
     *  carried on the same event payload, so we take it as truth, and there is no count bump
     *  for an item we replace. */
    fun onLive(item: InboxItem, silent: Boolean, unreadCount: Int?) {
        val s = state.value
        val replaced = s.items.any { it.id == item.id }
        state.value = s.copy(items = listOf(item) + s.items.filterNot { it.id == item.id },
            total = if (replaced) s.total else s.total + 1)
        if (unreadCount != null) unread.value = unreadCount      // the payload's count IS truth
        if (!silent) show(item)
    }

    /** Realtime `notif`: the payload's count is the authoritative unread (no fetch). */
    fun onUnread(count: Int) { unread.value = count }

    /** Drop session-bound cache (sign-out / account switch). */
    fun reset() { unread.value = 0; state.value = InboxState() }

    /** System banners only for unread items created after the stored baseline. */
    suspend fun checkInbox() {
        val (items, _) = api.inbox(0, pageSize)
        runCatching { unread.value = api.unreadCount() }

        val last = prefs.notifBaseline
        val newestCreated = items.maxOfOrNull { it.createdAt }
        if (last == null) {
            // First run only records the newest createdAt and posts nothing.
            prefs.notifBaseline = newestCreated ?: ""   // first run: bound exposure, don't alert-flood
            return
        }
        // A strict ">" skips the item the baseline was taken from.
        val fresh = items
            .filter { !it.read && it.createdAt > last }
            .sortedBy { it.createdAt }              // post oldest→newest → newest lands on top
        fresh.forEach { show(it) }
        // The baseline only moves forward.
        if (newestCreated != null && newestCreated > last) prefs.notifBaseline = newestCreated
    }

    fun show(item: InboxItem) {
        // Remember the last 200 shown ids so an item is posted only once.
        val shown = prefs.shownNotifications
        if (item.id in shown) return
        // Adding to a set appends the new id last, so takeLast(200) always keeps it while capping
        // the stored set.
        prefs.shownNotifications = (shown + item.id).toList().takeLast(200).toSet()
        val nm = app.getSystemService(NotificationManager::class.java)
        // Creating an existing channel is harmless, so this runs before every post to make sure
        // the channel exists.
        ensureChannels(app)
        // Deep-link extra follows the shared notification→destination mapping.
        val intent = Intent(app, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK,
        )
        when (val dest = NotificationTarget.of(item)) {
            is Target.Job -> intent.putExtra("open_job", dest.id)
            Target.Profile -> intent.putExtra("open_profile", true)
            else -> intent.putExtra("open_inbox", true)
        }
        // The request code is per item so each notification keeps its own PendingIntent. These
        // intents differ only in extras, which don't count for equality, so a shared code would
        // make FLAG_UPDATE_CURRENT overwrite the deep link of every earlier notification.
        val pi = PendingIntent.getActivity(
            app, item.id.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val n = NotificationCompat.Builder(app, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_location)
            .setContentTitle(item.title.ifBlank { "AquaOps" })
            .setContentText(item.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(item.body))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // Uses the same per-item id as the PendingIntent, so posting an item again replaces its
        // notification instead of adding one.
        runCatching { nm.notify(item.id.hashCode(), n) }   // a failed post is ignored
    }

    companion object {
        const val CHANNEL = "jobs"
        const val GENERAL = "general"

        fun ensureChannels(app: Context) {
            val nm = app.getSystemService(NotificationManager::class.java) ?: return
            nm.createNotificationChannel(NotificationChannel(
                CHANNEL, "Job updates", NotificationManager.IMPORTANCE_HIGH,
            ).apply { description = "A job was assigned, changed, approved or sent back." })
            nm.createNotificationChannel(NotificationChannel(
                GENERAL, "General", NotificationManager.IMPORTANCE_DEFAULT,
            ))
        }
    }
}
