// 应用后端的替身：一次接口调用（参数、上传的文件、当前用户）与各接口共用的应答写法
package backend;

import java.util.Map;

import org.json.JSONObject;

final class Req {
	final Store store;
	/** 服务器地址，如 http://127.0.0.1:8080/api/ */
	final String base;
	final Map<String, String> params;
	final Map<String, byte[]> files;

	Req(Store store, String base, Map<String, String> params, Map<String, byte[]> files) {
		this.store = store;
		this.base = base;
		this.params = params;
		this.files = files;
	}

	/** 参数值（去掉首尾空白），没有时为 "" */
	String get(String key) {
		String v = params.get(key);
		return v == null ? "" : v.trim();
	}

	/** 分页参数 page 从 1 开始，limit 1..50：返回 size 条中的 [起, 止) */
	int[] page(int size) {
		int page = Math.max(1, Store.toInt(get("page"), 1)), limit = Math.min(50, Math.max(1, Store.toInt(get("limit"), 10)));
		long from = Math.min((long) (page - 1) * limit, size);
		return new int[] { (int) from, (int) Math.min(from + limit, size) };
	}

	/** 当前登录用户：userID 不认识时拒绝 */
	Account user() {
		Account a = store.accounts.get(get("userID"));
		if (a == null)
			throw new Refuse("您尚未登录或登录已失效，请重新登录");
		return a;
	}

	static JSONObject ok() throws Exception {
		return new JSONObject().put("result", "0").put("message", "");
	}

	static JSONObject fail(String message) {
		try {
			return new JSONObject().put("result", "-1").put("message", message);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
