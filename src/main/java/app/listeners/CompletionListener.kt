/*
 * A one-method callback that signals setup has finished.
 */
package app.listeners

/**
 * Told by BaseActivity once a screen's ad and consent setup is done.
 */
interface CompletionListener {
    fun onComplete()
}
