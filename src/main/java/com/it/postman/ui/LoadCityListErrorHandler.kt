package com.it.postman.ui

/**
 * Single shared instance for any place expecting a (Throwable) -> Unit handler.
 */
internal object LoadCityListErrorHandler : Function1<Throwable, Unit> {
    override fun invoke(it: Throwable) {
        // Errors while loading the city list are ignored.
    }
}
