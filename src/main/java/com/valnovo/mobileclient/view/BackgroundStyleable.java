/*
 * Declares how a view's background can be set by color, resource or attribute, striped, or
 * cleared.
 */
package com.valnovo.mobileclient.view;

public interface BackgroundStyleable
{
	void setBackgroundColor(int color);
	void setBackgroundResource(int backgroundRes);
	void setBackgroundAttribute(int attr);
	void setStriped(boolean striped);
	void setStripResource(int stripRes);
	void clear();
}
