/*
 * Lists the user's video-package cards from HHCardTrasaHelper items for MyViDocPackActivity. A
 * card with no package is shown as a pending incoming gift, and one with a package is shown by
 * source and status. When type is 1, the use and give buttons are hidden and a checkbox appears
 * instead. Its state is kept in selectMap by position, and getCheckedCards reads it back. The two
 * buttons call the activity's usePackDialog and givePackDialog with the bound helper, whichever
 * labels are showing.
 */
package com.selbetor.roundoctor.adapter;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbetor.model.domain.enumutil.HHCardSource;
import com.selbetor.model.domain.enumutil.HHCardStatus;
import com.selbetor.model.domain.enumutil.HHGiftCardTransacStatus;
import com.selbetor.model.domain.model.VideoServicePackage;
import com.selbetor.model.util.DateUtils;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.activity.MyViDocPackActivity;
import com.selbetor.roundoctor.domain.HHCardTrasaHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的视频套餐
 */
public class MyViDocPackAdapter extends BaseAdapter{
	private MyViDocPackActivity context;
	private LayoutInflater inflater;
	private List<HHCardTrasaHelper> list;
	/**
	 * Any value other than 1 hides the checkbox and leaves the button row to the status rules in
	 * getView.
	 */
	private int type;//为1时显示选择框

	/**
	 * Keyed by list position, not by card. setLists clears it, so no checked state carries over to
	 * the cards of a new list.
	 */
	private Map<Integer, Boolean> selectMap = new HashMap<Integer, Boolean>();

	public MyViDocPackAdapter(MyViDocPackActivity context,
							  int type) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		this.list = new ArrayList<>();
		this.type = type;
		// At construction the list is empty, so this puts nothing into selectMap. Entries are only
		// created later, in getView.
		initCheck(false);
	}


	/**
	 * 初始化选择状态
	 */
	private void initCheck(boolean isCheck){
		// Writes isCheck under every index from 0 to size-1. For example, three cards give keys 0,
		// 1 and 2.
		if(list!=null){
			for(int i = 0;i<list.size();i++){
				selectMap.put(i,isCheck);
			}
		}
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
	public View getView(final int position, View convertView, ViewGroup parent) {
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
			vh.giveBtn=(Button) convertView.findViewById(R.id.myvdp_item_give);///转赠按钮
			vh.useBtn=(Button)convertView.findViewById(R.id.myvdp_item_use);//使用
			vh.opreaLyt=(LinearLayout) convertView.findViewById(R.id.myvdp_item_opreatlyt);
			vh.giveInfo=(TextView) convertView.findViewById(R.id.myvdp_item_giveinfo);
			vh.checkBox=(CheckBox) convertView.findViewById(R.id.myvdp_item_checkbox);
			convertView.setTag(vh);
		}else {
			vh=(ViewHolder) convertView.getTag();
		}

		HHCardTrasaHelper helper=list.get(position);
		VideoServicePackage videoServicePck=helper.getVideoServicePck();//每一款视频套餐卡
		// getUpdateTime must be non-null, since it is formatted for every row.
		vh.time.setText(DateUtils.sdf_yyyy_MM_dd_HHmm.format(helper.getUpdateTime()));
		//收到别人赠送过来的卡，套餐信息为空
		if (videoServicePck == null) {
            vh.name.setText("待确认的赠卡");
			//如果转赠msg为空则只显示赠送人
			if (TextUtils.isEmpty(helper.getOtherMsg())){
				vh.vaildTime.setText(Html.fromHtml("您收到  <font color='red'>"
						+helper.getFromUserName()+"</font>  "
						+"赠送的一张视频医生套餐卡  "));
			}else
				vh.vaildTime.setText(Html.fromHtml("您收到  <font color='red'>"
						+helper.getFromUserName()+"</font>  "
						+"赠送的一张视频医生套餐  <font color='red'>"
						+helper.getOtherMsg()+"</font>"));
				// The else covers only the statement before this one, so this line runs for every
				// pending-gift row whichever branch was taken.
				vh.source.setText("赠方手机号："+helper.getFromUserCellphone());
			//收到赠送别人送的卡
			// A recycled row may come from a card with a price, a status or hidden buttons.
			vh.price.setText("");
			vh.isUsed.setText("");
			vh.giveInfo.setVisibility(View.GONE);
			vh.opreaLyt.setVisibility(View.VISIBLE);
			// The same two buttons are relabelled here. They still call usePackDialog and
			// givePackDialog.
			vh.useBtn.setText("接收");
			vh.giveBtn.setText("拒绝");

		}else {// 拥有自己的卡，可以使用和转赠
			vh.name.setText(videoServicePck.getName());
			//设置价格字体颜色
			vh.price.setText(Html.fromHtml("<font color='red'>"+ videoServicePck.getMarkedPrice()+"</font>"+" 元"));
			// Only the Year and Month units set a period text; any other unit leaves vaildTime as
			// it was.
			if (videoServicePck.getUnit().name().equals("Year"))
				vh.vaildTime.setText("有效期："+videoServicePck.getPeriod() + "年(自开卡日起)");
			else if (videoServicePck.getUnit().name().equals("Month"))
				vh.vaildTime.setText("有效期："+videoServicePck.getPeriod() + "个月(自开卡日起)");
			if (helper.getSource() != null) {
				vh.source.setText("来源：" + helper.getSource().getText());
			}
			// A gift-sourced card shows the giver's name and phone. The status checks below may
			// hide this or replace its text.
			if (helper.getSource() != null && helper.getSource().ordinal() == HHCardSource.gift
					.ordinal()) {
				vh.giveInfo.setVisibility(View.VISIBLE);
				vh.giveInfo.setText("赠送人："
						+helper.getFromUserName()
						+"  手机："+ helper.getFromUserCellphone());
			} else {
				vh.giveInfo.setVisibility(View.GONE);
			}
			// getStatus must be non-null. An unused card keeps the buttons. giveInfo is hidden
			// when there is no transaction status and shows the recipient's phone when the gift
			// was rejected; any other transaction status leaves giveInfo as set above.
			if (helper.getStatus().ordinal() == HHCardStatus.unUsed.ordinal()) {
				vh.isUsed.setText(helper.getStatus().getText());
				//转赠被拒收
				if(helper.getTrastatus() == null){
					vh.giveInfo.setVisibility(View.GONE);
				}else if (helper.getTrastatus().ordinal() == HHGiftCardTransacStatus.giftRejected.ordinal()) {
					vh.giveInfo.setVisibility(View.VISIBLE);
					vh.giveInfo.setText("赠送后被拒收，对方手机号："+helper.getRecvCellPhone());
				}

				vh.opreaLyt.setVisibility(View.VISIBLE);
			} else if (helper.getStatus().ordinal() == HHCardStatus.locked.ordinal()) {
				vh.giveInfo.setVisibility(View.VISIBLE);
				//可用套餐已赠送
				vh.opreaLyt.setVisibility(View.GONE);
				vh.isUsed.setText(helper.getStatus().getText() + " 该卡已赠送");
				vh.giveInfo.setText("被赠送人手机号："+helper.getRecvCellPhone());
			} else {
				vh.isUsed.setText(helper.getStatus().getText());
				vh.opreaLyt.setVisibility(View.GONE);
			}
			// The labels are put back on each bind because a reused row may still carry the
			// pending-gift labels.
			vh.useBtn.setText("使用");
			vh.giveBtn.setText("转赠");
		}


		// Selection mode overrides the button-row visibility chosen above.
		if(type == 1){
			vh.opreaLyt.setVisibility(View.GONE);
			vh.checkBox.setVisibility(View.VISIBLE);
		}else{
			vh.checkBox.setVisibility(View.GONE);
		}
		//记录选择状态
		vh.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				selectMap.put(position, isChecked);
			}
		});

		// A missing entry defaults to false. Without this, unboxing a null Boolean in setChecked
		// would throw.
		if(selectMap.get(position) == null){
			selectMap.put(position, false);
		}
		vh.checkBox.setChecked(selectMap.get(position));
		//使用套餐卡
		vh.useBtn.setOnClickListener(v->context.usePackDialog(helper));
		//赠与套餐卡
		vh.giveBtn.setOnClickListener(v->context.givePackDialog(helper));

		return convertView;
	}

	/**
	 * A null list is treated as empty. Clearing selectMap here is what keeps positions from
	 * carrying checks over to new cards.
	 */
	public void setLists(List<HHCardTrasaHelper> list){
		this.list.clear();
		selectMap.clear();
		if (list!=null) {
			this.list.addAll(list);
		}
		notifyDataSetChanged();

	}

	/**
	 * 获取选中且有套餐信息的卡
	 */
	public List<HHCardTrasaHelper> getCheckedCards(){
		// Keeps each entry marked true whose card has a package, so pending gifts are never
		// returned. The order follows the HashMap's iteration, not necessarily list order. Any
		// exception is printed, and the cards collected so far are returned.
		List<HHCardTrasaHelper> cards=  new ArrayList<HHCardTrasaHelper>();
		try {
			for(Map.Entry<Integer, Boolean> entry : selectMap.entrySet()){
				if(entry.getValue()&& list.get(entry.getKey()).getVideoServicePck()!=null){
					cards.add(list.get(entry.getKey()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cards;
	}

	class ViewHolder{
		TextView name,price,isUsed,time,source,vaildTime;
		TextView giveInfo;//当卡被赠送时的信息
		Button giveBtn,useBtn;
		LinearLayout opreaLyt;
		CheckBox checkBox;
	}
}
