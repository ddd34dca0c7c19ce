// 应用后端的替身：一个接口，由请求和状态算出应答
package backend;

import org.json.JSONObject;

interface Call {
	JSONObject run(Req r) throws Exception;
}
