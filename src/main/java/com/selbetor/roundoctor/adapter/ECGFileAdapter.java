/*
 * Binds a list of ECG records to list rows built from item_ecgfile, showing heart rate, a
 * diagnosis label and a recording time. getView reuses rows through a tagged ViewHolder. It
 * colours the heart rate by range, and colours the label background by score or, when there is no
 * score, by the label text. setList swaps in a list and clearLists empties it, each followed by
 * notifyDataSetChanged so the list view redraws.
 */
package com.selbetor.roundoctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbetor.model.domain.model.ECGDataPassHelper;
import com.selbetor.model.util.DateUtils;
import com.selbetor.model.util.ECGDataUtil;
import com.selbetor.roundoctor.R;

import java.util.ArrayList;
import java.util.List;

public class ECGFileAdapter extends BaseAdapter{

	private Context context;
	private List<ECGDataPassHelper> ecgDataList;
	private LayoutInflater inflater;
	
	public ECGFileAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		ecgDataList = new ArrayList<ECGDataPassHelper>();
	}

	@Override
	public int getCount() {
		return ecgDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return ecgDataList.get(position);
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
		//设置心率
		int hear = ecgDataList.get(position).getHeartRate();
		// Rates from 60 to 90 inclusive show green and anything outside is red; e.g. 90 stays
		// green while 91 or 59 turns red.
		if (hear > 90 || hear < 60) {
			holder.ecgHeart.setText(String.valueOf(hear));
			holder.ecgHeart.setTextColor(context.getResources().getColor(android.R.color.holo_red_light));
		}else {
			holder.ecgHeart.setText(String.valueOf(hear));
			holder.ecgHeart.setTextColor(context.getResources().getColor(android.R.color.holo_green_dark));
		}
		//设置类型
		String type = ECGDataUtil.getClassByJson(ecgDataList.get(position).getAutoDiagnosisResult());
		// The class text comes from parsing the record's auto-diagnosis JSON; any text containing
		// the normal-ECG phrase is replaced by one fixed label.
		if (type.contains("正常心电图")) {
			holder.ecgType.setText("大致正常心电图");
		}else {
			holder.ecgType.setText(type);
		}
		// Without a score, the colour follows the label text: green when it contains 正常, otherwise
		// yellow. With a score, 1 gives green, 2 gives yellow and any other value gives red.
		if ( ecgDataList.get(position).getScore()==null) {
			if (type.contains("正常")) {
				holder.ecgType.setBackgroundColor(context.getResources().getColor(R.color.color_ecg_green));
			}else {
				holder.ecgType.setBackgroundColor(context.getResources().getColor(R.color.color_ecg_yellow));
			}
		}else {
			if (ecgDataList.get(position).getScore()==1) {
				holder.ecgType.setBackgroundColor(context.getResources().getColor(R.color.color_ecg_green));
			}else if (ecgDataList.get(position).getScore()==2) {
				holder.ecgType.setBackgroundColor(context.getResources().getColor(R.color.color_ecg_yellow));
			}else {
				holder.ecgType.setBackgroundColor(context.getResources().getColor(R.color.color_ecg_red));
			}
		}
		//设置时间
		if (ecgDataList.get(position).getId()==null) {//未上传
			holder.time.setText("未上传");
		}else {
			holder.time.setText(DateUtils.sdf_MM_dd_HH_mm_ss.format(ecgDataList.get(position).getTime()));
		}
		return convertView;
	}
	
	public void setList(List<ECGDataPassHelper> list) {
		// The caller's list is adopted by reference rather than copied, so clearLists later
		// empties that same list; a null argument leaves an empty list.
		ecgDataList = new ArrayList<ECGDataPassHelper>();
		if (list != null) {
			ecgDataList = list;
		}
		notifyDataSetChanged();
	}
	public void clearLists() {
		ecgDataList.clear();
		notifyDataSetChanged();
	}
}
