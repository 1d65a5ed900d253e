/*
 * Deferred step that calls setData on the observer's details screen.
 */
package com.it.postman.ui

internal class GetDataRefreshTask(private val observer: GetDataResultObserver<*>) : Runnable {
    override fun run() {
        observer.details.setData()
    }
}
