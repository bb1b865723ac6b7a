/*
 * Lists medications as single-line rows: setLists replaces the rows from a set and refreshes the
 * view, and getView shows each entry's name followed by its remark.
 */
package com.selbetor.roundoctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selbetor.model.domain.model.HHMedication;
import com.selbetor.roundoctor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PillAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<HHMedication> pilList;
	
	public PillAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
		pilList = new ArrayList<>();
	}

	@Override
	public int getCount() {
		return pilList.size();
	}

	@Override
	public Object getItem(int position) {
		return pilList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Recycled rows reuse the holder kept in their tag, and new rows inflate the months layout.
	 * Each row reads name, two spaces, then remark.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		View view;
		if(convertView == null){
			holder = new ViewHolder();
			view = this.inflater.inflate(R.layout.item_months, parent, false);
			holder.name = (TextView) view.findViewById(R.id.months_item_name);
			view.setTag(holder);
		}else{
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		
		HHMedication p = pilList.get(position);
		String data = p.getName()+"  "+p.getRemark();
		holder.name.setText(data);
		return view;
	}
	
	class ViewHolder {
		
		private TextView name;
	}

	/**
	 * Row order follows the given set's iteration order, so positions are stable only if that set
	 * keeps a fixed order.
	 */
	public void setLists(Set<HHMedication> hhMedicationList) {
		pilList.clear();
		pilList.addAll(hhMedicationList);
		notifyDataSetChanged();
	}
}
