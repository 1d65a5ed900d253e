/*
 * Shows the images list as swipeable pages of a full-screen dialog. onCreate inflates the layout
 * and attaches an inner adapter that reads images, placeholder and baseUrl straight from the
 * dialog. The adapter builds one ImageView per page only when the pager asks for it, hands the
 * joined URL to Glide, and removes the view again when the pager drops that page.
 */
package com.it.postman.view

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.it.postman.R

/**
 * Full-screen pager over images: page i shows baseUrl + images[i] (placeholder while loading
 * and on error), opening at startPos. The close button dismisses the dialog.
 */
class ImageFullViewPagerDialog(
    activity: Activity?,
    private val images: ArrayList<String>,
    private val startPos: Int,
    @DrawableRes private val placeholder: Int,
    private val baseUrl: String
) : Dialog(activity!!, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_image_full_view)
        val pager = findViewById<ViewPager>(R.id.vpImageFullView)
        pager.adapter = ImagePagerAdapter()
        // An index outside the list is ignored and the pager stays on page 0; for example,
        // startPos 5 with three images opens the first image.
        if (startPos in images.indices) {
            pager.currentItem = startPos
        }
        findViewById<View>(R.id.ivImageFullViewClose).setOnClickListener { dismiss() }
    }

    private inner class ImagePagerAdapter : PagerAdapter() {

        override fun getCount(): Int = images.size

        /**
         * instantiateItem returns the page's ImageView itself as the key, so an identity check is
         * enough to match a page to its view.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val imageView = ImageView(container.context)
            imageView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            container.addView(imageView)
            Glide.with(container.context)
                .load(baseUrl + images[position])
                .placeholder(placeholder)
                .error(placeholder)
                .into(imageView)
            return imageView
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // The key is the ImageView added in instantiateItem, so the cast always finds a View
            // and removes exactly that page.
            container.removeView(obj as View)
        }
    }
}
