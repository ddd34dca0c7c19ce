/*
 * Callback reporting whether a capture succeeded, with a result string.
 */
package com.mitatix.camera.utils;

public interface OnCaptureCallback {
	public void onCapture(boolean isSuccess,String result);
}
