/*
 * Writes plain text lines to a size-rolled file through a private Log4j context that the
 * five-string init builds once per instance and close tears down. Both the logger and its context
 * are read and changed only under one lock, so write, init, close and the accessors never
 * interleave. write drops lines silently until init has run and again after close. Subclasses
 * supply their settings by implementing the config-taking init, which hands them to the
 * five-string init.
 */
package com.garletia.analytics.collector.log;

import javax.annotation.Nullable;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LifeCycle;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.async.AsyncLoggerConfig;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

public abstract class AbstractLogWriter implements LogWriter {
  /**
   * The message text followed by the platform line separator, with no timestamp, level or logger
   * name added.
   */
  public static final String LINE_PATTERN = "%m%n";

  @GuardedBy("loggerLock")
  @Nullable
  private Logger logger;
  @GuardedBy("loggerLock")
  @Nullable
  private LoggerContext context;

  /**
   * One monitor for both fields, so close cannot clear the context while a write is using the
   * logger.
   */
  private final Object loggerLock = new Object();

  @Override
  public void write(final String line) {
    synchronized (loggerLock) {
      // Null before init and after close; the line is then discarded without any error.
      if (logger != null) {
        logger.info(line);
      }
    }
  }

  /**
   * The logger name also names the context and, with a suffix, the appender: "MeterLogger" yields
   * "MeterLogger__Appender". fileSize is parsed by the size policy and maxFiles by the rollover
   * strategy.
   */
  public void init(final String loggerName, final String fileName, final String filePattern, final String fileSize, final String maxFiles) {
    final String appenderName = loggerName + "__Appender";

    synchronized (loggerLock) {
      // A repeat call is ignored while a context exists; after close, a new context is built.
      if (context != null) {
        return;
      }
      // create a new logging context
      context = new LoggerContext(loggerName);
      // start the new context
      context.start();
      // retrieve the current configuration
      final Configuration ctxConfig = context.getConfiguration();
      // create a new layout
      final PatternLayout layout = PatternLayout.newBuilder()
        .withPattern(LINE_PATTERN)
        .build();
      // create triggering policy
      final TriggeringPolicy policy = SizeBasedTriggeringPolicy.createPolicy(fileSize);
      final CompositeTriggeringPolicy triggeringPolicy = CompositeTriggeringPolicy.createPolicy(policy);
      // create rolling strategy
      final RolloverStrategy strategy = DefaultRolloverStrategy.createStrategy(maxFiles, null, null, null, null, false, ctxConfig);
      // create appender
      final RollingFileAppender appender = RollingFileAppender.newBuilder()
        .withFileName(fileName)
        .withStrategy(strategy)
        .withName(appenderName)
        .withFilePattern(filePattern)
        .withLayout(layout)
        .withPolicy(triggeringPolicy)
        .build();
      // start the appender
      appender.start();
      // add the appender
      ctxConfig.addAppender(appender);
      // create appender ref that will be used for this logger
      final AppenderRef ref = AppenderRef.createAppenderRef(appenderName, null, null);
      // create refs
      final AppenderRef[] refs = {ref};
      // create logger config
      final LoggerConfig loggerConfig = AsyncLoggerConfig.createLogger("false", Level.INFO.name(), loggerName, "false", refs, null, ctxConfig, null);
      // connect appender
      loggerConfig.addAppender(appender, Level.INFO, null);
      // add logger
      ctxConfig.addLogger(loggerName, loggerConfig);
      // start the async delivery the logger config hands its events to (the context started before it was added)
      ((LifeCycle) ctxConfig.getAsyncLoggerConfigDelegate()).start();
      // refresh context
      context.updateLoggers();
      // memorize the underlying logger
      logger = context.getLogger(loggerName);
    }
  }

  public abstract void init(final com.garletia.analytics.collector.config.Configuration config);

  /**
   * Checks the logger, not the context, so setLogger can change the answer.
   */
  public boolean isInitialized() {
    synchronized (loggerLock) {
      return logger != null;
    }
  }

  /**
   * Closing the context stops its appenders; both fields are cleared, so later writes are dropped
   * and init may build anew.
   */
  public void close() {
    synchronized (loggerLock) {
      if(context != null) {
        context.close();
        context = null;
      }

      logger = null;
    }
  }

  @Nullable
  Logger getLogger() {
    synchronized (loggerLock) {
      return logger;
    }
  }

  /**
   * Replaces only the logger; close still closes the context that init built.
   */
  void setLogger(Logger logger) {
    synchronized (loggerLock) {
      this.logger = logger;
    }
  }

  @Nullable
  LoggerContext getContext() {
    synchronized (loggerLock) {
      return context;
    }
  }
}
