/*
 * Shows each HHResult as a list row from item_ecgresult whose background and arrow are green, red
 * or yellow according to its status code. The constructor fills levelRed with the codes drawn in
 * red. getView first checks a row's status against the green codes, then against that list, and
 * otherwise falls back to yellow. Rows are reused through a tagged ViewHolder.
 */
package com.selbetor.roundoctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbetor.model.domain.model.HHResult;
import com.selbetor.roundoctor.R;

import java.util.ArrayList;
import java.util.List;

//心电检测结果界面适配器
public class ECGResultAdapter extends BaseAdapter{

	private LayoutInflater inflater;
	private Context context;
	private List<HHResult> lists;
	
	public ECGResultAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		this.lists = new ArrayList<HHResult>();
		this.context = context;
		//设置HH异常状态
		levelRed.add(6);
		levelRed.add(7);
		levelRed.add(27);
		levelRed.add(28);
		levelRed.add(30);
		levelRed.add(34);
		levelRed.add(56);
		levelRed.add(57);
		levelRed.add(59);
		levelRed.add(60);
		levelRed.add(62);
		levelRed.add(63);
		levelRed.add(65);
		levelRed.add(66);
		levelRed.add(68);
		levelRed.add(69);
		levelRed.add(71);
		levelRed.add(72);
		levelRed.add(97);
	}
	private List<Integer> levelRed = new ArrayList<Integer>(){};
	
	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public Object getItem(int position) {
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder =null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_ecgresult, parent, false);
			holder.lLayout = (LinearLayout) convertView.findViewById(R.id.ecgresult_item_lyt);
			holder.content =  (TextView) convertView.findViewById(R.id.ecgresult_item_name);
			holder.imgView = (TextView) convertView.findViewById(R.id.ecgresult_item_img);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		//设置监测结果
		int status = lists.get(position).getStatus();
		// Status 0, 1 and 75 give the green background and arrow; e.g. 27 is in levelRed and turns
		// red, while 5 is in neither and turns yellow.
		if (status==0 || status==1 || status==75) {//正常情况
			holder.lLayout.setBackgroundResource(R.drawable.green_coner_bg);
			holder.imgView.setBackgroundResource(R.drawable.arrow_green);
		}else {
			if (levelRed.contains(status)) {	//异常状况
				holder.lLayout.setBackgroundResource(R.drawable.red_coner_bg);
				holder.imgView.setBackgroundResource(R.drawable.arrow_red);
			}else {
				holder.lLayout.setBackgroundResource(R.drawable.yellow_coner_bg);
				holder.imgView.setBackgroundResource(R.drawable.arrow_yellow);
			}
		}
		holder.content.setText(lists.get(position).getMessage());
		return convertView;
	}

	class ViewHolder {
		LinearLayout lLayout;
		TextView content;	//内容
		TextView imgView;	//图片状态
	}
	public void setList(List<HHResult> list){
		// Appends to the rows already held rather than replacing them, so each call adds to what
		// is shown.
		lists.addAll(list);
		notifyDataSetChanged();
	}
}
