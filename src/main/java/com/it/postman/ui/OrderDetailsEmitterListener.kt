/*
 * Forwards each socket event and its arguments to OrderDetails' mHandler, so the event is handled
 * on that handler's thread.
 */
package com.it.postman.ui

import io.socket.emitter.Emitter

internal class OrderDetailsEmitterListener(val orderDetails: OrderDetails) :
    Emitter.Listener {
    override fun call(vararg args: Any) {
        orderDetails.mHandler.post(OrderDetailsEmitterRunnable(this, args))
    }
}
