/*
 * Turns the stored text into a ZXing BitMatrix at the requested square size, then copies each
 * module into an ARGB pixel array, black where the module is set and white where it is clear, and
 * wraps that array in a Bitmap. The constructor only stores its inputs, so each call to
 * encodeAsBitmap encodes again from scratch.
 */
package com.pridelia.woblet;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws text data as a square barcode bitmap, black on white.
 */
public class QRCodeEncoder {

	private String m_data;
	private BarcodeFormat m_format;
	private int m_dimension;

	/**
	 * bundle and type describe other kinds of content; the callers only pass text.
	 */
	public QRCodeEncoder(String data, Bundle bundle, String type, String format, int dimension) {
		m_data = data;
		// valueOf needs an exact enum constant name such as QR_CODE; any other string throws
		// IllegalArgumentException here, before anything is encoded.
		m_format = BarcodeFormat.valueOf(format);
		m_dimension = dimension;
	}

	public Bitmap encodeAsBitmap() throws WriterException {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		BitMatrix matrix = new MultiFormatWriter().encode(m_data, m_format, m_dimension, m_dimension, hints);

		// The bitmap is sized from the matrix the writer returns, not from m_dimension.
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Pixels are row-major: with width 200, the module at x 3, y 2 goes to index 2 *
				// 200 + 3 = 403.
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
