/*
 * Runs an education-details form: a school name typed into an auto-complete field, a degree picked
 * from a popup, and start and end years picked from two year popups. Every edit of the school text
 * sends a university lookup whose reply refills the suggestion list. Each edit, each popup pick
 * and each textChange broadcast reruns textChange, which enables submit only when all four values
 * are present. Submit validates, asks for confirmation, then sends the data under a loading
 * dialog; success opens step 6 and closes this screen, and failures are shown in the error text
 * view.
 */
package com.dd.finance.activation.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.VolleyErrorHelper;
import com.androidquery.AQuery;
import com.dd.finance.R;
import com.dd.finance.activation.bean.SchoolNameBean;
import com.mitatix.utils.base.BaseActivity;
import com.mitatix.utils.broadcast.MyBroadcast;
import com.mitatix.utils.diy.MyAlertDialog;
import com.mitatix.utils.net.HttpState;
import com.mitatix.utils.net.RequestImageNet;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.Tools;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivationStep5Activity extends BaseActivity implements  TextWatcher{

	private static final String TAG = ActivationStep5Activity.class.getSimpleName(); 

	AQuery aQuery;

	RequestImageNet imgNet;
	
	Button backBtn;
	
	Button degreeBtn;
	
	MyDegreeSpinerPopWindow degreePop;
	
	/**
	 * Table from the degree popup: its "key" entry is what gets submitted and its "val" entry is
	 * what the button shows; stays null until the first pick.
	 */
	Hashtable<String, String> currDegree = null;
	
	Button startTimeBtn;
	
	MyDegreeTimeSpinerPopWindow startTimePop;
	
	/**
	 * An empty string means no start year has been chosen; validation and textChange both rely on
	 * this.
	 */
	String currStartTime = "";
	
	Button endTimeBtn;
	
	MyDegreeTimeSpinerPopWindow endTimePop;
	
	String currEndTime = "";
	
	TextView errorTipsTV;
	
	 Button submitBtn;
	
	 private AutoCompleteTextView autoTv; 
	 private  String  firstChar;
	    
	    private  ArrayAdapter<String> adapter;
	    
	    private ArrayList<SchoolNameBean>  schoolArr;
	    
	    
	    

	    /**
	     * Backing list for the suggestion adapter; it is cleared and refilled from each successful
	     * university lookup.
	     */
	    ArrayList<String> arrayList=new ArrayList<String>();
	    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.activation_step5);
		super.onCreate(savedInstanceState);

		imgNet = new RequestImageNet(this);
		
		aQuery = new AQuery(this);
		
		backBtn = (Button) this.findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		
		degreeBtn = (Button) this.findViewById(R.id.degreeBtn);
		degreeBtn.setOnClickListener(this);
		
		autoTv = (AutoCompleteTextView) findViewById(R.id.autoTv);
		autoTv.addTextChangedListener(this);
		// Makes the suggestion drop-down as wide as the display instead of as wide as the field.
		autoTv.setDropDownWidth(this.getWindowManager().getDefaultDisplay().getWidth());
		startTimeBtn = (Button) this.findViewById(R.id.startTimeBtn);
		// Both year fields start empty, so the two year buttons open with blank labels.
		startTimeBtn.setText(currStartTime);
		startTimeBtn.setOnClickListener(this);
		
		endTimeBtn = (Button) this.findViewById(R.id.endTimeBtn);
		endTimeBtn.setText(currEndTime);
		endTimeBtn.setOnClickListener(this);
		
		errorTipsTV = (TextView) this.findViewById(R.id.errorTipsTV);
		
		
		submitBtn = (Button) this.findViewById(R.id.submitBtn);

		backBtn.setOnClickListener(this);
		submitBtn.setOnClickListener(this);	

		// Paired with the unregister call in onDestroy, so the receiver lives as long as the
		// activity.
		registerBroadcastReciver();
	}


	private void setErrorTips(String str)
	{
		MyLog.e(TAG, "error="+str);
		errorTipsTV.setText(str);
	}
	
	@Override
	public void onClick(View v) {
		// Clicks are handled only when the base class filter accepts them; each accepted click
		// first clears the previous error tip.
		if(super.filterClick(v) == true)
		{
			this.setErrorTips("");
			if(v.getId() == R.id.backBtn)
			{
				this.finish();
			}
			else if(v.getId() == R.id.degreeBtn)
			{
				this.showDegreePopWindows();
			}
			else if(v.getId() == R.id.startTimeBtn)
			{
				this.showStartTimePopWindows();
			}
			else if(v.getId() == R.id.endTimeBtn)
			{
				this.showEndTimePopWindows();
			}
			else if(v.getId() == R.id.submitBtn)
			{
				this.toServiceEduInfo();
			}
			else if(v.getId()==R.id.autoTv){
				String name=autoTv.getText().toString();
				if(name.equals("")){
					name="";
				}
				net.CmUniversityInfonfo(name, sUniversityListener, eUniversityListener);
			
			}
		}
	}
	
	private void toNext()
	{
		this.startActivity(new Intent(this, ActivationStep6Activity.class));
		this.finish();
	}

	/**
	 * Checks run in order (school, degree, start year, end year), and only the first empty value
	 * gets its tip; e.g. school "A" with no degree shows the degree tip and never looks at the
	 * years. The confirm dialog appears only when all four are set.
	 */
	private void toServiceEduInfo()
	{
		String school = autoTv.getText().toString();
		String degree = "";
		if(currDegree != null)
		{
			degree = currDegree.get("key");
		}
		String startTime = currStartTime;
		String endTime = currEndTime;
		
		if(TextUtils.isEmpty(school))
		{
			setErrorTips("请输入您的学校全称");
		}
		else if(TextUtils.isEmpty(degree))
		{
			setErrorTips("请输入您的学历");
		}
		else if(TextUtils.isEmpty(startTime))
		{
			setErrorTips("请选择您的入学年份");
		}
		else if(TextUtils.isEmpty(endTime))
		{
			setErrorTips("请选择您的毕业年份");
		}
		else
		{
			MyAlertDialog.Builder alertBuilder = new MyAlertDialog.Builder(ActivationStep5Activity.this);
			alertBuilder.setMessage("学籍信息一经提交无法修改,是否确认提交?");
			alertBuilder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
					// Only the positive button sends; the negative one just closes the dialog.
					serviceEduInfo();
				}
			});
			
			alertBuilder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertBuilder.create().show();
		}
	}
	
	/**
	 * Values are read again here, at confirm time, and the loading dialog shown here is closed by
	 * sListener or eListener.
	 */
	private void serviceEduInfo() 
	{
		showLoadingDialog();
		String school = autoTv.getText().toString();
		String degree = "";
		if(currDegree != null)
		{
			degree = currDegree.get("key");
		}
		String startTime = currStartTime;
		String endTime = currEndTime;
		net.EduInfo(school, degree, startTime, endTime, sListener, eListener);
	}
	
	private void showDegreePopWindows() 
	{
		// The popup is built on first use and then reused, so its width comes from the button
		// after layout and later picks keep the same listener.
		if(degreePop == null)
		{
			degreePop =  new MyDegreeSpinerPopWindow(this,new MyDegreeSpinerPopWindow.OnListViewItemClickListener()
			{
				public void onItemClick(Hashtable<String, String> ht) 
				{
					degreeBtn.setText(ht.get("val"));
					currDegree = ht;			
					textChange();
				}
			});
			degreePop.setWidth(degreeBtn.getWidth());
		}
		degreePop.showAsDropDown(degreeBtn, 0, -5);
	}
	
	private void showStartTimePopWindows() 
	{
		if(startTimePop == null)
		{
			// type 0: start year picker
			startTimePop =  new MyDegreeTimeSpinerPopWindow(this,0,new MyDegreeTimeSpinerPopWindow.OnListViewItemClickListener()
			{
				public void onItemClick(String year)
				{
					startTimeBtn.setText(year);
					currStartTime = year;
					textChange();
				}
			});
			startTimePop.setWidth(startTimeBtn.getWidth());
		}
		startTimePop.showAsDropDown(startTimeBtn, 0, -5);
	}
	
	private void showEndTimePopWindows()
	{
		if(endTimePop == null) 
		{
			// type 1: end year picker
			endTimePop =  new MyDegreeTimeSpinerPopWindow(this,1,new MyDegreeTimeSpinerPopWindow.OnListViewItemClickListener()
			{
				public void onItemClick(String year) 
				{
					endTimeBtn.setText(year);
					currEndTime = year;	
					textChange();
				}
			});
			endTimePop.setWidth(endTimeBtn.getWidth());
		}
		endTimePop.showAsDropDown(endTimeBtn, 0, -5);
	}
	
	/**
	 * Submit is enabled only when the school text, both years and the degree button label are all
	 * non-empty; e.g. school "A", start "2010", end "" leaves it disabled. The degree check reads
	 * the button label, not currDegree.
	 */
	private void textChange()
	{
		boolean canSubmit = true;
		if(  TextUtils.isEmpty(autoTv.getText().toString()) ||  TextUtils.isEmpty(currStartTime) || TextUtils.isEmpty(currEndTime) )
		{
			canSubmit = false;
		}
		if(  TextUtils.isEmpty(degreeBtn.getText().toString()) )
		{
			canSubmit = false;
		}
		if(canSubmit == false)
		{
			submitBtn.setEnabled(canSubmit);
		}
		else
		{
			submitBtn.setEnabled(true);
		}
	}
	
	private void registerBroadcastReciver() 
	{
		MyLog.e(TAG, "registerBroadcastReciver");
		IntentFilter intentFilter = new IntentFilter();  
		intentFilter.addAction(MyBroadcast.textChange);
		this.registerReceiver(this.myBR, intentFilter);  
	}
	
	/**
	 * Any exception from unregistering is swallowed, e.g. the IllegalArgumentException Android
	 * throws for a receiver that is not registered.
	 */
	private void unRegisterBroadcastReciver() 
	{
		MyLog.e(TAG, "unRegisterBroadcastReciver");
		try{
			this.unregisterReceiver(this.myBR);  
		}
		catch (Exception e) {
			
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}
	
	@Override
	public void onStart()
	{
		MyLog.e(TAG, "onStart");
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		MyLog.e(TAG, "onResume");
		super.onResume();
		firstChar=autoTv.getText().toString();
	}

	@Override
	protected void onPause() {
		MyLog.e(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onStop()
	{
		MyLog.e(TAG, "onStop");
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		  MyLog.e(TAG, "onDestroy");
		  unRegisterBroadcastReciver();
		super.onDestroy();
	}
	
	/**
	 * Handles the university lookup reply. A missing "result" is read as "-1", so it counts as a
	 * failure. A negative result shows the server message, or a fixed fallback when the message is
	 * empty. Otherwise any message is toasted, and the names from the "university" array are
	 * collected and bound to the field through a new adapter.
	 */
	Response.Listener<JSONObject> sUniversityListener= new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			closeLoadingDialog();
			try{
				if(response == null)
				{
					showToast("服务器未返回数据.");
					return;
				}
				int result = Tools.convertStringToInt(response.isNull("result") ? "-1" : response.getString("result"));
				String tips = response.isNull("message") ? "" : response.getString("message");
				if(result < 0)
				{
					if(tips.equals(""))
					{
						tips = "系统错误";
					}
					setErrorTips(tips);
				}
				else
				{
					if( !TextUtils.isEmpty(tips) )
					{
						showToast(tips);
					}
					schoolArr= new ArrayList<SchoolNameBean>();
					schoolArr.clear();
					arrayList.clear();   
					
					// If the reply has no "university" array, this throws JSONException, which is
					// caught below after arrayList has already been emptied.
					JSONArray array = response.getJSONArray("university");
					
					for(int i = 0;i < array.length();i++){
						JSONObject json = array.getJSONObject(i);
						// An entry with no name becomes an empty string and still appears as a
						// suggestion row.
						String name = json.isNull("name") ? "" : json.getString("name");
						
						SchoolNameBean  schoolBean=new SchoolNameBean();
						schoolBean.setName(name);
						
						schoolArr.add(schoolBean);
					}
					
					if(schoolArr.size() > 0){
						
						for(int i = 0 ; i< schoolArr.size();i++){
							
							String name = schoolArr.get(i).getName();
							arrayList.add(name);
						}
						
					}
					
					adapter = new ArrayAdapter<String>(ActivationStep5Activity.this, android.R.layout.simple_list_item_1, arrayList); 
					autoTv.setAdapter(adapter);
			        adapter.notifyDataSetChanged();
					
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Turns the Volley error into a state string and looks it up in the HttpState table to get the
	 * text shown in the error tip.
	 */
	Response.ErrorListener eUniversityListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			String state =  VolleyErrorHelper.getMessage(error);
			String errorMsg = HttpState.getHttpStateMap().get(state);
			MyLog.e(TAG, "state:"+state +"===errorMsg:"+errorMsg);
			setErrorTips(errorMsg);
		}
	};

    
    /**
     * Handles the education submit reply with the same result and message rules as the lookup; a
     * non-negative result moves on through toNext. It catches every Exception, not only
     * JSONException.
     */
    Response.Listener<JSONObject> sListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			closeLoadingDialog();
			try{
				if(response == null)
				{
					showToast("服务器未返回数据.");
					return;
				}
				// Same rule as in the lookup reply: a missing "result" becomes "-1" and is treated
				// as a failure.
				int result = Tools.convertStringToInt(response.isNull("result") ? "-1" : response.getString("result"));
				String tips = response.isNull("message") ? "" : response.getString("message");
				if(result < 0)
				{
					if(tips.equals(""))
					{
						tips = "系统错误";
					}
					setErrorTips(tips);
				}
				else
				{
					if( !TextUtils.isEmpty(tips) )
					{
						showToast(tips);
					}
					toNext();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Closes the loading dialog opened in serviceEduInfo before showing the mapped error text.
	 */
	Response.ErrorListener eListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			closeLoadingDialog();
			String state =  VolleyErrorHelper.getMessage(error);
			String errorMsg = HttpState.getHttpStateMap().get(state);
			MyLog.e(TAG, "state:"+state +"===errorMsg:"+errorMsg);
			setErrorTips(errorMsg);
		}
	};
	
	
	/**
	 * Re-evaluates the submit button whenever a broadcast with the textChange action arrives.
	 */
	BroadcastReceiver myBR = new BroadcastReceiver()
	{
        @Override  
        public void onReceive(Context context, Intent intent)
        {    
        	String action = intent.getAction();
			// Only the textChange action is handled; the filter registered in
			// registerBroadcastReciver adds no other action.
			if (action.equals(MyBroadcast.textChange))
			{
				textChange();
			}
        }  
	};
	
	  public  void beforeTextChanged(CharSequence s, int start, 
			  int count, int after) { 
		  
	  } 
	  //通过TextWatcher，可以监听edittext的内容是否有改变，当其数据有改变时，完成自己想要的操作 
	  public void onTextChanged(CharSequence s, int start,  
			  int before, int count) { 
		  
	  } 
	  
	  /**
	   * Each change sends a lookup with the whole current text, so fast typing sends one request
	   * per keystroke. The submit state is then refreshed.
	   */
	  public void afterTextChanged(Editable s) {
		  String name=autoTv.getText().toString();
		  net.CmUniversityInfonfo(name, sUniversityListener, eUniversityListener);
		textChange();
	  } 

	

}
