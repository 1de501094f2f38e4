package africa.aquaops.tech.data

import africa.aquaops.tech.domain.Announcement
import africa.aquaops.tech.domain.AnnouncementLocal
import africa.aquaops.tech.domain.Announcements
import africa.aquaops.tech.domain.Receipts
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer

/**
 * Caches the active announcements and their local state in [prefs].
 *
 * [lock] guards the read -> decide -> write cycle on the cached list and
 * local state, which is changed both from callers and from coroutines on
 * the repository scope.
 *
 * [queue] stays empty while signed out.
 */
class AnnouncementsRepo(
    private val api: AquaApi,
    private val prefs: AppPrefs,
    private val scope: CoroutineScope,
    private val signedIn: () -> Boolean,
) {
    private val lock = Mutex()
    /** One flush at a time, so two runs never send the same receipts. */
    private val flushing = Mutex()
    private var list: List<Announcement> = emptyList()
    private var local = AnnouncementLocal()
    val queue = MutableStateFlow<List<Announcement>>(emptyList())

    fun restore() {
        list = prefs.announcementsJson?.let {
            // An unreadable cache falls back to an empty list.
            runCatching { appJson.decodeFromString(ListSerializer(Announcement.serializer()), it) }
                .getOrNull()
        } ?: emptyList()
        local = AnnouncementLocal(
            closed = prefs.announcementsClosed,
            seen = prefs.announcementsSeen,
            outbox = prefs.announcementsOutbox,
        )
        publish()
    }

    private fun publish() {
        queue.value = if (signedIn()) Announcements.queue(list, local) else emptyList()
    }

    private fun persist() {
        prefs.announcementsClosed = local.closed
        prefs.announcementsSeen = local.seen
        prefs.announcementsOutbox = local.outbox
        prefs.announcementsJson = appJson.encodeToString(ListSerializer(Announcement.serializer()), list)
    }

    /** Sends pending receipts, then reloads the active announcements. */
    suspend fun refresh() {
        if (!signedIn()) return publish()
        flush()
        try {
            // The request runs outside the lock so local changes are not held up by it.
            val fresh = api.activeAnnouncements()
            lock.withLock {
                list = fresh
                // Keep local state only for the ids in the fresh list.
                local = local.pruned(fresh.map { it.id }.toSet())
                persist()
                publish()
            }
        } catch (_: IOException) {
            // A network failure keeps the cached list.
            publish()
        } catch (e: ApiException) {
            // 403 and 404 clear the cached list.
            if (e.status == 403 || e.status == 404) {
                lock.withLock {
                    list = emptyList()
                    persist()
                    publish()
                }
            } else {
                publish()
            }
        }
    }

    fun shown(id: String) = change { it.markSeen(id) }

    fun dismiss(a: Announcement) = change { it.dismiss(a) }

    fun acknowledge(id: String) = change { it.acknowledge(id) }

    private fun change(f: (AnnouncementLocal) -> AnnouncementLocal) {
        scope.launch {
            lock.withLock {
                val next = f(local)
                // An unchanged state skips the write and the republish.
                if (next != local) {
                    local = next
                    persist()
                    publish()
                }
            }
            // Runs after the lock is released, because flush takes the same lock and a Mutex is
            // not reentrant.
            flush()
        }
    }

    /** Sends queued receipts in order; a retryable failure stops the run. */
    suspend fun flush(): Unit = flushing.withLock {
        if (!signedIn()) return
        // Only the outbox snapshot is read under the lock, so the network calls below do not block
        // other changes.
        val pending = lock.withLock { local.outbox }
        for (k in Receipts.ordered(pending)) {
            val id = Receipts.idOf(k)
            val kind = Receipts.actionOf(k)
            // A key whose id or action cannot be read is still marked sent below, so it leaves the
            // outbox.
            if (id != null && kind != null) {
                try {
                    api.announcementReceipt(id, kind)
                } catch (_: IOException) {
                    return
                } catch (e: ApiException) {
                    // A retryable status stops the run and keeps this receipt and all later ones
                    // queued, so their order is kept for the next flush.
                    val retryable = e.status in 500..599 || e.status == 426 ||
                        e.status == 401 || e.status == 408 || e.status == 429
                    // Other errors drop the receipt.
                    if (retryable) return
                }
            }
            // Each receipt is removed and saved on its own, so a run that stops early does not
            // resend the ones already sent.
            lock.withLock {
                local = local.sent(k)
                persist()
            }
        }
    }

    fun clear() {
        list = emptyList()
        local = AnnouncementLocal()
        queue.value = emptyList()
    }
}
