/*
 * Base for message items that show one service alert. It takes the message id from the alert's
 * guid and builds the title and body text from the alert's text key and parameters. Subclasses can
 * read a friend's user id from the guid and add accept and decline buttons. Each button sends the
 * event that a reply function builds for its answer, such as a FriendReplyEvent.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.IAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;
import com.renrilin.swt.layout.AbstractFormBuilder;

import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * A message showing one of the service's alerts: its title and text are the alert's text key with ".title" and
 * ".message" (taking the alert's values); the message id is the alert's guid.
 */
public abstract class AAlertMessage extends MessageItem {

	private final IAlert alert;

	public AAlertMessage(Composite parent, IAlert alert) {
		super(parent, SWT.NONE, alert.getTextKey());
		this.alert = alert;
		// The guid becomes the message id, so two alerts with the same guid share one id.
		setMessageId(alert.getGuid());
	}

	public IAlert getAlert() {
		return alert;
	}

	/**
	 * The user id a friend's alert names after the "|" of its guid; -1 when it names none.
	 */
	protected int getGuidUserId() {
		String guid = alert.getGuid();
		// Only the text after the last '|' counts. "a|b|17" gives 17, "a" gives -1, and "a|" or
		// "a|x" fails to parse and also gives -1.
		int i = guid.lastIndexOf('|');
		try {
			return i >= 0 ? Integer.parseInt(guid.substring(i + 1)) : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	public String generateTitle() {
		return CPText.getString(alert.getTextKey() + ".title", alert.getTextParams());
	}

	@Override
	public String generateBody() {
		return CPText.getString(alert.getTextKey() + ".message", alert.getTextParams());
	}

	@Override
	public MessageItemStyle getMessageItemStyle() {
		return IMessageStyle.DEFAULT_STYLE;
	}

	/**
	 * An accept and a decline button; each sends the reply event made for its answer.
	 */
	protected AbstractFormBuilder createReplyForm(CPGridFormBuilder parent, final Function<Boolean, com.renrilin.event.Event> reply) {
		// Two columns, so the two buttons sit side by side.
		CPGridFormBuilder form = (CPGridFormBuilder) parent.createForm(2);
		Button accept = form.createButton("accept");
		Button decline = form.createButton("decline");
		accept.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The function is called on every click, so each click sends a newly made event
				// with answer true.
				sendEvent(reply.apply(true));
			}
		});
		decline.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The same as accept, with answer false.
				sendEvent(reply.apply(false));
			}
		});
		return form;
	}

	/**
	 * A reply to a friend's alert: the friend's user id and the answer.
	 */
	public static class FriendReplyEvent extends com.renrilin.event.Event {
		private static final long serialVersionUID = 1L;

		/**
		 * The user id the reply is about, as a subclass passes it in, for example one read through
		 * getGuidUserId.
		 */
		private final int friendUserId;
		private final boolean accept;

		public FriendReplyEvent(AAlertMessage source, int friendUserId, boolean accept) {
			super(source);
			this.friendUserId = friendUserId;
			this.accept = accept;
		}

		public int getFriendUserId() {
			return friendUserId;
		}

		public boolean isAccept() {
			return accept;
		}
	}
}
