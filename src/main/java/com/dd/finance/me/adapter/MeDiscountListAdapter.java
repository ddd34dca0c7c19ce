/*
 * Backs a list of discounts, each row showing a discount name and a count. setData keeps the
 * caller's list by reference, remove edits that same list, and the view changes only after
 * notifyDataSetChanged. list is null until setData runs, so getCount would throw if the adapter
 * were attached first.
 */
package com.dd.finance.me.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dd.finance.R;
import com.dd.finance.me.bean.MeDiscount;

import java.util.ArrayList;

public class MeDiscountListAdapter extends BaseAdapter{
    private static final String TAG = MeDiscountListAdapter.class.getSimpleName();
    private Context ctx;
    private LayoutInflater inflater;
    private ArrayList<MeDiscount> list;
    
    public MeDiscountListAdapter(Context context) {
        this.ctx = context;
        this.inflater = LayoutInflater.from(context);
    }
    
    /**
     * 设置显示数据
     * @param datas
     */
    public void setData(ArrayList<MeDiscount> datas){
        this.list = datas;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public MeDiscount getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the item id, so ids change after remove.
        return position;
    }

    /**
     * 删除数据
     */
    public void remove(int position) {
        list.remove(position);
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        
        // Only a fresh row is inflated, and recycled rows reuse the holder kept in their tag.
        // Every bind overwrites both text fields, so no stale text from an earlier item remains.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.me_discount_list_item, null); 

            holder = new ViewHolder();
            holder.cardIcon = (ImageView)convertView.findViewById(R.id.cardIcon);
            holder.discountName = (TextView)convertView.findViewById(R.id.discountName);
            holder.discountCnt = (TextView)convertView.findViewById(R.id.discountCnt);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // getItem reads the list directly, so the position must lie within the list's current
        // size.
        final MeDiscount o = getItem(position);
        
        holder.discountName.setText(o.getName());
        holder.discountCnt.setText(o.getCnt());

        return convertView;
    }
    
    private static class ViewHolder {
        public ImageView cardIcon;
        public TextView discountName;
        public TextView discountCnt;
    }

}
