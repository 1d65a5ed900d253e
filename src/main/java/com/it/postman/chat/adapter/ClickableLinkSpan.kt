package com.it.postman.chat.adapter

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.it.postman.util.ClickableSpanApp

/**
 * Link part of a chat message: a click opens the linked text as a web address.
 */
class ClickableLinkSpan(private val holder: ChatMessageAdapter.ViewHolder, color: Int, underline: Boolean) :
        ClickableSpanApp(color, underline) {

    override fun onClick(widget: View) {
        val text = (widget as? TextView)?.text as? Spanned ?: return
        val start = text.getSpanStart(this)
        val end = text.getSpanEnd(this)
        if (start < 0 || end <= start) {
            return
        }
        var link = text.subSequence(start, end).toString().trim()
        if (!link.startsWith("http://") && !link.startsWith("https://")) {
            link = "http://$link"
        }
        val context = holder.itemView.context
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "No app for this type of file.", Toast.LENGTH_LONG).show()
        }
    }
}
