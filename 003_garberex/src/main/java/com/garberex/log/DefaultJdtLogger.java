/*
 * Prints messages when a single static threshold, shared by all instances, is at or below each
 * method's severity, so OFF silences everything and ALL prints everything. Output goes to
 * System.out until setOutputStream installs an auto-flushing stream.
 */
package com.garberex.log;

import java.io.OutputStream;
import java.io.PrintStream;

public class DefaultJdtLogger implements JdtLogger {
  /**
   * Severities rise from 1 to 7; at level INFO (3), info, warn, error and fatal print but debug
   * does not.
   */
  public static final int ALL = 1;
  public static final int DEBUG = 2;
  public static final int INFO = 3;
  public static final int WARN = 4;
  public static final int ERROR = 5;
  public static final int FATAL = 6;
  public static final int OFF = 7;

  private static int level = OFF;
  private static OutputStream outputStream;
  private static PrintStream printStream = System.out;

  /**
   * Sets the log level for the log messages. By default the log is disabled.
   * The default output is set to {@link System#out}.
   *
   * @param level
   * The log level
   */
  public static void setLevel(final int level) {
    // Only values 1 through 7 are accepted.
    if ((level < ALL) || (level > OFF)) {
      throw new IllegalArgumentException("invalid log level: " + level);
    }
    DefaultJdtLogger.level = level;
  }

  public static int getLevel() {
    return level;
  }

  public static void setOutputStream(final OutputStream anOutputStream) {
    outputStream = anOutputStream;
    // With autoFlush true, each println is flushed at once.
    printStream = new PrintStream(outputStream, true);
  }

  /**
   * Returns null until setOutputStream is called, though output still goes to System.out.
   */
  public OutputStream getOutputStream() {
    return outputStream;
  }

  public void fatal(final Object message) {
    if (level <= FATAL) {
      printStream.println(message);
    }
  }

  public void warn(final Object message) {
    if (level <= WARN) {
      printStream.println(message);
    }
  }

  public void debug(final Object message) {
    if (level <= DEBUG) {
      printStream.println(message);
    }
  }

  public void info(final Object message) {
    if (level <= INFO) {
      printStream.println(message);
    }
  }

  public void error(final Object message) {
    if (level <= ERROR) {
      printStream.println(message);
    }
  }
}
