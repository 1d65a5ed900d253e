/*
 * Prepares a SingleChat once its view exists. It gets the database helper, fetches a socket only
 * when none is connected, resets the message list and stores the friend id in the shared
 * chatUserId. When a user is logged in and a friend id is set, it calls updateReadStatus on a
 * computation thread and loads local messages. It then shows values and requests user info if the
 * socket is live.
 */
package com.it.postman.chat

import android.text.TextUtils
import com.it.postman.chat.DB.BaseDB
import com.it.postman.chat.SingleChat.Companion.chatUserId
import com.it.postman.util.AppController
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

internal class SingleChatSetupTask : Runnable {

    private val singleChat: SingleChat

    constructor(singleChat: SingleChat){
        this.singleChat = singleChat
    }

    override fun run() {
        // A chat left within the 350 ms delay is no longer attached, so there is nothing to set up.
        if (!singleChat.isAdded || singleChat.view == null) return
        singleChat.dbHelper        = BaseDB.getInstance(singleChat.activity!!)
        if (!singleChat.isSocketConnected())
            singleChat.mSocket = (singleChat.activity!!.application as AppController).getSocket(
            singleChat.appSession!!.getUrls()!!.chatUrl)

        singleChat.list               = ArrayList()
        // chatUserId lives in the companion, so every SingleChat shares it, and the steps below
        // read it.
        chatUserId           = singleChat.friendId
        singleChat.setView()
        singleChat.isRecordUpdate = false

        if (singleChat.appSession!!.getUser()!= null && !TextUtils.isEmpty(singleChat.appSession!!.getUser()!!.id) && !TextUtils.isEmpty(
                chatUserId)) {
            // isRecordUpdate becomes true only after updateReadStatus returns; an exception goes
            // to onError and leaves the flag false.
            Observable.create<Unit> {
                singleChat.chatViewModel!!.updateReadStatus(chatUserId)
                it.onNext(Unit)
            }
            .subscribeOn(Schedulers.computation())
            .subscribeBy(onError = {
                it.printStackTrace()
            }, onNext = {
                singleChat.isRecordUpdate = true
            }, onComplete = {
                singleChat.isRecordUpdate = true
            })

            // The subscription runs on another thread, so local messages load without waiting for
            // the read-status update.
            singleChat.setDataFromLocal("")
        }
        singleChat.createToast()
        singleChat.setValues()

        singleChat.isSocketConnected()
        if (singleChat.isSocketConnected())
            singleChat.getUserInfo()
    }

}
