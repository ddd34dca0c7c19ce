/*
 * Sends every server call as a form-encoded POST through Volley and hands back the parsed JSON
 * object. Each public method names an endpoint path and lists its fields as alternating key and
 * value strings. post adds the user ID, signs the whole set, appends the path to the server
 * address and queues a FormRequest. Success reaches the caller's Response.Listener, while network
 * failures and bodies that are not JSON reach the ErrorListener. No method waits for the reply.
 */
package com.mitatix.utils.net;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dd.finance.MyApplication;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.MySharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 所有接口请求：参数加上用户信息和md5签名，以表单POST到服务器，返回的JSON交给监听
 */
public class RequestNet {
	private static final String TAG = RequestNet.class.getSimpleName();
	/** 服务器地址的设置项，未设置时使用默认地址 */
	public static final String SERVER_PROPERTY = "lender.server";
	public static final String DEFAULT_SERVER = "https://apps.lender.example/api/";

	MySharedPreferences prefs;

	public RequestNet(Context context) {
		// Source of the user ID that every request carries.
		prefs = new MySharedPreferences(context);
	}

	/**
	 * 服务器地址
	 */
	public static String getServer() {
		// Paths are appended with no separator, so a value set here needs its own trailing slash,
		// as the default has.
		return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
	}

	/**
	 * 每个请求都带的参数
	 */
	public Map<String, String> getDefaultBodyParam() {
		// A new map on each call, so post can add fields and the signature without touching any
		// other request.
		Map<String, String> params = new HashMap<String, String>();
		params.put("userID", prefs.getUserID());
		return params;
	}

	private void post(String path, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String... keyValues) {
		final Map<String, String> params = getDefaultBodyParam();
		// keyValues alternate key and value, so their count must be even; an odd count reads past
		// the end and throws before anything is queued. A null value is sent as an empty string. A
		// key repeated later, including userID, overwrites the earlier value.
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put(keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
		}
		// The argument is evaluated before sign is added, so the signature covers every other
		// field but not itself. Any change to params after this line would leave the signature
		// stale.
		params.put("sign", RequestParamSign.createMD5Sign(params));
		// For example, the path "login" produces the server address followed directly by "login".
		String url = getServer() + path;
		MyLog.e(TAG, "post " + url + " " + params);
		// Queued with TAG as its request tag; the call returns at once.
		MyApplication.getInstance().addToRequestQueue(new FormRequest(url, params, listener, errorListener), TAG);
	}

	/**
	 * Volley request that sends params as the form body and turns the response body into a
	 * JSONObject.
	 */
	private static class FormRequest extends Request<JSONObject> {
		private final Map<String, String> params;
		private final Response.Listener<JSONObject> listener;

		FormRequest(String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			super(Method.POST, url, errorListener);
			// Caching is off, so Volley never answers a call from an earlier stored response.
			setShouldCache(false);
			this.params = params;
			this.listener = listener;
		}

		@Override
		protected Map<String, String> getParams() throws AuthFailureError {
			// Volley form-encodes this map as the POST body. The map is the same object that post
			// filled, not a copy.
			return params;
		}

		@Override
		protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
			try {
				// Decodes with the charset named in the response headers, falling back to UTF-8
				// when none is given.
				String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
				return Response.success(new JSONObject(body), HttpHeaderParser.parseCacheHeaders(response));
			} catch (Exception e) {
				// Any failure here, such as a body that is not a JSON object, becomes a
				// ParseError. That error goes to the error listener, never to the response
				// listener.
				return Response.error(new ParseError(e));
			}
		}

		@Override
		protected void deliverResponse(JSONObject response) {
			listener.onResponse(response);
		}
	}

	// 版本、登录、注册
	public void init(Response.Listener<JSONObject> l, Response.ErrorListener e) {
		// Carries no fields of its own; only userID and sign are sent.
		post("init", l, e);
	}

	public void login(String username, String password, String mac, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		// All three arguments travel as plain form fields, and a null one is sent as an empty
		// string.
		post("login", l, e, "username", username, "password", password, "mac", mac);
	}

	public void reg(String mobile, String password, String randcode, String recommend_mobile, String mac, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		post("reg", l, e, "mobile", mobile, "password", password, "randcode", randcode, "recommend_mobile", recommend_mobile, "mac", mac);
	}

	/**
	 * 获取短信验证码，type 为 Constants.verifyCodeEnum 中的用途
	 */
	public void verify(String mobile, String type, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		post("verify", l, e, "mobile", mobile, "type", type);
	}

	// 密码
	public void resetLoginPassword(String mobile, String password, String randcode, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		post("resetLoginPassword", l, e, "mobile", mobile, "password", password, "randcode", randcode);
	}

	public void ResetBuyPassword(String mobile, String buy_password, String randcode, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		// Unlike BuyPasswordBind, this call also sends the mobile number and the SMS code.
		post("ResetBuyPassword", l, e, "mobile", mobile, "buy_password", buy_password, "randcode", randcode);
	}

	public void BuyPasswordBind(String buy_password, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		post("BuyPasswordBind", l, e, "buy_password", buy_password);
	}

	public void ChangePassword(String oldpassword, String newpassword, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		post("ChangePassword", l, e, "oldpassword", oldpassword, "newpassword", newpassword);
	}

	// 我的
	public void me(Response.Listener<JSONObject> l, Response.ErrorListener e) {
		post("me", l, e);
	}

	public void InviteSms(Response.Listener<JSONObject> l, Response.ErrorListener e) {
		post("InviteSms", l, e);
	}

	public void ActivationStepView(Response.Listener<JSONObject> l, Response.ErrorListener e) {
		post("ActivationStepView", l, e);
	}

	public void BankCode(Response.Listener<JSONObject> l, Response.ErrorListener e) {
		post("BankCode", l, e);
	}

	public void BankInfoSet(String bankCode, String cardNo, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		// Two fields plus userID and sign, such as a bank code together with a card number.
		post("BankInfoSet", l, e, "bankCode", bankCode, "cardNo", cardNo);
	}

	public void meBankCard(Response.Listener<JSONObject> l, Response.ErrorListener e) {
		post("meBankCard", l, e);
	}

	public void BankInfoDel(String bankCardId, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		post("BankInfoDel", l, e, "bankCardId", bankCardId);
	}

	public void meBalance(Response.Listener<JSONObject> l, Response.ErrorListener e) {
		post("meBalance", l, e);
	}

	public void Discount(Response.Listener<JSONObject> l, Response.ErrorListener e) {
		post("Discount", l, e);
	}

	public void questionPage(Response.Listener<JSONObject> l, Response.ErrorListener e) {
		post("questionPage", l, e);
	}

	public void FindPage(Response.Listener<JSONObject> l, Response.ErrorListener e) {
		post("FindPage", l, e);
	}

	// 额度、充值、提现
	public void UpLimit(Response.Listener<JSONObject> l, Response.ErrorListener e) {
		post("UpLimit", l, e);
	}

	public void ReCharge(String amount, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		post("ReCharge", l, e, "amount", amount);
	}

	public void WithdrawalsInit(Response.Listener<JSONObject> l, Response.ErrorListener e) {
		post("WithdrawalsInit", l, e);
	}

	public void Withdrawals(String bankCardId, String amount, String mobile, String randcode, String buy_password, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		// Five fields go into one HashMap, so the order listed here does not decide their order in
		// the body.
		post("Withdrawals", l, e, "bankCardId", bankCardId, "amount", amount, "mobile", mobile, "randcode", randcode, "buy_password", buy_password);
	}

	// 激活
	public void CmUniversityInfonfo(String name, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		post("CmUniversityInfonfo", l, e, "name", name);
	}

	public void EduInfo(String school, String degree, String startTime, String endTime, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		post("EduInfo", l, e, "school", school, "degree", degree, "startTime", startTime, "endTime", endTime);
	}

	// 借款
	public void BorrowHome(Response.Listener<JSONObject> l, Response.ErrorListener e) {
		post("BorrowHome", l, e);
	}

	public void QueryBorrow(String source, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		post("QueryBorrow", l, e, "source", source);
	}

	public void BorrowApply1(String balanceType, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		post("BorrowApply1", l, e, "balanceType", balanceType);
	}

	public void Trial(String amount, String terms, String balanceType, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		post("Trial", l, e, "amount", amount, "terms", terms, "balanceType", balanceType);
	}

	public void BorrowApply2(String balanceType, String bankcard_id, String loanMoney, String terms, String buy_password, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		post("BorrowApply2", l, e, "balanceType", balanceType, "bankcard_id", bankcard_id, "loanMoney", loanMoney, "terms", terms, "buy_password", buy_password);
	}

	public void BorrowApply3(String balanceType, String bankcard_id, String loanMoney, String tenor, String buy_password, String pdUUID, String mac, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		post("BorrowApply3", l, e, "balanceType", balanceType, "bankcard_id", bankcard_id, "loanMoney", loanMoney, "tenor", tenor, "buy_password", buy_password, "pdUUID", pdUUID, "mac", mac);
	}

	public void BorrowDetails(int page, int limit, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		// Page numbers are sent as decimal text: page 2 with limit 20 become "2" and "20".
		post("BorrowDetails", l, e, "page", String.valueOf(page), "limit", String.valueOf(limit));
	}

	public void OneRepayment(Response.Listener<JSONObject> l, Response.ErrorListener e) {
		post("OneRepayment", l, e);
	}

	public void BillHistory(String month_date, String status, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		post("BillHistory", l, e, "month_date", month_date, "status", status);
	}

	public void Bill(String transactionCode, int page, int limit, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		// Same paging fields as BorrowDetails, plus the transaction code.
		post("Bill", l, e, "transactionCode", transactionCode, "page", String.valueOf(page), "limit", String.valueOf(limit));
	}

	// 还款
	public void RepaymentStep1(String contractId, String planId, String billMonth, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		post("RepaymentStep1", l, e, "contractId", contractId, "planId", planId, "billMonth", billMonth);
	}

	public void RepaymentStep2(String contractId, String planId, String billMonth, String bankCardID, String mobile, String amountBalance, String useMxb, String useDjb, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		// Eight caller fields, and the two lines form one call. Every argument may be null and is
		// then sent as an empty string.
		post("RepaymentStep2", l, e, "contractId", contractId, "planId", planId, "billMonth", billMonth, "bankCardID", bankCardID, "mobile", mobile,
				"amountBalance", amountBalance, "useMxb", useMxb, "useDjb", useDjb);
	}

	public void VerifyRepay(String bankCardID, String mobile, String repaymentAmount, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		post("VerifyRepay", l, e, "bankCardID", bankCardID, "mobile", mobile, "repaymentAmount", repaymentAmount);
	}

	public void LycheeRepayment3(String RepaymentType, String contractId, String planId, String billMonth, String bankCardID, String mobile, String amountBalance,
			String useMxb, String useDjb, String randcode, String orderNo, String buy_password, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		// Twelve caller fields follow the same pattern. As with every call, the signature covers
		// all of them plus userID.
		post("LycheeRepayment3", l, e, "RepaymentType", RepaymentType, "contractId", contractId, "planId", planId, "billMonth", billMonth, "bankCardID", bankCardID,
				"mobile", mobile, "amountBalance", amountBalance, "useMxb", useMxb, "useDjb", useDjb, "randcode", randcode, "orderNo", orderNo, "buy_password", buy_password);
	}

	// 额度认证
	public void BindAlipay(String alipayUUID, String account, String password, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		// The account, password and UUID are sent as ordinary form fields beside userID and sign.
		post("BindAlipay", l, e, "alipayUUID", alipayUUID, "account", account, "password", password);
	}

	public void BindQQ(String qqUUID, String account, String password, Response.Listener<JSONObject> l, Response.ErrorListener e) {
		// Same three-field shape as BindAlipay, under different key names.
		post("BindQQ", l, e, "qqUUID", qqUUID, "account", account, "password", password);
	}
}
