/*
 * Checks two library views under Robolectric: ListWithProgressFragment, fed a hand-built layout
 * through an inflater that ignores the resource id, and the measuring of MatchWidthImageView. The
 * fragment test switches between the progress and list containers and sets the empty text. It also
 * checks that hiding still works on a view rebuilt by detach and attach. The image test measures a
 * 2:1 bitmap at a fixed width, with and without a height cap.
 */
package com.talvetix.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talvetix.utilslibrary.R;
import com.talvetix.view.MatchWidthImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryViewsTest {
	/** The caller's layout: a progress container, a list container with the list, and an empty text. */
	static View callerLayout(Context context) {
		// The views carry the ids the fragment finds them by. Progress starts GONE, so a later
		// VISIBLE state can only come from the fragment.
		FrameLayout root = new FrameLayout(context);
		ProgressBar progress = new ProgressBar(context);
		progress.setId(R.id.listProgressContainer);
		progress.setVisibility(View.GONE);
		FrameLayout listContainer = new FrameLayout(context);
		listContainer.setId(R.id.listContainer);
		ListView list = new ListView(context);
		list.setId(android.R.id.list);
		TextView empty = new TextView(context);
		empty.setId(android.R.id.empty);
		listContainer.addView(list);
		listContainer.addView(empty);
		root.addView(progress);
		root.addView(listContainer);
		return root;
	}

	public static class StationsFragment extends ListWithProgressFragment {
		public StationsFragment() {
			// The layout id passed here is never inflated, because the inflater below returns
			// callerLayout for any resource.
			super(0x7f0c0000);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The layout id is the caller's: inflate hands back its views
			return super.onCreateView(new LayoutInflater(inflater, getContext()) {
				// Returning this keeps the inflate override in place if the fragment clones the
				// inflater for another context.
				@Override
				public LayoutInflater cloneInContext(Context newContext) {
					return this;
				}

				@Override
				public View inflate(int resource, ViewGroup root, boolean attachToRoot) {
					return callerLayout(getContext());
				}
			}, container, savedInstanceState);
		}
	}

	@Test
	public void switchesBetweenListProgressAndEmptyText() {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		StationsFragment fragment = new StationsFragment();
		// commitNow runs the transaction at once, so the fragment's view exists when getView is
		// called.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		View root = fragment.getView();
		View progress = root.findViewById(R.id.listProgressContainer);
		View list = root.findViewById(R.id.listContainer);

		// Hiding shows the progress and makes the list INVISIBLE rather than GONE.
		fragment.setListShown(false);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(View.INVISIBLE, list.getVisibility());
		fragment.setListShownNoAnimation(true);
		// Idling the main looper runs any work the fragment posted before the visibility checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());

		fragment.setEmptyText("No stations");
		assertEquals("No stations", ((TextView) root.findViewById(android.R.id.empty)).getText().toString());

		// Hidden, then a new view: hiding again shows the new view's progress
		fragment.setListShown(false);
		// Detach destroys the view and attach builds a new one from callerLayout. The hide before
		// them must not leave state that makes the second hide skip the new view.
		activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
		activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
		fragment.setListShown(false);
		assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.listProgressContainer).getVisibility());
	}

	@Test
	public void matchWidthImageViewFollowsTheDrawableRatio() {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		MatchWidthImageView view = new MatchWidthImageView(activity, Robolectric.buildAttributeSet().build());
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
		// Setting the target density to the bitmap's own keeps the intrinsic size at 200 by 100
		// pixels instead of scaling it to the display.
		drawable.setTargetDensity(bitmap.getDensity());
		view.setImageDrawable(drawable);
		int width = View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY);
		int height = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);

		// An exact width of 600 with a 2:1 drawable gives a height of 600 / 2 = 300, well inside
		// the 1000 limit.
		view.measure(width, height);
		assertEquals(600, view.getMeasuredWidth());
		assertEquals(300, view.getMeasuredHeight());

		// A cap of 150 fixes the height at 150, and the width shrinks to 150 × 2 = 300 to keep the
		// ratio.
		view.setMaxHeight(150);
		view.measure(width, height);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}
}
