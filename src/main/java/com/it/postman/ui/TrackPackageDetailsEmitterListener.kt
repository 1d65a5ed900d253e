/*
 * Socket listener that posts each event's arguments to the details screen's handler as an
 * EmitterMessageTask.
 */
package com.it.postman.ui

import io.socket.emitter.Emitter

internal class TrackPackageDetailsEmitterListener(val details: TrackPackageDetails) : Emitter.Listener {
    override fun call(vararg args: Any) {
        details.mHandler.post(EmitterMessageTask(this, args))
    }
}
