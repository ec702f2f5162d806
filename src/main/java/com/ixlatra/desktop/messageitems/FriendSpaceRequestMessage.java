package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.IAlert;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.swt.layout.AbstractFormBuilder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * The alert of a friend's request for backup space: accept or
 * decline, sent as a {@link FriendSpaceRequestReplyEvent}.
 */
public class FriendSpaceRequestMessage extends AAlertMessage {

	public FriendSpaceRequestMessage(Composite parent, IAlert alert) {
		super(parent, alert);
	}

	@Override
	public AbstractFormBuilder createButtonForm(CPGridFormBuilder parent) {
		CPGridFormBuilder form = (CPGridFormBuilder) parent.createForm(2);
		Button accept = form.createButton("accept");
		Button decline = form.createButton("decline");
		accept.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				sendEvent(new FriendSpaceRequestReplyEvent(FriendSpaceRequestMessage.this, getGuidUserId(), true));
			}
		});
		decline.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				sendEvent(new FriendSpaceRequestReplyEvent(FriendSpaceRequestMessage.this, getGuidUserId(), false));
			}
		});
		return form;
	}

	public static class FriendSpaceRequestReplyEvent extends com.renrilin.event.Event {
		private static final long serialVersionUID = 1L;

		private final int friendUserId;
		private final boolean accept;

		public FriendSpaceRequestReplyEvent(FriendSpaceRequestMessage source, int friendUserId, boolean accept) {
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
