/*
 * Passes the chosen TenantInfo to Graph.repo. Errors are not caught here and reach the caller.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.TenantInfo

class ChooseCompanyRunner(private val info: TenantInfo) {
    suspend fun run() {
        Graph.repo.chooseCompany(info)
    }
}
