package com.garberex.log;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A very simple logger, writing logging messages to System.out or another <code>OutputStream</code>.
 * By default, all logging is off (see setLevel() to change this).
 */
public class DefaultJdtLogger implements JdtLogger {
    /**
     * Levels are ordered so that a message prints only when the current level is at or below the
     * message's level; OFF is above FATAL, so it suppresses everything.
     */
    public static final int ALL   = 0;
    public static final int TRACE = 1;
    public static final int DEBUG = 2;
    public static final int INFO  = 3;
    public static final int WARN  = 4;
    public static final int ERROR = 5;
    public static final int FATAL = 6;
    public static final int OFF   = 7;

    /**
     * Level and stream are static, so every logger instance shares them and a change affects all
     * of them.
     */
    private static int level = OFF;
    private static OutputStream out;
    private static PrintStream pout = System.out;

    private static final String DEFLEVEL_SYSPROP = "jdt.defaultjdtlogger.level";

    static {
        // The initial level can be set by system property.

        SecurityManager secMgr = System.getSecurityManager();
        // This local shadows the static field, so the field is set only through setLevel().
        String level = "OFF";
        if( secMgr != null ) {
            try {
                secMgr.checkPropertyAccess( DEFLEVEL_SYSPROP );
                level = System.getProperty( DEFLEVEL_SYSPROP, "OFF" );
            }
            catch( SecurityException ex ) {
                // The local value stays "OFF" here, so the logger remains silent.
                System.err.println("SecurityException when reading system property: "+DEFLEVEL_SYSPROP+", log level set to OFF."+ex);
            }
        }
        else {
            level = System.getProperty( DEFLEVEL_SYSPROP, "OFF" );
        }

        // The match is case-sensitive, and only these six names change the level; any other value,
        // including "ALL", leaves it at OFF.
        if( level.equals("DEBUG") ) {
            setLevel( DEBUG );
        }
        else if( level.equals("TRACE") ) {
            setLevel( TRACE );
        }
        else if( level.equals("INFO") ) {
            setLevel( INFO );
        }
        else if( level.equals("WARN") ) {
            setLevel( WARN );
        }
        else if( level.equals("ERROR") ) {
            setLevel( ERROR );
        }
        else if( level.equals("FATAL") ) {
            setLevel( FATAL );
        }
    }

    /**
     * Set the logging level.
     * @param level Should be one of ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL or OFF.
     * @throws IllegalArgumentException If level is not one of the above constants.
     */ 
    public static void setLevel( int level ) {
        if( level >= ALL && level <= OFF ) {
            // The class name is needed because the parameter shadows the field.
            DefaultJdtLogger.level = level;
        }
        else {
            throw new IllegalArgumentException( "invalid log level: " + level );
        }
    }

    /**
     * Get the current logging level, one of ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL or OFF.
     */
    public static int getLevel() {
        return DefaultJdtLogger.level;
    }

    /**
     * Set the stream that this logger logs to.
     */
    public static void setOutputStream( OutputStream out ) {
        DefaultJdtLogger.out = out;
        // Autoflush is on, so each println reaches the stream at once. The previous stream is
        // replaced but not closed.
        pout = new PrintStream( out, true );
    }

    /**
     * Get the stream that this logger logs to. If setOutputStream() has never been called, the result will be null.
     */
    public OutputStream getOutputStream() {
        return out;
    }

    //-------- JdtLogger implementation follows ----------//

    public void fatal( Object msg ) {
        if( level <= FATAL ) {
            pout.println( "FATAL " + msg );
        }
    }

    public void fatal( Object msg, Throwable t ) {
        if( level <= FATAL ) {
            pout.println( "FATAL " + msg );
            // A null t throws NullPointerException after the message line has been printed.
            printStackTrace( t );
        }
    }

    public void warn( Object msg ) {
        if( level <= WARN ) {
            pout.println( "WARN " + msg );
        }
    }

    public void warn( Object msg, Throwable t ) {
        if( level <= WARN ) {
            pout.println( "WARN " + msg );
            printStackTrace( t );
        }
    }

    public void debug( Object msg ) {
        if( level <= DEBUG ) {
            pout.println( "DEBUG " + msg );
        }
    }

    public void debug( Object msg, Throwable t ) {
        if( level <= DEBUG ) {
            pout.println( "DEBUG " + msg );
            printStackTrace( t );
        }
    }

    public void info( Object msg ) {
        if( level <= INFO ) {
            pout.println( "INFO " + msg );
        }
    }

    public void info( Object msg, Throwable t ) {
        if( level <= INFO ) {
            pout.println( "INFO " + msg );
            printStackTrace( t );
        }
    }

    public void error( Object msg ) {
        if( level <= ERROR ) {
            pout.println( "ERROR " + msg );
        }
    }

    public void error( Object msg, Throwable t ) {
        if( level <= ERROR ) {
            pout.println( "ERROR " + msg );
            printStackTrace( t );
        }
    }

    public void trace( Object msg ) {
        if( level <= TRACE ) {
            pout.println( "TRACE " + msg );
        }
    }

    public void trace( Object msg, Throwable t ) {
        if( level <= TRACE ) {
            pout.println( "TRACE " + msg );
            printStackTrace( t );
        }
    }

    public boolean isDebugEnabled() {
        return level <= DEBUG;
    }

    public boolean isFatalEnabled() {
        return level <= FATAL;
    }

    public boolean isErrorEnabled() {
        return level <= ERROR;
    }

    public boolean isTraceEnabled() {
        return level <= TRACE;
    }

    public boolean isInfoEnabled() {
        return level <= INFO;
    }

    public boolean isWarnEnabled() {
        return level <= WARN;
    }

    private void printStackTrace( Throwable t ) {
        t.printStackTrace( pout );
    }

}

// DefaultJdtLogger
