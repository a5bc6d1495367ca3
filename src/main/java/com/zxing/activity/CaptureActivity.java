/*
 * Scans QR codes from the camera preview. The activity's only view is a SurfaceView whose holder
 * callbacks open the camera when the surface exists and release it when it goes. Every preview
 * frame is decoded, and the first readable code's text is loaded into PageFragment1's shared
 * WebView before the activity finishes.
 */
package com.zxing.activity;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.quarevex.PageFragment1;

import java.io.IOException;

//扫一扫：相机预览，解出二维码后在商城页面中打开
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView surfaceView = new SurfaceView(this);
		surfaceView.getHolder().addCallback(this);
		setContentView(surfaceView);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		camera = Camera.open();
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			// Without a preview display nothing can be scanned, so the activity closes.
			finish();
			return;
		}
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The callback is cleared before stop and release so no frame is delivered to a released
		// camera.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Only the first width*height bytes, the luminance plane, are read, over the whole frame
		// with no crop or mirroring; a 640x480 preview reads 307200 bytes.
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
				data, size.width, size.height, 0, 0, size.width, size.height, false)));
		try {
			PageFragment1.getWebView().loadUrl(new QRCodeReader().decode(bitmap).getText());
			finish();
		} catch (ReaderException e) {
			//这一帧没有二维码，继续扫描
		}
	}
}
