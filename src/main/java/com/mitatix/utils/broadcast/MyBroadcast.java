/*
 * Defines one action string per in-app event, plus a static sender for each one. Each sender
 * builds an Intent with that action, limits delivery to the caller's own package and broadcasts
 * it. Every sender logs its name under TAG first and then sends with no data, except the
 * line-check sender, which adds one string extra. The class keeps no state besides these
 * constants, so senders need no setup and may be called in any order from anywhere that holds a
 * Context. MyEditText calls the text-change sender after every edit.
 */
package com.mitatix.utils.broadcast;

import android.content.Context;
import android.content.Intent;

import com.mitatix.utils.tools.MyLog;

/**
 * Every action string is the package name with the event name appended and no separator, e.g.
 * "com.mitatix.utils.broadcast" + "programExit" gives "com.mitatix.utils.broadcastprogramExit". Receivers
 * must register these same constants, not hand-typed strings.
 */
public class MyBroadcast {
	
	/**
	 * Simple class name, used as the log tag by every sender below.
	 */
	private static final String TAG = MyBroadcast.class.getSimpleName();
	
	// 程序退出
	public static final String programExit = MyBroadcast.class
			.getPackage().getName() + "programExit";

	// 文本变化
	public static final String textChange = MyBroadcast.class
			.getPackage().getName() + "textChange";	
	
	// 登录成功
	public static final String loginSuccess = MyBroadcast.class
			.getPackage().getName() + "loginSuccess";
	
	// 注销登录
	public static final String loginOut = MyBroadcast.class
			.getPackage().getName() + "loginOut";
	
	
	// 验证通过
	public static final String passVerifySuccess = MyBroadcast.class
			.getPackage().getName() + "passVerifySuccess";
	// 关闭验证
	public static final String passVerifyClose = MyBroadcast.class
			.getPackage().getName() + "passVerifyClose";
	
	// "我的"银行卡有变化
	public static final String meBankBindChange = MyBroadcast.class
			.getPackage().getName() + "meBankBindChange";
	
	/** 投标:自动投标有变动 */
	public static final String biddingAutoChange = MyBroadcast.class
			.getPackage().getName() + "biddingAutoChange";
	
	/** 充值有变动 */
	public static final String rechargeChange = MyBroadcast.class
			.getPackage().getName() + "rechargeChange";

	/** 提现有变动 */
	public static final String withdrawalsChange = MyBroadcast.class
			.getPackage().getName() + "withdrawalsChange";
	
	/** 广播:转让 */
	public static final String transfer = MyBroadcast.class
			.getPackage().getName() + "transfer";
	
	/** 广播:借款 */
	public static final String borrow = MyBroadcast.class
			.getPackage().getName() + "borrow";

	/** 广播:支付 */
	public static final String pay = MyBroadcast.class
			.getPackage().getName() + "pay";
	
	/** 广播:还款 */
	public static final String repayment = MyBroadcast.class
			.getPackage().getName() + "repayment";

	/** 广播:活动 */
	public static final String activity = MyBroadcast.class
			.getPackage().getName() + "activity";
	
	/** 广播:关于验证线路：成功OR失败 */
	public static final String judgeLines = MyBroadcast.class
			.getPackage().getName() + "judgeLines";
	
	/** 广播:打开摄像头失败 */
	public static final String openCameraFail = MyBroadcast.class
			.getPackage().getName() + "openCameraFail";


	// 广播程序退出
	public static void sendProgramExitBroadcast(Context context) {
		MyLog.e(TAG, "sendProgramExitBroadcast");
		// The action is the shared constant, so a receiver matches only if its IntentFilter
		// registers this same constant.
		Intent intent = new Intent(programExit);
		// Setting the package scopes delivery to components inside the sending app's package, so
		// other apps never receive these events.
		intent.setPackage(context.getPackageName());

		// sendBroadcast is asynchronous and returns before any receiver runs, so callers cannot
		// rely on receivers having acted when this returns.
		context.sendBroadcast(intent);
	}
	
	// 广播文本变化
	public static void sendTextChangeBroadcast(Context context) {
		MyLog.e(TAG, "sendTextChangeBroadcast");
		// MyEditText sends this after each text change, including the nested pass caused by its
		// own reformatting, so receivers may see this action twice for one keystroke.
		Intent intent = new Intent(textChange);
		intent.setPackage(context.getPackageName());

		context.sendBroadcast(intent);
	}

	// 登录成功
	public static void sendLoginSuccessBroadcast(Context context) {
		MyLog.e(TAG, "sendLoginSuccessBroadcast");
		Intent intent = new Intent(loginSuccess);
		intent.setPackage(context.getPackageName());
		
		context.sendBroadcast(intent);
	}	

	// 注销登录
	public static void sendLoginOutBroadcast(Context context) {
		MyLog.e(TAG, "sendLoginOutBroadcast");
		Intent intent = new Intent(loginOut);
		intent.setPackage(context.getPackageName());

		context.sendBroadcast(intent);
	}	

	// 验证通过
	public static void sendPassVerifySuccessBroadcast(Context context) {
		MyLog.e(TAG, "sendPassVerifySuccessBroadcast");
		// Success and close of verification are separate actions, so a receiver that needs both
		// must add both constants to its filter.
		Intent intent = new Intent(passVerifySuccess);
		intent.setPackage(context.getPackageName());

		context.sendBroadcast(intent);
	}		
	
	// 关闭验证界面
	public static void sendPassVerifyCloseBroadcast(Context context) {
		MyLog.e(TAG, "sendPassVerifyCloseBroadcast");
		Intent intent = new Intent(passVerifyClose);
		intent.setPackage(context.getPackageName());

		context.sendBroadcast(intent);
	}	
	
	// 广播"我的"银行卡有变化
	public static void sendMeBankBindChangeBroadcast(Context context) {
		MyLog.e(TAG, "sendMeBankBindChangeBroadcast");
		Intent intent = new Intent(meBankBindChange);
		intent.setPackage(context.getPackageName());

		context.sendBroadcast(intent);
	}
	
	// 广播投标:自动投标有变动
	public static void sendBiddingAutoChangeBroadcast(Context context) {
		MyLog.e(TAG, "sendBiddingAutoChangeBroadcast");
		Intent intent = new Intent(biddingAutoChange);
		intent.setPackage(context.getPackageName());

		context.sendBroadcast(intent);
	}

	// 广播充值有变动
	public static void sendRechargeChangeBroadcast(Context context) {
		MyLog.e(TAG, "sendRechargeChangeBroadcast");
		Intent intent = new Intent(rechargeChange);
		intent.setPackage(context.getPackageName());

		context.sendBroadcast(intent);
	}

	// 广播提现有变动
	public static void sendWithdrawalsBroadcast(Context context) {
		MyLog.e(TAG, "sendWithdrawalsBroadcast");
		// Broadcasts withdrawalsChange; the method name leaves out the word Change, but the action
		// is that same constant.
		Intent intent = new Intent(withdrawalsChange);
		intent.setPackage(context.getPackageName());

		context.sendBroadcast(intent);
	}

	// 广播转让
	public static void sendTransferBroadcast(Context context) {
		MyLog.e(TAG, "sendTransferBroadcast");
		Intent intent = new Intent(transfer);
		intent.setPackage(context.getPackageName());

		context.sendBroadcast(intent);
	}

	// 广播借款
	public static void sendBorrowBroadcast(Context context) {
		MyLog.e(TAG, "sendBorrowBroadcast");
		Intent intent = new Intent(borrow);
		intent.setPackage(context.getPackageName());

		context.sendBroadcast(intent);
	}

	// 广播支付
	public static void sendPayBroadcast(Context context) {
		MyLog.e(TAG, "sendPayBroadcast");
		Intent intent = new Intent(pay);
		intent.setPackage(context.getPackageName());

		context.sendBroadcast(intent);
	}

	// 广播还款
	public static void sendRepaymentBroadcast(Context context) {
		MyLog.e(TAG, "sendRepaymentBroadcast");
		Intent intent = new Intent(repayment);
		intent.setPackage(context.getPackageName());

		context.sendBroadcast(intent);
	}

	// 广播活动
	public static void sendActivityBroadcast(Context context) {
		MyLog.e(TAG, "sendActivityBroadcast");
		// The activity constant is an event name built like the others; it is not an Android
		// Activity action.
		Intent intent = new Intent(activity);
		intent.setPackage(context.getPackageName());

		context.sendBroadcast(intent);
	}

	// 广播探测线路结果：成功OR失败
	public static void sendJudgeLinesBroadcast(Context context, String judge) {
		MyLog.e(TAG, "sendJudgeLinesBroadcast");
		Intent intent = new Intent(judgeLines);
		intent.setPackage(context.getPackageName());
		// The outcome is stored as a String under the key "isSuccess" and passed through
		// unchanged, so receivers must read it with getStringExtra and compare the text. A null
		// judge is stored as a null extra.
		intent.putExtra("isSuccess", judge);
		context.sendBroadcast(intent);
	}
	
	// 广播打开摄像头失败
	public static void sendOpenCameraFailBroadcast(Context context) {
		MyLog.e(TAG, "sendOpenCameraFailBroadcast");
		// Like the other senders, this can be called from any thread that has a Context, because
		// sending a broadcast does not need the main thread.
		Intent intent = new Intent(openCameraFail);
		intent.setPackage(context.getPackageName());

		context.sendBroadcast(intent);
	}

}
