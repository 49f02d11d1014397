/*
 * Draws a panel whose top edge rises into a centered trapezoid tab, then paints a small rounded
 * pill in the grip color across the tab's base. The tab sizes live in the companion, and
 * roundedRect outlines the pill. The panel gets a left-to-right gradient from startColor to
 * endColor, or a flat fill when the two match, and bottomLeft and bottomRight round the lower
 * corners.
 */
package com.veltania.gasnow.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.util.AttributeSet
import android.widget.FrameLayout
import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.R

class GripLayout : FrameLayout {

    companion object {
        /**
         * Resolved once when the companion is first used and shared by all instances.
         */
        private val gripHeight = CoreHelper.getDimension(R.dimen.grip_height)
        private val gripWidth = CoreHelper.getDimension(R.dimen.grip_width)
        private val gripBaseWidth = CoreHelper.getDimension(R.dimen.grip_base_width)
        private val gripRadius = CoreHelper.getDimension(R.dimen.grip_radius)

        /**
         * Walks the outline counterclockwise from the right edge with relative moves and one
         * quadratic curve per corner. Negative radii become 0 and each radius is capped at half
         * its side: a 10 by 4 box with radii 3 gets ry 2, straight top and bottom runs of 4 and
         * vertical runs of 0.
         */
        fun roundedRect(left: Float, top: Float, right: Float, bottom: Float, _rx: Float, _ry: Float): Path {
            val path = Path()
            val rx = if (_rx < 0) 0f else _rx
            val ry = if (_ry < 0) 0f else _ry
            val width = right - left
            val height = bottom - top
            val realRx = if (rx > width / 2) width / 2 else rx
            val realRy = if (ry > height / 2) height / 2 else ry
            val widthMinusCorners = (width - 2 * realRx)
            val heightMinusCorners = (height - 2 * realRy)

            path.moveTo(right, top + realRy)
            path.rQuadTo(0f, -realRy, -realRx, -realRy)//top-right-corner
            path.rLineTo(-widthMinusCorners, 0f)
            path.rQuadTo(-realRx, 0f, -realRx, realRy) //top-left-corner
            path.rLineTo(0f, heightMinusCorners)

            path.rQuadTo(0f, realRy, realRx, realRy)//bottom-left-corner
            path.rLineTo(widthMinusCorners, 0f)
            path.rQuadTo(realRx, 0f, realRx, -realRy) //bottom-right-corner
            path.rLineTo(0f, -heightMinusCorners)

            path.close()//Given close, last lineto can be removed.
            return path
        }

    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    }

    init {
        // A FrameLayout skips onDraw unless told otherwise, and the panel is drawn there
        setWillNotDraw(false)
    }

    var startColor: Int = CoreHelper.getColor(context.resources, R.color.background_color)
    var endColor: Int = CoreHelper.getColor(context.resources, R.color.background_color)
    var bottomLeft = false
    var bottomRight = false

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val width = width.toFloat()
        val height = height.toFloat()
        val path = Path()
        // Traced clockwise from the left edge; the body's top is at y = gripHeight and the tab
        // reaches y = 0. With width 400, gripBaseWidth 100 and gripWidth 60, the tab base spans x
        // 150 to 250 and its top spans 170 to 230.
        path.moveTo(0f, gripHeight + gripRadius)
        path.quadTo(0f, gripHeight, gripRadius, gripHeight)
        path.lineTo((width - gripBaseWidth) / 2, gripHeight)
        path.quadTo(((width - gripWidth) / 2) - (gripRadius * 1.05f), 0.0f, (width - gripWidth) / 2, 0.0f)
        path.lineTo((width + gripWidth) / 2, 0.0f)
        path.quadTo(((width + gripWidth) / 2 + gripRadius + 1.05f), 0.0f, (width + gripBaseWidth) / 2, gripHeight)
        path.lineTo(width - gripRadius, gripHeight)
        path.quadTo(width, gripHeight, width, gripHeight + gripRadius)
        if (bottomRight) {
            path.lineTo(width, height - gripRadius)
            path.quadTo(width, height, width - gripRadius, height)
        } else {
            path.lineTo(width, height)
        }
        if (bottomLeft) {
            path.lineTo(gripRadius, height)
            path.quadTo(0.0f, height, 0.0f, height - gripRadius)
        } else {
            path.lineTo(0.0f, height)
        }
        path.close()
        val p = Paint()
        if (this.startColor != this.endColor) {
            p.shader = LinearGradient(0.0f, 0.0f, width, 0.0f, this.startColor, this.endColor, Shader.TileMode.MIRROR)
            canvas.drawPath(path, p)
            // Cleared so the pill below gets its plain color instead of the gradient.
            p.shader = null
        } else {
            p.color = this.startColor
            canvas.drawPath(path, p)
        }
        val gripColor = CoreHelper.getColor(R.color.grip_color)
        p.color = gripColor
        // The pill is centered on the body's top edge; with gripHeight 20 it spans y 16.4 to 23.6,
        // so roundedRect clamps the vertical radius from 4 to 3.6.
        canvas.drawPath(
                roundedRect(
                        (width / 2) - gripBaseWidth * .25f,
                        gripHeight * .82f,
                        (width / 2) + gripBaseWidth * .25f,
                        gripHeight * 1.18f,
                        gripHeight * .2f,
                        gripHeight * .2f),
                p)
    }

}
