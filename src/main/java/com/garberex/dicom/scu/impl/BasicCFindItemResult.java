package com.garberex.dicom.scu.impl;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.network.Command;
import com.garberex.dicom.network.Dimse;
import com.garberex.dicom.network.StatusCode;
import com.garberex.dicom.scu.CFindItemResult;

import java.io.IOException;

/**
 * One C-FIND response; its status is classified once, at construction.
 */
public class BasicCFindItemResult implements CFindItemResult
{

    private Command response;
    private DicomObject dataset;

    private StatusCode statusCode;

    /**
     * Creates a find item result.
     * @param dimse A Dimse object.
     * @throws IOException
     * @throws DicomException
     */
    public BasicCFindItemResult(Dimse dimse) throws IOException, DicomException
    {
        this(dimse.getCommand(), dimse.getDataSet());
    }

    /**
     * Creates a find item result.
     * @param response A response Command.
     * @param dataset A response dataset.
     * @throws DicomException
     */
    public BasicCFindItemResult(Command response, DicomObject dataset) throws DicomException
    {
        this.response = response;
        // The dataset may be null and is stored as given.
        this.dataset = dataset;

        // A DicomException from classifying the status aborts construction, so getStatusCode never
        // throws.
        statusCode = StatusCode.forCFIND(response.getStatus());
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
     * Returns response dataset.
     * @return Response dataset.
     */
    public DicomObject getDataset()
    {
        return dataset;
    }

    /**
     * Returns status code.
     * @return Status code.
     */
    public StatusCode getStatusCode()
    {
        return statusCode;
    }
}
