/*
 * Shows one shop page in a pull-to-refresh WebView and manages its lifetime. The page is the "url"
 * argument or the index page by default. onCreate prepares the click sound, and onActivityCreated
 * wires up the WebView and calls initWebView. MyWebViewClient then plays the sound and arms a
 * 10-second watchdog on each page start; on page finish it stops the watchdog, ends the refresh
 * and dismisses the progress dialog. The options menu loads fixed pages or opens the scanner. A
 * long-press on an image stores its address in imgurl, and SaveImage downloads it to the Download
 * folder. The WebView is held statically, so the most recently set-up instance is the one every
 * handler and getWebView() act on.
 */
package com.quarevex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.activity.SlidingActivity;
import com.c.SoundPoolTool;
import com.pullrefresh.PullToRefreshBase;
import com.pullrefresh.PullToRefreshWebView;
import com.yiyi.R;
import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class PageFragment1 extends Fragment {
	private PullToRefreshWebView mPullWebView;
	/**
	 * Static, so each new instance's onActivityCreated overwrites it; refresh, menu and watchdog
	 * code in any instance all reach the latest WebView.
	 */
	private static	WebView webview;
	private AlertDialog alertDialog;
	private  ProgressDialog dialog;
	private Timer timer;
	private SoundPoolTool soundPoolTool;
	/**
	 * Formats the last-update label as month-day hour:minute, e.g. "03-07 14:05".
	 */
	private   SimpleDateFormat mDateFormat= new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * Created with the fragment, so it posts to the Looper of the thread that built the fragment;
	 * timer and JavaScript callbacks use it to get back there.
	 */
	private  Handler h = new Handler();
	/**
	 * Watchdog delay in milliseconds: a page that has not finished 10 seconds after starting is
	 * replaced by the index page.
	 */
	private long timeout = 10000;
	private Handler mHandler=new Handler();
	/**
	 * Written by onCreateContextMenu and read by SaveImage, so a save downloads whichever image
	 * was long-pressed last.
	 */
	private   String imgurl = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		      View view = inflater.inflate(R.layout.page, null);
		      view.setFocusableInTouchMode(true);
              view.setFocusable(true);
		      return view;
	}
	
	  @Override  
	    public void onCreate(Bundle savedInstanceState) {  
	        super.onCreate(savedInstanceState);  
	        // Without this flag onCreateOptionsMenu and onOptionsItemSelected are never called for
	        // this fragment.
	        setHasOptionsMenu(true);  
	        // Created here, before any page loads, because MyWebViewClient.onPageStarted plays it
	        // on every load.
	        soundPoolTool=new SoundPoolTool(getActivity());
	    } 

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Frees the sound pool tied to this fragment; no sound is played through it afterwards.
		soundPoolTool.release();
	}
 
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullWebView.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// A zero timestamp yields an empty label instead of a date.
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}

	/**
	 * on activity created
	 */
	@Override
	@SuppressLint("NewApi")
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String url="http://app.shop.example/template/1/app_index.html";
		// Both the arguments bundle and its "url" entry may be absent; either way the index page
		// stays the default.
		if(getArguments()!=null){
		if (getArguments().getString("url") != null) {
			url = getArguments().getString("url");
			}
		}
		mPullWebView = (PullToRefreshWebView) getView().findViewById(R.id.pull_webviews);
		mPullWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<WebView> refreshView) {
				 // Reloads the current address through initWebView, which reapplies settings and
				 // shows a new progress dialog.
				 initWebView(webview.getUrl());
			}

			// Pulling up does nothing.
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<WebView> refreshView) {
					}
		});
		webview=mPullWebView.getRefreshableView();	
		// Needed so a long-press on the WebView reaches onCreateContextMenu.
		registerForContextMenu(webview);
		// restoreState returns non-null only when saved history was restored; then the restored
		// current address is reloaded rather than the argument address.
		if(savedInstanceState!=null && webview.restoreState(savedInstanceState)!=null){
			initWebView(webview.getUrl());
		}else{
		initWebView(url);
		}
		setLastUpdateTime();
		}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Skips saving when onActivityCreated never ran and the view was not set up.
		if (mPullWebView != null)
			mPullWebView.getRefreshableView().saveState(outState);
	}
	
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled", "InflateParams" })
	protected void initWebView(String loadUrl) {
        webview.getSettings().setJavaScriptEnabled(true);   
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); 
        webview.getSettings().setDomStorageEnabled(true); 
        // Enable zooming
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true); 
        webview.getSettings().setUseWideViewPort(true);
        // Starts the page at 23 percent scale.
        webview.setInitialScale(23); 
        
        // Exposes an OpenMenu instance to page scripts under the name "openright".
        webview.addJavascriptInterface(new OpenMenu(), "openright");   
        webview.loadUrl(loadUrl);
    	
    	alertDialog= new AlertDialog.Builder(getActivity()).create();
    	// Each call replaces the dialog field with a new ProgressDialog; onPageFinished dismisses
    	// the one stored here.
    	dialog = ProgressDialog.show(getActivity(), null, "页面加载中，请稍后..");
        
         webview.setWebViewClient(new MyWebViewClient());
         webview.setWebChromeClient(new WebChromeClient() {
        	 
        		// Replaces the page's JavaScript alert with a native dialog; it cannot be
        		// cancelled, so the page waits until OK confirms the result, and returning true
        		// marks the alert as handled.
        		@Override
        		public boolean onJsAlert(WebView view, String url,
        				String message, final JsResult result) {//处理javascript中的alert 
        			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        			builder.setTitle("友情提示：");
        			builder.setMessage(message);
        			builder.setPositiveButton(android.R.string.ok,

        				    new DialogInterface.OnClickListener() {
        				     public void onClick(DialogInterface dialog, int which) {
        				            result.confirm();
        				    }
        				    });

        				    builder.setCancelable(false);
        				    builder.create(); 
        				    builder.show();

        				    return true;
        				    
        		}
        		
        });

    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater){
		  super.onCreateOptionsMenu(menu, inflater);
		  // Arguments are group, item id, order and title; ids 2–7 match the switch below, while
		  // the order values sort the menu as 首页, 扫一扫, 我的收藏, 我的消息, 我的好友, 我的店铺.
		  menu.add(Menu.NONE,2,5,"我的好友"); 
		  menu.add(Menu.NONE,3,2,"扫一扫"); 
		  menu.add(Menu.NONE,4,6,"我的店铺"); 
		  menu.add(Menu.NONE,5,1,"首页"); 
		  menu.add(Menu.NONE,6,4,"我的消息"); 
		  menu.add(Menu.NONE,7,3,"我的收藏");
		  
	  }
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		  
		// Ids not listed here fall through to the superclass call.
		switch(item.getItemId())
		
		  {
		  
		  case 2:
			  webview.loadUrl("http://app.shop.example/template/1/app_myFriends.html");
			  break;
		 
		  case 3:
			  	     
			     Intent openCameraIntent = new Intent(getActivity(), CaptureActivity.class);  
		         // Started without requesting a result, unlike the left menu's scanner entry.
		         startActivity(openCameraIntent);  
		         break;
		  
		  case 4:
			  webview.loadUrl("http://app.shop.example/template/1/app_myShop.html");
			  break;
		  
		  case 5:
		
			  webview.loadUrl("http://app.shop.example/template/1/app_index.html");
			  break;
		  
		  case 6:
			  webview.loadUrl("http://app.shop.example/template/1/app_myMessage.html");
			  break;
		  
		  case 7:
			  webview.loadUrl("http://app.shop.example/template/1/app_myCollection.html");
			  break;
			  
		
		  }
		
		return super.onOptionsItemSelected(item);
		
	}

	/**
	 * Returns the shared static WebView, which is null until some instance has run
	 * onActivityCreated.
	 */
	public static WebView getWebView(){
		return webview;
	}
	
	 class MyWebViewClient extends WebViewClient {     //拉取web数据后 完成自动页面跳转
		  
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	
	            // Every link loads inside this WebView, so each navigation fires onPageStarted
	            // again and re-arms the watchdog.
	            view.loadUrl(url);
	            return true;
	        }
	       
	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap icon) {
	        	super.onPageStarted(view, url, icon);
	        	  soundPoolTool.play();
	        	  // Cancels the previous page's watchdog so only the newest page load is timed.
	        	  if (timer != null)
	        		  timer.cancel();
	        	  timer = new Timer();
	    		  final TimerTask tt= new TimerTask(){
	    			   @Override
	    			   public void run() {
	    				   // TimerTask runs on the Timer's own thread, so the load is posted to h
	    				   // to reach the WebView on the handler's thread.
	    				   h.post(new Runnable() {
	    					   @Override
	    					   public void run() {
	    						   webview.loadUrl("http://app.shop.example/template/1/app_index.html");
	    					   }
	    				   });
	    			   }
	  			    };
	  			    // Example: a page starting at 0 s that finishes at 3 s cancels this task; one
	  			    // still loading at 10 s is replaced by the index page, which starts its own
	  			    // watchdog.
	  			    timer.schedule(tt, timeout);
	        }
	   
	        @Override
	        public void onPageFinished(WebView view, String url) {// 页面加载完成时
	            //刷新完成
	        	mPullWebView.onPullDownRefreshComplete();
	            setLastUpdateTime();
	            // Assumes onPageStarted already created timer for this load.
	            timer.cancel();
	            timer.purge();
		        dialog.dismiss();
	        }
	         
	    }
	
	final class OpenMenu
	 {
	 public OpenMenu()
	 {
	 }
	 	public void open()
		 {
		 	   
	    	// Bridge methods are called on a WebView background thread, so the call is posted to h
	    	// before it reaches the activity.
	    	h.post(new Runnable() {
	    		
	    		@Override
	    		public void run() {
	    			((SlidingActivity) getActivity()).showLeft();
	    		}
	    	});
		 }
	 }
	
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

			if (v instanceof WebView) {
				WebView webView = (WebView) v;
				WebView.HitTestResult result = webView.getHitTestResult();
				if (result == null)
					return;
				int type = result.getType();
				// getExtra returns the image address only for these two hit types.
				if (type == WebView.HitTestResult.IMAGE_TYPE
						|| type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {// 如果不是图片类型的话，使用getExtra获取不到链接地址
				
                      imgurl = result.getExtra();
                  
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

					alert.setTitle("提示：");
					alert.setMessage("保存图片"+",图片保存在文件管理中的Download文件夹");
					// Cancel only closes the dialog.
					alert.setNegativeButton(R.string.cannel,  new DialogInterface.OnClickListener() {  
				            public void onClick(DialogInterface dialog, int whichButton) {  
				            	            	
	        					  }
						});
					alert.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {  
						            public void onClick(DialogInterface dialog, int whichButton) {  
						      // A fresh task is needed per save because an AsyncTask instance can
						      // execute only once.
						      SaveImage save = new SaveImage();
	                	          save.execute();
								
	        					  }
					         });
					alert.show();
					
	}

		}
		
	}
	
private class SaveImage extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {
			String result="";
			
			try {
				String sdCard = Environment.getExternalStorageDirectory() + "";
				File file = new File(sdCard + "/Download");
				if (!file.exists())
					file.mkdirs();
				int idx = imgurl.lastIndexOf(".");
				// The extension is kept only if the last dot follows the last slash:
				// ".../img/p.jpg" gives ".jpg", while ".../a.b/c" gives "".
				String ext = idx > imgurl.lastIndexOf("/") ? imgurl.substring(idx) : "";
				file = new File(sdCard + "/Download/shop_"+ new Date().getTime() + ext);
				InputStream inputStream = null;
				URL url = new URL(imgurl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(20 * 1000);
				// Any status other than 200 becomes an IOException and is reported through the
				// catch below.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
					inputStream = conn.getInputStream();
				else
					throw new IOException("HTTP " + conn.getResponseCode());
				byte[] buffer = new byte[4096];
				int len = 0;
				
				FileOutputStream outStream = new FileOutputStream(file);
				
				// Copies the response to the file in chunks of up to 4096 bytes until the stream
				// reports end of data.
				while ((len = inputStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
				}
				outStream.close();
				inputStream.close();
				conn.disconnect();
				result = "图片已保存至："+file.getAbsolutePath();
			} catch (Exception e) {
				result = ("保存失败！" + e.getLocalizedMessage());
			}

				return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread and shows either the saved path or the failure message.
			Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
		}
		
	}

}
