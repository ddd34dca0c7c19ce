// Stand-in for the face liveness SDK: passes when the camera hands it a picture that decodes as an image, fails on none (an empty frame).
package liveness;

import android.graphics.BitmapFactory;

public class LivenessDetector {

	public static boolean detect(byte[] picture) {
		return picture != null && picture.length > 0 && BitmapFactory.decodeByteArray(picture, 0, picture.length) != null;
	}
}
