/*
 * Shows a fixed title and text as a message item. The MessageItem base asks for the title, body,
 * style and button form. This class answers with the strings given at construction and the shared
 * default style. For the button form it returns the parent form itself, so nothing is added
 * beneath the text.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.renrilin.swt.layout.AbstractFormBuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A message with a title and a text and no buttons (a panel's note, e.g. "no friends yet").
 */
public class MessagePortlet extends MessageItem {

	/**
	 * Stored as given; null is not checked here and reaches generateTitle unchanged.
	 */
	private final String title;
	private final String message;

	public MessagePortlet(Composite parent, String title, String message) {
		super(parent, SWT.NONE, MessagePortlet.class.getSimpleName());
		this.title = title;
		this.message = message;
	}

	@Override
	public String generateTitle() {
		return title;
	}

	@Override
	public String generateBody() {
		return message;
	}

	@Override
	public MessageItemStyle getMessageItemStyle() {
		return IMessageStyle.DEFAULT_STYLE;
	}

	@Override
	public AbstractFormBuilder createButtonForm(CPGridFormBuilder parent) {
		return parent;
	}
}
