/*
 * Robolectric tests that drive the shop screen through its views and the shadows of the shared
 * WebView, dialogs, toasts, camera and sound pool. Each test starts a fresh SlidingActivity; web()
 * reaches the WebView PageFragment1 exposes statically, and page() builds every expected address
 * from a name. idle() must follow any step whose effect is posted to the main looper rather than
 * done at once, and private state is read by reflection.
 */
package com.quarevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.activity.SlidingActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pullrefresh.PullToRefreshWebView;
import com.sun.net.httpserver.HttpServer;
import com.yiyi.R;
import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
	private static final String HOME = page("index");
	private ActivityController<SlidingActivity> controller;
	private SlidingActivity activity;

	@Before
	public void start() {
		// setup() carries the activity through create, start and resume; idle() then flushes
		// whatever those steps posted.
		controller = Robolectric.buildActivity(SlidingActivity.class).setup();
		activity = controller.get();
		idle();
	}

	@Test
	public void startShowsHomePageAndLoadingDialog() {
		assertEquals(HOME, web().getLastLoadedUrl());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("页面加载中，请稍后..", shadowOf(dialog).getMessage().toString());
		assertEquals(View.GONE, leftMenu());
		System.out.println("SlidingActivity started, home page: " + web().getLastLoadedUrl());
	}

	@Test
	public void optionsMenuLoadsItsPagesAndScanner() {
		String[] titles = {"首页", "扫一扫", "我的收藏", "我的消息", "我的好友", "我的店铺"};
		String[] pages = {HOME, null, page("myCollection"), page("myMessage"), page("myFriends"), page("myShop")};
		Menu menu = shadowOf(activity).getOptionsMenu();
		// The scanner item loads no page, so its null entry skips the URL check; the one activity
		// it starts is checked after the loop.
		for (int i = titles.length - 1; i >= 0; i--) {
			assertEquals(titles[i], menu.getItem(i).getTitle().toString());
			shadowOf(activity).clickMenuItem(menu.getItem(i).getItemId());
			if (pages[i] != null) {
				assertEquals(pages[i], web().getLastLoadedUrl());
			}
		}
		assertEquals(CaptureActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void leftMenuOpensPagesOnTheBackStackAndCloses() {
		int[] ids = {R.id.shopkeeper, R.id.guesslike, R.id.goodssort, R.id.myyiyi, R.id.linkus, R.id.shopcart};
		String[] pages = {"shopkeeper", "guessLike", "goodsSort", "myhome", "linkUs", "shopCart"};
		for (int i = 0; i < ids.length; i++) {
			// The menu is opened before every click because each click is expected to hide it
			// again.
			activity.showLeft();
			activity.findViewById(ids[i]).performClick();
			idle();
			assertEquals(page(pages[i]), web().getLastLoadedUrl());
			assertEquals(View.GONE, leftMenu());
		}
		// One back press from shopCart must land on linkUs, the page before it, which shows each
		// click stacked its page.
		activity.onBackPressed();
		idle();
		assertEquals(page("linkUs"), web().getLastLoadedUrl());
		activity.showLeft();
		activity.findViewById(R.id.code).performClick();
		assertEquals(CaptureActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals(View.GONE, leftMenu());
	}

	@Test
	public void javascriptOpenrightTogglesLeftMenu() {
		// Page JavaScript reaches the menu through the object registered as openright; idle() runs
		// whatever open() queued before visibility is read.
		PageFragment1.OpenMenu openright = (PageFragment1.OpenMenu) web().getJavascriptInterface("openright");
		openright.open();
		idle();
		assertEquals(View.VISIBLE, leftMenu());
		openright.open();
		idle();
		assertEquals(View.GONE, leftMenu());
	}

	@Test
	public void pullDownReloadsPageAndStampsUpdateTime() {
		web().performSuccessfulPageLoadClientCallbacks();
		// 400 px is far past the 50 dp threshold (50 px at mdpi), so the header appears and HOME
		// is reloaded under a new loading dialog.
		TextView header = drag(400);
		assertEquals(View.VISIBLE, header.getVisibility());
		AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(loading.isShowing());
		assertEquals(HOME, web().getLastLoadedUrl());
		// Draining the looper completes the refresh: the dialog closes, the header hides and its
		// label becomes a stamp of the form dd-dd dd:dd.
		idle();
		assertFalse(loading.isShowing());
		assertEquals(View.GONE, header.getVisibility());
		assertTrue(header.getText().toString().matches("\\d\\d-\\d\\d \\d\\d:\\d\\d"));
	}

	@Test
	public void shortDragDoesNotRefresh() {
		AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
		// 10 px stays under the threshold, so the header stays gone and the latest dialog is still
		// the one from start.
		assertEquals(View.GONE, drag(10).getVisibility());
		assertEquals(loading, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void scannerOpensDecodedUrlInThePage() throws Exception {
		// Menu item id 3 is expected to start the scanner; its intent builds the CaptureActivity.
		shadowOf(activity).clickMenuItem(3);
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		SurfaceView surface = (SurfaceView) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// Firing surfaceCreated by hand is what opens the camera and registers the preview
		// callback.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		ShadowCamera camera = shadowOf((Camera) field(capture, "camera"));
		// 640*480*3/2 = 460800 bytes is one 640x480 NV21 frame; filled with 255 it holds no code,
		// so the scanner keeps running.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		camera.invokePreviewCallback(frame);
		assertFalse(capture.isFinishing());
		String url = page("goodsSort");
		BitMatrix qr = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 480, 480);
		// The 480x480 QR matrix is painted into the top-left of the luminance plane, row y
		// starting at y*640, dark modules as 0.
		for (int y = 0; y < 480; y++) {
			for (int x = 0; x < 480; x++) {
				frame[y * 640 + x] = qr.get(x, y) ? 0 : (byte) 255;
			}
		}
		camera.invokePreviewCallback(frame);
		assertEquals(url, web().getLastLoadedUrl());
		assertTrue(capture.isFinishing());
	}

	@Test
	public void pageStartPlaysToneAndFinishDismissesLoading() throws Exception {
		Object fragment = activity.getSupportFragmentManager().findFragmentById(R.id.center_frame);
		// soundPoolTool and its soundPool are read reflectively to check which sound was played.
		SoundPool soundPool = (SoundPool) field(field(fragment, "soundPoolTool"), "soundPool");
		WebView webView = PageFragment1.getWebView();
		web().getWebViewClient().onPageStarted(webView, HOME, null);
		assertTrue(shadowOf(soundPool).wasResourcePlayed(R.raw.egem));
		web().getWebViewClient().onPageFinished(webView, HOME);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void unfinishedPageFallsBackToHomeOnceAfterTimeout() throws Exception {
		// Lowering the private timeout to 300 lets each 600 ms sleep pass it.
		Field timeout = PageFragment1.class.getDeclaredField("timeout");
		timeout.setAccessible(true);
		timeout.setLong(activity.getSupportFragmentManager().findFragmentById(R.id.center_frame), 300);
		WebView webView = PageFragment1.getWebView();
		webView.loadUrl(page("myShop"));
		web().getWebViewClient().onPageStarted(webView, page("myShop"), null);
		Thread.sleep(600);
		assertEquals("the WebView is called on the UI thread only", page("myShop"), web().getLastLoadedUrl());
		// Draining the looper runs the queued fallback, which reloads HOME.
		idle();
		assertEquals(HOME, web().getLastLoadedUrl());
		// A load with no onPageStarted call is expected to arm no fallback, so the page stays.
		webView.loadUrl(page("myShop"));
		Thread.sleep(600);
		idle();
		assertEquals(page("myShop"), web().getLastLoadedUrl());
		// a redirect starts the page twice before it finishes
		web().getWebViewClient().onPageStarted(webView, page("myShop"), null);
		web().getWebViewClient().onPageStarted(webView, page("myShop"), null);
		// One finish must cancel the fallbacks of both starts, so the page stays after the wait.
		web().getWebViewClient().onPageFinished(webView, page("myShop"));
		Thread.sleep(600);
		idle();
		assertEquals(page("myShop"), web().getLastLoadedUrl());
	}

	@Test
	public void linkLoadsInTheSameWebView() {
		WebView webView = PageFragment1.getWebView();
		// Returning true means the client handled the link itself by loading it in the same
		// WebView.
		assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(webView, page("myShop")));
		assertEquals(page("myShop"), web().getLastLoadedUrl());
	}

	@Test
	public void jsAlertShowsUncancellableDialogThatConfirms() {
		boolean[] confirmed = {false};
		// JsResult reports the user's choice to this receiver; confirmed[0] turns true only if the
		// dialog confirms.
		JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
		assertTrue(web().getWebChromeClient().onJsAlert(PageFragment1.getWebView(), HOME, "库存不足", result));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("友情提示：", shadowOf(dialog).getTitle().toString());
		assertEquals("库存不足", shadowOf(dialog).getMessage().toString());
		// Not cancelable, so the alert can only end through its button.
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(confirmed[0]);
	}

	@Test
	public void longPressOnImageSavesItIntoDownload() throws Exception {
		// Port 0 binds a free local port; /a.png answers with 3 bytes and any other path gets the
		// server's default not-found reply.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a.png", exchange -> {
			exchange.sendResponseHeaders(200, 3);
			exchange.getResponseBody().write(new byte[] {1, 2, 3});
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			String saved = saveImage(base + "/a.png");
			assertTrue(saved, saved.matches("图片已保存至：.*/Download/shop_\\d+\\.png"));
			// substring(7) strips the seven-character prefix of the toast, leaving the saved path,
			// whose file must hold exactly the 3 bytes served.
			assertEquals(3, Files.readAllBytes(new File(saved.substring(7)).toPath()).length);
			assertTrue(saveImage(base + "/missing.png").startsWith("保存失败！"));
		} finally {
			server.stop(0);
		}
		// A long press on a link rather than an image must open no save dialog, so the latest
		// dialog is unchanged.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		web().setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, base));
		activity.openContextMenu(PageFragment1.getWebView());
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void recreateKeepsThePage() {
		activity.showLeft();
		activity.findViewById(R.id.goodssort).performClick();
		idle();
		// Pushing the entry makes getUrl report goodsSort, which recreation is expected to keep.
		web().pushEntryToHistory(page("goodsSort"));
		controller.recreate();
		activity = controller.get();
		// The recreated screen must reattach the client and the openright interface, and back must
		// still return to HOME.
		idle();
		assertEquals(page("goodsSort"), PageFragment1.getWebView().getUrl());
		assertTrue(web().getWebViewClient() instanceof PageFragment1.MyWebViewClient);
		assertTrue(web().getJavascriptInterface("openright") instanceof PageFragment1.OpenMenu);
		activity.onBackPressed();
		idle();
		assertEquals(HOME, web().getLastLoadedUrl());
	}

	/**
	 * Long-presses an image at url, confirms the save dialog and returns the toast text; because
	 * the save completes later, it polls up to 200 times every 50 ms (10 s), idling each time.
	 */
	private String saveImage(String url) throws InterruptedException {
		// Clearing toasts first keeps an earlier result from being returned.
		ShadowToast.reset();
		web().setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url));
		activity.openContextMenu(PageFragment1.getWebView());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("提示：", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(50);
			idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	private int leftMenu() {
		return activity.findViewById(R.id.left_frame).getVisibility();
	}

	/**
	 * Sends a down at y=0 and a move at y=dy, so dy is the pull distance in pixels; child 0 is the
	 * header PullToRefreshBase adds first.
	 */
	private TextView drag(float dy) {
		PullToRefreshWebView pull = (PullToRefreshWebView) activity.findViewById(R.id.pull_webviews);
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, dy, 0));
		return (TextView) pull.getChildAt(0);
	}

	/**
	 * getDeclaredField looks only in the object's own runtime class, so inherited fields are not
	 * found.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static ShadowWebView web() {
		return shadowOf(PageFragment1.getWebView());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String page(String name) {
		return "http://app.shop.example/template/1/app_" + name + ".html";
	}
}
