/*
 * Suspending shortcut that runs loadProviders on the given AppViewModel.
 */
package africa.aquaops.tech.ui

internal suspend fun loadProviders(vm: AppViewModel) = vm.loadProviders()
