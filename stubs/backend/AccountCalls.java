// 应用后端的替身：版本与发现页、注册登录、短信验证码、登录与交易密码、个人资料与头像上传
package backend;

import java.util.Map;

import org.json.JSONObject;

final class AccountCalls {
	/** 注册送的免息红包（分），记为 T8 优惠流水 */
	static final long REG_RED_PACKET = 2000;

	static void register(Map<String, Call> m) {
		m.put("init", AccountCalls::init);
		m.put("login", AccountCalls::login);
		m.put("reg", AccountCalls::reg);
		m.put("verify", AccountCalls::verify);
		m.put("resetLoginPassword", AccountCalls::resetLoginPassword);
		m.put("ResetBuyPassword", AccountCalls::resetBuyPassword);
		m.put("BuyPasswordBind", AccountCalls::buyPasswordBind);
		m.put("ChangePassword", AccountCalls::changePassword);
		m.put("me", AccountCalls::me);
		m.put("InviteSms", AccountCalls::inviteSms);
		m.put("upload/headimage", AccountCalls::headimage);
		m.put("questionPage", r -> Req.ok().put("questionPage", r.base + "page/help"));
		m.put("FindPage", r -> Req.ok().put("workPhone", Store.WORK_PHONE).put("weixinNo", Store.WEIXIN).put("version", r.store.newestVersion));
	}

	static JSONObject init(Req r) throws Exception {
		String v = r.store.newestVersion;
		JSONObject vo = new JSONObject().put("id", v.replace(".", "")).put("title", "发现新版本 " + v)
				.put("content", "新版本 " + v + (r.store.versionType.equals("1") ? " 为必须更新的版本，请立即更新。" : " 已发布，欢迎更新。"))
				.put("url", r.base + "download/app.apk").put("type", r.store.versionType).put("version", v)
				.put("c", v.replace(".", "")).put("ch", "android");
		return Req.ok().put("version_update", vo);
	}

	static JSONObject login(Req r) throws Exception {
		Account a = r.store.byMobile.get(r.get("username"));
		if (a == null || !a.password.equals(r.params.getOrDefault("password", "")))
			throw new Refuse("账号或密码错误");
		String auth = a.idNumber.isEmpty() ? "B000" : "B001", bind = a.cards.isEmpty() ? "0" : "1";
		JSONObject user = new JSONObject().put("id", a.id).put("username", a.mobile).put("email", "").put("password", "")
				.put("createDate", a.createDate).put("nickname", a.nickName()).put("mobilePhoneNumber", a.mobile).put("status", "1")
				.put("headimage", a.headimage).put("AuthIdentity", auth).put("BindCard", bind).put("CreditLineAuth", a.creditLineAuth())
				.put("RefusalReason", "");
		return Req.ok().put("message", r.store.loginNotice).put("CreditLineAuth", a.creditLineAuth()).put("RefusalReason", "").put("AuthIdentity", auth).put("BindCard", bind)
				.put("User", user);
	}

	static JSONObject reg(Req r) throws Exception {
		String mobile = r.get("mobile"), pwd = r.params.getOrDefault("password", ""), rec = r.get("recommend_mobile");
		if (!Store.isMobile(mobile))
			throw new Refuse("请输入正确的手机号码");
		if (r.store.byMobile.containsKey(mobile))
			throw new Refuse("该手机号已注册");
		if (pwd.length() < 6)
			throw new Refuse("密码至少输入6位");
		if (!rec.isEmpty() && !r.store.byMobile.containsKey(rec))
			throw new Refuse("推荐人手机号未注册");
		r.store.useCode("REG:" + mobile, r.get("randcode"));
		Account a = new Account(r.store, mobile, pwd);
		r.store.accounts.put(a.id, a);
		r.store.byMobile.put(mobile, a);
		a.mxb += REG_RED_PACKET;
		a.addBill(r.store, "T8", REG_RED_PACKET, "注册赠送免息红包", "免息红包", null);
		return Req.ok();
	}

	/** REG 要求新手机号；ZHDLPS/ZHJYPS 要求已注册；WITHDRAWALS 要求是当前用户的手机号 */
	static JSONObject verify(Req r) throws Exception {
		String mobile = r.get("mobile"), type = r.get("type");
		if (!Store.isMobile(mobile))
			throw new Refuse("请输入正确的手机号码");
		switch (type) {
		case "REG":
			if (r.store.byMobile.containsKey(mobile))
				throw new Refuse("该手机号已注册");
			break;
		case "ZHDLPS":
		case "ZHJYPS":
			r.store.mobileAccount(mobile);
			break;
		case "WITHDRAWALS":
			if (!r.user().mobile.equals(mobile))
				throw new Refuse("请使用本账户绑定的手机号");
			break;
		default:
			throw new Refuse("不支持的验证码类型");
		}
		r.store.sendCode(type + ":" + mobile, mobile);
		return Req.ok();
	}

	static JSONObject resetLoginPassword(Req r) throws Exception {
		Account a = r.store.mobileAccount(r.get("mobile"));
		String pwd = r.params.getOrDefault("password", "");
		if (pwd.length() < 6)
			throw new Refuse("密码至少输入6位");
		r.store.useCode("ZHDLPS:" + a.mobile, r.get("randcode"));
		a.password = pwd;
		return Req.ok();
	}

	static JSONObject resetBuyPassword(Req r) throws Exception {
		Account a = r.user();
		if (!a.mobile.equals(r.get("mobile")))
			throw new Refuse("请使用本账户绑定的手机号");
		String pwd = r.params.getOrDefault("buy_password", "");
		if (pwd.length() < 6)
			throw new Refuse("交易密码至少输入6位");
		r.store.useCode("ZHJYPS:" + a.mobile, r.get("randcode"));
		a.payPassword = pwd;
		return Req.ok();
	}

	static JSONObject buyPasswordBind(Req r) throws Exception {
		Account a = r.user();
		String pwd = r.params.getOrDefault("buy_password", "");
		if (!a.payPassword.isEmpty())
			throw new Refuse("您已设置过交易密码，如需修改请重置交易密码");
		if (pwd.length() < 6)
			throw new Refuse("交易密码至少输入6位");
		if (pwd.equals(a.password))
			throw new Refuse("交易密码不能与登录密码相同");
		a.payPassword = pwd;
		return Req.ok();
	}

	static JSONObject changePassword(Req r) throws Exception {
		Account a = r.user();
		String pwd = r.params.getOrDefault("newpassword", "");
		if (!a.password.equals(r.params.getOrDefault("oldpassword", "")))
			throw new Refuse("原密码错误");
		if (pwd.length() < 6)
			throw new Refuse("新密码至少输入6位");
		a.password = pwd;
		return Req.ok();
	}

	static JSONObject me(Req r) throws Exception {
		Account a = r.user();
		return Req.ok().put("current_balance", Store.money(a.balance)).put("nickName", a.nickName()).put("realName", a.realName)
				.put("card_num", String.valueOf(a.cards.size())).put("mobile", a.mobile).put("maskmobile", a.maskMobile())
				.put("headimage", a.headimage).put("customerType", a.customerType).put("BindCard", a.cards.isEmpty() ? "0" : "1")
				.put("CreditLineAuth", a.creditLineAuth()).put("RefusalReason", "");
	}

	static JSONObject inviteSms(Req r) throws Exception {
		Account a = r.user();
		return Req.ok().put("msg", "我在用一款手机借款应用，注册送" + Store.money(REG_RED_PACKET) + "元免息红包。注册时推荐人填写我的手机号 " + a.mobile
				+ " 即可，注册须知：" + r.base + "page/registration");
	}

	static JSONObject headimage(Req r) throws Exception {
		Account a = r.user();
		byte[] img = r.files.get("ID_A");
		if (img == null || img.length == 0)
			throw new Refuse("请选择头像图片");
		a.headimage = r.base + "files/" + r.store.keepFile(img);
		return Req.ok().put("sourceUrl", a.headimage);
	}
}
