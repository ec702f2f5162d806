/*
 * Each default method forwards to the C42LoggerConfig static method of the same name, so any
 * implementing class exposes the static logging controls as instance methods. The first such call
 * loads C42LoggerConfig and so runs its bootstrap.
 */
package com.renrilin.logging;

import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.appender.RollingFileAppender;

/**
 * Instance-method access to the static operations of C42LoggerConfig.
 */
public interface IC42LoggerConfigWrapper {

    public default void activateC42LogFile(String filename) {
        C42LoggerConfig.activateC42LogFile(filename);
    }


    public default Level getLevel(String name) {

        return C42LoggerConfig.getLevel(name);

    }

    public default Level getLevel(Class<?> clazz) {

        return C42LoggerConfig.getLevel(clazz);

    }

    public default Level getRootLevel() {

        return C42LoggerConfig.getRootLevel();

    }

    public default void setLevel(String name, Level level) {

        // Each call rebuilds the whole log4j2 configuration, so several levels are cheaper to set
        // in one setLevels call, which rebuilds once.
        C42LoggerConfig.setLevel(name, level);

    }

    public default void setLevels(Map<String,Level> logLevels) {

        C42LoggerConfig.setLevels(logLevels);

    }

    public default void setLevel(Class<?> clazz, Level level) {

        C42LoggerConfig.setLevel(clazz, level);

    }

    public default void setRootLevel(Level level) {

        C42LoggerConfig.setRootLevel(level);

    }

    public default void dumpLoggerConfig(Logger log) {

        C42LoggerConfig.dumpLoggerConfig(log);

    }

    public default Optional<RollingFileAppender> getRollingFileAppendarByName(String appenderName) {

        return C42LoggerConfig.getRollingFileAppendarByName(appenderName);
    }

    public default void reconfigure() {
        C42LoggerConfig.reconfigure();
    }

    public default void reconfigure(String xmlConfigFilename) {
        // Sets a JVM-wide system property, so later reconfigure() calls keep loading this file.
        C42LoggerConfig.reconfigure(xmlConfigFilename);
    }

}
