package com.selbetor.roundoctor.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selbetor.roundoctor.R;

/**
 * The twelve months of the file tab's month grid: cell i is month i + 1 ("1月" .. "12月"). The
 * chosen cell (setCurrent) is shown bold in the title colour, the others in the normal text colour.
 */
public class MonthAdapter extends BaseAdapter {

    private static final int MONTHS = 12;

    private final Context context;
    private final LayoutInflater inflater;
    private int current = -1;

    public MonthAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Marks the cell at position (0 = January) as chosen and redraws the grid.
     */
    public void setCurrent(int position) {
        this.current = position;
        notifyDataSetChanged();
    }

    public int getCurrent() {
        return current;
    }

    @Override
    public int getCount() {
        return MONTHS;
    }

    /**
     * The month number, 1..12.
     */
    @Override
    public Object getItem(int position) {
        return position + 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_months, parent, false);
            holder.name = (TextView) view.findViewById(R.id.months_item_name);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        holder.name.setText((position + 1) + "月");
        if (position == current) {
            holder.name.setTextColor(context.getResources().getColor(R.color.title_back_color));
            holder.name.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            holder.name.setTextColor(context.getResources().getColor(R.color.color_333333));
            holder.name.setTypeface(Typeface.DEFAULT);
        }
        return view;
    }

    static class ViewHolder {
        private TextView name;
    }
}
