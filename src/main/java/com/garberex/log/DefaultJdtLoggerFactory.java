/*
 * Lazily creates one DefaultJdtLogger and returns that same instance for every requested class.
 */
package com.garberex.log;

public class DefaultJdtLoggerFactory implements JdtLoggerFactory {
    /**
     * Stays null until the first getJdtLogger call.
     */
    private static DefaultJdtLogger defaultJdtLogger = null;

    public JdtLogger getJdtLogger( Class clazz ) {
        if( defaultJdtLogger == null ) {
            defaultJdtLogger = new DefaultJdtLogger();
        }
        return defaultJdtLogger;
    }

}
