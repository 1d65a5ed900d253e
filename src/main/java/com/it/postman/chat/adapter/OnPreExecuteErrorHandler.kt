package com.it.postman.chat.adapter

/**
 * Only prints the stack trace; the error is not rethrown.
 */
internal object OnPreExecuteErrorHandler : Function1<Throwable, Unit> {
    @Throws(Exception::class)
    override fun invoke(it: Throwable) {
        it.printStackTrace()
    }
}
