/*
 * Suspends until one full refresh pass, queue replay included, has finished.
 */
package bj.aiwibi.livreur

private suspend fun AppViewModel.awaitRefresh() { refresh().join() }
