// 应用后端的替身：支付宝/QQ 账号登录核验的替身（真实登录服务无法获得），只凭输入判断
package backend;

final class AccountCheck {
	/** 支付宝账号为手机号或邮箱，QQ 号为 5 到 11 位数字；密码至少 6 位 */
	static void signIn(boolean qq, String account, String password) {
		boolean ok = qq ? account.matches("^[1-9]\\d{4,10}$") : Store.isMobile(account) || account.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
		if (!ok)
			throw new Refuse(qq ? "请输入正确的QQ号" : "请输入正确的支付宝账号");
		if (password.length() < 6)
			throw new Refuse("账号或密码错误");
	}
}
