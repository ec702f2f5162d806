/*
 * A template for alert messages. create asks the subclass for a style, a title, a body and
 * buttons, and lays them out in a grid form inside the group. Nothing is built until create is
 * called, so subclasses must be ready to answer the abstract methods by then. The nested events
 * let a message tell its listeners that it was closed or that it asks for a panel.
 */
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

	/** The id of the alert the message shows (the service removes it by this id). */
	private String messageId;

	public MessageItem(Composite parent, int style, String id) {
		super(parent, id);
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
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
		// Colours come from the subclass's style, while the title font is always
		// CPFont.PORTLET_TITLE, so every message shares one title font.
		MessageItemStyle style = getMessageItemStyle();
		setFillColor(style.getFillColor());
		setBorderColor(style.getBorderColor());
		setTitleColor(style.getTitleColor());
		setTitleFont(CPFont.PORTLET_TITLE);
		setTitle(generateTitle());

		CPGridFormBuilder form = new CPGridFormBuilder(this);
		// The body label wraps and fills only horizontally, so long text breaks into lines instead
		// of widening the group.
		Label body = form.createLabel(null, SWT.WRAP);
		body.setText(generateBody());
		form.layout(body).fill(true, false);
		// The button form is built after the body, so it sits below it in the same grid form; the
		// builder it returns is not used here.
		createButtonForm(form);
		// Lays out the group and all its descendants, so the widgets just added get their sizes at
		// once.
		layout(true, true);
	}

	/**
	 * Groups the message's event types; each event carries its MessageItem as the source.
	 */
	public static interface Event {

		/** The user closed the message: its alert goes. */
		public static class MessageItemCloseEvent extends com.renrilin.event.Event {
			private static final long serialVersionUID = 1L;

			public MessageItemCloseEvent(MessageItem source) {
				super(source);
			}
		}

		/** The message's link asks for a panel (by its class's simple name) and one of its tabs. */
		public static class MessageItemShowPanelEvent extends com.renrilin.event.Event {
			private static final long serialVersionUID = 1L;

			private final String panelName;
			private final String tabName;

			/**
			 * Panel and tab are passed as plain names, not as classes or enum values.
			 */
			public MessageItemShowPanelEvent(MessageItem source, String panelName, String tabName) {
				super(source);
				this.panelName = panelName;
				this.tabName = tabName;
			}

			public String getPanelName() {
				return panelName;
			}

			public String getTabName() {
				return tabName;
			}
		}
	}
}
