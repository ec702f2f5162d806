/*
 * The keys are joined by commas when stored, so none may contain one.
 */
package com.ixlatra.common.config;

/**
 * The help messages a new user is shown once; HelpNoviceConfigItem records those already shown.
 */
public interface HelpNovice {
    String WELCOME = "welcome";
    String INTRO = "intro";
    String STILL_RUNNING = "stillRunning";
}
