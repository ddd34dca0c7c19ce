/*
 * Backs a list of bound bank cards, each row showing the card icon, bank name and card number. One
 * card at a time can be marked through setCurrClickBankID, and getView shows the delete button
 * only on the row whose id equals that value. A tap on that button passes the card id to the
 * DelButtonClickListener. setData keeps the caller's list by reference and must run before the
 * adapter is attached, and changes to the list or to the marked id show only after
 * notifyDataSetChanged.
 */
package com.dd.finance.me.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.dd.finance.R;
import com.dd.finance.me.bean.MeBank;

import java.util.ArrayList;

public class MeBankListAdapter extends BaseAdapter{
    private static final String TAG = MeBankListAdapter.class.getSimpleName();
    private Context ctx;
    private LayoutInflater inflater;
    private ArrayList<MeBank> list;
    /**
     * Id of the card whose delete button is shown; null marks no row, since equals never matches
     * null.
     */
    private String currClickBankID;
    
    AQuery aQuery;
    
    // 删除监听
    private DelButtonClickListener mListener;
    
    public MeBankListAdapter(Context context) {
        this.ctx = context;
        this.inflater = LayoutInflater.from(context);
        // One AQuery bound to the context loads the icon for every row.
        aQuery = new AQuery(context);
    }
    
    /**
     * 设置显示数据
     * @param datas
     */
    public void setData(ArrayList<MeBank> datas){
        this.list = datas;
    }
    
    /**
     * @param bankCardId 要设置的 currClickBankID
     */
    public void setCurrClickBankID(String bankCardId) {
        this.currClickBankID = bankCardId;
    }
    
    /**
     * @return 要获取的 currClickBankID
     */
    public String getCurrClickBankID() {
        return currClickBankID;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public MeBank getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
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
        
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.me_bank_list_item, null); 

            holder = new ViewHolder();
            holder.cardIcon = (ImageView)convertView.findViewById(R.id.cardIcon);
            holder.cardNameTv = (TextView)convertView.findViewById(R.id.cardNameTv);
            holder.cardNumberTv = (TextView)convertView.findViewById(R.id.cardNumberTv);
            holder.delBtn = (TextView)convertView.findViewById(R.id.delBtn);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        final MeBank o = getItem(position);
        
        // Rows are recycled, so an empty icon URL clears the image, which keeps the previous
        // card's icon from showing; otherwise the icon loads with memory and file caching and
        // fades in when fetched over the network.
        if(!TextUtils.isEmpty(o.getCardIcon())){
            aQuery.id(holder.cardIcon).image(o.getCardIcon(), true, true, 0, AQuery.INVISIBLE, null, AQuery.FADE_IN_NETWORK, 1.0f);
        }else{
            aQuery.id(holder.cardIcon).clear();
        }
        
        holder.cardNameTv.setText(o.getBankName());
        holder.cardNumberTv.setText(o.getCardMake());
        
        // 删除按钮
        holder.delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no registered listener the tap does nothing.
                if(mListener != null){
                    mListener.clickDelete(o.getId());
                }
            }
        });
        
        // The button is reset to hidden first, since a recycled row may still show it from the
        // marked card.
        holder.delBtn.setVisibility(View.GONE);
        // Only the marked row gets the button, together with the yck_dialog_right_show animation.
        if(o.getId().equals(currClickBankID)){
            holder.delBtn.setVisibility(View.VISIBLE);
            holder.delBtn.setAnimation(AnimationUtils.loadAnimation(ctx, R.anim.yck_dialog_right_show));
        }
        
        return convertView;
    }
    
    private static class ViewHolder {
        public ImageView cardIcon;
        public TextView cardNameTv;
        public TextView cardNumberTv;
        public TextView delBtn;
    }
    
    /**
     * 设置删除按钮的监听
     * @param listener
     */
    public void setDelButtonClickListener(DelButtonClickListener listener){
        this.mListener = listener;
    }

    /**
     * 删除按钮的监听接口
     */
    public interface DelButtonClickListener {  
        public void clickDelete(String bankCardId);  
    }
}
