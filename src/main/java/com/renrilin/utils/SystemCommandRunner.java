/*
 * The runner is set up with the command and optional buffers, then start launches the process.
 * Standard error is read on a daemon thread and standard output on the caller's thread, and the
 * exit code is returned only after both readers have finished. A null buffer means its stream is
 * read and the text dropped. The runner keeps no process state, so calling start again runs the
 * command again.
 */
package com.renrilin.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Runs an OS command, waits for it to end and collects what it writes: standard output and standard error into the
 * buffers given (or into standard output's when the error stream is redirected).
 */
public class SystemCommandRunner {

    private final String[] command;
    private final boolean redirectErrorStream;
    private StringBuilder out;
    private StringBuilder err;

    public SystemCommandRunner(String... command) {
        this(command, false);
    }

    public SystemCommandRunner(String[] command, boolean redirectErrorStream) {
        this.command = command;
        this.redirectErrorStream = redirectErrorStream;
    }

    public SystemCommandRunner stdOut(StringBuilder out) {
        this.out = out;
        return this;
    }

    public SystemCommandRunner stdErr(StringBuilder err) {
        this.err = err;
        return this;
    }

    /**
     * Runs the command to its end.
     *
     * @return the command's exit code
     */
    public int start() throws IOException, InterruptedException {
        final Process process = new ProcessBuilder(command).redirectErrorStream(redirectErrorStream).start();
        // Closing standard input at once gives the command end of input, so a command that reads
        // input does not wait forever.
        process.getOutputStream().close();
        // Reading both streams at once keeps the command from blocking on a full error pipe while
        // this thread waits on standard output; with redirection on, the error stream has nothing
        // to read and the thread ends at once.
        final Thread errReader = new Thread(() -> read(process.getErrorStream(), err), "SystemCommandRunner-err");
        errReader.setDaemon(true);
        errReader.start();
        read(process.getInputStream(), out);
        final int exitCode = process.waitFor();
        // join makes sure err holds all of the error text before the exit code is returned.
        errReader.join();
        return exitCode;
    }

    private static void read(InputStream in, StringBuilder buffer) {
        try (Reader reader = new InputStreamReader(in, Charset.defaultCharset())) {
            final char[] chars = new char[4096];
            int n;
            while ((n = reader.read(chars)) >= 0) {
                if (buffer != null) {
                    // Appends lock the buffer, which matters when stdOut and stdErr were given the
                    // same StringBuilder.
                    synchronized (buffer) {
                        buffer.append(chars, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            // the command ended
        }
    }

    @Override
    public String toString() {
        return "SystemCommandRunner" + Arrays.toString(command);
    }
}
