package com.garberex.log;

/**
 * Interface for logging classes.<br>
 * This version is designed to be logging-implementation independent.<br>
 * <br>
 * By logging messages, an application can provide additional program info, which might help with
 * problems toward users - or can ease maintainence by displaying messages in a common log-file
 * <br>
 * more information about how to logging messages,
 * take a look at: http://jakarta.apache.org/commons/logging/guide.html
 * 
 * @see <a href="http://jakarta.apache.org/commons/logging/guide.html">http://jakarta.apache.org/commons/logging/guide.html</a>
 */
public interface JdtLogger {

    /**
     * Logging serious errors which may terminate an application.
     */
    public void fatal( Object msg );

    /**
     * Logging warnings which are normally treaded as errors.
     */
    public void warn( Object msg );

    /**
     * Logging messages to identify the program flow.
     */
    public void debug( Object msg );

    /**
     * Logging messages to info the user about a status change.
     */
    public void info( Object msg );

    /**
     * Logging errors which may leed to unexpected results.
     */
    public void error( Object msg );

    /**
     * Logging messages which extend the debugging log messages. 
     */
    public void trace( Object msg );

    /**
     * Logging serious errors which may terminate an application.
     */
    public void fatal( Object msg, Throwable t );

    /**
     * Logging warnings which are normally treaded as errors.
     */
    public void warn( Object msg, Throwable t );

    /**
     * Logging messages to identify the program flow.
     */
    public void debug( Object msg, Throwable t );

    /**
     * Logging messages to info the user about a status change.
     */
    public void info( Object msg, Throwable t );

    /**
     * Logging errors which may leed to unexpected results.
     */
    public void error( Object msg, Throwable t );

    /**
     * Logging messages which extend the debugging log messages. 
     */
    public void trace( Object msg, Throwable t );

    /**
     * Is the debug log level enabled ?
     * @return true when the debug log level is enabled, otherwise false
     */
    public boolean isDebugEnabled();

    /**
     * Is the fatal log level enabled ?
     * @return true when the fatal log level is enabled, otherwise false
     */
    public boolean isFatalEnabled();

    /**
     * Is the error log level enabled ?
     * @return true when the error log level is enabled, otherwise false
     */
    public boolean isErrorEnabled();

    /**
     * Is the trace log level enabled ?
     * @return true when the trace log level is enabled, otherwise false
     */
    public boolean isTraceEnabled();

    /**
     * Is the info log level enabled ?
     * @return true when the info log level is enabled, otherwise false
     */
    public boolean isInfoEnabled();

    /**
     * Is the warn log level enabled ?
     * @return true when the warn log level is enabled, otherwise false
     */
    public boolean isWarnEnabled();
}
