// 应用后端的替身：拒绝请求，应答 result -1 和这条消息
package backend;

final class Refuse extends RuntimeException {
	Refuse(String message) {
		super(message);
	}
}
