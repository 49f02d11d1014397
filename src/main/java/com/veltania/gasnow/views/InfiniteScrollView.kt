/*
 * Scrolls a column of images upward in an endless loop while the view is visible. Setting imageIds
 * rebuilds the adapter and sizes the RecyclerView for one extra row that repeats the first image.
 * The animator then slides the list up by the height of the real images every 10 seconds, so each
 * restart at 0 looks the same as the frame before it. Item size comes from this view's own
 * layoutParams, and only the two-argument constructor creates recyclerView, so imageIds must be
 * set on such a view after pixel sizes are in place.
 */
package com.veltania.gasnow.views

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltania.gasnow.R

class InfiniteScrollView : FrameLayout {
    private lateinit var recyclerView: RecyclerView
    var imageIds = arrayOf<Int>()
        set(value) {
            field = value
            val adapter = ImageRecyclerAdapter(
                    context,
                    size,
                    imageIds
            )
            recyclerView.adapter = adapter
            val recyclerViewLayoutParams = recyclerView.layoutParams as LayoutParams
            recyclerViewLayoutParams.width = size.x
            // Three 200-pixel images give a 200 by 800 list.
            recyclerViewLayoutParams.height = size.y * (imageIds.size + 1)
        }
    private val size: Point
        get() = Point(layoutParams.width, layoutParams.height)
    private var animator: ValueAnimator? = null

    class ImageRecyclerAdapter(
            context: Context,
            private val size: Point,
            private val imageIds: Array<Int>
    ) : RecyclerView.Adapter<ImageRecyclerAdapter.ItemViewHolder>() {
        private val inflater = LayoutInflater.from(context)

        class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view)

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val imageView = holder.itemView as ImageView
            // The extra last position shows the first image again.
            imageView.setImageResource(imageIds[if (position < imageIds.size) position else 0])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val view = inflater.inflate(R.layout.infinite_scroll_item, parent, false)
            val layoutParams = view.layoutParams
            layoutParams.width = size.x
            layoutParams.height = size.y
            return ItemViewHolder(view)
        }

        override fun getItemCount(): Int {
            return imageIds.size + 1
        }
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.infinite_scroll_view, this, true)
        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(
                context,
                LinearLayoutManager.VERTICAL,
                false
        )
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == View.VISIBLE) {
            // A single image has nothing to loop, so it stays still; ending the old animator first
            // keeps two animators from moving the list at once.
            if (imageIds.size > 1) {
                animator?.end()
                animator = ValueAnimator.ofFloat(0f, 1f)
                animator?.repeatCount = ValueAnimator.INFINITE
                animator?.interpolator = LinearInterpolator()
                animator?.duration = 10000L
                animator?.addUpdateListener { animation ->
                    val progress = animation.animatedValue as Float
                    // With three 200-pixel images, progress 0.5 gives translationY -300 and
                    // progress 1 gives -600, where the copy of the first image sits at the top.
                    val imagesHeight = size.y * imageIds.size
                    recyclerView.translationY = -imagesHeight * progress
                }
                animator?.start()
            }
        } else {
            // Any other visibility stops the loop and drops the animator until the view is shown
            // again.
            animator?.end()
            animator = null
        }
    }
}
