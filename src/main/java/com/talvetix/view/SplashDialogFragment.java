/*
 * Shows a full-screen, frameless splash dialog that the user cannot cancel, with its image and
 * colors taken from the argument Bundle or, without an image resource, from the hosting activity.
 * onCreate fixes the style before any view exists, onCreateView picks a layout and fills it, and
 * onStart applies the window animation once the dialog window is available.
 */
package com.talvetix.view;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.talvetix.dialoglibrary.R;

@SuppressWarnings({"unused", "RedundantSuppression"})
public class SplashDialogFragment extends DialogFragment {
	public interface SplashDialogFragmentDrawableProvider {
		@SuppressWarnings("unused")
		Drawable getSplashDialogFragmentDrawable();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This is set in onCreate so that it is in place before the fragment builds its dialog.
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Light_NoTitleBar_Fullscreen);

		// Back presses and outside touches cannot close it, so the caller has to dismiss it.
		setCancelable(false);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		final Bundle args = getArguments();
		View result;
		
		// A loading color selects the layout variant that has a loading text, and that text is
		// tinted with the color.
		if (args.containsKey("loadingColor")) {
			result = inflater.inflate(R.layout.dialog_splash_loading, container, false);
			TextView loadingView = result.findViewById(R.id.dialogSplashLoading);
			loadingView.setTextColor(args.getInt("loadingColor"));
		} else {
			result = inflater.inflate(R.layout.dialog_splash, container, false);
		}
		
		// Consuming every touch keeps taps from reaching the views behind the splash.
		result.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		result.setBackgroundColor(args.getInt("backgroundColor"));
		
		if (args.containsKey("imageResource")) {
			ImageView splashImage = result.findViewById(R.id.splashImage);
			splashImage.setImageResource(args.getInt("imageResource"));
		} else  {
			// Without an image resource, the activity must implement
			// SplashDialogFragmentDrawableProvider; a failed cast is rethrown with a message
			// naming the activity.
			try {
				ImageView splashImage = result.findViewById(R.id.splashImage);
				splashImage.setImageDrawable(((SplashDialogFragmentDrawableProvider) getActivity()).getSplashDialogFragmentDrawable());
			} catch (ClassCastException e) {
				throw new ClassCastException(getActivity().toString() + " must implement SplashDialogFragmentDrawableProvider.");
			}
		}

		return result;
	}

	@Override
	public void onStart() {
		super.onStart();

		Dialog dialog = getDialog();

		//safety check
		if (dialog != null && dialog.getWindow() != null) {
			// Animations go on the window here because the dialog's window is only reliably
			// present once the fragment has started.
			Window window = dialog.getWindow();

			//Set the animation style
			window.setWindowAnimations(R.style.SplashDialogAnimationStyle);
		}
	}
}
