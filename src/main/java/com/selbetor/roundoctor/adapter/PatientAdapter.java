/*
 * Supplies patient rows to a list view: setNameList replaces the held patients and triggers a
 * redraw, after which the list asks getCount and getView to bind each patient's display name into
 * a new or recycled row.
 */
package com.selbetor.roundoctor.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selbetor.model.domain.model.Patient;
import com.selbetor.roundoctor.R;

import java.util.ArrayList;
import java.util.List;

public class PatientAdapter extends BaseAdapter {

	private Context context;
	private List<Patient> patients;
	private LayoutInflater inflater;
	
	public PatientAdapter(Context context){
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		patients = new ArrayList<>();
	}
	
	@Override
	public int getCount() {
		return patients.size();
	}

	@Override
	public Object getItem(int position) {
		return patients.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A row is inflated only when no recycled view is passed in, and its holder is stored as the
	 * view's tag so recycled rows skip the child lookup. The text is the nickname, or the full
	 * name when the nickname is null or empty.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view;
		if(convertView == null){
			holder = new ViewHolder();
			view = this.inflater.inflate(R.layout.item_patient, parent, false);
			holder.name = (TextView) view.findViewById(R.id.popati_item_name);
			view.setTag(holder);
		}else{
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		if(TextUtils.isEmpty(patients.get(position).getNickName())) {
			holder.name.setText(patients.get(position).getName());
		} else {
			holder.name.setText(patients.get(position).getNickName());
		}
		
		return view;
	}
	
	/**
	 * Replaces the whole content rather than appending to it; the notify call makes the list
	 * redraw with the new rows.
	 */
	public void setNameList(List<Patient> patientNameList){
		patients.clear();
		patients.addAll(patientNameList);
		notifyDataSetChanged();
	}

	static class ViewHolder {
		
		private TextView name;
	}
}
