/*
 * Builds the left-hand menu and turns each tap into navigation in the hosting SlidingActivity. Six
 * entries each create a new PageFragment1 carrying a page address under the "url" argument. That
 * fragment replaces whatever sits in R.id.center_frame, and the step is pushed on the back stack.
 * The seventh entry starts CaptureActivity instead. Every handler then calls showLeft() on the
 * host activity, so the host must be a SlidingActivity or the cast fails at runtime.
 */
package com.quarevex;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.activity.SlidingActivity;
import com.yiyi.R;
import com.zxing.activity.CaptureActivity;

public class LeftFragment extends Fragment {
	/**
	 * Menu entries looked up from the inflated left layout; each gets its own click handler in
	 * onCreateView.
	 */
	private TextView shopkeeper,guesslike,goodssort,myyiyi,linkus,shopcart,code;
	private WebView webview;
	private  AlertDialog alertDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		// Inflated with a null parent, so layout parameters on the root of R.layout.left are not
		// applied from a container.
		View view = inflater.inflate(R.layout.left, null);
		shopkeeper=(TextView)view.findViewById(R.id.shopkeeper);
		shopkeeper.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				   // PageFragment1 reads the "url" argument in onActivityCreated and loads it
				   // instead of its default index page; the other five menu handlers below repeat
				   // these steps with their own address.
				   PageFragment1 sf =new PageFragment1();
				   Bundle bundle = new Bundle();
				   bundle.putString("url", "http://app.shop.example/template/1/app_shopkeeper.html");
				   sf.setArguments(bundle);
				   FragmentTransaction transaction = getFragmentManager().beginTransaction();
				   // replace removes whatever fragment currently occupies R.id.center_frame, so
				   // only one page fragment is shown there at a time.
				   transaction.replace(R.id.center_frame, sf);
				   // Adding to the back stack lets the Back key undo the replacement and bring
				   // back the previous page fragment.
				   transaction.addToBackStack(null);
				   transaction.commit();
				   ((SlidingActivity) getActivity()).showLeft();
			}
		});
		guesslike=(TextView)view.findViewById(R.id.guesslike);
		guesslike.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				   PageFragment1 sf =new PageFragment1();
				   Bundle bundle = new Bundle();
				   bundle.putString("url", "http://app.shop.example/template/1/app_guessLike.html");
				   sf.setArguments(bundle);
				   FragmentTransaction transaction = getFragmentManager().beginTransaction();
				   transaction.replace(R.id.center_frame, sf);
				   transaction.addToBackStack(null);
				   transaction.commit();
				   ((SlidingActivity) getActivity()).showLeft();
			}
		});
		goodssort=(TextView)view.findViewById(R.id.goodssort);
		goodssort.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				   PageFragment1 sf =new PageFragment1();
				   Bundle bundle = new Bundle();
				   bundle.putString("url", "http://app.shop.example/template/1/app_goodsSort.html");
				   sf.setArguments(bundle);
				   FragmentTransaction transaction = getFragmentManager().beginTransaction();
				   transaction.replace(R.id.center_frame, sf);
				   transaction.addToBackStack(null);
				   transaction.commit();
				   ((SlidingActivity) getActivity()).showLeft();
			}
		});
		myyiyi=(TextView)view.findViewById(R.id.myyiyi);
		myyiyi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				   PageFragment1 sf =new PageFragment1();
				   Bundle bundle = new Bundle();
				   bundle.putString("url", "http://app.shop.example/template/1/app_myhome.html");
				   sf.setArguments(bundle);
				   FragmentTransaction transaction = getFragmentManager().beginTransaction();
				   transaction.replace(R.id.center_frame, sf);
				   transaction.addToBackStack(null);
				   transaction.commit();
				   ((SlidingActivity) getActivity()).showLeft();
			}	 
		});
		linkus=(TextView)view.findViewById(R.id.linkus);
		linkus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				   
				   PageFragment1 sf =new PageFragment1();
				   Bundle bundle = new Bundle();
				   bundle.putString("url", "http://app.shop.example/template/1/app_linkUs.html");
				   sf.setArguments(bundle);
				   FragmentTransaction transaction = getFragmentManager().beginTransaction();
				   transaction.replace(R.id.center_frame, sf);
				   transaction.addToBackStack(null);
				   transaction.commit();
				   ((SlidingActivity) getActivity()).showLeft();
			}
		});
		shopcart=(TextView)view.findViewById(R.id.shopcart);
		shopcart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				   PageFragment1 sf =new PageFragment1();
				   Bundle bundle = new Bundle();
				   bundle.putString("url", "http://app.shop.example/template/1/app_shopCart.html");
				   sf.setArguments(bundle);
				   FragmentTransaction transaction = getFragmentManager().beginTransaction();
				   transaction.replace(R.id.center_frame, sf);
				   transaction.addToBackStack(null);
				   transaction.commit();
				   ((SlidingActivity) getActivity()).showLeft();
			}
		});
		code=(TextView)view.findViewById(R.id.code);
		code.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    	 // Unlike the other entries, this one opens the scanner activity rather than
			    	 // swapping the centre fragment.
			    	 Intent openCameraIntent = new Intent(getActivity(), CaptureActivity.class);  
			         // Started through the fragment with request code 0, so any result is routed
			         // to this fragment rather than to the activity.
			         LeftFragment.this.startActivityForResult(openCameraIntent, 0);
			         ((SlidingActivity) getActivity()).showLeft();
		 
			  }
		});
		// All listeners are attached before the view is returned, so the menu is usable as soon as
		// it is displayed.
		return view;
	}
	
	/**
	 * Only defers to the superclass; no extra setup happens once the activity exists.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	/**
	 * Visibility hints are passed straight to the superclass with no fragment-specific handling.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}
	
}
