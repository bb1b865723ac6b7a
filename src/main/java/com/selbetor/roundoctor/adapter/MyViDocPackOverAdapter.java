/*
 * Shows cards that have already been given away or used, as a read-only list in the same row
 * layout as the active-card list. The button row is hidden on every bind, and the layout's buttons
 * and checkbox are never touched. setLists replaces the content, with null treated as empty. Each
 * card must have a non-null package, source, status and update time, because getView dereferences
 * all four.
 */
package com.selbetor.roundoctor.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbetor.model.domain.enumutil.HHCardSource;
import com.selbetor.model.domain.enumutil.HHCardStatus;
import com.selbetor.model.domain.model.VideoServicePackage;
import com.selbetor.model.util.DateUtils;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.domain.HHCardTrasaHelper;

import java.util.ArrayList;
import java.util.List;

/**已转赠或已使用的套餐卡
 */
public class MyViDocPackOverAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater inflater;
	private List<HHCardTrasaHelper> list;
	public MyViDocPackOverAdapter(Context context) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		this.list = new ArrayList<>();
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
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh=null;
		if (convertView==null){
			vh=new ViewHolder();
			convertView=inflater.inflate(R.layout.item_myvdp, parent, false);
			vh.name=(TextView) convertView.findViewById(R.id.myvdp_item_name);
			vh.price=(TextView) convertView.findViewById(R.id.myvdp_item_price);
			vh.time=(TextView) convertView.findViewById(R.id.myvdp_item_time);
			vh.vaildTime=(TextView) convertView.findViewById(R.id.myvdp_item_vaildtime);
			vh.isUsed=(TextView) convertView.findViewById(R.id.myvdp_item_isused);
			vh.source=(TextView) convertView.findViewById(R.id.myvdp_item_source);
			vh.opreaLyt=(LinearLayout) convertView.findViewById(R.id.myvdp_item_opreatlyt);
			vh.giveInfo=(TextView) convertView.findViewById(R.id.myvdp_item_giveinfo);
			convertView.setTag(vh);
		}else {
			vh=(ViewHolder) convertView.getTag();
		}
		// Hidden on every bind, so no row of this list ever shows the buttons.
		vh.opreaLyt.setVisibility(View.GONE);

		HHCardTrasaHelper helper=list.get(position);
		VideoServicePackage videoServicePck=helper.getVideoServicePck();//每一款视频套餐卡

		vh.name.setText(videoServicePck.getName());
		//设置价格字体颜色
		vh.price.setText(Html.fromHtml("<font color='red'>"+ videoServicePck.getMarkedPrice()+"</font>"+" 元"));
		// Unlike the active-card list, there is no start-date suffix, and units other than Year
		// and Month leave vaildTime unchanged.
		if (videoServicePck.getUnit().name().equals("Year"))
			vh.vaildTime.setText("有效期："+videoServicePck.getPeriod()+"年");

		else if (videoServicePck.getUnit().name().equals("Month"))
			vh.vaildTime.setText("有效期："+videoServicePck.getPeriod()+"个月");
		vh.source.setText("来源："+helper.getSource().getText());
		// updateTime is labelled here as the card's opening date.
		vh.time.setText("开卡日期："+DateUtils.sdf_yyyy_MM_dd_HHmm.format(helper.getUpdateTime()));

		// Giver details are shown only when getFromUser is non-empty, even though the text itself
		// uses getFromUserName and getFromUserCellphone.
		if (helper.getSource().ordinal() == HHCardSource.gift
				.ordinal()) {
			if (TextUtils.isEmpty(helper.getFromUser())){
				vh.giveInfo.setVisibility(View.GONE);
			}else {
				vh.giveInfo.setVisibility(View.VISIBLE);
				vh.giveInfo.setText("赠送人："+helper.getFromUserName()+"  手机："+ helper.getFromUserCellphone());
			}
		} else {
			vh.giveInfo.setVisibility(View.GONE);
		}
		if (helper.getStatus().ordinal() == HHCardStatus.unUsed.ordinal()) {
			vh.isUsed.setText(helper.getStatus().getText());
		} else if (helper.getStatus().ordinal() == HHCardStatus.locked.ordinal()) {
			vh.giveInfo.setVisibility(View.VISIBLE);
			vh.isUsed.setText(helper.getStatus().getText() + " 该卡已赠送");
			vh.giveInfo.setText("被赠送人手机号："+helper.getRecvCellPhone());
		} else {
			vh.isUsed.setText(helper.getStatus().getText());
		}

		return convertView;
	}

	/**
	 * Clears before copying, so an empty or null list leaves the view empty.
	 */
	public void setLists(List<HHCardTrasaHelper> list){
		this.list.clear();
		if (list!=null) {
			this.list.addAll(list);
		}
		notifyDataSetChanged();
	}

	class ViewHolder{
		TextView name,price,isUsed,time,source,vaildTime;
		TextView giveInfo;//当卡被赠送时的信息
		LinearLayout opreaLyt;
	}
}
