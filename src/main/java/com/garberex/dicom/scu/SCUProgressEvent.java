/*
 * Describes one progress notification from an SCU as a pair of plain ints: a step constant naming
 * the network or DIMSE operation and a phase constant saying whether it starts or ends. The values
 * are set once in the constructor and never changed. getMessage turns the pair into readable text,
 * and toString wraps that text for logging.
 */
package com.garberex.dicom.scu;

public class SCUProgressEvent
{

    /**
     * Step codes 1 to 15, one per operation; the constructor accepts any int, and getMessage
     * reports values outside this list as UNKNOWN.
     */
    public final static int OPEN_SOCKET = 1;
    public final static int ASSOCIATE_REQUEST = 2;
    public final static int ASSOCIATE_RESPONSE = 3;
    public final static int C_ECHO_REQUEST = 4;
    public final static int C_ECHO_RESPONSE = 5;
    public final static int ASSOCIATE_RELEASE_REQUEST = 6;
    public final static int ASSOCIATE_RELEASE_RESPONSE = 7;
    public final static int CLOSE_SOCKET = 8;
    public final static int C_STORE_REQUEST = 9;
    public final static int C_STORE_RESPONSE = 10;
    public final static int C_FIND_REQUEST = 11;
    public final static int C_FIND_RESPONSE = 12;
    public final static int C_CANCEL_REQUEST = 13;
    public final static int C_MOVE_REQUEST = 14;
    public final static int C_MOVE_RESPONSE = 15;

    /**
     * Phase codes reuse the values 1 and 2, which OPEN_SOCKET and ASSOCIATE_REQUEST also hold, so
     * passing a step where a phase belongs, or the reverse, still compiles and produces a wrong
     * message.
     */
    public final static int START = 1;
    public final static int END = 2;

    private int step;
    private int phase;

    public SCUProgressEvent(int step, int phase)
    {
        this.step = step;
        this.phase = phase;
    }

    public int getStep()
    {
        return step;
    }

    public int getPhase()
    {
        return phase;
    }

    public String getMessage()
    {
        String msg;
        // Any phase other than START is reported as END, including values out of range; for
        // example step 4 with phase 2 gives "END C-ECHO REQUEST".
        if(phase == START)
        {
            msg = "START ";
        }
        else
        {
            msg = "END ";
        }

        switch(step)
        {
            case OPEN_SOCKET:
                msg += "OPEN SOCKET";
                break;
            case ASSOCIATE_REQUEST:
                msg += "ASSOCIATE REQUEST";
                break;
            case ASSOCIATE_RESPONSE:
                msg += "ASSOCIATE RESPONSE";
                break;
            case C_ECHO_REQUEST:
                msg += "C-ECHO REQUEST";
                break;
            case C_ECHO_RESPONSE:
                msg += "C-ECHO RESPONSE";
                break;
            case ASSOCIATE_RELEASE_REQUEST:
                msg += "ASSOCIATE RELEASE REQUEST";
                break;
            case ASSOCIATE_RELEASE_RESPONSE:
                msg += "ASSOCIATE RELEASE RESPONSE";
                break;
            case CLOSE_SOCKET:
                msg += "CLOSE SOCKET";
                break;
            case C_STORE_REQUEST:
                msg += "C-STORE REQUEST";
                break;
            case C_STORE_RESPONSE:
                msg += "C-STORE RESPONSE";
                break;
            case C_FIND_REQUEST:
                msg += "C-FIND REQUEST";
                break;
            case C_FIND_RESPONSE:
                msg += "C-FIND RESPONSE";
                break;
            case C_CANCEL_REQUEST:
                msg += "C-CANCEL REQUEST";
                break;
            case C_MOVE_REQUEST:
                msg += "C-MOVE REQUEST";
                break;
            case C_MOVE_RESPONSE:
                msg += "C-MOVE RESPONSE";
                break;
            // An unrecognised step still yields a message, such as "START UNKNOWN" for step 99
            // with phase 1.
            default:
                msg += "UNKNOWN";
        }
        return msg;
    }

    public String toString()
    {
        // Example: an event built with CLOSE_SOCKET and END prints as "SCUProgressEvent [END CLOSE
        // SOCKET]".
        return "SCUProgressEvent [" + getMessage() + "]";
    }
}
