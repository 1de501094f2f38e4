/*
 * Leaves the company by passing the password to the repository; any failure propagates to the
 * caller.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph

internal suspend fun leaveCompanyJob(password: String) { Graph.repo.leaveCompany(password) }
