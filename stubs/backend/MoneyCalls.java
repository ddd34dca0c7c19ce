// 应用后端的替身：银行卡、余额与红包、充值（支付网关替身只回答未支付）、提现、交易流水
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class MoneyCalls {
	/** 每笔提现手续费（分） */
	static final long WITHDRAW_FEE = 200;
	/** 单笔充值范围（分） */
	static final long RECHARGE_MIN = 100, RECHARGE_MAX = 5000000;
	/** 支持的银行：编号、名称、图标颜色 */
	static final String[][] BANKS = { { "ICBC", "工商银行", "C7000B" }, { "ABC", "农业银行", "008C5E" }, { "BOC", "中国银行", "B81C22" },
			{ "CCB", "建设银行", "0066B3" }, { "BOCOM", "交通银行", "1D2088" }, { "CMB", "招商银行", "D7000F" }, { "PSBC", "邮储银行", "00793F" },
			{ "CIB", "兴业银行", "004186" }, { "CMBC", "民生银行", "00A0E9" }, { "SPDB", "浦发银行", "003A8C" } };

	static void register(Map<String, Call> m) {
		m.put("BankCode", MoneyCalls::bankCode);
		m.put("BankInfoSet", MoneyCalls::bankInfoSet);
		m.put("meBankCard", r -> Req.ok().put("BankCardInfoList", r.user().cardsJson()));
		m.put("BankInfoDel", MoneyCalls::bankInfoDel);
		m.put("meBalance", r -> {
			Account a = r.user();
			return Req.ok().put("currentBalance", Store.money(a.balance)).put("checkAmount", a.balance > 0 ? "1" : "0");
		});
		m.put("Discount", r -> Req.ok().put("djb", Store.money(r.user().djb)).put("mxb", Store.money(r.user().mxb)));
		m.put("ReCharge", MoneyCalls::reCharge);
		m.put("WithdrawalsInit", MoneyCalls::withdrawalsInit);
		m.put("Withdrawals", MoneyCalls::withdrawals);
		m.put("Bill", MoneyCalls::bill);
	}

	static String[] bank(String id) {
		for (String[] b : BANKS)
			if (b[0].equals(id))
				return b;
		return null;
	}

	static JSONObject bankCode(Req r) throws Exception {
		JSONArray list = new JSONArray();
		for (String[] b : BANKS)
			list.put(new JSONObject().put("id", b[0]).put("name", b[1]));
		return Req.ok().put("banklist", list);
	}

	static boolean luhn(String n) {
		int sum = 0;
		for (int i = 0; i < n.length(); i++) {
			int d = n.charAt(n.length() - 1 - i) - '0';
			if (i % 2 == 1)
				d = d * 2 > 9 ? d * 2 - 9 : d * 2;
			sum += d;
		}
		return sum % 10 == 0;
	}

	static JSONObject bankInfoSet(Req r) throws Exception {
		Account a = r.user();
		String[] bank = bank(r.get("bankCode"));
		String no = r.get("cardNo").replace(" ", "");
		if (bank == null)
			throw new Refuse("请选择开户行");
		if (!no.matches("^\\d{12,19}$") || !luhn(no))
			throw new Refuse("请输入正确的银行卡号");
		for (Account.Card c : a.cards)
			if (c.number.equals(no))
				throw new Refuse("该银行卡已绑定");
		Account.Card c = new Account.Card();
		c.id = r.store.nextId();
		c.bankName = bank[1];
		c.number = no;
		c.icon = r.base + "image/bank/" + bank[0] + ".png";
		a.cards.add(c);
		return Req.ok().put("bindCard", "1");
	}

	static JSONObject bankInfoDel(Req r) throws Exception {
		Account a = r.user();
		a.cards.remove(a.card(r.get("bankCardId")));
		return Req.ok();
	}

	/** 开一张充值单，付款页为 pay/<订单号> */
	static JSONObject reCharge(Req r) throws Exception {
		Account a = r.user();
		long cents = Store.cents(r.get("amount"), "充值金额");
		if (cents < RECHARGE_MIN || cents > RECHARGE_MAX)
			return Req.ok().put("checkAmount", "0")
					.put("message", "单笔充值金额须在" + Store.money(RECHARGE_MIN) + "至" + Store.money(RECHARGE_MAX) + "元之间");
		Store.Order o = new Store.Order(r.store.serial("R"), a.id, cents, "");
		r.store.orders.put(o.no, o);
		return Req.ok().put("checkAmount", "1").put("orderNo", o.no).put("toUrl", r.base + "pay/" + o.no);
	}

	/** 只由测试调用：充值单置为已支付，余额增加并记 T1 流水 */
	static boolean pay(Store s, String orderNo) {
		Store.Order o = s.orders.get(orderNo);
		if (o == null || o.paid || !o.cardId.isEmpty())
			return false;
		o.paid = true;
		Account a = s.accounts.get(o.accountId);
		a.balance += o.cents;
		a.addBill(s, "T1", o.cents, "账户充值", "充值订单 " + o.no, o.no);
		return true;
	}

	static long canWithdraw(Account a) {
		return Math.max(0, a.balance - WITHDRAW_FEE);
	}

	static JSONObject withdrawalsInit(Req r) throws Exception {
		Account a = r.user();
		return Req.ok().put("canBalance", Store.money(canWithdraw(a))).put("fee", Store.money(WITHDRAW_FEE))
				.put("desc", "每笔提现收取手续费" + Store.money(WITHDRAW_FEE) + "元，从余额中另行扣除；可提现金额为余额减去手续费。")
				.put("BankCardInfoList", a.cardsJson());
	}

	static JSONObject withdrawals(Req r) throws Exception {
		Account a = r.user();
		Account.Card c = a.card(r.get("bankCardId"));
		long cents = Store.cents(r.get("amount"), "提现金额");
		if (cents <= 0)
			throw new Refuse("请输入正确的提现金额");
		if (cents > canWithdraw(a))
			throw new Refuse("提现金额超过可提现金额" + Store.money(canWithdraw(a)) + "元");
		if (!a.mobile.equals(r.get("mobile")))
			throw new Refuse("请使用本账户绑定的手机号");
		a.checkPayPassword(r.params.getOrDefault("buy_password", ""));
		r.store.useCode("WITHDRAWALS:" + a.mobile, r.get("randcode"));
		a.balance -= cents + WITHDRAW_FEE;
		a.addBill(r.store, "T3", cents + WITHDRAW_FEE, "提现" + Store.money(cents) + "元，手续费" + Store.money(WITHDRAW_FEE) + "元",
				c.bankName + " " + c.masked(), null);
		return Req.ok();
	}

	/** 流水：按类型筛选（T0 为全部），新的在前，分页 */
	static JSONObject bill(Req r) throws Exception {
		Account a = r.user();
		String code = r.get("transactionCode");
		if (!code.matches("^T[0-8]$"))
			throw new Refuse("交易类型错误");
		List<Account.Bill> list = new ArrayList<>();
		for (int i = a.bills.size() - 1; i >= 0; i--)
			if (code.equals("T0") || a.bills.get(i).code.equals(code))
				list.add(a.bills.get(i));
		JSONArray items = new JSONArray();
		int[] range = r.page(list.size());
		for (int i = range[0]; i < range[1]; i++) {
			Account.Bill b = list.get(i);
			items.put(new JSONObject().put("id", b.id).put("referenceNumber", b.reference).put("customerId", a.id)
					.put("transactionAmount", Store.money(b.amount)).put("transactionDate", b.time).put("transactionDescription", b.description)
					.put("status", b.code).put("targetAccount", b.target));
		}
		return Req.ok().put("items", items).put("total", String.valueOf(list.size()));
	}
}
