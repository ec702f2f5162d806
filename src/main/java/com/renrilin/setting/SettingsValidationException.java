/*
 * Builds its message by putting the arguments into the {} placeholders from left to right, and
 * takes a trailing Throwable as the cause.
 */
package com.renrilin.setting;

/**
 * A setting's value is not valid. The message is a pattern with {} for the arguments; a Throwable as last argument
 * is the cause.
 */
public class SettingsValidationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SettingsValidationException(String pattern, Object... args) {
        super(format(pattern, args), cause(args));
    }

    private static String format(String pattern, Object... args) {
        StringBuilder message = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = pattern.indexOf("{}", from);
            // The loop stops when the placeholders run out or at a trailing Throwable, so the
            // cause is never written into the text. Extra arguments are dropped and unfilled {}
            // placeholders stay as they are. For example, "Setting {} has no int value {}" with
            // (x, abc, e) gives "Setting x has no int value abc" with cause e.
            if (at < 0 || arg instanceof Throwable && arg == args[args.length - 1]) {
                break;
            }
            message.append(pattern, from, at).append(arg);
            from = at + 2;
        }
        return message.append(pattern.substring(from)).toString();
    }

    private static Throwable cause(Object... args) {
        return args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
    }
}
