// Stand-in for ExpandableLayout (expand/collapse layout library): a FrameLayout that shows its
// content when expanded and takes no space (GONE) when collapsed; changes are immediate.
// Starts collapsed unless the layout sets app:el_expanded="true" (declare the attr in res).
package net.cachapa.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ExpandableLayout extends FrameLayout {

    private static final String RES_AUTO = "http://schemas.android.com/apk/res-auto";

    private boolean expanded;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            // Only el_expanded is read here; the library also reads el_duration and el_parallax.
            expanded = attrs.getAttributeBooleanValue(RES_AUTO, "el_expanded", false);
        }
        apply();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expand) {
        expanded = expand;
        apply();
    }

    public void expand() {
        setExpanded(true);
    }

    public void collapse() {
        setExpanded(false);
    }

    public void toggle() {
        setExpanded(!expanded);
    }

    private void apply() {
        setVisibility(expanded ? View.VISIBLE : View.GONE);
        requestLayout();
    }
}
