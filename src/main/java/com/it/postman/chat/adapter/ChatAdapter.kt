package com.it.postman.chat.adapter

import android.app.Activity
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.it.postman.R
import com.it.postman.chat.DB.ChatViewModel
import com.it.postman.chat.DB.Entity.MessageDB
import com.it.postman.chat.utils.Constants
import com.it.postman.util.AppSession
import com.it.postman.util.OnClickListenerApp
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

/**
 * Rows of the chat list (or of the blocked users): name, picture, the last message stored on the
 * device and the number of unread messages from that user. Items are MessageDB from user-chat-list.
 */
class ChatAdapter(private val activity: Activity,
                  private val list: ArrayList<Any>,
                  private val chatViewModel: ChatViewModel) : RecyclerView.Adapter<ChatAdapter.ViewHolder>() {

    private var onClickCallback: OnClickListenerApp.OnClickCallback? = null
    private var disable = false
    private var type = ""

    fun getList(): List<Any> {
        return list
    }

    fun setOnClickCallback(onClickCallback: OnClickListenerApp.OnClickCallback) {
        setOnClickCallback(onClickCallback, false)
    }

    fun setOnClickCallback(onClickCallback: OnClickListenerApp.OnClickCallback, disable: Boolean) {
        this.onClickCallback = onClickCallback
        this.disable = disable
    }

    fun setType(type: String) {
        this.type = type
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivProfile: ImageView = itemView.findViewById(R.id.ivProfile)
        val tvName: TextView = itemView.findViewById(R.id.tvName)
        val tvMessage: TextView = itemView.findViewById(R.id.tvMessage)
        val tvCount: TextView = itemView.findViewById(R.id.tvCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.chat_list_item, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val message = list[position] as MessageDB

        holder.tvName.text = (message.userName + " " + message.fromName).trim()

        if (!TextUtils.isEmpty(message.userImage)) {
            Glide.with(activity).load(AppSession.getInstance(activity).urls!!.userImage + message.userImage)
                    .error(R.drawable.default_square)
                    .placeholder(R.drawable.default_square)
                    .centerCrop()
                    .into(holder.ivProfile)
        } else {
            holder.ivProfile.setImageResource(R.drawable.default_square)
        }

        holder.tvMessage.text = ""
        holder.tvCount.visibility = View.GONE

        if (type == "block") {
            holder.tvMessage.text = activity.getString(R.string.blocked_user_tap_to_unblock)
        } else {
            val userId = message.userId
            chatViewModel.getLastMessageByUser(userId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onError = { it.printStackTrace() },
                            onSuccess = {
                                if (holder.adapterPosition == -1 || (list[holder.adapterPosition] as MessageDB).userId != userId) {
                                    return@subscribeBy
                                }
                                holder.tvMessage.text = if (it.messageType == Constants.MESSAGE_TYPE_TEXT) it.message else it.messageType.uppercase()
                            })
            // Rows keep the partner in friend_id and this user in sent_by, whichever way the message went.
            val me = AppSession.getInstance(activity).user!!.id
            Maybe.fromCallable { chatViewModel.baseDB!!.messageDAO().getAllUnReadMessage(me, userId, Constants.STATUS_UNREAD).size }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onError = { it.printStackTrace() },
                            onSuccess = {
                                if (holder.adapterPosition == -1 || (list[holder.adapterPosition] as MessageDB).userId != userId) {
                                    return@subscribeBy
                                }
                                if (it > 0) {
                                    holder.tvCount.text = it.toString()
                                    holder.tvCount.visibility = View.VISIBLE
                                }
                            })
        }

        holder.itemView.setOnClickListener {
            if (!disable && onClickCallback != null) {
                OnClickListenerApp(holder.adapterPosition, onClickCallback).onClick(it)
            }
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
