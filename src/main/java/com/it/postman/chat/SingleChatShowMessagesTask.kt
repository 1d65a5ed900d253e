/*
 * Makes the messages view held in SingleChat's companion visible; that view must already be set.
 */
package com.it.postman.chat

import android.view.View
import com.it.postman.chat.SingleChat.Companion.mMessagesView

internal object SingleChatShowMessagesTask : Runnable {

    override fun run() {
        mMessagesView!!.visibility = View.VISIBLE
    }
}
