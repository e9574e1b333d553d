/*
 * Defines what a list adapter hands off to another object: choosing view types from the items,
 * creating holders and binding them.
 */
package com.zalrebex.zangi.adapter2

import android.view.ViewGroup
import com.zalrebex.zangi.items.ItemViewHolder

interface AdapterDelegate<in T> {
    fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder
    fun onBindView(holder: ItemViewHolder, position: Int)
    fun getItemViewType(items: List<T>, position: Int): Int
}
