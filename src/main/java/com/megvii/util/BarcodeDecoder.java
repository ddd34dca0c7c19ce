/*
 * Wraps a native barcode decoder loaded from the "barcodedecoder" library when the class is first
 * used. The constructor initialises the native side with a Context and selects QR codes. doDecode
 * and setDecodeType forward raw image bytes with width and height, or a format constant, to the
 * native methods.
 */
package com.megvii.util;

import android.content.Context;

public class BarcodeDecoder{

	static {
		System.loadLibrary("barcodedecoder");
	}

	public static final int FORMAT_PRODUCT = 0;
	public static final int FORMAT_QRCODE = 1;
	public static final int FORMAT_ALL = 2;

	public BarcodeDecoder(Context ctx) {
		this.initDecoder(ctx);
		this.setDecodeFormat(BarcodeDecoder.FORMAT_QRCODE);
	}

	public void setDecodeType(int format) {
		this.setDecodeFormat(format);
	}

	public String doDecode(byte[] imgData, int w, int h) {
		return this.decode(imgData, w, h);
	}
	
	private native boolean initDecoder(Context ctx);

	public native String decode(byte imgData[], int w, int h);

	public native boolean releaseDecoder();

	public native void setDecodeFormat(int format);
}
