/*
 * Binds notification messages to the rows of a MessageListActivity list. setLists replaces the
 * adapter's own copy of the messages and setMessage appends one, and each call triggers a redraw.
 * getView chooses the title, body text and which action row is visible by matching the message
 * subject against fixed strings. The row buttons hand off to the activity: the record button opens
 * MediCaseActivity, and the accept and reject buttons call acceptHHCard and rejectHHCarDialog with
 * the bound message.
 */
package com.selbetor.roundoctor.adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbetor.model.domain.model.AppNotificationMessage;
import com.selbetor.model.util.DateUtils;
import com.selbetor.model.util.ECGDataUtil;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.activity.MediCaseActivity;
import com.selbetor.roundoctor.activity.MessageListActivity;
import com.selbetor.roundoctor.utils.PreferUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 消息适配
 */
public class MessageAdapter extends BaseAdapter {
	/**
	 * Owned by the adapter and never swapped out; setLists and setMessage only change its
	 * contents, so getCount always matches what was last given.
	 */
	private List<AppNotificationMessage> list;
	private MessageListActivity context;
	private LayoutInflater inflater;
	private String phone,idCardNo;
	public MessageAdapter(MessageListActivity context) {
		this.context=context;
		inflater=LayoutInflater.from(this.context);
		list=new ArrayList<>();
		// Read once when the adapter is built, so later preference changes are not seen by this
		// instance.
		idCardNo=PreferUtils.getIntance().getIdCardNo();
	}

	/**
	 * Clears first, then copies the elements in, so later changes to the caller's list do not
	 * reach the adapter. The argument must be non-null, because ArrayList.addAll throws on null.
	 */
	public void setLists(List<AppNotificationMessage> list){
		this.list.clear();
		this.list.addAll(list);
		notifyDataSetChanged();
	}

	/**
	 * Appends at the end, so a new message shows as the last row.
	 */
	public void setMessage(AppNotificationMessage message){
		list.add(message);
		notifyDataSetChanged();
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
		// The id is just the position, so ids are not tied to a message and change whenever the
		// list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// The child views are looked up once per inflated row and kept in the tag, so reused rows
		// skip findViewById.
		if (convertView==null){
			vh=new ViewHolder();
			convertView=inflater.inflate(R.layout.item_message, parent, false);
			vh.title=(TextView) convertView.findViewById(R.id.message_item_title);
			vh.content=(TextView) convertView.findViewById(R.id.message_item_content);
			vh.time=(TextView) convertView.findViewById(R.id.message_item_time);
			vh.bottomLyt=(LinearLayout) convertView.findViewById(R.id.message_item_btnlyt);
			vh.seePhRyt=(RelativeLayout) convertView.findViewById(R.id.message_item_ph_seeryt);
			vh.packRyt=(RelativeLayout) convertView.findViewById(R.id.message_item_packryt);
			vh.accept=(TextView) convertView.findViewById(R.id.message_item_pack_accept);
			vh.reject=(TextView) convertView.findViewById(R.id.message_item_pack_reject);
			convertView.setTag(vh);
		}else {
			vh=(ViewHolder) convertView.getTag();
		}

		// getSubject must be non-null because equals is called on it. An unmatched subject falls
		// through to the last branch, which shows the raw subject as the title.
		AppNotificationMessage message=list.get(position);
		//新心电测量提示
		if (message.getSubject().equals("NEW_TESTED_DATA")){
			vh.title.setText("心电测量提示");
			// testTime is treated as epoch milliseconds by new Date(long) and formatted with the
			// shared yyyy-MM-dd HH:mm:ss formatter.
			String timeText=DateUtils.sdf_yyyy_MM_dd_HH_mm_ss.format(new Date(message.getTestTime()));
			String msgOther=message.getMsgOther();

			// The name line is left out when msgOther is null or empty. Either way, the ECG hint
			// comes from ECGDataUtil.getResuByJson applied to getMessage.
			if (TextUtils.isEmpty(msgOther)){
				vh.content.setText("心电测量时间："+timeText+"\n\n心电提示："+ ECGDataUtil.getResuByJson(message.getMessage()));
			}else {
				vh.content.setText("测量人姓名："+msgOther+"\n\n心电测量时间："+timeText+"\n\n心电提示："+ECGDataUtil.getResuByJson(message.getMessage()));
			}
			vh.bottomLyt.setVisibility(View.GONE);
			//视频医生病历
		}else if (message.getSubject().equals("NEW_HH_MedicalRecord")){
			String timeText=DateUtils.sdf_yyyy_MM_dd_HH_mm_ss.format(new Date(message.getTestTime()));
			vh.title.setText("视频医生病历  "+"姓名："+message.getMsgPatientIdCardNo());
			vh.content.setText("病历时间："+timeText+"\n\n"+message.getMessage());
			// Both sub-rows have their visibility set on every bind, because a reused row may
			// still show the accept and reject area from a gift message.
			vh.bottomLyt.setVisibility(View.VISIBLE);
			vh.seePhRyt.setVisibility(View.VISIBLE);
			vh.packRyt.setVisibility(View.GONE);
			//视频医生服务购买结果通知
		}
		else if (message.getSubject().equals("Purchase_Video_Service_Msg")){
			vh.title.setText("视频医生服务 购买结果通知");
			String other=message.getMsgComment();
			// The order number comes from msgComment and the body from getMessage.
			vh.content.setText("订单编号："+other+"\n\n"+list.get(position).getMessage());
			vh.bottomLyt.setVisibility(View.GONE);
			//赠送套餐卡结果被拒绝
		}else if(message.getSubject().equals("YuanYuan_Reject_gift")){
			vh.title.setText("您赠送的视频套餐卡结果：已拒绝");
			// The body is built from getMsgPatientIdCardNo, getMsgHospital and testTime.
			// getMessage is not used here.
			vh.content.setText(message.getMsgPatientIdCardNo()
					+" 拒绝了您赠送的视频套餐卡" +
					"\n\n被赠送人电话："+message.getMsgHospital()
					+"\n\n赠送时间："+DateUtils.sdf_yyyy_MM_dd_HH_mm_ss.format(new Date(message.getTestTime())));
			vh.bottomLyt.setVisibility(View.GONE);
		} else if (message.getSubject().equals("YuanYuan_Giving_gift")){
			vh.title.setText("视频医生套餐卡");
			vh.content.setText("您收到 " +message.getMsgPatientIdCardNo()+" 赠送的视频医生套餐 "+message.getMsgEaseMobString()+"\n\n赠送人电话："+message.getMessage());
			// Only this subject shows the accept and reject area; every other subject except the
			// medical record hides the whole bottom row.
			vh.bottomLyt.setVisibility(View.VISIBLE);
			vh.seePhRyt.setVisibility(View.GONE);
			vh.packRyt.setVisibility(View.VISIBLE);
		}else if (message.getSubject().equals("YuanYuan_Accept_gift")){
			vh.title.setText("您赠送的视频套餐卡结果：已接收");
			vh.content.setText(message.getMsgPatientIdCardNo()
					+" 接收了您赠送的视频套餐卡" +
					"\n\n被赠送人电话："+message.getMsgHospital()
					+"\n\n赠送时间："+DateUtils.sdf_yyyy_MM_dd_HH_mm_ss.format(new Date(message.getTestTime())));
			vh.bottomLyt.setVisibility(View.GONE);
		}else if (message.getSubject().equals("YuanYuan_Expired_gift")){
			vh.title.setText("您赠送的视频套餐卡已过期");
			vh.content.setText("您赠送给 "+message.getMsgComment()+" 视频医生套餐卡已过期，现已退回" +
					"\n\n赠送时间："+DateUtils.sdf_yyyy_MM_dd_HH_mm_ss.format(new Date(message.getTestTime())));
			vh.bottomLyt.setVisibility(View.GONE);
		}else {
			vh.title.setText(message.getSubject());
			vh.content.setText(message.getMessage());
			vh.bottomLyt.setVisibility(View.GONE);
		}
		// The row time comes from getTime, which is separate from the testTime used in several
		// bodies above.
		vh.time.setText(DateUtils.sdf_yyyy_MM_dd_HH_mm_ss.format(new Date(message.getTime())));
		/**
		 * 跳到病历页面
		 */
		vh.seePhRyt.setOnClickListener(v->{
			Intent it=new Intent(context, MediCaseActivity.class);
			it.putExtra("type", "message");
			it.putExtra("mc_id", message.getDoctorName());
			context.startActivity(it);
		});
		/**
		 * 拒绝套餐卡
		 */
		vh.reject.setOnClickListener(v->context.rejectHHCarDialog(message));
		// 接收套餐卡
		vh.accept.setOnClickListener(v->context.acceptHHCard(message));
		return convertView;
	}

	/**
	 * Holds the row's child views. seePhRyt and packRyt sit inside bottomLyt, so hiding bottomLyt
	 * hides both of them.
	 */
	class ViewHolder{
		TextView title,content,time,accept,reject;
		LinearLayout bottomLyt;
		RelativeLayout	seePhRyt,packRyt;
	}
}
