/*
 * Builds the screen from the sliding layout, adds LeftFragment and PageFragment1 on first creation
 * only, and lets showLeft() flip the left frame between shown and gone.
 */
package com.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.quarevex.LeftFragment;
import com.quarevex.PageFragment1;
import com.yiyi.R;

//左侧菜单盖在页面之上，showLeft()打开或关闭它
public class SlidingActivity extends FragmentActivity {
	private View leftFrame;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sliding);
		leftFrame = findViewById(R.id.left_frame);
		// After recreation the FragmentManager restores both fragments, so adding them again here
		// would stack duplicates.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.left_frame, new LeftFragment())
					.add(R.id.center_frame, new PageFragment1())
					.commit();
		}
	}

	public void showLeft() {
		leftFrame.setVisibility(leftFrame.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}
}
