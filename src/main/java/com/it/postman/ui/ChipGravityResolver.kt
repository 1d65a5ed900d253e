/*
 * Centers every chip in its row by returning Gravity.CENTER for any item index.
 */
package com.it.postman.ui

import android.view.Gravity

import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver

internal object ChipGravityResolver : IChildGravityResolver {
    override fun getItemGravity(i: Int): Int {
        return Gravity.CENTER
    }
}
