// 应用后端的替身：额度激活（身份证、人脸、学历、学生证）、高校联想、额度页与支付宝/QQ 认证
package backend;

import java.time.Year;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ActivationCalls {
	/** 授信额度（分）：一般客户 3000、学生客户 2000，本科 +1000、硕士 +2000，每项支付宝/QQ 认证 +1000 */
	static final long BASE_GENERAL = 300000, BASE_STUDENT = 200000, BACHELOR = 100000, MASTER = 200000, BIND_STEP = 100000;

	static void register(Map<String, Call> m) {
		m.put("ActivationStepView", r -> Req.ok().put("state", String.valueOf(r.user().step)));
		m.put("upload/activateIdCard", ActivationCalls::idCard);
		m.put("upload/activateFace", ActivationCalls::face);
		m.put("EduInfo", ActivationCalls::eduInfo);
		m.put("upload/activateStudentCard", ActivationCalls::studentCard);
		m.put("CmUniversityInfonfo", ActivationCalls::university);
		m.put("UpLimit", ActivationCalls::upLimit);
		m.put("BindAlipay", r -> bind(r, false));
		m.put("BindQQ", r -> bind(r, true));
	}

	private static Account atStep(Req r, int step) {
		Account a = r.user();
		if (a.step != step)
			throw new Refuse(a.step == Account.ACTIVE ? "您的额度已激活" : "请按顺序完成激活步骤");
		return a;
	}

	/** 保存上传的照片，没有一张非空时拒绝 */
	private static void keepPhotos(Req r) {
		if (r.files.values().stream().allMatch(f -> f.length == 0))
			throw new Refuse("请上传照片");
		for (byte[] f : r.files.values())
			r.store.keepFile(f);
	}

	static JSONObject idCard(Req r) throws Exception {
		Account a = atStep(r, 0);
		String name = r.get("custName"), idNo = r.get("custIdNbr").toUpperCase(), type = r.get("customerType");
		if (name.isEmpty() || name.matches(".*\\d.*"))
			throw new Refuse("请输入正确的姓名");
		if (!idNo.matches("^\\d{17}[\\dX]$"))
			throw new Refuse("身份证号码格式错误");
		if (!type.equals("1001") && !type.equals("1002"))
			throw new Refuse("请选择客户类型");
		byte[] img = r.files.get("ID_A");
		if (img == null || img.length == 0)
			throw new Refuse("请上传身份证照片");
		r.store.keepFile(img);
		a.realName = name;
		a.idNumber = idNo;
		a.customerType = type;
		a.step = 1;
		return Req.ok();
	}

	static JSONObject face(Req r) throws Exception {
		Account a = atStep(r, 1);
		keepPhotos(r);
		a.step = 2;
		return Req.ok();
	}

	static JSONObject eduInfo(Req r) throws Exception {
		Account a = atStep(r, 2);
		String school = r.get("school"), degree = r.get("degree"), start = r.get("startTime"), end = r.get("endTime");
		if (!Universities.contains(school))
			throw new Refuse("请从提示列表中选择学校");
		if (!degree.matches("^[234]$"))
			throw new Refuse("请选择学历");
		if (!start.matches("^\\d{4}$") || !end.matches("^\\d{4}$"))
			throw new Refuse("请选择入学和毕业年份");
		int s = Integer.parseInt(start), e = Integer.parseInt(end);
		if (e <= s || e - s > 8 || s > Year.now().getValue())
			throw new Refuse("入学和毕业年份不合理");
		a.degree = degree;
		a.step = 3;
		return Req.ok();
	}

	static JSONObject studentCard(Req r) throws Exception {
		Account a = atStep(r, 3);
		keepPhotos(r);
		a.creditLine = (a.customerType.equals("1002") ? BASE_STUDENT : BASE_GENERAL)
				+ (a.degree.equals("3") ? BACHELOR : a.degree.equals("2") ? MASTER : 0);
		a.step = Account.ACTIVE;
		return Req.ok().put("CreditLineAuth", a.creditLineAuth()).put("creditLine", Store.money(a.creditLine));
	}

	/** 名称包含所输文字的高校，最多 10 所 */
	static JSONObject university(Req r) throws Exception {
		JSONArray list = new JSONArray();
		String name = r.get("name");
		for (String u : Universities.NAMES)
			if (!name.isEmpty() && u.contains(name) && list.length() < 10)
				list.put(new JSONObject().put("name", u));
		return Req.ok().put("university", list);
	}

	static JSONObject upLimit(Req r) throws Exception {
		Account a = r.user();
		int binds = (a.alipayAccount.isEmpty() ? 0 : 1) + (a.qqAccount.isEmpty() ? 0 : 1);
		return Req.ok().put("availBalance", Store.money(a.avail())).put("creditLine", Store.money(a.creditLine)).put("step", String.valueOf(a.step))
				.put("CreditRating", a.creditLine >= 600000 ? "A" : a.creditLine >= 400000 ? "B" : a.creditLine > 0 ? "C" : "")
				.put("rankingDesc", "已完成" + binds + "项认证，每项认证提升额度" + Store.money(BIND_STEP) + "元")
				.put("isBindAlipay", a.alipayAccount.isEmpty() ? "0" : "1").put("isBindQQ", a.qqAccount.isEmpty() ? "0" : "1")
				.put("alipayUUID", a.alipayUUID).put("qqUUID", a.qqUUID);
	}

	static JSONObject bind(Req r, boolean qq) throws Exception {
		Account a = r.user();
		if (a.step != Account.ACTIVE)
			throw new Refuse("请先激活额度");
		if (!r.get(qq ? "qqUUID" : "alipayUUID").equals(qq ? a.qqUUID : a.alipayUUID))
			throw new Refuse("认证信息已过期，请返回重试");
		if (!(qq ? a.qqAccount : a.alipayAccount).isEmpty())
			throw new Refuse("您已完成该认证");
		String account = r.get("account");
		AccountCheck.signIn(qq, account, r.params.getOrDefault("password", ""));
		if (qq)
			a.qqAccount = account;
		else
			a.alipayAccount = account;
		a.creditLine += BIND_STEP;
		return Req.ok().put("creditLine", Store.money(a.creditLine)).put("availBalance", Store.money(a.avail()));
	}
}
