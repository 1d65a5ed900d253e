/*
 * Tells the chips layout manager to center every chip, whatever its position.
 */
package com.it.postman.ui

import android.view.Gravity
import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver

internal object OrderDetailsChipGravityResolver : IChildGravityResolver {
    override fun getItemGravity(position: Int): Int = Gravity.CENTER
}
