/*
 * Wraps ArrayList so that single-element additions and removals are reported to one optional
 * listener. Each override applies the change through super before calling back, so the callback
 * sees the list already updated.
 */
package com.veltania.gasnow.utilities

class ObservableArrayListEx<T> : ArrayList<T>() {

    interface OnListChangedCallback<T> {

        /**
         * Both callbacks default to no-ops, so an implementer overrides only what it needs.
         */
        fun onItemAdded(sender: ArrayList<T>, addedItem: T) {}

        fun onItemRemoved(sender: ArrayList<T>, removedItem: T) {}

    }

    /**
     * Only one listener is kept; setting another replaces it.
     */
    private var listener: OnListChangedCallback<T>? = null

    fun setOnListChangedCallback(callback: OnListChangedCallback<T>) { listener = callback }

    override fun add(element: T): Boolean {
        val result = super.add(element)
        if (result) listener?.onItemAdded(this, element)
        return result
    }

    override fun add(index: Int, element: T) {
        super.add(index, element)
        listener?.onItemAdded(this, element)
    }

    override fun remove(element: T): Boolean {
        val result = super.remove(element)
        // When the element is absent, remove returns false and no callback fires.
        if (result) listener?.onItemRemoved(this, element)
        return result
    }

    override fun removeAt(index: Int): T {
        val result = super.removeAt(index)
        listener?.onItemRemoved(this, result)
        return result
    }

}
