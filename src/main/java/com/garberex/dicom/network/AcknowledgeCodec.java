/*
 * Converts between Acknowledge objects and the bytes of an associate accept PDU. For sending, the
 * Acknowledge constructor builds the application context, the presentation context response items
 * and the user information sub-items, and totals their length. getEncodedLength then sizes the
 * output buffer, and writeTo emits the header followed by each item. For receiving, the default
 * constructor is followed by readFrom, which consumes the stream item by item and then calls
 * buildAcknowledge, so getAcknowledge returns null until a read has completed.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.TransferSyntax;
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
 * Helper class for (de)formatting and (de)composing associate acknowledgements
 * from and to PDU format.
 */
class AcknowledgeCodec {

    /**
     * Checked against the first byte on read and written first on write; nothing in this class
     * changes it.
     */
    private int pduType = PduItemTypes.TYPE_ASSOCIATE_AC;

    /**
     * On encode, the number of bytes after the 6-byte PDU header. On decode, a countdown of body
     * bytes not yet consumed, which drives the item loop in readFrom.
     */
    private int pduLength;

    /**
     * Set only by readFrom; writeTo always writes version 1 regardless of this field.
     */
    private int protocolVersion;

    private String calledTitle;

    private String callingTitle;

    private ApplicationContextItem applicationContext;

    private UserInformation userInformation;

    /**
     * Working variable reused by the constructor and by readFrom for the response item most
     * recently built.
     */
    private PresentationContextResponseItem currentContext;

    /**
     * Holds PresentationContextResponseItem objects in the order they were built or read; writeTo
     * and buildAcknowledge walk them in that order.
     */
    private Vector presentationContexts;

    /**
     * Stays null until buildAcknowledge runs at the end of readFrom.
     */
    private Acknowledge acknowledge;

    /**
     * Default constructor.
     */
    public AcknowledgeCodec() {
        presentationContexts = new Vector();
    }

    /**
     * Constructor that creates a AcknowledgeCodec from an Acknowledge.
     */
    public AcknowledgeCodec(Acknowledge ack) throws IllegalValueException {
        this.calledTitle = ack.getCalledTitle();
        this.callingTitle = ack.getCallingTitle();
        this.applicationContext = new ApplicationContextItem();
        this.presentationContexts = new Vector();

        // set up the PresentationContext list
        for (int i = 0; i < ack.getPresentationContexts(); i++) {
            // A null transfer syntax yields a response item without a TransferSyntaxItem.
            UIDEntry transferSyntax = ack.getTransferSyntax(i);
            if (transferSyntax == null)
                currentContext = new PresentationContextResponseItem(ack
                        .getID(i), ack.getResult(i), null);
            else
                currentContext = new PresentationContextResponseItem(ack
                        .getID(i), ack.getResult(i), new TransferSyntaxItem(
                        transferSyntax));

            presentationContexts.addElement(currentContext);
        }

        // add the user information items
        this.userInformation = new UserInformation();
        // These three sub-items are always added, and added first, so they precede any role
        // selection, extended negotiation or window items in the encoded user information.
        MaxPduSizeItem maxPduSize = new MaxPduSizeItem(ack.getMaxPduSize());
        ImplementationClassUidItem iCUid = new ImplementationClassUidItem(ack
                .getImplementationClassUID());
        ImplementationVersionNameItem iVName = new ImplementationVersionNameItem(
                ack.getImplementationVersionName());
        this.userInformation.addItem(maxPduSize);
        this.userInformation.addItem(iCUid);
        this.userInformation.addItem(iVName);

        // roleselection
        for (int i = 0; i < ack.getRoles(); i++) {
            UIDEntry sopClass = ack.getAbstractSyntaxForRole(i);
            int scu = ack.getScuRole(sopClass.getConstant());
            int scp = ack.getScpRole(sopClass.getConstant());
            // A role pair is encoded only when both values differ from Acknowledge.DEFAULT; if
            // either is DEFAULT, that SOP class gets no RoleSelectionItem.
            if (scu == Acknowledge.DEFAULT || scp == Acknowledge.DEFAULT) {
                // scu & scp do not represent a role
            } else {
                RoleSelectionItem roleSelection = new RoleSelectionItem(
                        sopClass, scu, scp);
                this.userInformation.addItem(roleSelection);
            }
        }

        // extendedNegotiation
        ExtendedNegotiation[] extendedNegotiation = ack
                .getExtendedNegotiations();
        // A null array from the Acknowledge means no extended negotiation items are added.
        if (extendedNegotiation != null) {
            for (int i = 0; i < extendedNegotiation.length; i++) {
                ExtendedNegotiationItem extendedNegotiationItem = new ExtendedNegotiationItem(
                        extendedNegotiation[i].getAbstractSyntax(),
                        extendedNegotiation[i].getData());
                this.userInformation.addItem(extendedNegotiationItem);
            }
        }

        // async ops window
        if (ack.getMaxOperationsInvoked() != 1
                || ack.getMaxOperationsPerformed() != 1) {
            // The window item is added only when either count differs from 1; for example, invoked
            // 1 and performed 1 adds nothing, while invoked 5 and performed 1 adds it.
            AsyncOperationsWindowItem asyncOps = new AsyncOperationsWindowItem();
            asyncOps.setMaxOperationsInvoked(ack.getMaxOperationsInvoked());
            asyncOps.setMaxOperationsPerformed(ack.getMaxOperationsPerformed());
            this.userInformation.addItem(asyncOps);
        }

        // Fixed part of the body: 2 bytes protocol version, 2 reserved, 16 called title, 16
        // calling title and 32 reserved, 68 in all. The 21-character application context name adds
        // 25 bytes, so the total is 93 before the presentation contexts and user information are
        // counted.
        this.pduLength = 2 + 2 + 16 + 16 + 32;
        this.pduLength += applicationContext.encodedLength();
        for (int i = 0; i < presentationContexts.size(); i++)
            this.pduLength += ((PresentationContextResponseItem)presentationContexts
                    .elementAt(i)).getTotalLength();
        this.pduLength += userInformation.getEncodedLength();

    }

    /**
     * get the acknowledge
     */
    public Acknowledge getAcknowledge() {
        return this.acknowledge;
    }

    /**
     * Build an acknowledge based on the decoded items.
     */
    private void buildAcknowledge() throws IllegalValueException {
        this.acknowledge = new Acknowledge();
        this.acknowledge.setCalledTitle(this.calledTitle);
        this.acknowledge.setCallingTitle(this.callingTitle);
        PresentationContextResponseItem pContext;
        Vector userInformationItems = this.userInformation.getItems();

        for (int i = 0; i < this.presentationContexts.size(); i++) {
            pContext = (PresentationContextResponseItem)this.presentationContexts
                    .elementAt(i);
            // Only accepted contexts carry the transfer syntax of their response item. Every other
            // result is recorded with ImplicitVRLittleEndian in its place, so the response item's
            // transfer syntax is read only on acceptance.
            if (pContext.getResult() == Acknowledge.ACCEPTANCE)
                this.acknowledge.addPresentationContext(pContext.getContextId(),
                        pContext.getResult(), pContext.getTransferSyntax()
                                .getConstant());
            else
                this.acknowledge.addPresentationContext(pContext.getContextId(),
                        pContext.getResult(), TransferSyntax.ImplicitVRLittleEndian);
        }

        Vector vExtendedNegotiations = new Vector();
        // Each sub-item is dispatched by its runtime class, and any other class is ignored. When a
        // single-valued kind appears twice, the later item's value overwrites the earlier one,
        // while every extended negotiation item is kept.
        for (int i = 0; i < userInformationItems.size(); i++) {
            PduItem anItem = (PduItem)userInformationItems.elementAt(i);
            if (anItem instanceof ImplementationClassUidItem)
                this.acknowledge
                        .setImplementationClassUID(((ImplementationClassUidItem)anItem)
                                .getImplementationClassUid());
            else if (anItem instanceof ImplementationVersionNameItem)
                this.acknowledge
                        .setImplementationVersionName(((ImplementationVersionNameItem)anItem)
                                .getImplementationVersionName());
            else if (anItem instanceof MaxPduSizeItem)
                this.acknowledge.setMaxPduSize(((MaxPduSizeItem)anItem)
                        .getMaxPduSize());
            else if (anItem instanceof RoleSelectionItem) {
                RoleSelectionItem roleSelection = (RoleSelectionItem)anItem;
                this.acknowledge.setScuScpRoleSelection(roleSelection
                        .getSopClass().getConstant(),
                        roleSelection.getScuRole(), roleSelection.getScpRole());
            } else if (anItem instanceof AsyncOperationsWindowItem) {
                AsyncOperationsWindowItem window = (AsyncOperationsWindowItem)anItem;
                this.acknowledge.setMaxOperationsInvoked(window
                        .getMaxOperationsInvoked());
                this.acknowledge.setMaxOperationsPerformed(window
                        .getMaxOperationsPerformed());
            } else if (anItem instanceof ExtendedNegotiationItem) {
                ExtendedNegotiationItem extendedNegotiationItem = (ExtendedNegotiationItem)anItem;
                ExtendedNegotiation extendedNegotiation = new ExtendedNegotiation();
                extendedNegotiation.setAbstractSyntax(extendedNegotiationItem
                        .getAbstractSyntax());
                extendedNegotiation.setData(extendedNegotiationItem.getData());
                vExtendedNegotiations.add(extendedNegotiation);
            }
        }

        // The collected negotiations are copied into an array; when none were received, the
        // Acknowledge gets an empty array, not null.
        ExtendedNegotiation[] aExtendedNegotiation = new ExtendedNegotiation[vExtendedNegotiations
                .size()];
        for (int i = 0; i < vExtendedNegotiations.size(); i++) {
            aExtendedNegotiation[i] = (ExtendedNegotiation)vExtendedNegotiations
                    .elementAt(i);
        }
        this.acknowledge.setExtendedNegotiations(aExtendedNegotiation);

    }

    /**
     * Calculate the total number of bytes that the associate acknowledge PDU
     * will occupy when encoded.
     * 
     * @return int the total number of bytes
     */
    public int getEncodedLength() {
        // Adds the 6-byte header (type, reserved byte, 4-byte length) to the body length; writeTo
        // subtracts the 6 again to fill the length field.
        return this.pduLength + 6;
    }

    /**
     * Get an vector with the presentation contexts.
     * 
     * @return Vector of presentationcontexts.
     */
    public Vector getPresentationContexts() {
        // Returns the internal vector itself, so changes made by the caller affect later writes.
        return presentationContexts;
    }

    /**
     * Write the associate ACCEPT PDU to an output stream.
     * 
     * @param out the output stream the associate ACCEPT PDU to
     * @exception IOException if there occured an error during writing on the
     *                output stream
     * @exception IllegalValueException if the fields of the objects that have to
     *                be written to the output stream are filled in inconsistently.
     */
    public void writeTo(OutputStream out) throws IOException,
            IllegalValueException {
        DataOutputStream dataOut = new DataOutputStream(out);
        // Single bytes go to out directly while multi-byte fields go through dataOut;
        // DataOutputStream passes each write straight to out, so the bytes stay in call order.
        out.write(pduType);
        out.write(0x0);
        dataOut.writeInt(this.getEncodedLength() - 6);
        // Protocol version 1, followed by a 2-byte reserved field of zero.
        dataOut.writeChar(1);
        dataOut.writeChar(0);
        out.write(this.calledTitle.getBytes());
        // Titles are padded with spaces to fill their 16-byte fields; a title of 5 characters gets
        // 11 spaces.
        for (int i = 0; i < 16 - this.calledTitle.length(); i++) {
            out.write(' ');
        }
        out.write(this.callingTitle.getBytes());
        for (int i = 0; i < 16 - this.callingTitle.length(); i++) {
            out.write(' ');
        }
        // 32 reserved zero bytes complete the 68-byte fixed part counted by the constructor.
        out.write(new byte[32]);
        this.applicationContext.writeTo(dataOut);
        for (int i = 0; i < this.presentationContexts.size(); i++) {
            ((PresentationContextResponseItem)this.presentationContexts
                    .elementAt(i)).write(dataOut);
        }
        this.userInformation.write(dataOut);
    }

    /**
     * Read the associate ACCEPT PDU from an input stream.
     * 
     * @param in the input stream to read the associate ACCEPT PDU from
     * @exception IOException if there occured an error during reading from the
     *                input stream
     * @exception IllegalValueException if the data read does not represent a
     *                valid associate ACCEPT PDU.
     * @exception UnknownUIDException thrown when offered application context, an
     *                abstract syntax or transfer syntax provided by the remote
     *                site is unknown or not supported.
     */
    public void readFrom(InputStream in) throws IOException,
            IllegalValueException, UnknownUIDException {
        // The pushback wrapper lets the loop read an item type and return it to the stream,
        // because each item's own reader expects to consume its type byte itself.
        PushbackInputStream push = new PushbackInputStream(in);
        DataInputStream dataIn = new DataInputStream(push);
        if (dataIn.read() != this.pduType) {
            throw new IllegalValueException(
                    "PDU-type field of Associate Acknowledge PDU not "
                            + this.pduType);
        }
        dataIn.read(); //reserved
        pduLength = dataIn.readInt(); //pdu-length
        protocolVersion = dataIn.readChar();
        pduLength -= 2;
        // Skips the 2 reserved bytes, both 16-byte titles and the 32 reserved bytes; the titles
        // are not kept on this path.
        dataIn.readFully(new byte[2 + 16 + 16 + 32]);
        pduLength -= (2 + 16 + 16 + 32);
        ApplicationContextItem app = new ApplicationContextItem();
        // Each reader returns the bytes it consumed, including its 4-byte item header, and that
        // amount is subtracted from the remaining count.
        pduLength -= app.readFrom(dataIn);
        while (pduLength > 0) {
            int itemType = dataIn.read();
            // Type 33 is a presentation context response item and type 80 is user information. Any
            // other type is skipped by reading its reserved byte and 2-byte length and discarding
            // that many body bytes; for example, length 10 removes 14 from the count.
            if (itemType == 33) {
                push.unread(itemType);
                currentContext = new PresentationContextResponseItem();
                pduLength -= currentContext.read(dataIn);
                presentationContexts.addElement(currentContext);
            } else if (itemType == 80) {
                push.unread(itemType);
                userInformation = new UserInformation();
                // UserInformation reads from the pushback stream directly and sees the type byte
                // that was pushed back.
                pduLength -= userInformation.read(push);
            } else {
                dataIn.read(); //reserved
                int itemLength = dataIn.readChar();
                dataIn.readFully(new byte[itemLength]);
                pduLength -= 4 + itemLength;
            }
        }

        // Translates the decoded items into the Acknowledge returned by getAcknowledge.
        this.buildAcknowledge();
    }

}
