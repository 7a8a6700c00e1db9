/*
 * Shows one drawable as a full-screen background and, when given a label, a centred button that
 * finishes the hosting activity. The factory method sets both fields directly on a new instance.
 * Only the drawable id goes into the saved-state bundle and is read back in onCreate.
 */
package cn.alvato.carbox.ui.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.alvato.carbox.R;

/**
 * Fragment showing a single background image, optionally with a button
 * that finishes the hosting activity.
 */
public class ImageFragment extends Fragment {
	/**
	 * Bundle key under which the background resource id is saved.
	 */
	private static final String KEY_CONTENT = "ImageFragment:Resource";

	private int mResource = 0;
    private String mFinishButton;

	/**
	 * Passing null for finishButton gives a fragment with no button.
	 */
	public static ImageFragment newInstance(int resid,String finishButton) {
		ImageFragment fragment = new ImageFragment();
		fragment.mResource = resid;
        fragment.mFinishButton = finishButton;
		return fragment;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only mResource is written; the button label is not part of the saved state.
		outState.putInt(KEY_CONTENT, mResource);
	}

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // After re-creation the saved id replaces the default of 0.
    if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
      mResource = savedInstanceState.getInt(KEY_CONTENT);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
      Button btn = null;
      if(mFinishButton != null) {
          // The button is created only when a label was given.
          btn = new Button(getActivity());
          btn.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View arg0) {
                  // Clicking ends the whole hosting activity, not just this fragment.
                  getActivity().finish();
              }
          });
          btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
          btn.setText(mFinishButton);
          btn.setBackgroundResource(R.drawable.share_yellow_s);
      }

      LinearLayout layout =new LinearLayout(getActivity());
      // The layout fills its parent and centres its only child on both axes.
      layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
      layout.setGravity(Gravity.CENTER_HORIZONTAL |Gravity.CENTER_VERTICAL);
      if(btn != null) {
          layout.addView(btn);
      }
      // The background is set whether or not a button was added.
      layout.setBackgroundResource(mResource);

    return layout;
  }
}
