package com.it.postman.chat.adapter

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.it.postman.chat.DB.BaseDB
import com.it.postman.chat.utils.Constants
import com.it.postman.chat.utils.NodeJSDAO
import com.it.postman.chat.upload.UploadServiceBroadcastReceiver
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

/**
 * Upload events of the chat images: shows the progress on the row that started the upload, and on
 * completion stores the server file name and sends the message.
 */
class ChatMessageAdapterUploadReceiver(private val adapter: ChatMessageAdapter) : UploadServiceBroadcastReceiver() {

    override fun onProgress(context: Context, uploadId: String, progress: Int) {
        val position = adapter.containsUploadIdPosition(uploadId)
        if (position != -1) {
            adapter.getItem(position).progress = progress.toString()
        }
        val holder = adapter.uploadProgressHolders[uploadId] ?: return
        if (holder.adapterPosition != -1) {
            holder.setProgress(progress)
        }
    }

    override fun onError(context: Context, uploadId: String, exception: Exception) {
        exception.printStackTrace()
        setStatus(uploadId, Constants.STATUS_SENDING_FAILED)
    }

    override fun onCancelled(context: Context, uploadId: String) {
        setStatus(uploadId, Constants.STATUS_UPLOADING_CANCELED)
    }

    override fun onCompleted(context: Context, uploadId: String, serverResponseCode: Int, serverResponseBody: String) {
        Log.i(javaClass.name, "upload $uploadId completed: $serverResponseCode $serverResponseBody")
        val position = adapter.containsUploadIdPosition(uploadId)
        val holder = adapter.uploadProgressHolders.remove(uploadId)
        if (position == -1) {
            return
        }
        val response = NodeJSDAO().parseUploadResponse(serverResponseBody)
        if (response[0] != "1" || TextUtils.isEmpty(response[1])) {
            updateStatus(position, holder, Constants.STATUS_SENDING_FAILED)
            return
        }
        val message = adapter.getItem(position)
        message.fileName = response[1]!!
        message.status = Constants.STATUS_UPLOADED
        Observable.create<Int> {
            if (adapter.dbHelper == null) {
                adapter.dbHelper = BaseDB.getInstance(adapter.context)
            }
            adapter.dbHelper!!.messageDAO().updateFileName(message.id.toString(), message.fileName)
            it.onNext(adapter.dbHelper!!.messageDAO().updateStatus(message.id.toString(), Constants.STATUS_UPLOADED))
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = { it.printStackTrace() },
                        onNext = {
                            if (holder != null) {
                                if (holder.adapterPosition != -1) {
                                    holder.setStatus(Constants.STATUS_UPLOADED)
                                }
                                adapter.attemptSendImage(holder, position)
                            }
                        })
    }

    private fun setStatus(uploadId: String, status: String) {
        val position = adapter.containsUploadIdPosition(uploadId)
        val holder = adapter.uploadProgressHolders.remove(uploadId)
        if (position != -1) {
            updateStatus(position, holder, status)
        }
    }

    private fun updateStatus(position: Int, holder: ChatMessageAdapter.ViewHolder?, status: String) {
        val message = adapter.getItem(position)
        message.status = status
        if (holder != null && holder.adapterPosition != -1) {
            holder.setStatus(status)
        }
        Observable.create<Int> {
            if (adapter.dbHelper == null) {
                adapter.dbHelper = BaseDB.getInstance(adapter.context)
            }
            it.onNext(adapter.dbHelper!!.messageDAO().updateStatus(message.id.toString(), status))
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = { it.printStackTrace() }, onNext = { })
    }
}
