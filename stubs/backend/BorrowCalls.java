// 应用后端的替身：借款首页、试算与借款申请、借款明细、本月账单、还款（余额、免息红包、银行卡+短信）
package backend;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class BorrowCalls {
	/** 按借款本金每月收取：利息 1.00%、服务费 0.50%（万分比） */
	static final int INTEREST_BP = 100, FEE_BP = 50;
	static final long MIN_LOAN = 10000;
	static final int MIN_PERIOD = 1, MAX_PERIOD = 12, BANNERS = 3;

	static void register(Map<String, Call> m) {
		m.put("BorrowHome", BorrowCalls::home);
		m.put("QueryBorrow", BorrowCalls::queryBorrow);
		m.put("BorrowApply1", BorrowCalls::apply1);
		m.put("Trial", r -> trial(Req.ok(), loan(active(r), r.get("balanceType"), r.get("amount"), r.get("terms"))));
		m.put("BorrowApply2", BorrowCalls::apply2);
		m.put("BorrowApply3", BorrowCalls::apply3);
		m.put("BorrowDetails", BorrowCalls::details);
		m.put("OneRepayment", BorrowCalls::oneRepayment);
		m.put("BillHistory", BorrowCalls::billHistory);
		m.put("RepaymentStep1", BorrowCalls::repay1);
		m.put("RepaymentStep2", BorrowCalls::repay2);
		m.put("VerifyRepay", BorrowCalls::verifyRepay);
		m.put("LycheeRepayment3", BorrowCalls::repay3);
	}

	static JSONObject home(Req r) throws Exception {
		Account a = r.user();
		JSONArray banners = new JSONArray();
		for (int i = 1; i <= BANNERS; i++)
			banners.put(new JSONObject().put("url", r.base + "page/banner/" + i).put("img", r.base + "image/banner/" + i + ".png"));
		return Req.ok().put("availBalance", Store.money(a.avail())).put("creditLine", Store.money(a.creditLine))
				.put("creditLineAuth", a.creditLineAuth()).put("bannerUrl", banners);
	}

	/** 借款前的检查：未激活 -1、可用额度不足 0；是否绑卡、是否设置交易密码；本服务不收集联系人，checkInfo 恒为 1 */
	static JSONObject queryBorrow(Req r) throws Exception {
		Account a = r.user();
		String judge = a.step != Account.ACTIVE ? "-1" : a.avail() < MIN_LOAN ? "0" : "1";
		return Req.ok().put("bindCard", a.cards.isEmpty() ? "0" : "1").put("queryBuyPassword", a.payPassword.isEmpty() ? "0" : "1")
				.put("amountJudgement", judge).put("checkInfo", "1");
	}

	private static Account active(Req r) {
		Account a = r.user();
		if (a.step != Account.ACTIVE)
			throw new Refuse("您尚未激活额度");
		return a;
	}

	private static int maxPeriod(String type) {
		if (type.equals("B003"))
			return MAX_PERIOD;
		if (type.equals("B002"))
			return 1;
		throw new Refuse("借款类型错误");
	}

	static JSONObject apply1(Req r) throws Exception {
		Account a = active(r);
		return Req.ok().put("availBalance", Store.money(a.avail())).put("BankCardInfoList", a.cardsJson()).put("minPeriod", MIN_PERIOD)
				.put("bigPeriod", maxPeriod(r.get("balanceType")));
	}

	/** 按金额与期数算出还款计划（未入账）：每期本金均分，零头计入首期，利息与服务费按本金每月计收 */
	static Account.Loan loan(Account a, String type, String amountS, String termsS) {
		int max = maxPeriod(type), tenor = Store.toInt(termsS, 0);
		long amount = Store.cents(amountS, "借款金额");
		if (amount < MIN_LOAN)
			throw new Refuse("最低借款金额为" + Store.money(MIN_LOAN) + "元");
		if (amount > a.avail())
			throw new Refuse("借款金额超过可借款额度" + Store.money(a.avail()) + "元");
		if (tenor < MIN_PERIOD || tenor > max)
			throw new Refuse("分期数须在" + MIN_PERIOD + "到" + max + "期之间");
		Account.Loan l = new Account.Loan();
		l.type = type;
		l.amount = amount;
		l.start = LocalDate.now();
		long each = amount / tenor;
		for (int i = 1; i <= tenor; i++) {
			Account.Plan p = new Account.Plan();
			p.loan = l;
			p.no = i;
			p.principal = i == 1 ? amount - each * (tenor - 1) : each;
			p.interest = Store.part(amount, INTEREST_BP);
			p.fee = Store.part(amount, FEE_BP);
			p.date = l.start.plusMonths(i);
			l.plans.add(p);
		}
		return l;
	}

	static JSONObject trial(JSONObject o, Account.Loan l) throws Exception {
		Account.Plan first = l.plans.get(0), last = l.plans.get(l.plans.size() - 1);
		return o.put("loanMoney", Store.money(l.amount)).put("tenor", String.valueOf(l.plans.size())).put("totalMoney", Store.money(total(l.plans)))
				.put("downMoney", Store.money(first.amount())).put("downDate", first.date.toString()).put("perMonthMoney", Store.money(last.amount()))
				.put("cycleDay", String.valueOf(l.start.getDayOfMonth()));
	}

	static JSONObject apply2(Req r) throws Exception {
		Account a = active(r);
		Account.Loan l = loan(a, r.get("balanceType"), r.get("loanMoney"), r.get("terms"));
		Account.Card c = a.card(r.get("bankcard_id"));
		a.checkPayPassword(r.params.getOrDefault("buy_password", ""));
		a.pending = new String[] { r.store.uuid(), l.type, c.id, String.valueOf(l.amount), String.valueOf(l.plans.size()) };
		return trial(Req.ok(), l).put("cardNumber", c.masked()).put("bankName", c.bankName).put("cardMake", c.masked()).put("bankCardId", c.id)
				.put("pdUUID", a.pending[0]);
	}

	/** 确认借款：放款到所选银行卡，占用额度，记 T5 流水 */
	static JSONObject apply3(Req r) throws Exception {
		Account a = active(r);
		String[] p = a.pending;
		if (p == null || !p[0].equals(r.get("pdUUID")))
			throw new Refuse("借款申请已失效，请重新申请");
		Account.Loan l = loan(a, r.get("balanceType"), r.get("loanMoney"), r.get("tenor"));
		if (!p[1].equals(l.type) || !p[2].equals(r.get("bankcard_id")) || !p[3].equals(String.valueOf(l.amount))
				|| !p[4].equals(String.valueOf(l.plans.size())))
			throw new Refuse("借款信息与申请不符，请重新申请");
		a.checkPayPassword(r.params.getOrDefault("buy_password", ""));
		l.card = a.card(p[2]);
		l.id = r.store.nextId();
		for (Account.Plan plan : l.plans)
			plan.id = r.store.nextId();
		a.loans.add(l);
		a.pending = null;
		a.addBill(r.store, "T5", l.amount, l.description() + "，" + l.plans.size() + "期", l.card.bankName + " " + l.card.masked(), null);
		return Req.ok();
	}

	static JSONObject loanJson(Account.Loan l) throws Exception {
		JSONArray ppi = new JSONArray();
		for (Account.Plan p : l.plans)
			ppi.put(p.json());
		Account.Plan next = l.next();
		return new JSONObject().put("id", l.id).put("productType", l.type).put("description", l.description()).put("status", l.status())
				.put("statusInfo", next != null ? "还款" : "已还清").put("htStatusInfo", l.htStatusInfo()).put("amount", Store.money(l.amount))
				.put("tenor", String.valueOf(l.plans.size())).put("startDate", l.start.toString())
				.put("paymentDate", (next != null ? next : l.plans.get(l.plans.size() - 1)).date.toString()).put("ppiList", ppi);
	}

	static long total(List<Account.Plan> plans) {
		long t = 0;
		for (Account.Plan p : plans)
			t += p.amount();
		return t;
	}

	/** 借款明细：新的在前，分页 */
	static JSONObject details(Req r) throws Exception {
		Account a = r.user();
		JSONArray items = new JSONArray();
		int[] range = r.page(a.loans.size());
		for (int i = range[0]; i < range[1]; i++)
			items.put(loanJson(a.loans.get(a.loans.size() - 1 - i)));
		return Req.ok().put("items", items).put("totalAmount", Store.money(total(a.unpaid())));
	}

	/** 未还计划按月汇总成月账单，另给出有未还计划的借款 */
	static JSONObject oneRepayment(Req r) throws Exception {
		Account a = r.user();
		Map<String, List<Account.Plan>> months = new TreeMap<>();
		for (Account.Plan p : a.unpaid())
			months.computeIfAbsent(p.month(), k -> new ArrayList<>()).add(p);
		JSONArray bills = new JSONArray(), payments = new JSONArray();
		for (Map.Entry<String, List<Account.Plan>> e : months.entrySet()) {
			boolean overdue = false;
			for (Account.Plan p : e.getValue())
				overdue |= p.status().equals("A1");
			bills.put(new JSONObject().put("month_date", e.getKey()).put("amount", Store.money(total(e.getValue())))
					.put("payment_date", e.getValue().get(0).date.toString()).put("status", overdue ? "A1" : "A0"));
		}
		for (Account.Loan l : a.loans)
			if (l.next() != null)
				payments.put(loanJson(l));
		return Req.ok().put("month_date", LocalDate.now().toString().substring(0, 7)).put("billList", bills)
				.put("totalAmount", Store.money(total(a.unpaid()))).put("paymentList", payments);
	}

	/** 某月到期的全部计划 */
	static JSONObject billHistory(Req r) throws Exception {
		Account a = r.user();
		String month = r.get("month_date");
		if (!month.matches("^\\d{4}-\\d{2}$"))
			throw new Refuse("账单月份错误");
		JSONArray list = new JSONArray();
		for (Account.Loan l : a.loans)
			for (Account.Plan p : l.plans)
				if (p.month().equals(month))
					list.put(new JSONObject().put("id", p.id).put("contractId", l.id).put("userId", a.id).put("status", p.status())
							.put("statusInfo", p.statusInfo()).put("startDate", l.start.toString()).put("paymentDate", p.date.toString())
							.put("tenor", String.valueOf(p.no)).put("amount", Store.money(p.amount())));
		return Req.ok().put("billHistoryList", list);
	}

	/**
	 * 本次要还的计划：给了 planId 就是这一期；否则取（给了 contractId 时该笔借款的）未还计划中到期月份不晚于 billMonth 的，
	 * billMonth 为空时取其中最早的到期月份
	 */
	static List<Account.Plan> select(Req r, Account a) {
		String contractId = r.get("contractId"), planId = r.get("planId"), month = r.get("billMonth");
		List<Account.Plan> all = new ArrayList<>(), chosen = new ArrayList<>();
		for (Account.Plan p : a.unpaid())
			if (contractId.isEmpty() || p.loan.id.equals(contractId))
				all.add(p);
		if (!planId.isEmpty()) {
			for (Account.Plan p : all)
				if (p.id.equals(planId))
					chosen.add(p);
		} else {
			if (month.length() >= 7)
				month = month.substring(0, 7);
			else if (!all.isEmpty())
				month = all.get(0).month();
			for (Account.Plan p : all)
				if (p.month().compareTo(month) <= 0)
					chosen.add(p);
		}
		if (chosen.isEmpty())
			throw new Refuse("没有需要还款的账单");
		return chosen;
	}

	static JSONObject repay1(Req r) throws Exception {
		Account a = r.user();
		List<Account.Plan> plans = select(r, a);
		long principal = 0, interest = 0, fee = 0;
		for (Account.Plan p : plans) {
			principal += p.principal;
			interest += p.interest;
			fee += p.fee;
		}
		return Req.ok().put("repaymentAmount", Store.money(total(plans))).put("canBalance", Store.money(a.balance))
				.put("mxbBalance", Store.money(a.mxb)).put("djbBalance", Store.money(a.djb))
				.put("desc", "本次还款" + plans.size() + "期：本金" + Store.money(principal) + "元，利息" + Store.money(interest) + "元，服务费"
						+ Store.money(fee) + "元。免息红包只能抵扣利息和服务费，其余部分由余额或银行卡支付。")
				.put("principal", Store.money(principal)).put("interest", Store.money(interest)).put("fee", Store.money(fee))
				.put("BankCardInfoList", a.cardsJson());
	}

	/** 拆分应还金额：{余额, 免息红包, 金币, 银行卡}，并检查各部分 */
	static long[] split(Req r, Account a, List<Account.Plan> plans) {
		long bal = Store.centsOrZero(r.get("amountBalance"), "余额扣款金额"), mxb = Store.centsOrZero(r.get("useMxb"), "免息红包金额"),
				djb = Store.centsOrZero(r.get("useDjb"), "金币金额"), charges = 0;
		for (Account.Plan p : plans)
			charges += p.interest + p.fee;
		if (bal > a.balance)
			throw new Refuse("您输入的金额已经超过账户可用余额");
		if (mxb > a.mxb || djb > a.djb)
			throw new Refuse("您输入的免息红包已经超过可用数额");
		if (mxb + djb > charges)
			throw new Refuse("免息红包最多抵扣利息和服务费" + Store.money(charges) + "元");
		long card = total(plans) - bal - mxb - djb;
		if (card < 0)
			throw new Refuse("您输入的还款金额已经超过应还款总额");
		if (card > 0) {
			a.card(r.get("bankCardID"));
			if (!Store.isMobile(r.get("mobile")))
				throw new Refuse("请输入正确的银行预留手机号");
		}
		return new long[] { bal, mxb, djb, card };
	}

	static JSONObject repay2(Req r) throws Exception {
		Account a = r.user();
		long[] s = split(r, a, select(r, a));
		Account.Card c = s[3] > 0 ? a.card(r.get("bankCardID")) : null;
		return Req.ok().put("bankName", c == null ? "" : c.bankName).put("cardIcon", c == null ? "" : c.icon)
				.put("cardNumber", c == null ? "" : c.masked()).put("mobile", c == null ? "" : r.get("mobile"))
				.put("amountBalance", Store.money(s[0])).put("useMxb", Store.money(s[1])).put("useDjb", Store.money(s[2]))
				.put("repaymentAmount", Store.money(s[3]));
	}

	/** 银行卡代扣单：验证码发到银行预留手机号，按订单号保存 */
	static JSONObject verifyRepay(Req r) throws Exception {
		Account a = r.user();
		Account.Card c = a.card(r.get("bankCardID"));
		String mobile = r.get("mobile");
		if (!Store.isMobile(mobile))
			throw new Refuse("请输入正确的银行预留手机号");
		long cents = Store.cents(r.get("repaymentAmount"), "还款金额");
		if (cents <= 0)
			throw new Refuse("无需银行卡支付");
		Store.Order o = new Store.Order(r.store.serial("P"), a.id, cents, c.id);
		r.store.orders.put(o.no, o);
		r.store.sendCode("REPAY:" + o.no, mobile);
		return Req.ok().put("orderNo", o.no);
	}

	/** 还款：校验交易密码（银行卡支付部分还校验订单与验证码），扣余额与红包，计划标为已还，记 T6 流水 */
	static JSONObject repay3(Req r) throws Exception {
		Account a = r.user();
		if (!r.get("RepaymentType").equals(r.get("planId").isEmpty() ? "0" : "1"))
			throw new Refuse("还款类型错误");
		List<Account.Plan> plans = select(r, a);
		long[] s = split(r, a, plans);
		a.checkPayPassword(r.params.getOrDefault("buy_password", ""));
		Account.Card c = null;
		if (s[3] > 0) {
			Store.Order o = r.store.orders.get(r.get("orderNo"));
			c = a.card(r.get("bankCardID"));
			if (o == null || o.paid || !o.accountId.equals(a.id) || !o.cardId.equals(c.id) || o.cents != s[3])
				throw new Refuse("请先获取验证码");
			r.store.useCode("REPAY:" + o.no, r.get("randcode"));
			o.paid = true;
		}
		a.balance -= s[0];
		a.mxb -= s[1];
		a.djb -= s[2];
		for (Account.Plan p : plans)
			p.paidOn = LocalDate.now();
		a.addBill(r.store, "T6", total(plans), "还款" + plans.size() + "期：余额" + Store.money(s[0]) + "元，免息红包" + Store.money(s[1] + s[2])
				+ "元，银行卡" + Store.money(s[3]) + "元", c == null ? "账户余额" : c.bankName + " " + c.masked(), null);
		return Req.ok();
	}
}
