/*
 * Inflates a vertical layout of five labels for one action item and fills each with two-line HTML
 * text: a theme-colored caption above the value. Each setter writes one label; details and
 * comments are hidden instead when their text is blank.
 */
package com.valnovo.mobileclient.view;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.ThemeResources;

import java.text.DecimalFormat;

public class StopsActionsView extends LinearLayout
{
	private TextView actionLabel;
	private TextView priceLabel;
	private TextView quantityLabel;
	private TextView detailsLabel;
	private TextView commentsLabel;
	
	/**
	 * Shows at most two decimals and drops trailing zeros: 12.5 becomes $12.5 and 3.0 becomes $3.
	 */
	private static DecimalFormat priceFormat = new DecimalFormat("$0.##");

	//region Constructors

	public StopsActionsView(Context context)
	{
		super(context);
		initViews(context);
	}

	//endregion

	//region Init
	
	private void initViews(Context context)
	{
		inflate(context, R.layout.fragment_stops_actions_view, this);
		
		setOrientation(LinearLayout.VERTICAL);

		// Views
		
		actionLabel = (TextView)findViewById(R.id.stops_label_action);
		priceLabel = (TextView)findViewById(R.id.stops_label_price);
		quantityLabel = (TextView)findViewById(R.id.stops_label_quantity);
		detailsLabel = (TextView)findViewById(R.id.stops_label_details);
		commentsLabel = (TextView)findViewById(R.id.stops_label_comments);
	}

	//endregion
	
	//region ActionItem values setter
	
	public void setAction(String action)
	{
		actionLabel.setText(formatLabel(R.string.label_action, action));
	}
	
	public void setPrice(double price)
	{
		priceLabel.setText(formatLabel(R.string.label_price, priceFormat.format(price)));
	}
	
	public void setQuantity(int quantity)
	{
		quantityLabel.setText(formatLabel(R.string.label_quantity, "" + quantity));
	}

	public void setDetails(String details)
	{
		// Blank details hide the label with GONE rather than showing a caption with no value.
		if (ClientUtils.isNotBlank(details))
			detailsLabel.setText(formatLabel(R.string.label_details, details));
		else
			detailsLabel.setVisibility(View.GONE);
	}

	public void setComments(String comments)
	{
		if (ClientUtils.isNotBlank(comments))
			commentsLabel.setText(formatLabel(R.string.label_comments, comments));
		else
			commentsLabel.setVisibility(View.GONE);
	}
	
	/**
	 * The caption is colored and joined to the value with a line break; the value goes into the
	 * HTML as is, so it is parsed as markup too.
	 */
	private Spanned formatLabel(int labelResId, String value)
	{
		String label = ClientUtils.colorize(getContext().getString(labelResId), ThemeResources.getThemeColor(getContext(), R.attr.fw_theme_300));
		return Html.fromHtml(label + "<br/>" + value);
	}

	//endregion
}
