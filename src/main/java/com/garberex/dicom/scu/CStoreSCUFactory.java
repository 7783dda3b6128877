/*
 * Sends DICOM objects to a remote store service, either one object per association or many through
 * a multi-store SCU. The single path runs from a file through executeCStore(file), which parses it
 * and resolves the transfer syntax from its file meta information. It continues through
 * executeCStore(dataset), which resolves the SOP class and opens a socket, and then
 * createCStoreSCU(socket), which negotiates an association with one presentation context. The
 * object is then stored and the association released. The createMultiCStoreSCU overloads only wrap
 * files, directories or datasets into item requests and hand them, with host, port and titles, to
 * BasicMultiCStoreSCU.
 */
package com.garberex.dicom.scu;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.DicomReader;
import com.garberex.dicom.DumpUtils;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.SOPClassUID;
import com.garberex.dicom.TransferSyntaxUID;
import com.garberex.dicom.UID;
import com.garberex.dicom.UnknownUIDException;
import com.garberex.dicom.network.Acknowledge;
import com.garberex.dicom.network.AssociationIO;
import com.garberex.dicom.network.Command;
import com.garberex.dicom.network.Request;
import com.garberex.dicom.network.ResponsePolicy;
import com.garberex.dicom.network.ULServiceMessage;
import com.garberex.dicom.scu.impl.BasicMultiCStoreSCU;
import com.garberex.log.JdtLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class CStoreSCUFactory extends SCUFactory {
  
  /**
   * Hides SCUFactory's log field, so messages logged in this class are tagged with
   * CStoreSCUFactory, while the inherited release still logs under SCUFactory.
   */
  protected static JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(CStoreSCUFactory.class);



	/**
   * test functionality. Sends a file with logging-info
   */
  public static void main(String[] argv) {
    // Expects five arguments: host, port, calling AE title, called AE title and file path. A
    // missing or non-numeric argument ends up in the catch below like any other failure.
    try {
      log.debug("Trispark JDT Version: " + com.garberex.dicom.Jdt.getVersion() + "(" + com.garberex.dicom.Jdt.getBuild() + ")");
      executeCStore(argv[0], Integer.parseInt(argv[1]), argv[2], argv[3], argv[4]);
    } catch (Throwable t) {
      t.printStackTrace(System.out);
      log.error("Exception while executing C-STORE: " + t, t);
    }
  }



	public static Command executeCStore(String host, int port,
			String callingAE, String calledAE, String file)
		throws SCUException, DicomException, IOException
	{
	  // The stream is closed in the finally block whether or not parsing succeeds, and nothing
	  // later reads from it.
	  FileInputStream fin = new FileInputStream(file);
	  DicomReader dcmReader = new DicomReader();		
		DicomObject dataset;
		try {
		  dataset = dcmReader.read(fin, true);
		} finally {
		  fin.close();
		}
		
		// The full dump is formatted into a buffer only when debug logging is on.
		if (log.isDebugEnabled()) {
		  DumpUtils dmpUtils = new DumpUtils(true, false);
		  StringBuffer sb = new StringBuffer();
		  dmpUtils.dump( dataset, sb);
		  log.debug("DUMP DICOMFILE:");
		  log.debug("\r\n" + sb.toString());
		}
		
		// Meta information is required here because the transfer syntax to negotiate is taken from
		// it, not from the dataset body.
		DicomObject meta = dataset.getFileMetaInformation();
		if (meta == null) {
		  throw new SCUException("No file meta information");
		}
		
		// 131088 = 0x00020010, Transfer Syntax UID
		String transferSyntaxValue = meta.getString(131088, 0);
		if (transferSyntaxValue == null) {
			throw new SCUException("No specified transfer syntax in file meta information");
		}

	    // The UID string must be known to the UID registry. An unknown value becomes an
	    // SCUException that carries the raw string.
	    TransferSyntaxUID transferSyntaxUID = null;
	    try {
	    	transferSyntaxUID = (TransferSyntaxUID) UID.getUIDEntry(transferSyntaxValue);
	    } catch (UnknownUIDException ex) {
	    	throw new SCUException("Unknown transfer syntax in file meta information: '"
						+ transferSyntaxValue + "'");
	    }

		// Delegates with the parsed dataset, so the socket and association work is shared with
		// callers that already hold a DicomObject.
		return executeCStore(host, port, callingAE, calledAE, dataset, transferSyntaxUID);
	}
  
  /**
   * Sends the dataset in a single association and releases it afterwards.
   * 
   * @param transferSyntaxUID the transfer syntax used
   */
  public static Command executeCStore(String host, int port,
                                           String callingAE, String calledAE, DicomObject dataset,
                                           TransferSyntaxUID transferSyntaxUID)
    throws SCUException, IOException {
    // Only DicomException is translated here; SCUException and IOException from negotiation,
    // storing or release pass through unchanged.
    try {
      // 524310 = 0x00080016, SOP Class UID
      String sopClass = dataset.getString(524310, 0);
      // 524312 = 0x00080018, SOP Instance UID; the value is not needed
      dataset.getString(524312, 0);
      // The SOP class must be a known UID, because its registry entry supplies the constant
      // proposed as the abstract syntax.
      SOPClassUID sopClassUID = null;
      try {
        sopClassUID = (SOPClassUID) UID.getUIDEntry(sopClass);
      } catch (UnknownUIDException ex) {
        log.error("UnknownUIDException while executing C-STORE", ex);
        throw new SCUException("UnknownUIDException while executing C-STORE: " + ex, ex);
      }
      // Closed on every path, so that the peer is not left waiting on the connection.
      try (Socket socket = new Socket(host, port)) {
        // If negotiation fails, the exception leaves the try-with-resources block and the socket
        // is closed.
        CStoreSCU cStoreSCU = createCStoreSCU(socket, callingAE, calledAE, sopClassUID, transferSyntaxUID);
        // The command is returned only after release succeeds. A release failure propagates
        // instead, and the command is lost.
        Command cmd = cStoreSCU.cstore(dataset, Command.MEDIUM_PRIORITY);
        SCUFactory.release(cStoreSCU.getAssociationIO());
        return cmd;
      }
    } catch (DicomException ex) {
      log.error("DicomException while executing C-STORE: " + ex, ex);
      throw new SCUException("DicomException while executing C-STORE: " + ex, ex);
    }
  }
  
  public static CStoreSCU createCStoreSCU(String host, int port,String callingAE, String calledAE,SOPClassUID sopClassUID, TransferSyntaxUID transferSyntaxUID)throws SCUException, IOException {
  	// On success the socket stays open and is used by the returned SCU. Any failure during
  	// negotiation closes it before the exception is rethrown.
  	Socket socket = new Socket(host, port);
    try {
      return createCStoreSCU(socket, callingAE, calledAE, sopClassUID, transferSyntaxUID);
    } catch (Exception ex) {
      socket.close();
      throw ex;
    }
  }
  
  public static CStoreSCU createCStoreSCU(Socket socket,String callingAE, String calledAE, SOPClassUID sopClassUID, TransferSyntaxUID transferSyntaxUID) throws SCUException, IOException {
    // Both streams come from the caller's socket. This method never closes the socket, even on
    // failure, so closing it is left to the caller.
    AssociationIO associationIO = new AssociationIO(socket.getInputStream(), socket.getOutputStream());

    Request request = new Request();
    request.setCalledTitle(calledAE);
    request.setCallingTitle(callingAE);
    try {
      // Exactly one presentation context is proposed, with ID 1, pairing the SOP class with the
      // single transfer syntax. The CStoreSCU built on acceptance is also given ID 1, so the two
      // values must stay in step.
      request.addPresentationContext(1, sopClassUID.getConstant(), new int[]{transferSyntaxUID.getConstant()});
    } catch (IllegalValueException ex) {
      log.error("IllegalValueException while adding presentation context: " + ex, ex);
      throw new SCUException("IllegalValueException while adding presentation context: " +  ex, ex);
    }
    request.setMaxPduSize(32768);
    log.debug(request);

    ULServiceMessage ulServiceMessage = null;
    try {
      // The request is written, and then the next PDU is read back synchronously as the
      // association response.
      associationIO.write(request);
    } catch (DicomException ex) {
      log.error("DicomException while writing Association Request: " + ex, ex);
      throw new SCUException("DicomException while writing Association Request: " + ex, ex);
    }
    try {
      ulServiceMessage = associationIO.read();
    } catch (DicomException ex) {
      log.error("DicomException while reading Association Response: " + ex, ex);
      throw new SCUException("DicomException while writing Association Response: " + ex, ex);
    }

    log.debug(ulServiceMessage);

    // Only the acknowledge branch can return an SCU. Every other message type ends in an
    // SCUException, and the socket is left for the caller to close.
    switch (ulServiceMessage.getMessageType()) {
      // association acknowledge
      case 1002 :
        Acknowledge acknowledge = (Acknowledge) ulServiceMessage;
        int result;

        try {
          // Finds, in the acknowledge, the result for the context this request proposed for the
          // SOP class.
          result = ResponsePolicy.getResultForAbstractSyntax(request, acknowledge, sopClassUID.getConstant());
        } catch (IllegalValueException ex1) {
          log.error("IllegalValueException while calling getResultForAbstractSyntax: " + ex1, ex1);
          throw new SCUException("IllegalValueException while calling getResultForAbstractSyntax: " + ex1);
        }
        // 0 means the presentation context was accepted
        if (result == Acknowledge.ACCEPTANCE) {
          return new CStoreSCU(associationIO, 1, sopClassUID);
        } else {
          // The accepted association is released before the refusal is reported.
          try {
            // A DicomException from release is only logged, so the refusal below is still thrown.
            // An IOException from release propagates instead and replaces it.
            release(associationIO);
          } catch (DicomException ex) {
            log.error("DicomException while releasing association: " + ex, ex);
          }
          throw new SCUException("association acknowledge received but presentation context not accepted");
        }
      // association reject
      case 1003 :
        log.error("association reject received: " + ulServiceMessage);
        throw new SCUException("association reject received: " + ulServiceMessage);
      // abort
      case 1007 :
        log.error("abort received: " + ulServiceMessage);
        throw new SCUException("abort received: " + ulServiceMessage);
      default :
        log.error("unexpected pdu received: " + ulServiceMessage);
        throw new SCUException("unexpected pdu received: " + ulServiceMessage);
    }
  }
  
  /**
   * A directory passed here is always expanded; includeSubDirs only decides whether nested
   * directories are also entered.
   */
  public static MultiCStoreSCU createMultiCStoreSCU(String host, int port, String calledAETitle, String localAETitle, File inputFile, boolean includeSubDirs) {
    return createMultiCStoreSCU(host, port, calledAETitle, localAETitle, new File[]{inputFile}, includeSubDirs);
  }
  
  /**
   * Expands every input into one request per regular file, in traversal order. A directory adds
   * its files, and those of its sub-directories only when includeSubDirs is true. An empty array
   * gives an SCU with no items.
   */
  public static MultiCStoreSCU createMultiCStoreSCU(String host, int port, String calledAETitle, String localAETitle, File[] inputFiles, boolean includeSubDirs) {
    // Filled in order across all inputs with no duplicate check, so a file reachable through two
    // inputs becomes two requests.
    List list = new ArrayList();
    for (int i=0; i < inputFiles.length; i++) {
      list = getInputFiles(list, inputFiles[i], includeSubDirs);
    }
    CStoreItemRequest[] cStoreItemRequests = new CStoreItemRequest[list.size()];
    for (int i=0; i < list.size(); i++) {
      // Each file is wrapped without being opened; FileCStoreItemRequest checks whether it is
      // DICOM later, when its getters are first called.
      cStoreItemRequests[i] = new FileCStoreItemRequest((File)list.get(i));
    }
    return createMultiCStoreSCU(host, port, calledAETitle, localAETitle, cStoreItemRequests);
  }

  public static MultiCStoreSCU createMultiCStoreSCU(String host, int port, String calledAETitle, String localAETitle, DicomObject dicomObject) {
    return createMultiCStoreSCU(host, port, calledAETitle, localAETitle, new DicomObject[]{dicomObject});
  }
  
  public static MultiCStoreSCU createMultiCStoreSCU(String host, int port, String calledAETitle, String localAETitle, DicomObject[] dicomObjects) {
    CStoreItemRequest[] cStoreItemRequests = new CStoreItemRequest[dicomObjects.length];
    for (int i=0; i < dicomObjects.length; i++) {
      // Datasets are wrapped as given; DatasetCStoreItemRequest reads their meta information
      // lazily.
      cStoreItemRequests[i] = new DatasetCStoreItemRequest(dicomObjects[i]);
    }
    return createMultiCStoreSCU(host, port, calledAETitle, localAETitle, cStoreItemRequests);
  }

  public static MultiCStoreSCU createMultiCStoreSCU(String host, int port, String calledAETitle, String localAETitle, CStoreItemRequest[] cStoreItemRequests) {
    // Every overload ends here, and the connection details and items go unchanged to
    // BasicMultiCStoreSCU.
    return new BasicMultiCStoreSCU(host, port, calledAETitle, localAETitle, cStoreItemRequests);
  }
  
  // Files come before directories, then names sorted case-insensitively
  private static List getInputFiles(final List list, final File inputFile, final boolean includeSubDirs) {
    // A path that is neither a file nor a directory is skipped.
    if(inputFile.isFile()) list.add(inputFile);
    else {
      if(inputFile.isDirectory()) {
        File[] files = inputFile.listFiles();
        // listFiles returns null when the directory cannot be listed, and the list is then
        // returned unchanged.
        if (files == null) return list;
        // For example, the entries "b.dcm", "sub" and "A.dcm" sort to A.dcm, b.dcm, sub, so a
        // directory's own files come before anything found by descending into it.
        Arrays.sort(files, new Comparator() {
          public int compare(Object file1, Object file2) {
            if (((File)file1).isFile() && ((File)file2).isDirectory()) return -1;
            else if (((File)file1).isDirectory() && ((File)file2).isFile()) return 1;
            else return ((File)file1).getName().compareToIgnoreCase(((File)file2).getName());
          }
        });
        // Files are always passed on and simply added; subdirectories are entered only when
        // includeSubDirs is true. Every recursive call shares the one list, so items accumulate in
        // depth-first order.
        for(int i=0; i < files.length; i++) if (includeSubDirs || files[i].isFile()) getInputFiles(list, files[i], includeSubDirs);
      }
    }
    
    // Returns the same list it was given, which the caller reassigns to itself.
    return list;
  }
}
