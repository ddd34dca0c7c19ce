/*
 * Backs a list of bank codes, inflating one row per item and showing only its name. setData stores
 * the caller's list itself, not a copy, so remove also changes that list, and neither method
 * refreshes the view, so a refresh needs notifyDataSetChanged. setData must run before the adapter
 * is attached, because list stays null until then and getCount reads its size.
 */
package com.dd.finance.me.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dd.finance.R;
import com.dd.finance.me.bean.MeBankCode;

import java.util.ArrayList;

public class MeBankCodeListAdapter extends BaseAdapter{
    private static final String TAG = MeBankCodeListAdapter.class.getSimpleName();
    private Context ctx;
    private LayoutInflater inflater;
    private ArrayList<MeBankCode> list;
    
    public MeBankCodeListAdapter(Context context) {
        this.ctx = context;
        this.inflater = LayoutInflater.from(context);
    }
    
    /**
     * 设置显示数据
     * @param datas
     */
    public void setData(ArrayList<MeBankCode> datas){
        this.list = datas;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public MeBankCode getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift after remove.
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
        
        // Rows are inflated only when no recycled view is supplied, and recycled rows reuse the
        // ViewHolder stored in their tag to skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.me_bank_code_list_item, null); 

            holder = new ViewHolder();
            holder.bankNameTv = (TextView)convertView.findViewById(R.id.bankNameTv);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        final MeBankCode o = getItem(position);
        
        holder.bankNameTv.setText(o.getName());

        return convertView;
    }
    
    private static class ViewHolder {
        public TextView bankNameTv;
    }

}
