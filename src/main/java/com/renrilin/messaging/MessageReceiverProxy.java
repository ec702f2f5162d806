package com.renrilin.messaging;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Dispatches each message to a public method on the target, chosen by reflection from the
 * message's runtime class, and caches the choice per class.
 */
public class MessageReceiverProxy implements IMessageReceiver {
    private static final Logger log = Logger.getLogger(MessageReceiverProxy.class.getName());

    public final String METHOD_PREFIX = "receive";

    private Object target;
    
    private final HashMap<Class<?>, Method> methodCache = new HashMap<Class<?>, Method>();

    public MessageReceiverProxy() {
    }
    
    public MessageReceiverProxy(Object target) {
        setTarget(target);
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public void receiveMessage(IMessage message) {
        Method method = findMethod(message.getClass());
        if (method != null) {
            // Exceptions thrown by the handler itself are logged and swallowed; reflection
            // failures such as access errors are rethrown unchecked.
            try {
                method.invoke(target, new Object[] { message });
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (log.isLoggable(Level.WARNING))
                    log.log(Level.WARNING, "MessageReceiverProxy: InvocationTargetException receiving message=" + message + ", session=" + message.getSession() + ", e=" + e
                            + ", cause=" + cause, cause != null ? cause : e);
            } catch (Exception e) {
                throw new RuntimeException("MessageReceiverProxy: Exception receiving message=" + message + ", session=" + message.getSession() + ", " + e, e);

            }
        } else {
            log.warning("No method for the message=" + message);
        }
    }

    /**
     * For each class from the message's own class up to, but not including, Object, tries
     * receiveMessage(thatClass) and then receive<SimpleName>(thatClass); the first match wins. A
     * cached null reads the same as no entry, so a class with no handler is searched again on
     * every call.
     */
    private final Method findMethod(Class<?> paramType) {
        Method method = null;
        // The lock covers only the map, so two threads may search at once and both store the same
        // result.
        synchronized (this) {
            method = methodCache.get(paramType);
        }
        if (method == null) {
            Class<?> dt = paramType;
            while (method == null && !dt.equals(Object.class)) {
                // It will check to see if there is a generic receiveMessage method first
                String methodName = "receiveMessage";
                try {
                    method = target.getClass().getMethod(methodName, new Class[] { dt });
                } catch (NoSuchMethodException e) {
                    // The generic signature was not found so look for a specific signature
                    String messageName = dt.getName();

                    // First make sure we have the simple class name instead of the fully qualified name. Split on the $
                    // sign which is used in inner classes, take the second part, which is the name of the inner class
                    // then make sure the inner class doesn't have a . in the name.
                    int pos = messageName.lastIndexOf('$');
                    if (pos > 0) {
                        messageName = messageName.substring(pos + 1);
                    }

                    // For com.x.Outer$Ping this gives "receivePing"; for com.x.Ping, the part
                    // after the last '.' also gives "receivePing".
                    methodName = (new StringBuilder()).append(METHOD_PREFIX).append(messageName.substring((messageName.lastIndexOf('.') + 1))).toString();

                    try {

                        method = target.getClass().getMethod(methodName, new Class[] { dt });
                    } catch (NoSuchMethodException ex) {
                        dt = dt.getSuperclass();
                    }
                }
            }

            synchronized (this) {
                methodCache.put(paramType, method);
            }
        }
        return method;
    }

    @Override
    public String toString() {
        return super.toString() + ": target=" + target;
    }
}
