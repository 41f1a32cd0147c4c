package com.telrero.dev2;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
	private int duration = 300;
	private boolean expanded = false;
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Initialize and set values as defined in the attrs (or defaults)
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// 300 is used when the duration is absent, the same as the field's initial value.
		duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
		// The TypedArray must not be read after recycle().
		a.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		fadeAnimation.setDuration(duration);
		fadeAnimation.setAnimationListener(hideListener);
	}

	/**
	 * Fades the panel out; hideListener then hides it
	 */
	public void hide() {
		startAnimation(fadeAnimation);
	}


	static class SavedState extends BaseSavedState {
		int value;

		/**
		 * Constructor called from {@link #CREATOR}
		 */
		private SavedState(Parcel source) {
			super(source);

			// Fields are read in the same order writeToParcel writes them: superclass state first,
			// then value.
			value = source.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);

			out.writeInt(value);
		}

		public static final Parcelable.Creator<SavedState> CREATOR =  new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	/**
	 * Hides the panel once the animation has ended
	 */
	Animation.AnimationListener hideListener = new Animation.AnimationListener()
	{
		public final void onAnimationEnd(Animation animation)
		{
			// GONE removes the panel from layout, not just from view, once the animation finishes.
			setVisibility(View.GONE);
		}

		public final void onAnimationRepeat(Animation animation) {}
		public final void onAnimationStart(Animation animation) {}
	};

}
