/*
 * Declares one receiveMessage overload per CPC message type, so an implementer handles each kind
 * of message in its own method. Java picks an overload at compile time from the argument's
 * declared type. A caller that dispatches into this interface must therefore hold each message as
 * its concrete class; a supertype reference would not compile against these signatures.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.cpc.message.CPCAccountResponseMessage;
import com.ixlatra.common.cpc.message.CPCAlertListBroadcastMessage;
import com.ixlatra.common.cpc.message.CPCChangePasswordResponseMessage;
import com.ixlatra.common.cpc.message.CPCConfigChangedMessage;
import com.ixlatra.common.cpc.message.CPCConfigResponseMessage;
import com.ixlatra.common.cpc.message.CPCDeauthorizeComputerMessage;
import com.ixlatra.common.cpc.message.CPCFriendInviteResponseMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.cpc.message.CPCRemoveFriendResponseMessage;
import com.ixlatra.common.cpc.message.CPCSaveComputerResponseMessage;
import com.ixlatra.common.cpc.message.CPCSaveFriendResponseMessage;
import com.ixlatra.common.cpc.message.CPCServerConfigChangedMessage;
import com.ixlatra.common.cpc.message.CPCServiceCommand;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2;

/**
 * Every implementer must supply all fifteen overloads, so adding a message type here breaks each
 * implementer until it adds the matching method.
 */
public interface ICPCMessageReceiver {

    public void receiveMessage(CPCVersionResponseMessage2 message);

    public void receiveMessage(CPCLoginResponseMessage message);

    public void receiveMessage(CPCChangePasswordResponseMessage message);

    public void receiveMessage(CPCAlertListBroadcastMessage message);

    public void receiveMessage(CPCSocialNetworkChangedMessage message);

    public void receiveMessage(CPCFriendInviteResponseMessage message);

    public void receiveMessage(CPCSaveFriendResponseMessage message);

    public void receiveMessage(CPCRemoveFriendResponseMessage message);

    public void receiveMessage(CPCAccountResponseMessage message);

    public void receiveMessage(CPCDeauthorizeComputerMessage message);

    public void receiveMessage(CPCConfigResponseMessage message);

    public void receiveMessage(CPCConfigChangedMessage message);

    /**
     * CPCServiceCommand is the only parameter type here not named ...Message, but it is selected
     * by the same declared-type rule as the others.
     */
    public void receiveMessage(CPCServiceCommand message);

    public void receiveMessage(CPCSaveComputerResponseMessage message);

    public void receiveMessage(CPCServerConfigChangedMessage message);

}
