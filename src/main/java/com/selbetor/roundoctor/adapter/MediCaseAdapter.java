/*
 * Lists HHMedicalRecord entries by reusing the ECG file row layout item_ecgfile and its view ids.
 * Each row hides the ECG block, shows the record's creation time and puts a fixed caption in the
 * doctor field. setLists replaces the held rows with a copy of the given list, and clearLists
 * empties them; both are followed by notifyDataSetChanged.
 */
package com.selbetor.roundoctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbetor.model.domain.model.HHMedicalRecord;
import com.selbetor.model.util.DateUtils;
import com.selbetor.roundoctor.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MediCaseAdapter extends BaseAdapter{

	private LayoutInflater inflater;
	private List<HHMedicalRecord> list;
	
	public MediCaseAdapter(Context context) {
		super();
		this.inflater = LayoutInflater.from(context);
		list = new ArrayList<HHMedicalRecord>();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		TextView time;			//时间
		TextView ecgHeart;		//心率
		TextView ecgType;		//心电类型
		TextView hhName;		//归属医生
		RelativeLayout ecgLayout;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView ==null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_ecgfile, parent, false);
			holder.time = (TextView) convertView.findViewById(R.id.ecgfile_item_time);
			holder.ecgHeart = (TextView) convertView.findViewById(R.id.ecgfile_item_ecgheart);
			holder.ecgType = (TextView) convertView.findViewById(R.id.ecgfile_item_ecg_type);
			holder.hhName = (TextView) convertView.findViewById(R.id.ecgfile_item_hhname);
			holder.ecgLayout = (RelativeLayout) convertView.findViewById(R.id.ecgfile_item_ecglyt);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Hidden on every bind, including reused rows, because this adapter fills none of the ECG
		// fields.
		holder.ecgLayout.setVisibility(View.GONE);
		// getCreateTime is wrapped in a Date, which reads the number as milliseconds since the
		// epoch, and is then formatted with the shared sdf_MM_dd_HH_mm_ss formatter.
		holder.time.setText(DateUtils.sdf_MM_dd_HH_mm_ss.format(new Date(list.get(position).getCreateTime())));
		holder.hhName.setText("视频医生的病历记录");
		return convertView;
	}
	public void setLists(List<HHMedicalRecord> list){
		this.list.clear();
		// A null argument leaves the adapter empty; otherwise the elements are copied, so later
		// changes to the caller's list do not show until setLists is called again.
		if (list != null) {
			this.list.addAll(list);
		}
		notifyDataSetChanged();
	}
	public void clearLists() {
		list.clear();
		notifyDataSetChanged();
	}
}
