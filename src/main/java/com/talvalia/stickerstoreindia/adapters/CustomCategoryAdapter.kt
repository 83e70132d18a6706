/*
 * Builds a vertical list with one row per CategoryModel, each row showing the category name above
 * its own horizontal RecyclerView. The row's layout manager is set once when the holder is
 * created, while every bind replaces the nested adapter with a new HorizontalAdapter built from
 * that row's model. The Intent callback is not used here; it is passed down unchanged to each
 * HorizontalAdapter.
 */
package com.talvalia.stickerstoreindia.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talvalia.stickerstoreindia.R
import com.talvalia.stickerstoreindia.models.CategoryModel
import java.util.ArrayList

class CustomCategoryAdapter internal constructor( val categoryModels: ArrayList<CategoryModel>,
                                                 val clickListner: (Intent) -> Unit) : RecyclerView.Adapter<CustomCategoryAdapter.HorizontalListViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HorizontalListViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.vertical_list_item, parent, false)
        return HorizontalListViewHolder(view)
    }

    override fun getItemCount(): Int {
        return categoryModels.size
    }

    override fun onBindViewHolder(holder: HorizontalListViewHolder, position: Int) {
        holder.title.text = categoryModels[position].name
        holder.bind(categoryModels[position],clickListner)
    }



    class HorizontalListViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val title: TextView
        private val horizontalList: RecyclerView

        private lateinit var horizontalAdapter: HorizontalAdapter

        init {

            title = itemView.findViewById(R.id.item_title)

            horizontalList = itemView.findViewById(R.id.item_horizontal_list)
            // Done in init rather than in bind because a holder keeps its layout manager across
            // recycling; only the adapter changes per category.
            horizontalList.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
        }


        fun bind(categoryModel: CategoryModel, clickListner: (Intent) -> Unit) {
            // A new adapter on every bind keeps a recycled row from showing the previous
            // category's items.
            horizontalAdapter = HorizontalAdapter(categoryModel, clickListner)
            horizontalList.adapter = horizontalAdapter
        }


    }
}
