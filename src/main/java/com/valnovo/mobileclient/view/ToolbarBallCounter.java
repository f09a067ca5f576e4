/*
 * Shows a counter badge as a filled circle behind white text, red unless a styled attribute gives
 * another color. Numeric counts become short strings, and each change of text animates: a changed
 * value shrinks and springs back, a first value grows in from nothing, and a blank value shrinks
 * out and then hides the view. The last applied text is kept, so setting an equal value does
 * nothing.
 */
package com.valnovo.mobileclient.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.resources.IdRes;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.ThemeResources;

@SuppressLint("AppCompatCustomView")
public class ToolbarBallCounter extends TextView
{
	/**
	 * Fill paint for the circle, set up once in initAttributes and used by onDraw.
	 */
	Paint paint = new Paint();
	int color;
	/**
	 * Last text applied; null or blank means the ball is hidden.
	 */
	String text = null;
	
	//region Constructor & init
	
	public ToolbarBallCounter(Context context)
	{
		super(context);
		initAttributes(context, null);
	}
	
	private void initAttributes(Context context, AttributeSet attrs)
	{
		color = context.getResources().getColor(R.color.fw_red);

		// With null attrs, only theme and default style values are read; index 0 is taken as the
		// ball color and any other index is only logged.
		TypedArray a = context.obtainStyledAttributes(attrs, IdRes.DutySurfaceViewStyleable.ToolbarCounter);
		final int N = a.getIndexCount();
		for (int i = 0; i < N; ++i)
		{
			int attr = a.getIndex(i);
			switch (attr)
			{
				case 0:
					color = a.getColor(attr, color);
					break;
				default:
					Log.d("TAG", "Unknown attribute for " + this.getClass().toString() + ": " + attr);
					break;
			}
		}
		a.recycle();
		
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeResources.getThemeTextSize(getContext(), R.style.StandardText_Description));
		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		paint.setAntiAlias(true);
	}
	
	//endregion
	
	public void setToolbarBallCount(long count)
	{
		// Zero maps to null and hides the ball, values above 99 show "..", others show their
		// digits: 5 gives "5" and 150 gives "..".
		setToolbarBallCount(count == 0 ? null : count > 99 ? ".." : String.valueOf(count));
	}
	
	public void setToolbarBallCount(String text)
	{
		// Returning on equal text keeps an unchanged count from restarting an animation.
		if (ClientUtils.isEqualSafe(this.text, text)) return;

		if (ClientUtils.isNotBlank(text))
		{
			// A previous non-blank text means the ball is already showing, so it only pulses to
			// mark the new value.
			if (ClientUtils.isNotBlank(this.text))
			{
				if (ViewAnimationHelper.animationsEnabled)
				{
					// Animate ball out then - animate it in (for appearance of change individual number)
					animate()
						.setDuration(150)
						.scaleX(0.5f).scaleY(0.5f)
						.setInterpolator(new DecelerateInterpolator())
						.setListener(new ViewAnimationHelper.EndCallbackListener()
						{
							@Override
							public void onEnded()
							{
								animate()
									.setDuration(150)
									.scaleX(1.0f).scaleY(1.0f)
									.setInterpolator(new OvershootInterpolator())
									.setListener(null);
							}
						});
				}
				setVisibility(View.VISIBLE);
			}
			else
			{
				// Animate ball from "none" state to "normal" state
				
				if (ViewAnimationHelper.animationsEnabled)
				{
					// Starting from zero scale and alpha lets the ball grow and fade in from
					// nothing.
					setScaleX(0); setScaleY(0); setAlpha(0);
					animate()
						.setDuration(300)
						.scaleX(1.0f).scaleY(1.0f).alpha(1.0f)
						.setInterpolator(new OvershootInterpolator())
						.setListener(null);
				}

				setVisibility(View.VISIBLE);
			}

			// "EMPTY" shows the ball with no number inside.
			if (text.equals("EMPTY"))
				setText("");
			else
				setText(text);
		}
		else
		{
			// Animate ball to "none" state.
			
			if (ViewAnimationHelper.animationsEnabled)
			{
				// GONE is applied only after the shrink ends, so the ball stays visible while
				// animating out.
				animate()
					.setDuration(300)
					.scaleX(0).scaleY(0).alpha(0)
					.setInterpolator(new AccelerateInterpolator())
					.setListener(new ViewAnimationHelper.EndCallbackListener()
					{
						@Override
						public void onEnded()
						{
							setVisibility(View.GONE);
						}
					});
			}
			else setVisibility(View.GONE);
		}
		
		// Stored after every branch, blank included, so the next call compares against this value.
		this.text = text;
	}
	

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Radius is half the width, centered at (r, r); integer division drops the odd pixel, so a
		// 41 px wide view gets r = 20.
		float r = getWidth() / 2;
		canvas.drawCircle(r, r, r, paint);
		// The parent draws the text after the circle, so the number sits on top.
		super.onDraw(canvas);
	}
}
