// Stand-in for ChipsLayoutManager (flow layout library): picks the vertical gravity of the item
// at a position inside its row.
package com.beloo.widget.chipslayoutmanager.gravity;

public interface IChildGravityResolver {
    int getItemGravity(int position);
}
