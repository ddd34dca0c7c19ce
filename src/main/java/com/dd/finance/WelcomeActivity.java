/*
 * Decides which screen the app opens on, each time this activity resumes, from flags read through
 * MySharedPreferences. The guide comes first on a first launch, then login when not logged in,
 * then gesture unlock when the gesture lock is on, and otherwise the main screen. Every branch
 * finishes this activity. A 2000 ms delayed runnable that also opens MainActivity is queued on the
 * main-screen branch, and onDestroy removes it.
 */
package com.dd.finance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.dd.finance.account.ui.GesturePassUnlockActivity;
import com.dd.finance.account.ui.LoginActivity;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.MySharedPreferences;

public class WelcomeActivity extends Activity {
	private static final String TAG = WelcomeActivity.class.getSimpleName();
	Handler handler;
	MySharedPreferences prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.welcome);
        // Created here because onResume reads it, and onResume always runs after onCreate.
        prefs = new MySharedPreferences(this);
		handler = new Handler();
    }
	
	/**
	 * Posted with a 2000 ms delay on the main-screen branch of onResume. removeRun in onDestroy
	 * drops it if it is still pending.
	 */
	Runnable runnableEnter = new Runnable(){

		@Override
		public void run() {
			enter();
		}
		
	};
	
	private void removeRun(){
		handler.removeCallbacks(runnableEnter);
	}
		
	private void enter(){
		Intent itt = new Intent(WelcomeActivity.this,MainActivity.class);
		// CLEAR_TOP closes any activities stacked above an existing MainActivity instead of adding
		// a second copy on top.
		itt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(itt);
		finish();
	}
	
	@Override
	public void onStart() {
		MyLog.e(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		MyLog.e(TAG, "onResume");
		super.onResume();
		
		// The order of checks sets priority: first launch beats login state, and the gesture flag
		// is only looked at once the user is logged in.
		if(prefs.getFirstEnter()){
			startActivity(new Intent(WelcomeActivity.this,GuideActivity.class));
			finish();
		}else{
			if(!prefs.getIsLogin()){//显示登录界面
				startActivity(new Intent(WelcomeActivity.this,LoginActivity.class));
				finish();
			}else{
				if(prefs.getIsOpenGesture()){//开启手势密码
					startActivity(new Intent(WelcomeActivity.this,GesturePassUnlockActivity.class));
					finish();
				}else{
					startActivity(new Intent(WelcomeActivity.this,MainActivity.class));
					finish();
					handler.postDelayed(runnableEnter, 2000);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		MyLog.e(TAG, "onPause");
		super.onPause();
	}
	
	@Override
	public void onStop() {
		MyLog.e(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		MyLog.e(TAG, "onDestroy");
		removeRun();
		super.onDestroy();
	}
}
