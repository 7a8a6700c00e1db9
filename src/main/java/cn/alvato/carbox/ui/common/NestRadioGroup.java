/*
 * A LinearLayout that behaves as a radio group even when its RadioButtons are nested in inner
 * layouts. On inflation, addRadioButtons walks the whole subtree and attaches one shared child
 * listener. That listener unchecks the previously checked button, records the new id in
 * mCheckedId, and then notifies the outer listener.
 */
package cn.alvato.carbox.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A radio group whose RadioButtons may sit inside nested layouts: checking one button
 * unchecks the others and tells the listener.
 */
public class NestRadioGroup extends LinearLayout {

	public interface OnCheckedChangeListener {
		public void onCheckedChanged(NestRadioGroup group, int checkedId);
	}

	private int mCheckedId = -1;
	private boolean mProtectFromCheckedChange = false;
	private OnCheckedChangeListener mOnCheckedChangeListener;

	private CompoundButton.OnCheckedChangeListener mChildOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Unchecking the old button below triggers this callback again. The flag, together
			// with the isChecked test, keeps that nested call from changing mCheckedId or
			// notifying anyone.
			if (mProtectFromCheckedChange || !isChecked) {
				return;
			}
			mProtectFromCheckedChange = true;
			if (mCheckedId != -1 && mCheckedId != buttonView.getId()) {
				// findViewById searches this group's subtree, so the button is found however
				// deeply it is nested.
				View old = findViewById(mCheckedId);
				if (old instanceof RadioButton) {
					((RadioButton) old).setChecked(false);
				}
			}
			mProtectFromCheckedChange = false;
			mCheckedId = buttonView.getId();
			if (mOnCheckedChangeListener != null) {
				mOnCheckedChangeListener.onCheckedChanged(NestRadioGroup.this, mCheckedId);
			}
		}
	};

	public NestRadioGroup(Context context) {
		super(context);
	}

	public NestRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Only buttons present when inflation finishes are wired; buttons added later do not take
		// part in the group.
		addRadioButtons(this);
	}

	private void addRadioButtons(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof RadioButton) {
				RadioButton button = (RadioButton) child;
				button.setOnCheckedChangeListener(mChildOnCheckedChangeListener);
				if (button.isChecked()) {
					// If several buttons start checked, the last one in depth-first order becomes
					// mCheckedId.
					mCheckedId = button.getId();
				}
			} else if (child instanceof ViewGroup) {
				addRadioButtons((ViewGroup) child);
			}
		}
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mOnCheckedChangeListener = listener;
	}
}
