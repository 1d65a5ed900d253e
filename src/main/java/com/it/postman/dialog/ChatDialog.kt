/*
 * A dialog anchored to the bottom of the screen lists strings and reports which row was tapped.
 * The constructor sets up the window and chooses the header from type, then binds the list through
 * the inner adapter. Tapping a row passes its position and the type to the OnCompleteListener and
 * dismisses the dialog, while Cancel only dismisses it. setOnCompleteListener must be called
 * before a tap for the selection to be reported.
 */
package com.it.postman.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.it.postman.R

class ChatDialog(
        context: Context,
        list: ArrayList<String>,
        type: String
) : Dialog(context, R.style.MaterialDialog), View.OnClickListener {
    private lateinit var adapter: ChatAdapter

    private var onCompleteListener: OnCompleteListener? = null

    /**
     * Kept from the constructor so row taps can hand it back to the listener.
     */
    private var type: String = ""

    fun setOnCompleteListener(onCompleteListener: OnCompleteListener) {
        this.onCompleteListener = onCompleteListener
    }

    /**
     * Inner so that rows can reach the dialog's listener, its type and dismiss().
     */
    private inner class ChatAdapter(private var context: Context, private var list: ArrayList<String>) : RecyclerView.Adapter<ChatAdapter.MyViewHolder>() {
        private val originalList: ArrayList<String>

        inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var tvName: TextView
            var viewLine: View

            init {
                tvName = view.findViewById(R.id.tvName)
                viewLine = view.findViewById(R.id.viewLine)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_chat_report_dialog, parent, false))
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // The position is captured when the row is bound; with no listener set, a tap does
            // nothing and the dialog stays open.
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (onCompleteListener != null) {
                        onCompleteListener!!.onComplete(position,type)
                        dismiss()
                    }
                }

            })

            val message = list.get(position)

            holder.tvName.gravity = Gravity.CENTER

            holder.tvName.text = message

            // Only the last row hides its divider, e.g. with three items only position 2 has no
            // line.
            if (list.size - 1 == position) {
                holder.viewLine.visibility = View.GONE
            } else {
                holder.viewLine.visibility = View.VISIBLE
            }
        }

        override fun getItemCount(): Int {
            return list.size
        }

        init {
            originalList = list
        }
    }

    /**
     * Only tvCancel is registered with this listener, so any other id falls through.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.tvCancel -> dismiss()
            else -> {
            }
        }
    }

    /**
     * requestWindowFeature has to run before setContentView, and the content view must exist
     * before any findViewById below.
     */
    init {
        try {
            this.type=type
            this.requestWindowFeature(Window.FEATURE_NO_TITLE)
            this.setContentView(R.layout.chat_dialog_layout)
            // A transparent window background leaves only the layout's own drawing visible.
            this.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            this.setCanceledOnTouchOutside(true)
            this.setCancelable(true)
            this.window!!.setGravity(Gravity.BOTTOM)
            this.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

            findViewById<TextView>(R.id.tvCancel).setOnClickListener(this)
            // "Header" hides the header block; "Attachment" and the localized report string
            // instead set the header texts, and the report case also makes the block visible
            // again.
            if (type=="Header")
                findViewById<LinearLayout>(R.id.llHeader).visibility = View.GONE
            if(type=="Attachment"){
                findViewById<TextView>(R.id.tvHeader).text = getContext().getString(R.string.upload)
                findViewById<TextView>(R.id.tvSubHeader).text = getContext().getString(R.string.choose_file_you_want_to)
            }else if(type==getContext().getString(R.string.report)){
                findViewById<LinearLayout>(R.id.llHeader).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvHeader).text = getContext().getString(R.string.report)
                findViewById<TextView>(R.id.tvSubHeader).text = getContext().getString(R.string.report_tip)
            }

            findViewById<RecyclerView>(R.id.rvListContent).layoutManager = LinearLayoutManager(context)
            adapter = ChatAdapter(context, list)
            findViewById<RecyclerView>(R.id.rvListContent).adapter = adapter
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Receives the tapped row's position and the dialog's type.
     */
    interface OnCompleteListener {
        fun onComplete(position: Int,type:String)
    }
}
