// Stand-in for QuickAction (popup menu library): a PopupWindow under the anchor listing the
// action items as TextViews in a column (the orientation argument is ignored); tapping one dismisses the popup and calls the listener with it.
package me.piruin.quickaction;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(ActionItem item);
    }

    private final Context context;
    private final List<ActionItem> items = new ArrayList<>();
    private OnActionItemClickListener listener;
    private int colorRes = 0;
    private int textColorRes = 0;
    private PopupWindow popup;

    public QuickAction(Context context, int orientation) {
        this.context = context;
    }

    public void setColorRes(int colorRes) {
        this.colorRes = colorRes;
    }

    public void setTextColorRes(int textColorRes) {
        this.textColorRes = textColorRes;
    }

    public void addActionItem(ActionItem item) {
        items.add(item);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        for (final ActionItem item : items) {
            TextView tv = new TextView(context);
            tv.setText(item.getTitle());
            tv.setPadding(pad, pad, pad, pad);
            if (textColorRes != 0) tv.setTextColor(ContextCompat.getColor(context, textColorRes));
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (listener != null) listener.onItemClick(item);
                }
            });
            list.addView(tv);
        }
        popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        if (colorRes != 0) {
            popup.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, colorRes)));
        } else {
            popup.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        }
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(anchor);
    }

    public void dismiss() {
        if (popup != null && popup.isShowing()) popup.dismiss();
    }
}
