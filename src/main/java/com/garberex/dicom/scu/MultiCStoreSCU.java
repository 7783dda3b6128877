/*
 * Defines a C-STORE SCU that returns a combined store result. The executeStore overloads take the
 * items explicitly, with optional priority and progress listener. The execute variants take no
 * item array, and they can also throw IOException.
 */
package com.garberex.dicom.scu;

import java.io.IOException;

public interface MultiCStoreSCU extends SCU {

	public MultiCStoreResult executeStore(AssociationItem[] items) throws SCUException;

	/**
	 * @param priority the priority of the C-STORE requests
	 */
	public MultiCStoreResult executeStore(AssociationItem[] items, int priority) throws SCUException;
	
	
	public MultiCStoreResult executeStore(AssociationItem[] items, MultiCStoreProgressListener storeProgressListener) throws SCUException;

	/**
	 * @param priority the priority of the C-STORE requests
	 */
	public MultiCStoreResult executeStore(AssociationItem[] items, int priority, MultiCStoreProgressListener storeProgressListener) throws SCUException;


	
	public MultiCStoreResult execute() throws SCUException, IOException;
	
	public MultiCStoreResult execute(int priority, MultiCStoreProgressListener storeProgressListener) throws SCUException, IOException;
	
}
