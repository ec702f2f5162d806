/*
 * Shows a friend's invitation as an alert message whose accept and decline form comes from the
 * AAlertMessage base. Each choice becomes a FriendInviteRequestReplyEvent carrying this message,
 * the alert's user id and the choice.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.IAlert;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.swt.layout.AbstractFormBuilder;

import org.eclipse.swt.widgets.Composite;

/**
 * The alert of a friend's invitation: accept or
 * decline, sent as a {@link FriendInviteRequestReplyEvent}.
 */
public class FriendInviteRequestMessage extends AAlertMessage {

	public FriendInviteRequestMessage(Composite parent, IAlert alert) {
		super(parent, alert);
	}

	@Override
	public AbstractFormBuilder createButtonForm(CPGridFormBuilder parent) {
		// getGuidUserId() is called each time the lambda runs, not when the form is built.
		return createReplyForm(parent, accept -> new FriendInviteRequestReplyEvent(this, getGuidUserId(), accept));
	}

	public static class FriendInviteRequestReplyEvent extends FriendReplyEvent {
		private static final long serialVersionUID = 1L;

		public FriendInviteRequestReplyEvent(FriendInviteRequestMessage source, int friendUserId, boolean accept) {
			super(source, friendUserId, accept);
		}
	}
}
