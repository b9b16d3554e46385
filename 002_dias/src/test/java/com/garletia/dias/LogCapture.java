package com.garletia.dias;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;

/** Collects "LEVEL message" of one logger (INFO and up) while open. */
public final class LogCapture extends AbstractAppender implements AutoCloseable {

    /**
     * Copy-on-write, so the test can read the list while logging threads are still adding to it.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();

    private LogCapture(final String loggerName) {
        super(loggerName, null, null, true, Property.EMPTY_ARRAY);
    }

    public static LogCapture of(final Class<?> loggerClass) {
        final LogCapture capture = new LogCapture(loggerClass.getName());
        // Started before it is attached: Log4j does not deliver events to an appender that is not
        // started.
        capture.start();
        // Not additive, so captured events do not also go to the parent loggers; DEBUG and TRACE
        // are dropped.
        final LoggerConfig config = new LoggerConfig(loggerClass.getName(), Level.INFO, false);
        config.addAppender(capture, null, null);
        context().getConfiguration().addLogger(loggerClass.getName(), config);
        // Loggers already created pick up the new configuration only after this.
        context().updateLoggers();
        return capture;
    }

    public List<String> messages() {
        return messages;
    }

    @Override
    public void append(final LogEvent event) {
        messages.add(event.getLevel() + " " + event.getMessage().getFormattedMessage());
    }

    @Override
    public void close() {
        // The appender's name is the logger name given in of(), so this removes that logger's
        // configuration.
        context().getConfiguration().removeLogger(getName());
        context().updateLoggers();
    }

    private static LoggerContext context() {
        // The cast holds only when log4j-core is the logging implementation.
        return (LoggerContext) LogManager.getContext(false);
    }
}
