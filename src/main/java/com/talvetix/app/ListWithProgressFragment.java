package com.talvetix.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.talvetix.utilslibrary.R;

/**
 * Base list fragment whose layout must supply a list container, a progress container and
 * optionally an android.R.id.empty TextView; the list starts out shown.
 */
public abstract class ListWithProgressFragment extends ListFragment {
	private final int _layoutResourceId;
	private View _listContainer;
	private View _progressContainer;
	private TextView _emptyText;
	/**
	 * Starts true, so a first setListShown(true) does nothing and only a hide triggers a change.
	 */
	private boolean _listShown = true;
	
	public ListWithProgressFragment(int layoutResourceId) {
		super();
		_layoutResourceId = layoutResourceId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		final View root = inflater.inflate(_layoutResourceId, container, false);
		
	        _progressContainer = root.findViewById(R.id.listProgressContainer);
	        _listContainer = root.findViewById(R.id.listContainer);
	        _emptyText = root.findViewById(android.R.id.empty);
	        // A new layout shows its list, whatever the last view showed
	        _listShown = true;
	        
		return root;
	}
	
	@Override
	public void setEmptyText(CharSequence text) {
		// The layout need not include an empty-text view; the text is then dropped silently.
		if (_emptyText != null) {
			_emptyText.setText(text);
		}
	}
	
	@Override
	public void setListShown(boolean shown) {
		setListShown(shown, true);
	}

	/**
	 * Set whether the list is currently shown, and do not animate any changes.
	 * 
	 * @param shown If <code>true</code>, show the list view, otherwise the
	 *            progress indicator.
	 */
	@Override
	public void setListShownNoAnimation(boolean shown) {
		setListShown(shown, false);
	}

	/**
	 * Control whether the list is being displayed. You can make it not
	 * displayed if you are waiting for the initial data to show in it. During
	 * this time an indeterminant progress indicator will be shown instead.
	 * 
	 * @param shown If <code>true</code>, show the list view, otherwise the
	 *            progress indicator.
	 * @param animate If <code>true</code>, animate the change.
	 */
	private void setListShown(boolean shown, boolean animate) {
		// Repeated calls with the same state return early so the fade animations do not replay.
		if (_listShown == shown) {
			return;
		}
		_listShown = shown;
		if (shown) {
			if (animate) {
				// The outgoing view fades out and the incoming one fades in; visibility is set
				// right after, and the animation still plays on the now hidden view.
				_progressContainer.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_out));
				_listContainer.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_in));
			}
			_progressContainer.setVisibility(View.GONE);
			_listContainer.setVisibility(View.VISIBLE);
		} else {
			if (animate) {
				_progressContainer.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_in));
				_listContainer.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_out));
			}
			_progressContainer.setVisibility(View.VISIBLE);
			// The list is made INVISIBLE rather than GONE, so it keeps its place in the layout
			// while the progress indicator shows.
			_listContainer.setVisibility(View.INVISIBLE);
		}
	}

}
