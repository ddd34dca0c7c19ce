// 应用后端的替身：GET 页面与文件（协议与帮助页、横幅、充值付款页与返回页、安装包、上传的图片、银行与横幅图标）
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Pages {
	static final String[] BANNER_COLORS = { "3A8EE6", "FF8A3D", "2DB37A" };

	/** 返回 {内容类型, 内容}，没有该页时为 null */
	static Object[] get(Store s, String base, String path, Map<String, String> query) throws IOException {
		String[] p = path.split("/");
		if (p.length == 2 && p[0].equals("page"))
			return text(page(s, p[1]));
		if (p.length == 3 && path.startsWith("page/banner/"))
			return text(banner(Store.toInt(p[2], 0)));
		if (p.length == 2 && p[0].equals("pay"))
			return text(pay(base, s.orders.get(p[1])));
		if (path.equals("front/account/dcity/return_url"))
			return text(returned(s.orders.get(query.getOrDefault("orderNo", ""))));
		if (path.equals("download/app.apk"))
			return new Object[] { "application/vnd.android.package-archive", apk(s.newestVersion) };
		if (p.length == 2 && p[0].equals("files") && s.files.containsKey(p[1]))
			return new Object[] { p[1].endsWith(".png") ? "image/png" : "image/jpeg", s.files.get(p[1]) };
		if (p.length == 3 && path.startsWith("image/bank/")) {
			String[] bank = MoneyCalls.bank(p[2].replace(".png", ""));
			return bank == null ? null : new Object[] { "image/png", png(48, 48, bank[2]) };
		}
		if (p.length == 3 && path.startsWith("image/banner/")) {
			int n = Store.toInt(p[2].replace(".png", ""), 0);
			return n < 1 || n > BorrowCalls.BANNERS ? null : new Object[] { "image/png", png(600, 200, BANNER_COLORS[n - 1]) };
		}
		return null;
	}

	private static Object[] text(String html) {
		return html == null ? null : new Object[] { "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8) };
	}

	private static String html(String title, String... paragraphs) {
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>")
				.append(title).append("</title></head><body><h2>").append(title).append("</h2>");
		for (String para : paragraphs)
			sb.append("<p>").append(para).append("</p>");
		return sb.append("</body></html>").toString();
	}

	private static String rates() {
		long amount = 100000, each = amount / 3, charges = Store.part(amount, BorrowCalls.INTEREST_BP) + Store.part(amount, BorrowCalls.FEE_BP);
		return "借款按本金每月收取利息" + Store.money(BorrowCalls.INTEREST_BP) + "%、服务费" + Store.money(BorrowCalls.FEE_BP)
				+ "%；每期本金均分，除不尽的零头计入首期。例：借" + Store.money(amount) + "元分3期，首期应还" + Store.money(amount - each * 2 + charges)
				+ "元，其后每期" + Store.money(each + charges) + "元。";
	}

	private static String credit() {
		return "完成额度激活（身份证、人脸、学历、学生证）后获得授信额度：一般客户" + Store.money(ActivationCalls.BASE_GENERAL) + "元、学生客户"
				+ Store.money(ActivationCalls.BASE_STUDENT) + "元，本科加" + Store.money(ActivationCalls.BACHELOR) + "元、硕士加"
				+ Store.money(ActivationCalls.MASTER) + "元；完成支付宝或QQ认证各提升"
				+ Store.money(ActivationCalls.BIND_STEP) + "元。可借款额度为授信额度减去未还本金。";
	}

	private static String redPacket() {
		return "注册即送" + Store.money(AccountCalls.REG_RED_PACKET) + "元免息红包，还款时可抵扣利息和服务费。";
	}

	private static String contact() {
		return "客服电话：" + Store.WORK_PHONE + "，微信：" + Store.WEIXIN + "。";
	}

	private static String page(Store s, String name) {
		switch (name) {
		case "registration":
			return html("用户注册协议", "注册需使用本人手机号并通过短信验证码验证，密码至少6位。", redPacket(), "请妥善保管登录密码与交易密码，因密码泄露造成的损失由用户自行承担。");
		case "upLimit":
			return html("用户协议", "交易密码用于借款、还款和提现，至少6位且不能与登录密码相同，忘记时可通过短信验证码重置。", credit());
		case "loanConfirm":
			return html("借款服务协议", "借款金额最低" + Store.money(BorrowCalls.MIN_LOAN) + "元，最多分" + BorrowCalls.MAX_PERIOD + "期，放款至您选择的银行卡。", rates(),
					"每期还款日为借款日在之后各月的同一天，逾期未还的账单显示为逾期。");
		case "rateDescription":
			return html("费率说明", rates(), redPacket());
		case "help":
			return html("帮助中心", credit(), rates(), redPacket(), "充值通过付款页完成；提现每笔收取手续费" + Store.money(MoneyCalls.WITHDRAW_FEE) + "元。",
					contact());
		case "company":
			return html("关于我们", "一款面向个人的小额分期借款应用。当前版本 " + s.newestVersion + "。", contact());
		default:
			return null;
		}
	}

	private static String banner(int n) {
		switch (n) {
		case 1:
			return html("低费率分期", rates());
		case 2:
			return html("注册送免息红包", redPacket());
		case 3:
			return html("认证提额", credit());
		default:
			return null;
		}
	}

	/** 支付网关的替身：无法真正付款，页面说明未支付，并给出返回地址 */
	private static String pay(String base, Store.Order o) {
		if (o == null || !o.cardId.isEmpty())
			return null;
		String back = "<a href=\"" + base + "front/account/dcity/return_url?orderNo=" + o.no + "\">返回</a>";
		return html("充值付款", "订单号：" + o.no, "金额：" + Store.money(o.cents) + "元",
				o.paid ? "状态：已支付" : "状态：未支付（支付通道暂不可用，本订单未付款）", back);
	}

	private static String returned(Store.Order o) {
		if (o == null || !o.cardId.isEmpty())
			return html("充值结果", "订单不存在");
		return html("充值结果", "订单号：" + o.no, "金额：" + Store.money(o.cents) + "元", o.paid ? "充值成功，已存入账户余额" : "订单未支付");
	}

	/**
	 * The download is built as a ZIP that holds only version.txt with the newest version string. A
	 * real Android APK is also a ZIP, but it must carry the app's manifest, compiled code and a
	 * signature, so Android will not install this archive. Only the ZIP format and the version
	 * text carry over from a real package.
	 */
	private static byte[] apk(String version) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("version.txt"));
			zip.write(version.getBytes(StandardCharsets.UTF_8));
		}
		return out.toByteArray();
	}

	static boolean isPng(byte[] d) {
		return d.length > 4 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G';
	}

	/** 纯色 PNG */
	static byte[] png(int w, int h, String rgb) throws IOException {
		int c = Integer.parseInt(rgb, 16);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
			byte[] row = new byte[1 + w * 3];
			for (int x = 0; x < w; x++) {
				row[1 + x * 3] = (byte) (c >> 16);
				row[2 + x * 3] = (byte) (c >> 8);
				row[3 + x * 3] = (byte) c;
			}
			for (int y = 0; y < h; y++)
				z.write(row);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream hd = new DataOutputStream(ihdr);
		hd.writeInt(w);
		hd.writeInt(h);
		hd.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(d, "IHDR", ihdr.toByteArray());
		chunk(d, "IDAT", raw.toByteArray());
		chunk(d, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}
}
