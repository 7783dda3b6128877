package com.garberex.dicom.network;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

import java.io.IOException;
import java.io.InputStream;

/**
 * Represents a DICOM message. It is made up of a command structure and an
 * optional dataset. Depending on a flag contained in the command, a dataset
 * immediately follows the command. A message data can be given in two ways. As
 * a <code>DicomObject</code> or as a stream.
 *
 * @see Command
 */
public class Dimse implements ULServiceMessage {

    /**
     * Presentation context under which both the command and the data set travel.
     */
    private int presentationContextId;

    private Command command;

    private DicomObject dataSet;

    /**
     * Each constructor sets only one of dataSet or dataSetInputStream, and the stream is consumed
     * at most once.
     */
    private InputStream dataSetInputStream;

    private int transferSyntax;

    /**
     * Constructor with stream data.
     *
     * @param presentationContextId Presentation context id for which the command will take place.
     * @param command Command object.
     * @param dataset Data set stream.
     */
    Dimse(int presentationContextId, Command command, InputStream dataset) {
        this.presentationContextId = presentationContextId;
        this.command = command;
        this.dataSetInputStream = dataset;
        this.transferSyntax = transferSyntax;
    }

    /**
     * Constructor with data as a <code>DicomObject</code>.
     *
     * @param presentationContextId Presentation context id for which the command will take place.
     * @param command Command object.
     * @param dataset Data set object.
     */
    public Dimse(int presentationContextId, Command command, DicomObject dataset) {
        this.presentationContextId = presentationContextId;
        this.command = command;
        this.dataSet = dataset;
    }

    /**
     * Gets primitive message type for this message.
     *
     * @return Returns always 1004.
     */
    public int getMessageType() {
        // Fixed message type, alongside 1003 for Reject and 1005/1006 for the release messages.
        return 1004;
    }

    /**
     * Returns the id of the presentation context, command and data belong to.
     */
    public int getPresentationContextId() {
        return presentationContextId;
    }

    /**
     * Gets command. See <code>Command</code> for info.
     *
     * @return Returns the command object.
     */
    public Command getCommand() {
        return command;
    }

    /**
     * Gets data set. Note. After calling <code>getDataSet</code> the data
     * object can no longer be read from stream! If a stream was provided it is
     * parsed and closed now. If a data set was provided in the constructor then
     * the specified dataset object is returned (this call does not parse any
     * stream).
     *
     * @return Returns the data set belonging to the command/dimse.
     * @throws IOException  if an error occurs while reading the data set stream.
     * @throws DicomException  if a dicom errors occurs while parsing the data set stream.
     */
    public DicomObject getDataSet() throws IOException, DicomException {
        // A data set that was already parsed or passed in is returned again without reading.
        if (dataSet != null) return dataSet;

        if (dataSetInputStream == null) return null;

        dataSet = new DicomObject();
        // Uses the syntax from setDatasetTransferSyntax, which must be called before this for
        // stream-backed messages.
        try {
            dataSet.read(dataSetInputStream, transferSyntax, true);
        } finally {
            dataSetInputStream.close();
            // Cleared after closing, so later calls return the cached object and getDataSetInputStream
            // returns null.
            dataSetInputStream = null;
        }

        return dataSet;
    }

    /**
     * Gets data set stream.
     */
    public InputStream getDataSetInputStream() {
        // Null when the message was built from a DicomObject, or once getDataSet has read the
        // stream.
        return dataSetInputStream;
    }

    /**
     * Sets the transfersyntax in which the dataset is obtained. Only
     * needed in the case of a dataset stream access.
     */
    void setDatasetTransferSyntax(int uid) {
        transferSyntax = uid;
    }
}
