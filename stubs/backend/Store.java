// 应用后端的替身：运行期间保存在内存里的全部状态（账户、短信验证码、订单、上传文件、版本设置）与金额工具
package backend;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class Store {
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/** 验证码有效期 10 分钟 */
	static final long CODE_MILLIS = 10 * 60 * 1000;
	/** 客服电话、微信号 */
	static final String WORK_PHONE = "400-820-0000", WEIXIN = "loan_service";

	final Map<String, Account> accounts = new HashMap<>();
	final Map<String, Account> byMobile = new HashMap<>();
	/** 用途:手机号(或 REPAY:订单号) -> {验证码, 过期时刻} */
	final Map<String, String[]> codes = new HashMap<>();
	/** 手机号 -> 最后发出的验证码 */
	final Map<String, String> lastCode = new HashMap<>();
	final Map<String, Order> orders = new HashMap<>();
	final Map<String, byte[]> files = new HashMap<>();
	String newestVersion = "1.0.0", versionType = "0";
	/** 登录成功的回复里附带的提示，默认没有 */
	String loginNotice = "";
	private long seq = 10000;
	private final SecureRandom rnd = new SecureRandom();

	/** 充值单或银行卡还款单 */
	static final class Order {
		final String no, accountId, cardId;
		final long cents;
		boolean paid;

		Order(String no, String accountId, long cents, String cardId) {
			this.no = no;
			this.accountId = accountId;
			this.cents = cents;
			this.cardId = cardId;
		}
	}

	String nextId() {
		return String.valueOf(++seq);
	}

	String uuid() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** 订单号、流水号：前缀 + 时间 + 序号 */
	String serial(String prefix) {
		return prefix + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + nextId();
	}

	/** 生成 6 位验证码，打印一行（即"短信"）并保存 */
	void sendCode(String key, String mobile) {
		String code = String.format("%06d", rnd.nextInt(1000000));
		codes.put(key, new String[] { code, String.valueOf(System.currentTimeMillis() + CODE_MILLIS) });
		lastCode.put(mobile, code);
		System.out.println("SMS " + mobile + " " + key.substring(0, key.indexOf(':')) + " " + code);
	}

	/** 校验并用掉验证码 */
	void useCode(String key, String code) {
		String[] c = codes.get(key);
		if (c == null || Long.parseLong(c[1]) < System.currentTimeMillis())
			throw new Refuse("验证码已失效，请重新获取");
		if (!c[0].equals(code))
			throw new Refuse("验证码错误");
		codes.remove(key);
	}

	String keepFile(byte[] data) {
		String name = uuid() + (Pages.isPng(data) ? ".png" : ".jpg");
		files.put(name, data);
		return name;
	}

	Account mobileAccount(String mobile) {
		Account a = byMobile.get(mobile);
		if (a == null)
			throw new Refuse("该手机号尚未注册");
		return a;
	}

	static boolean isMobile(String s) {
		return s.matches("^1\\d{10}$");
	}

	static int toInt(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** 金额字符串（最多两位小数）转为分 */
	static long cents(String s, String what) {
		try {
			BigDecimal d = new BigDecimal(s.replace(",", "").trim());
			if (d.scale() > 2 || d.signum() < 0)
				throw new Refuse("请输入正确的" + what);
			return d.movePointRight(2).longValueExact();
		} catch (NumberFormatException | ArithmeticException e) {
			throw new Refuse("请输入正确的" + what);
		}
	}

	/** 可为空的金额，空为 0 */
	static long centsOrZero(String s, String what) {
		return s.isEmpty() ? 0 : cents(s, what);
	}

	static String money(long cents) {
		return BigDecimal.valueOf(cents, 2).toPlainString();
	}

	/** 按万分比计算并四舍五入到分 */
	static long part(long cents, int basisPoints) {
		return BigDecimal.valueOf(cents).multiply(BigDecimal.valueOf(basisPoints)).divide(BigDecimal.valueOf(10000), 0, RoundingMode.HALF_UP).longValue();
	}
}
