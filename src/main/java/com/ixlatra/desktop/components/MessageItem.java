package com.ixlatra.desktop.components;

import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.AbstractFormBuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A message shown in a panel: a bordered box with a title, a body text and a form of buttons that the subclass
 * makes. {@link #create()} builds it.
 */
public abstract class MessageItem extends StyleableGroup {

	public MessageItem(Composite parent, int style, String id) {
		super(parent, id);
	}

	public abstract String generateTitle();

	public abstract String generateBody();

	public abstract MessageItemStyle getMessageItemStyle();

	/**
	 * Makes the buttons (and fields) of the message in the given form.
	 */
	public abstract AbstractFormBuilder createButtonForm(CPGridFormBuilder parent);

	/**
	 * Builds the message: the style, the title, the body and the button form.
	 */
	public void create() {
		MessageItemStyle style = getMessageItemStyle();
		setFillColor(style.getFillColor());
		setBorderColor(style.getBorderColor());
		setTitleColor(style.getTitleColor());
		setTitleFont(CPFont.PORTLET_TITLE);
		setTitle(generateTitle());

		CPGridFormBuilder form = new CPGridFormBuilder(this);
		Label body = form.createLabel(null, SWT.WRAP);
		body.setText(generateBody());
		form.layout(body).fill(true, false);
		createButtonForm(form);
		layout(true, true);
	}
}
