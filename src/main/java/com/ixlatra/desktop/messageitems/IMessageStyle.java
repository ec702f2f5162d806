/*
 * Holds one shared MessageItemStyle, built once from the white, portlet border and portlet title
 * colors, which message items reuse.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.MessageItemStyle;

/**
 * The styles of the message items.
 */
public interface IMessageStyle {

	MessageItemStyle DEFAULT_STYLE = new MessageItemStyle(CPColor._CommonColor.WHITE, CPColor.PORTLET_BORDER,
		CPColor.PORTLET_TITLE);
}
