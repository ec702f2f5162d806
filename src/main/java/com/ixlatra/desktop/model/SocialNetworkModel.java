package com.ixlatra.desktop.model;

import java.util.ArrayList;
import java.util.List;

import com.ixlatra.desktop.interfaces.IModelObserver;

/**
 * The account's social network as the desktop knows it: the users (this desktop's user and the friends) and their
 * computers. This computer and the CPC (the online destination) are kept as models of their own, so that their
 * observers stay attached while the computer list changes.
 */
public class SocialNetworkModel extends Model implements IModelObserver {

	private static SocialNetworkModel self;

	private final UserListModel users = new UserListModel();
	private final ComputerListModel computers = new ComputerListModel();
	private final ComputerModel myComputer = new ComputerModel();
	private final ComputerModel cpc = new ComputerModel();

	public SocialNetworkModel() {
		computers.addObserver(this);
		self = this;
	}

	public static SocialNetworkModel getInstance() {
		assert self != null : "Unable to get SocialNetworkModel, instance not created yet.";
		return self;
	}

	public UserListModel getUsers() {
		return users;
	}

	public ComputerListModel getComputers() {
		return computers;
	}

	public UserModel getMyUser() {
		return users.getMyUser();
	}

	public UserModel getUser(int userId) {
		return users.getUser(userId);
	}

	public ComputerModel getComputer(long guid) {
		return computers.getComputer(guid);
	}

	/** The computers of the user. */
	public List<ComputerModel> getUserComputers(int userId) {
		List<ComputerModel> list = new ArrayList<ComputerModel>();
		for (ComputerModel cm : computers.getComputerModelsClone()) {
			if (!cm.isEmpty() && cm.getUserId() == userId) {
				list.add(cm);
			}
		}
		return list;
	}

	/** Whether the service has not sent the users yet. */
	public boolean isEmpty() {
		return users.isEmpty();
	}

	/** This computer; empty until the service sends the computer list. */
	public ComputerModel getMyComputer() {
		return myComputer;
	}

	/** The CPC (online destination); empty until the service sends the computer list. */
	public ComputerModel getCpc() {
		return cpc;
	}

	/** The computer list changed: this computer and the CPC take their new state. */
	public void handleModelUpdate(ComputerListModel model) {
		for (ComputerModel c : model.getComputerModelsClone()) {
			if (c.isSelf()) {
				myComputer.setComputer(c.getComputerObject());
				myComputer.notifyUpdate();
			} else if (c.isCpc()) {
				cpc.setComputer(c.getComputerObject());
				cpc.notifyUpdate();
			}
		}
	}

	/** A computer of the user connected or disconnected: the user's observers and this model's hear of it. */
	public void notifyUserConnected(int userId) {
		UserModel user = users.getUser(userId);
		if (user != null) {
			user.notifyUpdate();
		}
		notifyUpdate();
	}

	/** The users or computers changed: every user's observers and this model's hear of it. */
	public void notifyAllUserConnected() {
		for (UserModel user : users.getUserModelsClone()) {
			user.notifyUpdate();
		}
		notifyUpdate();
	}
}
