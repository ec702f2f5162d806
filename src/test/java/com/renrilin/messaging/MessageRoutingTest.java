/*
 * Checks how messages pick their receiver, over the chain A, B and C. Session takes the receiver
 * registered for the nearest superclass, whatever the registration order, and refuses a
 * non-message class with ClassCastException. MessageReceiverProxy calls the target's method whose
 * parameter is the nearest class, whatever the method is called. Named and Target record each call
 * in a list, so the assertions compare the order of calls.
 */
package com.renrilin.messaging;

import static org.junit.Assert.assertEquals;

import com.renrilin.messaging.message.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Session picks the receiver of the most specific registered type; MessageReceiverProxy picks the handler method.
 */
public class MessageRoutingTest {

    public static class A extends Message {
        private static final long serialVersionUID = 1L;

        public long getRemoteId() {
            return 1;
        }
    }

    public static class B extends A {
        private static final long serialVersionUID = 1L;
    }

    public static class C extends B {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Logs its name and the message's simple class name, so one shared list shows which receiver
     * got which message.
     */
    static class Named implements IMessageReceiver {
        final String name;
        final List<String> log;

        Named(String name, List<String> log) {
            this.name = name;
            this.log = log;
        }

        public void receiveMessage(IMessage message) {
            log.add(name + ":" + message.getClass().getSimpleName());
        }
    }

    public static class Target {
        public final List<String> log = new ArrayList<String>();

        public void receiveMessage(A message) {
            log.add("receiveMessage(A)");
        }

        /**
         * The name differs from receiveMessage; the proxy still picks this method for B and C, so
         * the choice rests on the parameter type.
         */
        public void receiveB(B message) {
            log.add("receiveB");
        }
    }

    @Test
    public void mostSpecificRegisteredTypeWinsWhateverTheOrder() {
        List<String> log = new ArrayList<String>();
        Session first = new Session(1, null);
        first.setMessageReceiver(new Named("a", log), A.class);
        first.setMessageReceiver(new Named("b", log), B.class);
        // Registers in reverse order to show that the order does not change the result.
        Session second = new Session(2, null);
        second.setMessageReceiver(new Named("b", log), B.class);
        second.setMessageReceiver(new Named("a", log), A.class);
        // Trace for each session: A finds only receiver a; C finds b, because B is closer to C
        // than A; hence a:A, b:C twice.
        for (Session s : new Session[] { first, second }) {
            s.receiveMessage(new A());
            s.receiveMessage(new C());
        }
        assertEquals("[a:A, b:C, a:A, b:C]", log.toString());
    }

    @Test(expected = ClassCastException.class)
    public void onlyMessageTypesCanBeRegistered() {
        // String is not a message type, so registration throws.
        new Session(1, null).setMessageReceiver(new Named("x", new ArrayList<String>()), String.class);
    }

    @Test
    public void proxyCallsTheHandlerOfTheNearestClass() {
        Target target = new Target();
        MessageReceiverProxy proxy = new MessageReceiverProxy(target);
        proxy.receiveMessage(new A());
        proxy.receiveMessage(new B());
        proxy.receiveMessage(new C());
        // C has no handler of its own, so it goes to receiveB, the nearest.
        assertEquals("[receiveMessage(A), receiveB, receiveB]", target.log.toString());
    }
}
