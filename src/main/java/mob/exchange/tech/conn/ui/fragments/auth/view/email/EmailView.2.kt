package mob.exchange.tech.conn.ui.fragments.auth.view.email

/**
 * Collapsed, error and suggestion states each get their own size.
 */
private const val ANIMATION_DURATION = 250L
private const val COLLAPSED_SIZE = 40
private const val WITH_ERROR_SIZE = 64
private const val WITH_SUGGESTION_SIZE = 80
