/*
 * Extends the yes/no switch to three thumb positions: false at 0, unset (null) at 0.5 and true at
 * 1. Taps go from unset or false to true and from true to false, so unset is reached only by
 * setting a status. Status setters pass through setCheckedState, which stores the value and moves
 * the thumb. While the state is unset, the thumb color blends red, gray and green by position, and
 * the chevron morphs between a cross, a circle and a check.
 */
package com.valnovo.mobileclient.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.model.dvir.DvirStatus;
import com.valnovo.mobileclient.utils.ThemeResources;

public class TriStateSwitch extends YesNoSwitch
{
	// Drawing context
	
	private transient Path iconPath;
	
	//region Constructor & init
	
	public TriStateSwitch(Context context)
	{
		super(context);
	}
	
	/**
	 * Null becomes true, true becomes false and false becomes true.
	 */
	@Override
	public void toggle()
	{
		if (checked == null)
			setChecked(true);
		else if (checked)
			setChecked(false);
		else
			setChecked(true);
	}
	
	@Override
	protected void readAttributes(Context context, AttributeSet attrs)
	{
		thumbCount = 3;
		
		super.readAttributes(context, attrs);

		// Initial state
		
		setStatusAnimated(DvirStatus.NOT_SET, false);

		iconPath = new Path();
	}

	//endregion
	
	//region Status controls
	
	public void setStatusAnimated(DvirStatus status, boolean listener)
	{
		setCheckedState(status.toBoolean(), listener);
	}
	
	public void setChecked(Boolean checked)
	{
		setCheckedState(checked, false);
	}
	
	public void setCheckedState(Boolean checked, boolean listener)
	{
		CompoundButton.OnCheckedChangeListener tmpListener = checkedChangeListener;
		if (!listener)
			checkedChangeListener = null;
		
		this.checked = checked;

		checkedChangeListener = tmpListener;
		
		setThumbPosition(this.checked);
	}
	
	@Override
	protected void setThumbPosition(Boolean checked)
	{
		super.setThumbPosition(checked);
		
		// Only the unset state turns on the blended color and the morphing chevron.
		drawAnimated = checked == null;
	}
	
	/**
	 * Returns the current state without changing anything.
	 */
	public Boolean cancelAnimation()
	{
		return checked;
	}

	//endregion

	//region Drawing

	@Override
	protected float booleanToPosition(Boolean checked)
	{
		// Null and any unexpected value both map to the middle position.
		if (checked == null)
			return 0.5f;
		else if (Boolean.TRUE.equals(checked))
			return 1.0f;
		else if (Boolean.FALSE.equals(checked))
			return 0.0f;

		return 0.5f;
	}
	
	@Override
	protected int getThumbColor()
	{
		if (!drawAnimated)
			return super.getThumbColor();
		
		int redColor = getResources().getColor(R.color.fw_red_pastel);
		int greenColor = getResources().getColor(R.color.fw_green);
		int grayColor = ThemeResources.getThemeColor(getContext(), R.attr.fw_theme_200);

		// Each half of the track spans one color pair: position 0.75 is halfway from gray to
		// green, and 0.25 is halfway from red to gray.
		if (thumbPosition > 0.5f)
			return (int)colorEvaluator.evaluate((thumbPosition - 0.5f) * 2.0f, grayColor, greenColor);

		return (int)colorEvaluator.evaluate(thumbPosition * 2.0f, redColor, grayColor);
	}
	
	public void setStatus(DvirStatus status)
	{
		setStatusAnimated(status, false);
	}
	
	@Override
	protected void drawChevron(Canvas canvas, Paint thumbFillPaint, float position, boolean drawAnimated)
	{
		// Calculation
		
		float k = drawAnimated ? Math.abs(position - 0.5f) * 2 : 1;
		
		// k is 1 at either end and 0 in the middle, so position 0.75 gives k = 0.5; when not
		// animated, k stays 1 and the icon keeps full size.
		float size = thumbSize * 0.15f * k;
		// The center moves across thumbCount - 1 thumb slots, so with three thumbs position 1 adds
		// 2 * (thumbSize + gap), shifted back by half the icon size.
		float xMiddle = paddingLeft + gap + (thumbSize / 2.0f) + (thumbSize + gap) * (thumbCount - 1) * position - (size / 2) * position;
		float yMiddle = paddingTop + gap + (thumbSize / 2.0f) + size * position;

		// At position 0 all four arms have length size, forming an X; at 1, dx is 0 and dxHigh is
		// 2 * size, so arms 3 and 4 collapse onto the center and arms 1 and 2 leave a check mark.
		float dx = size * (1 - position);
		float dxHigh = size * (1 + position);

		float x1 = xMiddle - size;
		float y1 = yMiddle - size;

		float x2 = xMiddle + dxHigh;
		float y2 = yMiddle - dxHigh;

		float x3 = xMiddle - dx;
		float y3 = yMiddle + dx;

		float x4 = xMiddle + dx;
		float y4 = y3;
		
		// Circle shown while the thumb is animating
		
		if (drawAnimated)
		{
			// The circle grows as k falls, reaching thumbSize * 0.15 at the exact middle.
			float circleSize = (thumbSize * 0.15f) * (1.0f - k);
			
			iconPath.reset();
			iconPath.addCircle(xMiddle, yMiddle, circleSize, Path.Direction.CW);
			canvas.drawPath(iconPath, thumbFillPaint);
		}
		
		// Lines are drawn only when animation is close to an end position
		
		if (!drawAnimated || k > 0.3f)
		{
			// With k > 0.3, the lines appear only when the position is below 0.35 or above 0.65.
			canvas.drawLine(xMiddle, yMiddle, x1, y1, thumbFillPaint);
			canvas.drawLine(xMiddle, yMiddle, x2, y2, thumbFillPaint);
			canvas.drawLine(xMiddle, yMiddle, x3, y3, thumbFillPaint);
			canvas.drawLine(xMiddle, yMiddle, x4, y4, thumbFillPaint);
		}
	}

	//endregion
}
