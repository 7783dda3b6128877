package com.garberex.dicom.scu.impl;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.network.Command;
import com.garberex.dicom.network.Dimse;
import com.garberex.dicom.network.StatusCode;
import com.garberex.dicom.scu.CMoveItemResponse;

import java.io.IOException;

/**
 * One C-MOVE response. Status and sub-operation counts are read at construction, so a
 * DicomException from reading them aborts construction.
 */
public class BasicCMoveItemResponse implements CMoveItemResponse
{

    private StatusCode statusCode;
    private Command response;
    private DicomObject dataset;

    private int remainingSuboperations;
    private int completedSuboperations;
    private int failedSuboperations;
    private int warningSuboperations;

    /**
     * Creates a move item response.
     * @param dimse A Dimse object.
     * @throws IOException
     * @throws DicomException
     */
    public BasicCMoveItemResponse(Dimse dimse) throws IOException, DicomException
    {
        this(dimse.getCommand(), dimse.getDataSet());
    }

    /**
     * Creates a move item response.
     * @param response A response Command.
     * @param dataset A response dataset.
     * @throws DicomException
     */
    public BasicCMoveItemResponse(Command response, DicomObject dataset) throws DicomException
    {
        this.response = response;
        this.dataset = dataset;

        // (0000,0900) Status
        statusCode = StatusCode.forCMove(response.getI(2304));

        // (0000,1020) to (0000,1023): remaining, completed, failed and warning sub-operation counts,
        // -1 when the peer leaves one out
        remainingSuboperations = response.getRemainingSuboperations();
        completedSuboperations = response.getCompletedSuboperations();
        failedSuboperations = response.getFailedSuboperations();
        warningSuboperations = response.getWarningSuboperations();
    }

    /**
     * Returns response command.
     * @return Response command.
     */
    public Command getResponse()
    {
        return response;
    }

    /**
     * Returns status catogory of the move item.
     * @return Status catogory of the move item.
     */
    public StatusCode getStatusCode()
    {
        return statusCode;
    }

    public int getRemainingSuboperations()
    {
        return remainingSuboperations;
    }

    public int getCompletedSuboperations()
    {
        return completedSuboperations;
    }

    public int getFailedSuboperations()
    {
        return failedSuboperations;
    }

    public int getWarningSuboperations()
    {
        return warningSuboperations;
    }

    public boolean isPending()
    {
        // Every non-pending status, failures included, marks the last response.
        return statusCode.isPending();
    }

    public boolean isLastReponse()
    {
        return ! isPending();
    }

    /**
     * @return Returns dataset.
     */
    public DicomObject getDataset()
    {
        return dataset;
    }

    /**
     * @return Returns list of failed SOP instances.
     */
    public String[] getFailedSOPInstances()
    {
        // No dataset gives an empty array.
        if (dataset == null)
        {
            return new String[0];
        }

        // If getSize fails the result is empty. If a read fails partway, the slots not yet filled
        // stay null.
        String[] failed = new String[] {};
        try {
            // (0008,0058) Failed SOP Instance UID List
            int numFailed = dataset.getSize(524376);
            failed = new String[numFailed];
            for (int i = 0; i < numFailed; i++)
            {
               failed[i] = dataset.getString(524376, i);
            }
        }
        catch (DicomException e)
        {
        }

        return failed;
    }
}
