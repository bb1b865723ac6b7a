/*
 * Wraps a list item view and caches child lookups by id, so each found id is searched in the
 * item's view tree only once.
 */
package com.selbetor.roundoctor.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

public class RecyclerViewHolder extends RecyclerView.ViewHolder {

	private SparseArray<View> mViews = new SparseArray<>();
	
	RecyclerViewHolder(View view) {
		super(view);
	}
	
	View getView(int id){
		View view = mViews.get(id);
		if(view == null){
			view = itemView.findViewById(id);
			mViews.put(id, view);
		}
		return view;
	}
}
