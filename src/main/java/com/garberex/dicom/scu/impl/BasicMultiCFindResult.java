package com.garberex.dicom.scu.impl;

import com.garberex.dicom.scu.CFindItemResult;
import com.garberex.dicom.scu.MultiCFindResult;

import java.util.ArrayList;
import java.util.List;

public class BasicMultiCFindResult implements MultiCFindResult
{

    /**
     * Results are kept in the order added; getResults returns a new array each call.
     */
    private List results = new ArrayList();

    /**
     * Adds one more find result.
     * @param result Find result.
     */
    public void addResult(CFindItemResult result)
    {
        results.add(result);
    }

    /**
     * Returns find results.
     * @return Find results
     */
    public CFindItemResult[] getResults()
    {
        return (CFindItemResult[]) results.toArray(new CFindItemResult[results.size()]);
    }

}
