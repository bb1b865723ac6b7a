/*
 * Lists video service packages with name, marked price, member price and validity period. setLists
 * supplies both the packages and a map from unit name to price factor, and getView reads that map
 * while binding each row, so the factors in force come from the last non-empty map given.
 * clearLists empties the rows but keeps the factors.
 */
package com.selbetor.roundoctor.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selbetor.model.domain.model.VideoServicePackage;
import com.selbetor.roundoctor.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 视频套餐列表
 */
public class VDPAdapter extends BaseAdapter {

    private Context context;
    private List<VideoServicePackage> list;
    /**
     * Keys are unit names such as Year and Month, and values are multipliers on the marked price;
     * the map starts empty, so every factor is 1 until setLists supplies one.
     */
    private Map<String, Double> maps;
    private LayoutInflater inflater;

    public VDPAdapter(Context context){
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        list = new ArrayList<>();
        maps = new HashMap<>();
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

    /**
     * All four text fields are looked up once per newly inflated row and kept in the tag. Price
     * lines are built as HTML so the amount shows in red.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        View view;
        if(convertView == null){
            holder = new ViewHolder();
            view = this.inflater.inflate(R.layout.item_vdp, parent, false);
            holder.name = (TextView) view.findViewById(R.id.vdp_item_name);
            holder.price = (TextView) view.findViewById(R.id.vdp_item_price);
            holder.commPrice = (TextView) view.findViewById(R.id.vdp_item_commprice);
            holder.vaildTime = (TextView) view.findViewById(R.id.vdp_item_vaildtime);
            view.setTag(holder);
        }else{
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        holder.name.setText(list.get(position).getName());

        holder.price.setText(Html.fromHtml("价格：<font color='red'>" + list.get(position).getMarkedPrice() + "</font> 元"));

        // The unit enum's name picks the branch: Year shows the period in years, Month shows it in
        // months.
        if(list.get(position).getUnit().name().equals("Year")) {

            // Member price is the marked price times this factor, rounded half-up to one decimal,
            // e.g. 25 × 0.25 = 6.25 → 6.3. Rounding applies to the exact binary value of the
            // double product. A unit missing from the map gets factor 1, as at checkout.
            double discount = maps.containsKey("Year") ? maps.get("Year") : 1;
            BigDecimal bd = new BigDecimal(list.get(position).getMarkedPrice() * discount);
            float resultFloat = bd.setScale(1,BigDecimal.ROUND_HALF_UP).floatValue();

            holder.commPrice.setText(Html.fromHtml("会员价：<font color='red'>" + resultFloat + "</font> 元"));
            holder.vaildTime.setText("有效期：开卡后"+list.get(position).getPeriod()+"年");
        } else if (list.get(position).getUnit().name().equals("Month")) {

            // Same rule as the yearly branch but with the Month factor, e.g. 100 with factor 0.85
            // gives 85.0.
            double discount = maps.containsKey("Month") ? maps.get("Month") : 1;
            BigDecimal bd = new BigDecimal(list.get(position).getMarkedPrice() * discount);
            float resultFloat = bd.setScale(1,BigDecimal.ROUND_HALF_UP).floatValue();

            holder.commPrice.setText(Html.fromHtml("会员价：<font color='red'>"+ resultFloat +"</font> 元"));
            holder.vaildTime.setText("有效期：开卡后" +list.get(position).getPeriod()+"个月");
        }

        return view;
    }

    class ViewHolder {

        TextView name;
        TextView price;
        TextView commPrice;
        TextView vaildTime;
    }

    /**
     * A null or empty package list leaves the rows empty. A null or empty map keeps the earlier
     * factors, and a non-empty map is held by reference, not copied.
     */
    public void setLists(List<VideoServicePackage> videoServicePackages, Map<String, Double> map){
        list.clear();
        if(videoServicePackages != null && !videoServicePackages.isEmpty()) {
            list.addAll(videoServicePackages);
        }
        if(map != null && !map.isEmpty()) {
            maps = map;
        }
        notifyDataSetChanged();
    }

    /**
     * Empties only the rows; the discount factors stay in place for the next setLists call.
     */
    public void clearLists(){

        list.clear();
        notifyDataSetChanged();
    }

}
