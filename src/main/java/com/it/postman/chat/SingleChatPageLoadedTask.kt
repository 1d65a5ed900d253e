/*
 * Marks a page load as finished by scrolling the message list to the bottom and then clearing the
 * shared loading flag.
 */
package com.it.postman.chat

import com.it.postman.chat.SingleChat.Companion.isChatLoading
import com.it.postman.chat.SingleChat.Companion.page
import com.it.postman.chat.SingleChat.Companion.scrollToBottom

internal object SingleChatPageLoadedTask : Runnable {

    override fun run() {
        if (page == 1)
            isChatLoading = false
        scrollToBottom()
        isChatLoading = false
    }
}
