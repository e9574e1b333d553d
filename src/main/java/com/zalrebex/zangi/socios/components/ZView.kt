/*
 * A FrameLayout base view that takes its position and size from a Frame rather than from its
 * parent. Assigning frame lays the view out at once, and onMeasure sizes it to that frame.
 * onLayout and onMeasure call the open hooks setFrames and setMeasure so subclasses can place and
 * size their children.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import com.zalrebex.zangi.core.giphy.Frame

open class ZView(context: Context): FrameLayout(context) {

    //---View Properties
    open var frame: Frame = Frame()
        set(value)  {
            field = value
            try {
                this.layout(field.left, field.top, field.rightInt, field.bottomInt)
            }catch (e: Exception) {
                e.printStackTrace()
            }
        }

    val bounds: Frame
        get() {
            // Same size as frame, placed at the origin.
            return Frame(0f,0f, frame.width, frame.height)
        }

    // The laid-out size in pixels, and the frame's size as it was set.
    val viewWidth: Int
        get() = width
    val viewHeight: Int
        get() = height
    fun getFloatWidth(): Float = frame.width
    fun getFloatHeight(): Float = frame.height

    /**
     * Protected so subclasses can read it; the setter only stores it and requests layout.
     */
    protected var _cornerRadius: Float = 0f
    var cornerRadius: Float
        get() = _cornerRadius
        set(value) {
            _cornerRadius = value
            requestLayout()
        }

    /**
     * The white default reaches the view only once the property is assigned.
     */
    var zBackgroundColor: Int = Color.WHITE
        set(value) {
            field = value
            setBackgroundColor(value)
        }

    fun layout(frame: Frame) {
        layout(frame.left, frame.top, frame.rightInt, frame.bottomInt)
    }

    open fun measure(frame: Frame) {
        this.frame = frame
        measure(frame.getSize().getWidth().toInt(), frame.getSize().getHeight().toInt())
    }

    open fun setFrames(changed: Boolean=false) {}

    open fun setMeasure() {}

    //---Layout & Measure Methods
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        setFrames(changed)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Incoming specs are ignored, so the measured size always equals the frame's size cut to
        // Int; setMeasure runs before it is set.
        super.onMeasure(frame.getSize().getWidth().toInt(), frame.getSize().getHeight().toInt())
        setMeasure()
        setMeasuredDimension(frame.getSize().getWidth().toInt(), frame.getSize().getHeight().toInt())
    }

    private fun resolveDefaultSize(spec: Int): Int {
        return when (MeasureSpec.getMode(spec)) {
            MeasureSpec.UNSPECIFIED -> MeasureSpec.getSize(spec)
            MeasureSpec.AT_MOST -> MeasureSpec.getSize(spec)
            MeasureSpec.EXACTLY -> MeasureSpec.getSize(spec)
            else -> MeasureSpec.getSize(spec)
        }
    }

    //---OnTapListener
    open fun addTap() {
        // onTap fires only after addTap has installed this listener.
        this.setOnClickListener {
            onTap()
        }
    }
    open fun onTap() {}
}
