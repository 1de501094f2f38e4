package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph

/** Fetch the profile, ignoring any failure. */
internal suspend fun loadProfileJob() { runCatching { Graph.repo.loadProfile() } }
