/*
 * Image view whose measured height follows the drawable's aspect ratio at the offered width,
 * shrinking both sides when that height would exceed the maximum height.
 */
package com.talvetix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

@SuppressWarnings("unused")
public class MatchWidthImageView extends AppCompatImageView {
	/**
	 * Boxed so that null means neither override ran during the super constructor; the constructor
	 * then lifts unset limits to Integer.MAX_VALUE, so Math.min keeps the offered size.
	 */
	private Integer _maxHeight, _maxWidth;
	
	public MatchWidthImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public MatchWidthImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		
		// Remove maximum dimensions if not set in styles
		if (_maxWidth == null) {
			_maxWidth = Integer.MAX_VALUE;
		}
		if (_maxHeight == null) {
			_maxHeight = Integer.MAX_VALUE;
		}
	}
	
	@Override
	public void setMaxHeight(int maxHeight) {
		super.setMaxHeight(maxHeight);
		_maxHeight = maxHeight;
	}
	
	@Override
	public void setMaxWidth(int maxWidth) {
		super.setMaxWidth(maxWidth);
		_maxWidth = maxWidth;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		int width = Math.min(MeasureSpec.getSize(widthMeasureSpec), _maxWidth);
		int height = Math.min(MeasureSpec.getSize(heightMeasureSpec), _maxHeight);
		
		if (d != null) {
			int intrinsicWidth = d.getIntrinsicWidth();
			// A zero intrinsic width would divide by zero, so the view gets no height.
			if (intrinsicWidth == 0) {
				height = 0;
			} else {
				// Scale to match width
				float scale = (float) d.getIntrinsicHeight() / intrinsicWidth;
				height = (int) (width * scale);
				
				// Limit height and recalculate width
				if (height > _maxHeight) {
					height = _maxHeight;
					width = (int) (height / scale);
				}
			}
		}
		
		setMeasuredDimension(width, height);
	}
}
