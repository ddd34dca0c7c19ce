// Stand-in for the ID-card reading (OCR) SDK: takes the card's lines from the text the JPEG carries in its comment (COM, FF FE) segments, one "name=", "idnumber=", "address=" line each, UTF-8.
package idcard;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class IDCardReader {

	/**
	 * 读取身份证照片上的 name/idnumber/address，照片不带这些文字时相应项缺失
	 */
	public static Map<String, String> read(String jpegPath) throws IOException {
		Map<String, String> lines = new HashMap<String, String>();
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(jpegPath)));
		try {
			if (in.readUnsignedShort() != 0xFFD8) {
				return lines;
			}
			int marker = in.readUnsignedShort();
			// 图像数据(SOS)之前的各段都带长度
			while (marker != 0xFFDA && marker != 0xFFD9) {
				byte[] seg = new byte[in.readUnsignedShort() - 2];
				in.readFully(seg);
				if (marker == 0xFFFE) {
					for (String line : new String(seg, StandardCharsets.UTF_8).split("\n")) {
						int i = line.indexOf('=');
						if (i > 0) {
							lines.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
						}
					}
				}
				marker = in.readUnsignedShort();
			}
		} finally {
			in.close();
		}
		return lines;
	}
}
