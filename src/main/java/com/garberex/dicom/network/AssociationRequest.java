package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UIDEntry;
import com.garberex.dicom.UnknownUIDException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Vector;

/**
 * This class can read and write Associate Request messages into streams
 * and it can be build up from and converted to an associate Request.
 * @see com.garberex.dicom.network.Request
 */
class AssociationRequest {
    
    private int pduType = 0x01;
    
    private char protocolVersion = 0x0001;
    
    String calledTitle;
    String callingTitle;
    ApplicationContextItem applicationContext;
    Vector presentationContexts; // object of type PresentationContextItem
    UserInformation userInfo;
    Request request;
    
    /**
     * creationg an empty associate request
     */
    public AssociationRequest() {
        presentationContexts = new Vector();
    }
    
    /**
     * Create an AssociationRequest object and fill its fields with values from
     * the given Request object. This request can be easily send to the called AE.
     */
    public AssociationRequest(Request request) throws IllegalValueException {
        this.request = request;
        
        calledTitle = request.getCalledTitle();
        callingTitle = request.getCallingTitle();
        presentationContexts = new Vector();
        applicationContext = new ApplicationContextItem();
        for (int i = 0; i < request.getPresentationContexts(); i++) {
            UIDEntry abstractSyntax = request.getAbstractSyntax(i);
            AbstractSyntaxItem abstractSyntaxItem = new AbstractSyntaxItem(abstractSyntax);
            Vector transferSyntaxItems = new Vector();
            for (int j = 0; j < request.getTransferSyntaxes(i); j++) {
                TransferSyntaxItem transferSyntax = new TransferSyntaxItem(request.getTransferSyntax(i, j));
                transferSyntaxItems.addElement(transferSyntax);
            }
            PresentationContextItem presentationContextItem = new PresentationContextItem(request.getID(i), abstractSyntaxItem, transferSyntaxItems);
            presentationContexts.addElement(presentationContextItem);
        }
        userInfo = new UserInformation();
        MaxPduSizeItem maxSize = new MaxPduSizeItem(request.getMaxPduSize());
        ImplementationClassUidItem implementationClassUidItem = new ImplementationClassUidItem(request.getImplementationClassUID());
        ImplementationVersionNameItem implementationVersionNameItem = new ImplementationVersionNameItem(request.getImplementationVersionName());
        userInfo.addItem(maxSize);
        userInfo.addItem(implementationClassUidItem);
        userInfo.addItem(implementationVersionNameItem);
        for (int i = 0; i < request.getRoles(); i++) {
            UIDEntry sopClass = request.getAbstractSyntaxForRole(i);
            int scuRole = request.getScuRole(sopClass.getConstant());
            int scpRole = request.getScpRole(sopClass.getConstant());
            if (scuRole != Request.DEFAULT && scpRole != Request.DEFAULT) {
                RoleSelectionItem role = new RoleSelectionItem(sopClass, scuRole, scpRole);
                userInfo.addItem(role);
            }
        }
        for (int i = 0; i < request.getPresentationContexts(); i++) {
            byte[] info = request.getExtendedNegotiationData(i);
            if (info != null) {
                UIDEntry abstractSyntax = request.getAbstractSyntax(i);
                ExtendedNegotiationItem extendedNegotiationItem = new ExtendedNegotiationItem(abstractSyntax, info);
                userInfo.addItem(extendedNegotiationItem);
            }
        }
        ExtendedNegotiation[] extraInfos = request.getExtendedNegotiations();
        if (extraInfos != null) {
            for (int i = 0; i < extraInfos.length; i++) {
                ExtendedNegotiationItem addedInfo = new ExtendedNegotiationItem(extraInfos[i].getAbstractSyntax(), extraInfos[i].getData());
                userInfo.addItem(addedInfo);
            }
        }
        if (request.getMaxOperationsInvoked() != 1 || request.getMaxOperationsPerformed() != 1) {
            AsyncOperationsWindowItem async = new AsyncOperationsWindowItem();
            async.setMaxOperationsInvoked(request.getMaxOperationsInvoked());
            async.setMaxOperationsPerformed(request.getMaxOperationsPerformed());
            userInfo.addItem(async);
        }
        if (request.getUserIdentityNegotiationRequest() != null) {
            userInfo.addItem(new UserIdentityNegotiationRequestSubItem(request.getUserIdentityNegotiationRequest()));
        }
    }
    
    /** 
     * Returns the request object of this associate request.
     */
    public Request getRequest() throws IllegalValueException {
        return request;
    }
    
    /**
     * Build up the request object including all presentation contexts
     * and user information allowing the client and caller of this 
     * associate request to do whatever they want with the information
     * stored in this associate request.
     */
    private void buildRequest() {
        request = new Request();
        request.setCalledTitle(calledTitle);
        request.setCallingTitle(callingTitle);
        Vector items = userInfo.getItems();
        for (int i = 0; i < presentationContexts.size(); i++) {
            PresentationContextItem context = (PresentationContextItem)presentationContexts.elementAt(i);
            Vector syntaxes = context.getItems();
            UIDEntry abstractSyntax = context.getAbstractSyntaxItem().getAbstractSyntax();
            UIDEntry[] transferSyntaxes = new UIDEntry[syntaxes.size()];
            for (int x = 0; x < syntaxes.size(); x++) {
                transferSyntaxes[x] = ((TransferSyntaxItem)syntaxes.elementAt(x)).getTransferSyntax();
            }
            request.addPresentationContext(context.getContextId(), abstractSyntax, transferSyntaxes);
        }
        Vector extendedNegotiationList = new Vector();
        for (int i = 0; i < items.size(); i++) {
            PduItem item = (PduItem)items.elementAt(i);
            if (item instanceof ImplementationClassUidItem) {
                request.setImplementationClassUID(((ImplementationClassUidItem)item).getImplementationClassUid());
            } else if (item instanceof ImplementationVersionNameItem) {
                request.setImplementationVersionName(((ImplementationVersionNameItem)item).getImplementationVersionName());
            } else if (item instanceof MaxPduSizeItem) {
                request.setMaxPduSize(((MaxPduSizeItem)item).getMaxPduSize());
            } else if (item instanceof RoleSelectionItem) {
                RoleSelectionItem roleSelection = (RoleSelectionItem)item;
                try {
                    request.setScuScpRoleSelection(roleSelection.getSopClass().getConstant(), roleSelection.getScuRole(), roleSelection.getScpRole());
                } catch (IllegalValueException ex) {
                    ex.printStackTrace(System.err);
                }
            } else if (item instanceof AsyncOperationsWindowItem) {
                AsyncOperationsWindowItem asyncItem = (AsyncOperationsWindowItem)item;
                request.setMaxOperationsInvoked(asyncItem.getMaxOperationsInvoked());
                request.setMaxOperationsPerformed(asyncItem.getMaxOperationsPerformed());
            } else if (item instanceof ExtendedNegotiationItem) {
                ExtendedNegotiationItem cItem = (ExtendedNegotiationItem)item;
                
                // first find and set the abstract syntax name uid if there is a corresponding pres. context item
                UIDEntry abstractSyntax = cItem.getAbstractSyntax();
                for (int j = 0; j < request.getPresentationContexts(); j++) {
                    if (request.getAbstractSyntax(j).getValue().equals(abstractSyntax.getValue())) {
                        request.setExtendedNegotiationData(j, cItem.getData());
                    }
                }
                
                // then set the association scoped extended negotiation too
                ExtendedNegotiation extendedNegotiation = new ExtendedNegotiation();
                extendedNegotiation.setAbstractSyntax(cItem.getAbstractSyntax());
                extendedNegotiation.setData(cItem.getData());
                extendedNegotiationList.add(extendedNegotiation);
            }
        }
        ExtendedNegotiation[] extendedNegotiations = new ExtendedNegotiation[extendedNegotiationList.size()];
        for (int j = 0; j < extendedNegotiationList.size(); j++) {
            extendedNegotiations[j] = (ExtendedNegotiation)extendedNegotiationList.elementAt(j);
        }
        request.setExtendedNegotiations(extendedNegotiations);
    }
    
    public String getCalledTitle() {
        return calledTitle;
    }
    
    public String getCallingTitle() {
        return callingTitle;
    }
    
    public ApplicationContextItem getApplicationContext() {
        return applicationContext;
    }
    
    public Vector getPresentationContexts() {
        return presentationContexts;
    }
    
    public UserInformation getUserInfo() {
        return userInfo;
    }
    
    public void setApplicationContext(ApplicationContextItem applicationContext) {
        this.applicationContext = applicationContext;
    }
    
    public void setUserInfo(UserInformation userInfo) {
        this.userInfo = userInfo;
    }
    
    /**
     * Adds the given PresentationContext item to the internal vector of presentation contexts.
     */
    public void addPresentationContext(PresentationContextItem context) {
        presentationContexts.addElement(context);
    }
    
    /**
     * Returns the total number of bytes of this associate request PDU.
     */
    public int getLength() {
        int length = 0;
        length += 74; // PDU header, protocol version, called & calling AE title, Reserved bytes
        length += applicationContext.encodedLength();
        for (int i = 0; i < presentationContexts.size(); i++) {
            length += ((PresentationContextItem)presentationContexts.elementAt(i)).encodedLength();
        }
        length += userInfo.getEncodedLength();
        return length;
    }
    
    /**
     * Writes this associate request into the stream.
     */
    public void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        // write the PDU-type; associate Request = 0x01
        out.write(pduType);
        // reserved field
        out.write(0);
        // write the length of the whole PDU
        data.writeInt(getLength() - 6);
        // write the used protocol version
        data.writeChar(1);
        // write the reserved bytes
        data.writeChar(0);
        // write the called AE title
        out.write(calledTitle.getBytes());
        for (int i = 0; i < 16 - calledTitle.length(); i++) {
            out.write(' ');
        }
        // write the calling AE title
        out.write(callingTitle.getBytes());
        for (int i = 0; i < 16 - callingTitle.length(); i++) {
            out.write(' ');
        }
        // write the reserved bytes of 32
        byte[] res = new byte[32];
        out.write(res);
        // write the application context item
        applicationContext.writeTo(data);
        // write the presentationContext items
        for (int i = 0; i < presentationContexts.size(); i++) {
            ((PresentationContextItem)presentationContexts.elementAt(i)).writeTo(data);
        }
        // write the userInfo item
        userInfo.write(data);
    }
    
    /**
     * Reads an Association Request from the stream.
     */
    public void read(InputStream inStream) throws IOException, IllegalValueException, UnknownUIDException {
        PushbackInputStream in = new PushbackInputStream(inStream);
        DataInputStream dataIn = new DataInputStream(in);
        // first check if the expected PDU-type of an associate request is is found
        if (dataIn.read() != pduType) {
            throw new IllegalValueException("PDU-type field of Associate Request PDU not " + pduType   );
        }
        // skip the reserved byte
        dataIn.read();
        // read the PDU-length
        int PDUlength = dataIn.readInt();
        // remark that this is the length of the PDU without the pdu-type, the reserved byte
        // and the 4 bytes of the pdu length
        // read the protocol version
        protocolVersion = dataIn.readChar();
        PDUlength -= 2;
        // read the two reserved bytes
        dataIn.readChar();
        // read the called AE title
        byte[] bytes = new byte[16];
        dataIn.readFully(bytes);
        calledTitle = new String(bytes);
        calledTitle = calledTitle.trim();
        // read the calling AE title
        dataIn.readFully(bytes);
        callingTitle = new String(bytes);
        callingTitle = callingTitle.trim();
        // read the 32 bytes reserved field
        byte[] res = new byte[32];
        dataIn.readFully(res);
        
        PDUlength -= 66;
        
        // read the application context item field
        ApplicationContextItem app = new ApplicationContextItem();
        int size = app.readFrom(dataIn);
        applicationContext = app;
        PDUlength -= size;
        // read the presentation context and user information items
        while (PDUlength > 0) {
            // check the type of the next field
            int subItemType = dataIn.read();
            if (subItemType == 0x20) {
                // read Presentation Context Item field
                in.unread(0x20);
                PresentationContextItem pres = new PresentationContextItem();
                
                int increment = pres.readFrom(dataIn);
                presentationContexts.addElement(pres);
                PDUlength -= increment;
            } else if (subItemType == 0x50) {
                // read the User information item field
                in.unread(0x50);
                userInfo = new UserInformation();
                int increment = userInfo.read(in);
                PDUlength -= increment;
            } else if (subItemType == -1) {
                throw new IOException("Unexpected end of stream while reading Associate Request PDU");
            } else {
                // skip an item of unknown type: reserved byte, item length and value
                dataIn.read();
                int itemLength = dataIn.readChar();
                dataIn.readFully(new byte[itemLength]);
                PDUlength -= itemLength + 4;
            }
        }
        // the associate request has been read from the stream and can therefore be converted
        // to a request object.
        buildRequest();
    }
    
}
