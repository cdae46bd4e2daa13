/*
 * Decodes barcodes from camera preview frames inside a scanner view. The view receives one frame
 * per one-shot callback and rotates it in portrait. It crops the frame to the framing rectangle
 * and runs a MultiFormatReader limited to the chosen formats. On a hit it hands the result to the
 * main thread; on a miss it asks for the next frame. setResultHandler must be called before
 * scanning, since frames are ignored while no handler is set.
 */
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;

import com.google.zxing.NotFoundException;
import com.google.zxing.common.HybridBinarizer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.DisplayUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ZXingScannerView extends BarcodeScannerView {

	/**
	 * Default formats, used whenever setFormats has not supplied a list.
	 */
	public static final List<BarcodeFormat> supportedFormats = new ArrayList<>();
	static{
		supportedFormats.add(BarcodeFormat.UPC_A);
		supportedFormats.add(BarcodeFormat.UPC_E);
		supportedFormats.add(BarcodeFormat.EAN_13);
		supportedFormats.add(BarcodeFormat.EAN_8);
		supportedFormats.add(BarcodeFormat.RSS_14);
		supportedFormats.add(BarcodeFormat.CODE_39);
		supportedFormats.add(BarcodeFormat.CODE_93);
		supportedFormats.add(BarcodeFormat.CODE_128);
		supportedFormats.add(BarcodeFormat.ITF);
		supportedFormats.add(BarcodeFormat.CODABAR);
		supportedFormats.add(BarcodeFormat.QR_CODE);
		supportedFormats.add(BarcodeFormat.DATA_MATRIX);
		supportedFormats.add(BarcodeFormat.PDF_417);
	}

	public interface ResultHandler {
		public void handleResult(Result rawResult);
	}

	private MultiFormatReader reader;
	private List<BarcodeFormat> formats; 
	private ResultHandler resultHandler;

	public ZXingScannerView(Context context){
		super(context);
		setupReader();
	}

	public ZXingScannerView(Context context, AttributeSet attrs){
		super(context, attrs);
		setupReader();
	}

	/**
	 * Builds a fresh reader whose POSSIBLE_FORMATS hint is the current format list. It runs in
	 * both constructors and again in setFormats, so a format change takes effect at once.
	 */
	private void setupReader(){
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, getFormats());
		reader = new MultiFormatReader();
		reader.setHints(hints);
	}

	/**
	 * Limits decoding to the framing rectangle the parent view computes for this preview size.
	 * Returns null if there is no rectangle or the crop is rejected.
	 */
	public PlanarYUVLuminanceSource createLuminanceSource(byte[] data, int width, int height) {
		Rect rect = getFramingRectInPreview(width, height);
		if (rect == null) {
			return null;
		}
		try {
			return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
		} catch (Exception e) {
			return null;
		}
	}

	public Collection<BarcodeFormat> getFormats() {
		if(formats == null) {
			return supportedFormats;
		}
		return formats;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// With no handler the frame is dropped and no further callback is requested, so scanning
		// stops.
		if (resultHandler == null) {
			return;
		}
		try {
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();
			int width = size.width;
			int height = size.height;

			if(DisplayUtils.getScreenOrientation(this.getContext()) == Configuration.ORIENTATION_PORTRAIT) {
				byte[] rotatedData = new byte[data.length];
				// Rotates the luminance plane 90 degrees clockwise: pixel (x, y) moves to row x,
				// column height-1-y. With width 4 and height 2, (0,0) lands at index 1 and (3,1)
				// lands at index 6.
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++)
						rotatedData[x * height + height - y - 1] = data[x + y * width];
				}
				// After the rotation the frame is height pixels wide, so the two sizes swap.
				int tmp = width;
				width = height;
				height = tmp;
				data = rotatedData;
			}

			Result rawResult = null;
			PlanarYUVLuminanceSource source = createLuminanceSource(data, width, height);
			if(source != null) {
				BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
				try {
					rawResult = reader.decodeWithState(bitmap);
				} catch (NotFoundException nf) {
					// decoding failed; the next frame is tried
				} catch (NullPointerException npe) {
				} catch (ArrayIndexOutOfBoundsException aie) {
				} finally {
					// Clears the reader's state after every attempt, whether or not it found a
					// code.
					reader.reset();
				}
			}

			if (rawResult != null) {
				final Result finalRawResult = rawResult;
				// Posting to the main looper runs stopCameraPreview and the user callback on the
				// main thread.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The handler is cleared before stopCameraPreview() and the callback, so only the
						// first posted result reaches it; later runnables find null.
						ResultHandler tmpResultHandler = resultHandler;
						resultHandler = null;
						stopCameraPreview();
						if (tmpResultHandler != null) {
							tmpResultHandler.handleResult(finalRawResult);
						}
					}
				});
			} else {
				// No code was found, so the next preview frame is requested.
				camera.setOneShotPreviewCallback(this);
			}
		} catch(RuntimeException e) {
			Log.e("ZXingScannerView", e.toString(), e);
		}
	}

	/**
	 * Passing null returns to supportedFormats.
	 */
	public void setFormats(List<BarcodeFormat> formats) {
		this.formats = formats;
		setupReader();
	}

	public void setResultHandler(ResultHandler resultHandler) {
		this.resultHandler = resultHandler;
	}
}
