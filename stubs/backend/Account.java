// 应用后端的替身：一个用户的状态（资料、激活步骤、额度、余额与红包、银行卡、借款与还款计划、交易流水）
package backend;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Account {
	/** 激活步骤：0 身份证，1 人脸，2 学历，3 学生证，4 已激活 */
	static final int ACTIVE = 4;

	final String id, mobile, createDate;
	String password, payPassword = "", headimage = "";
	String realName = "", idNumber = "", customerType = "", degree = "";
	int step;
	long creditLine, balance, mxb, djb;
	final String alipayUUID, qqUUID;
	String alipayAccount = "", qqAccount = "";
	/** BorrowApply2 生成、BorrowApply3 确认的借款申请：pdUUID, 类型, 银行卡, 金额(分), 期数 */
	String[] pending;
	final List<Card> cards = new ArrayList<>();
	final List<Loan> loans = new ArrayList<>();
	final List<Bill> bills = new ArrayList<>();

	Account(Store s, String mobile, String password) {
		id = s.nextId();
		this.mobile = mobile;
		this.password = password;
		createDate = LocalDateTime.now().format(Store.TIME);
		alipayUUID = s.uuid();
		qqUUID = s.uuid();
	}

	static final class Card {
		String id, bankName, number, icon;

		String masked() {
			return number.substring(0, 4) + " **** **** " + number.substring(number.length() - 4);
		}

		JSONObject json() throws Exception {
			return new JSONObject().put("id", id).put("bankName", bankName).put("cardMake", masked()).put("cardIcon", icon);
		}
	}

	static final class Loan {
		String id, type;
		long amount;
		LocalDate start;
		Card card;
		final List<Plan> plans = new ArrayList<>();

		boolean overdue() {
			for (Plan p : plans)
				if (p.status().equals("A1"))
					return true;
			return false;
		}

		/** 下一期未还计划，全部还清时为 null */
		Plan next() {
			for (Plan p : plans)
				if (p.paidOn == null)
					return p;
			return null;
		}

		String status() {
			return overdue() ? "A1" : next() != null ? "A0" : "A2";
		}

		String htStatusInfo() {
			return overdue() ? "已逾期" : next() != null ? "还款中" : "已结清";
		}

		String description() {
			return (type.equals("B002") ? "小额借款 " : "分期借款 ") + Store.money(amount) + "元";
		}
	}

	static final class Plan {
		String id;
		Loan loan;
		int no;
		long principal, interest, fee;
		LocalDate date, paidOn;

		long amount() {
			return principal + interest + fee;
		}

		/** A0 待还，A1 逾期，A2 已还，A3 逾期后已还 */
		String status() {
			if (paidOn != null)
				return paidOn.isAfter(date) ? "A3" : "A2";
			return date.isBefore(LocalDate.now()) ? "A1" : "A0";
		}

		String statusInfo() {
			switch (status()) {
			case "A0": return "待还款";
			case "A1": return "已逾期";
			case "A2": return "已还款";
			default: return "逾期已还";
			}
		}

		String month() {
			return date.toString().substring(0, 7);
		}

		JSONObject json() throws Exception {
			return new JSONObject().put("id", id).put("status", status()).put("statusInfo", statusInfo()).put("amount", Store.money(amount()))
					.put("paymentDate", date.toString()).put("tenor", String.valueOf(no));
		}
	}

	/** 交易流水，code 为 T1..T8 */
	static final class Bill {
		String id, reference, code, time, description, target;
		long amount;
	}

	String creditLineAuth() {
		return step == ACTIVE ? "1" : "-1";
	}

	String nickName() {
		return "用户" + mobile.substring(mobile.length() - 4);
	}

	String maskMobile() {
		return mobile.substring(0, 3) + "****" + mobile.substring(7);
	}

	/** 可用额度 = 授信额度 - 未还本金 */
	long avail() {
		long owed = 0;
		for (Plan p : unpaid())
			owed += p.principal;
		return Math.max(0, creditLine - owed);
	}

	List<Plan> unpaid() {
		List<Plan> l = new ArrayList<>();
		for (Loan loan : loans)
			for (Plan p : loan.plans)
				if (p.paidOn == null)
					l.add(p);
		l.sort((a, b) -> a.date.compareTo(b.date));
		return l;
	}

	Card card(String cardId) {
		for (Card c : cards)
			if (c.id.equals(cardId))
				return c;
		throw new Refuse("请选择您已绑定的银行卡");
	}

	JSONArray cardsJson() throws Exception {
		JSONArray a = new JSONArray();
		for (Card c : cards)
			a.put(c.json());
		return a;
	}

	void checkPayPassword(String pwd) {
		if (payPassword.isEmpty())
			throw new Refuse("请先设置交易密码");
		if (!payPassword.equals(pwd))
			throw new Refuse("交易密码错误");
	}

	Bill addBill(Store s, String code, long amount, String description, String target, String reference) {
		Bill b = new Bill();
		b.id = s.nextId();
		b.reference = reference != null ? reference : s.serial(code);
		b.code = code;
		b.amount = amount;
		b.time = LocalDateTime.now().format(Store.TIME);
		b.description = description;
		b.target = target;
		bills.add(b);
		return b;
	}
}
