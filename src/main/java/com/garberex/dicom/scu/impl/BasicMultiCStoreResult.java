/*
 * Collects the outcome of a multi-object C-STORE, holding one result per association item plus an
 * average speed and total stored size that package code sets.
 */
package com.garberex.dicom.scu.impl;

import com.garberex.dicom.scu.AssociationItem;
import com.garberex.dicom.scu.CStoreItemResult;
import com.garberex.dicom.scu.MultiCStoreResult;

import java.util.LinkedHashMap;
import java.util.Map;

public class BasicMultiCStoreResult implements MultiCStoreResult {

    private double averageSpeed;

    private long totalSizeStored;

    /**
     * Keyed by association item, so a second result for the same item replaces the first but keeps
     * the first one's place in insertion order.
     */
    private Map itemResults = new LinkedHashMap();

    @Override
    public double getAverageSpeed() {
        return averageSpeed;
    }

    void setAverageSpeed(double aAverageSpeed) {
        averageSpeed = aAverageSpeed;
    }

    @Override
    public long getTotalSizeStored() {
        return totalSizeStored;
    }

    void setTotalSizeStored(long aTotalSizeStored) {
        totalSizeStored = aTotalSizeStored;
    }

    @Override
    public CStoreItemResult getItemResult(AssociationItem aAssociationItem) {
        // Gives null for an item that has no result.
        return (CStoreItemResult) itemResults.get(aAssociationItem);
    }

    @Override
    public CStoreItemResult[] getItemResults() {
        // Results come back in the order their items were first added.
        return (CStoreItemResult[]) itemResults.values()
                .toArray(new CStoreItemResult[itemResults.size()]);
    }

    public void addItemResult(CStoreItemResult aItemResult) {
        itemResults.put(aItemResult.getAssociationItem(), aItemResult);
    }
}
