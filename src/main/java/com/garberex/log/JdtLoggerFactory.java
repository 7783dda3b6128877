package com.garberex.log;

/**
 * A very simple factory interface for JdtLogger instances.
 */
public interface JdtLoggerFactory {
    /**
     * Implementations may ignore clazz, as DefaultJdtLoggerFactory does.
     */
    public JdtLogger getJdtLogger( Class clazz );
}
