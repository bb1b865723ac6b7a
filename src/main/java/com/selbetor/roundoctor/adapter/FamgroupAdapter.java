/*
 * Lists patients as rows from item_famgroup, each showing a display name and an avatar. getView
 * prefers the nickname over the name. It loads the avatar bytes from CacheManager under a key
 * built from the ID card number and draws a circular bitmap from them, or a default image when
 * none is cached. setList replaces the rows with a copy of the given list's contents.
 */
package com.selbetor.roundoctor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbetor.model.domain.model.Patient;
import com.selbetor.model.domain.model.PatientPhoto;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.utils.CacheManager;
import com.selbetor.roundoctor.utils.ImageUtil;

import java.util.ArrayList;
import java.util.List;

public class FamgroupAdapter extends BaseAdapter{

	private List<Patient> listPats;
	private LayoutInflater inflater;
	private Context context;
	
	public FamgroupAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		listPats = new ArrayList<Patient>();
	}
	
	@Override
	public int getCount() {
		return listPats.size();
	}

	@Override
	public Object getItem(int position) {
		return listPats.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		ImageView photo;
		TextView name;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_famgroup, parent, false);
			holder.name = (TextView) convertView.findViewById(R.id.famgroup_item_name);
			holder.photo = (ImageView) convertView.findViewById(R.id.famgroup_item_img);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		// TextUtils.isEmpty is true for both null and "", so either case falls back to the real
		// name.
		if (TextUtils.isEmpty(listPats.get(position).getNickName())) {
			holder.name.setText(listPats.get(position).getName());
		}else {
			holder.name.setText(listPats.get(position).getNickName());
		}
		//设置头像
		PatientPhoto pp = (PatientPhoto) CacheManager.readObject(context, "reg_pati"+listPats.get(position).getIdCardNo());
		if (pp==null || pp.getPhoto()==null) {
			holder.photo.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.default_tx));
		}else {
			// Decoding and the circular crop through ImageUtil run on every getView call for the
			// row, including reused rows, since no decoded bitmap is kept.
			Bitmap bm = BitmapFactory.decodeByteArray(pp.getPhoto(), 0, pp.getPhoto().length);
			bm  = ImageUtil.createCircleImage(bm, 72, true);
			holder.photo.setImageBitmap(bm);
		}
		return convertView;
	}
	
	public void setList(List<Patient> list){
		listPats.clear();
		listPats.addAll(list);
		notifyDataSetChanged();
	}
}
