/*
 * Checks a server for a newer app version and, when one is found, offers to download and install
 * its package. startUpdateVersion records the installed version name and the foreground flag, then
 * init shows a loading dialog and sends the request through RequestNet. sListener parses the reply
 * into the static Version and posts READVERSION_SUCCESS, so checkUpdateVersion runs on the
 * handler's thread. From the notice dialog, showDownloadDialog starts downloadApk on a pool
 * thread, which reports byte counts and the outcome back through the handler; that leads to
 * installUpdate. The version names and the parsed Version are static, so every instance shares
 * them and the latest reply overwrites them.
 */
package com.mitatix.utils.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.VolleyErrorHelper;
import com.dd.finance.MainActivity;
import com.dd.finance.MyApplication;
import com.dd.finance.R;
import com.mitatix.utils.database.bean.Version;
import com.mitatix.utils.diy.LoadingDialog;
import com.mitatix.utils.diy.MyAlertDialog;
import com.mitatix.utils.diy.MyToastHelper;
import com.mitatix.utils.tools.DeviceUtils;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class VersionBean {
	private static final String TAG = VersionBean.class.getSimpleName();
	public static final String TABLE_TB_VERSION = "tb_version";
	
	/**
	 * Written by the response listener and startUpdateVersion, read by checkUpdateVersion and
	 * installUpdate.
	 */
	private static String serviceVersionName;
	private static String localVersionName;
	private static Version vBean;
	
	private Context context;
	private MyAlertDialog downloadDialog;
	private ProgressBar pBar;
	/**
	 * The download loop stops reading as soon as this is true, and the handler is still told the
	 * download succeeded.
	 */
	private boolean interceptFlag;
	RequestNet net;
	/**
	 * Set per check; when false, toasts and the "already latest" tip stay hidden, so background
	 * checks only speak up when an update exists.
	 */
	private boolean isForground;
	
	/**
	 * Message codes for the handler; any other what value is read as the cumulative downloaded
	 * byte count.
	 */
	private final int READVERSION_SUCCESS = 1;
	private final int DOWNLOAD_FAIL = 2;
	private final int DOWNLOAD_SUCCESS = 3;
	
	/**
	 * Built with no looper argument, so it runs on the thread that created this object; network
	 * and download threads hand their UI work to it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(READVERSION_SUCCESS == msg.what){
				//获得服务器版本名称后对比版本
				checkUpdateVersion();
			}else if(DOWNLOAD_FAIL == msg.what){
				downloadDialog.dismiss();
				showToast("下载软件包异常");
			}else if(DOWNLOAD_SUCCESS == msg.what){
				downloadDialog.dismiss();
				installUpdate();
			}else{
				//其余消息为已下载的字节数
				pBar.setProgress(msg.what);
			}
		}
	};
	
	public VersionBean(Context context){
		this.context = context;
		net = new RequestNet(context);
	}
	
	/**
	 * 开始检查版本更新
	 */
	public void startUpdateVersion(boolean isForground){
		//1、获得本地的版本名称
		localVersionName = DeviceUtils.getVersionName(context);
		// Must be set before init, because the response listeners call showToast, which reads it.
		this.isForground = isForground;
		//2、弹出一个不能被取消的dialog，并请求服务器的版本信息
		init();
	}
	
	/**
	 * A reply missing "result" counts as an error. A negative result shows the server message, or
	 * a generic one when it is empty. When "version_update" is present, each missing field becomes
	 * an empty string. The version compare is posted only when a version string arrived.
	 */
	Response.Listener<JSONObject> sListener = new Response.Listener<JSONObject>(){
		@Override
		public void onResponse(JSONObject jsobj) {
			closeLoadingDialog();
			try {
				if(jsobj == null){
					showToast("服务器未返回数据.");
					return;
				}
				int result = Tools.convertStringToInt(jsobj.isNull("result")?"-1":jsobj.getString("result"));
				String message = jsobj.isNull("message") ? "" : jsobj.getString("message");
				
				if(result < 0){
					showToast(message.equals("")?"系统错误":message);
					return;
				}
				if(!TextUtils.isEmpty(message)){
					
				}
				// org.json's getString returns the JSON text of a nested object, so version_update
				// works whether the server sends it as an object or as a quoted string.
				String version_update = jsobj.isNull("version_update") ? "" : jsobj.getString("version_update");
				if(!TextUtils.isEmpty(version_update)){
					JSONObject vo = new JSONObject(version_update);
					
					vBean = new Version();
					vBean.setId(vo.isNull("id")?"":vo.getString("id"));
					vBean.setTitle(vo.isNull("title")?"":vo.getString("title"));
					vBean.setContent(vo.isNull("content")?"":vo.getString("content"));
					vBean.setUrl(vo.isNull("url")?"":vo.getString("url"));
					vBean.setType(vo.isNull("type")?"":vo.getString("type"));
					vBean.setVersion(vo.isNull("version")?"":vo.getString("version"));
					vBean.setC(vo.isNull("c")?"":vo.getString("c"));
					vBean.setCh(vo.isNull("ch")?"":vo.getString("ch"));
					
					// With an empty version no message is posted and no dialog follows, and the
					// loading dialog is already closed.
					if(!TextUtils.isEmpty(vBean.getVersion())){
						serviceVersionName = vBean.getVersion();
						handler.sendEmptyMessage(READVERSION_SUCCESS);
					}
				}else{
					showToast("解析服务器版本号失败");
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast("解析服务器版本号失败");
			}
		}
	};
	
	Response.ErrorListener eListener = new Response.ErrorListener(){
		@Override
		public void onErrorResponse(VolleyError error) {
			closeLoadingDialog();
			// The error text is looked up in HttpState's map to get the message shown to the user.
			String state = VolleyErrorHelper.getMessage(error);
			String errorMsg = HttpState.getHttpStateMap().get(state);
			MyLog.e(TAG, "state:"+state+"===errorMsg:"+errorMsg);
			showToast(errorMsg);
		}
	};
	
	//发起版本信息请求
	private void init(){
		// Shown before the request so it is visible while the reply is pending; both listeners
		// close it first.
		showLoadingDialog();
		
		net.init(sListener, eListener);
	}
	
	/**
	 * 获得服务器的版本号，对比本地的版本号，生成升级界面的方法
	 *对比前先比较版本号，只有版本大于本地版本才升级
	 *判断2个大小，按点分段逐段转成int类型对比，缺的段按0算（1.1大于1.0.0）
	 */
	private void checkUpdateVersion(){
		// Segments are compared in order and the loop stops at the first difference. Service "1.1"
		// against local "1.0.0" gives 1-1=0, then 1-0=1, so it updates. "1.0" against "1.0.0" pads
		// the missing segment with 0 and ends at 0, so it does not update.
		String[] serviceParts = serviceVersionName.split("\\.");
		String[] localParts = localVersionName.split("\\.");
		int compare = 0;
		for(int i = 0; compare == 0 && i < Math.max(serviceParts.length, localParts.length); i++){
			compare = Tools.convertStringToInt(i < serviceParts.length ? serviceParts[i] : "0")
					- Tools.convertStringToInt(i < localParts.length ? localParts[i] : "0");
		}
		MyLog.e(TAG, "serviceVersionName="+serviceVersionName);
		MyLog.e(TAG, "localVersionName="+localVersionName);
		if(compare > 0){
			//显示升级界面
			String apkUrl = vBean.getUrl();
			String updateMessage = vBean.getContent();
			boolean isMandatory = false;
			// getType never returns null here, because a missing type was stored as an empty
			// string; "1" marks a mandatory update.
			if(vBean.getType().equals("1")){
				//强制升级
				isMandatory = true;
			}
			//显示升级的对话框
			showNoticeDialog(isMandatory, updateMessage, apkUrl);
		}else{
			//防止在程序启动的时候，都会有版本验证，只有在界面上才进行提示
			if(isForground){
				//自动异步检测 或者 界面手动点击 进入提示
				showTipsDialog();
			}
		}
	}
	
	private void showNoticeDialog(final boolean isMandatory,String updateMessage,final String apkUrl){
		MyLog.e(TAG, "isMandatory="+isMandatory);
		MyLog.e(TAG, "updateMessage="+updateMessage);
		MyLog.e(TAG, "apkUrl="+apkUrl);
		MyAlertDialog.Builder builder = new MyAlertDialog.Builder(context);
		builder.setTitle("软件版本更新");
		builder.setMessage(updateMessage);
		builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				//显示下载APK的进度对话框
				showDownloadDialog(apkUrl);
			}
		});
		
		// For a mandatory update the negative button exits, but only when the context is
		// MainActivity; otherwise it just closes the dialog.
		builder.setNegativeButton(isMandatory?"退出":"以后再说", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(isMandatory){
					if(context instanceof MainActivity)
					{
						MyApplication.myApp.exitActManager();
						((MainActivity)context).finish();
					}
				}
			}
		});
		
		MyAlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * 显示APK的下载进度对话框
	 */
	private void showDownloadDialog(String apkUrl){
		MyAlertDialog.Builder downloadBuilder = new MyAlertDialog.Builder(context);
		downloadBuilder.setTitle("软件版本更新");
		// pBar is captured here so the handler and the download thread can update the view shown
		// in this dialog.
		View v = LayoutInflater.from(context).inflate(R.layout.yck_progress, null);
		v.setLayoutParams (new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		pBar = (ProgressBar) v.findViewById(R.id.progress);
		
		downloadBuilder.setContentView(v);
		downloadDialog = downloadBuilder.create();
		downloadDialog.show();
		// Started only after the dialog and pBar exist, because handler messages from the download
		// dismiss downloadDialog and set pBar progress.
		downloadApk(apkUrl);
	}
	
	/**
	 * 版本升级提示框
	 */
	private void showTipsDialog(){
		MyAlertDialog.Builder alertBuilder = new MyAlertDialog.Builder(context);
		alertBuilder.setTitle("温馨提示");
		alertBuilder.setMessage("当前为最新版本");
		alertBuilder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		MyAlertDialog dialog = alertBuilder.create();
		dialog.show();
	}
	
	/**
	 * 下载APK
	 */
	private void downloadApk(final String apkUrl){
		// installUpdate rebuilds this same directory and file name, so the two must stay in sync.
		final String APP_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"dFinance"+File.separator;
		
		ThreadUtil.getExecutorService ().execute (new Runnable(){
			@Override
			public void run() {
				InputStream is = null;
				FileOutputStream apkOut = null;
				try {
					URL url = new URL(apkUrl);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					// HttpURLConnection returns -1 when the server sends no length.
					int length = conn.getContentLength();
					pBar.setMax(length);
					is = conn.getInputStream();
					File file = new File(APP_ROOT);
					if(!file.exists()){
						// mkdir creates only the last directory level.
						file.mkdir();	//创建文件夹
					}
					File apkFile = new File(APP_ROOT + "dFinance.apk");
					apkOut = new FileOutputStream(apkFile);
					byte[] buf = new byte[1024];
					int num = -1;
					int sum = 0;
					// Each read returns up to 1024 bytes, and the running total is sent as the
					// message code. After three full reads, for example, the handler receives
					// 3072.
					while(!interceptFlag){	//apk未下载完成
						if(-1 == (num = is.read(buf))){
							break;
						}else{
							apkOut.write(buf,0,num);
							sum += num;
							handler.sendEmptyMessage(sum);
						}
					}
					// Reached on end of stream or when interceptFlag stops the loop.
					handler.sendEmptyMessage(DOWNLOAD_SUCCESS);
				} catch (Exception e) {
					// Any failure, from a malformed URL to a broken stream, ends here, and the
					// streams are closed below.
					handler.sendEmptyMessage(DOWNLOAD_FAIL);
					e.printStackTrace();
				} finally{
					if(is != null){
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if(apkOut != null){
						try {
							apkOut.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}
	
	/**
	 * 安装应用更新
	 */
	private void installUpdate(){
		final String APP_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"dFinance"+File.separator;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets the installer start even when the context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(APP_ROOT + "dFinance.apk")), "application/vnd.android.package-archive");
		context.startActivity(intent);
		
		boolean isMandatory = false;
		if(vBean.getType().equals("1")){
			//强制升级
			isMandatory = true;
		}
		
		// A mandatory update closes the app after launching the installer, so the old version is
		// not left running.
		if(isMandatory){
			if(context instanceof MainActivity)
			{
				MyApplication.myApp.exitActManager();
				((MainActivity)context).finish();
			}
		}
	}
	
	private void showToast(String str){
		if(isForground){
			MyToastHelper.makeText(context, str, 4000).setAnimation(R.style.toast_anim).show();
		}
	}
	
	/**
	 * Created on first use and reused for later checks by this instance.
	 */
	LoadingDialog loadDialog = null;
	public void showLoadingDialog() {
		if (null == loadDialog) {
			loadDialog = new LoadingDialog(context);
			loadDialog.setCancelable(false);
			loadDialog.setInverseBackgroundForced(false);
			loadDialog.setCanceledOnTouchOutside(false);
			// Cancelling drops the Volley requests tagged with TAG through the application object.
			loadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					MyApplication.getInstance().cancelPendingRequests(TAG);
				}
			});
		}
		loadDialog.show();
	}
	
	/**
	 * Does nothing if the dialog was never created.
	 */
	public void closeLoadingDialog() {
		if(null != loadDialog) {
			loadDialog.dismiss();
		}
	}
}
