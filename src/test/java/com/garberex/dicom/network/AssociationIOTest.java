/*
 * Drives the association layer against a live dcmtk storescp that each test starts on a free port,
 * writing into a temporary folder and a debug log, and that is killed after each test. The first
 * test uses AssociationIO directly: it negotiates with a user identity, echoes, stores a small
 * image without group lengths and releases; it then checks the stored file with dcmdump and the
 * peer log for the identity. A second association in the same test is aborted, and the test checks
 * that the socket reaches end of stream. The second test runs negotiation, echo and release
 * through the higher-level Association class.
 */
package com.garberex.dicom.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garberex.dicom.Dcmtk;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.DicomReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The association layer on a socket to Debian's dcmtk storescp (debug log) on a free loopback port. */
public class AssociationIOTest {

    /**
     * Abstract syntax used for context 1 in request(), for the C-ECHO command, and as the key when
     * looking up the negotiated result.
     */
    private static final int VERIFICATION = 4097;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Process scp;
    private int port;
    private File received;
    private File log;

    @Before
    public void startPeer() throws Exception {
        port = Dcmtk.freePort();
        received = tmp.newFolder("received");
        log = tmp.newFile("storescp.log");
        // The "-d" flag gives the debug log that later assertions search for the user identity and
        // the abort.
        scp = Dcmtk.storescp(port, received, log, "-d");
    }

    @After
    public void stopPeer() throws Exception {
        // waitFor blocks until the peer has exited, so it no longer writes to the log or the
        // received folder when the rule deletes them.
        scp.destroy();
        scp.waitFor();
    }

    /**
     * Offers one presentation context, ID 1, with a single transfer syntax; callers may add
     * further contexts, as the first test does with ID 3.
     */
    private Request request(int abstractSyntax) throws Exception {
        Request request = new Request();
        request.setCalledTitle("STORESCP");
        request.setCallingTitle("JDT");
        request.setMaxPduSize(32768);
        request.addPresentationContext(1, abstractSyntax, new int[] {8194});
        return request;
    }

    private String peerLog() throws Exception {
        // ISO-8859-1 maps every byte to a character, so decoding the log never fails on non-ASCII
        // bytes.
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void requestDimseReleaseAndAbort() throws Exception {
        // A 2x2, 8-bit image whose four pixel bytes are 01 to 04, the bytes later searched for in
        // the peer's copy.
        File file = Dcmtk.dump2dcm(tmp.getRoot(), "sc.dcm", Dcmtk.image(2, 2, 8, "MONOCHROME2", 1, "OB", "01\\02\\03\\04"));
        DicomObject image;
        try (InputStream in = new FileInputStream(file)) {
            image = new DicomReader().read(in, true);
        }
        // The library's int constant for this UID, the form that addPresentationContext and
        // createCStoreReq take.
        int secondaryCapture = com.garberex.dicom.UID.getUIDEntry("1.2.840.10008.5.1.4.1.1.7").getConstant();
        try (Socket socket = new Socket("127.0.0.1", port)) {
            AssociationIO io = new AssociationIO(socket.getInputStream(), socket.getOutputStream());
            Request request = request(VERIFICATION);
            request.addPresentationContext(3, secondaryCapture, new int[] {8194});
            // Username and password travel in the request; the peer's debug log later shows that
            // both arrived.
            request.setUserIdentityNegotiationRequest(
                    new UserIdentityNegotiationRequest(2, true, "jdtuser".getBytes(), "secret".getBytes()));
            io.write(request);
            ULServiceMessage ack = io.read();
            assertEquals(1002, ack.getMessageType());
            // A result of 0 for the context proposing VERIFICATION means it was accepted, so the
            // echo on context 1 may be sent.
            assertEquals(0, ResponsePolicy.getResultForAbstractSyntax(request, (Acknowledge) ack, VERIFICATION));

            // The echo has message ID 7 and no data set; the cast picks the Dimse constructor that
            // takes a DicomObject.
            io.write(new Dimse(1, Command.createCEchoReq(7, VERIFICATION), (DicomObject) null));
            Dimse rsp = (Dimse) io.read();
            assertEquals(Command.C_ECHO_RESPONSE, rsp.getCommand().getCommandType());
            assertEquals(7, rsp.getCommand().getResponseMessageID());
            assertEquals(0, rsp.getCommand().getStatus());

            // the data set without group lengths
            final long[] sent = {0};
            // The listener adds up the counts it is given; a one-element array is used because the
            // lambda can only capture an effectively final variable.
            io.addProgressListener(n -> sent[0] += n);
            io.setWriteGroupLengths(false);
            // Sent on context 3; the SOP instance UID becomes part of the file name storescp
            // writes.
            io.write(new Dimse(3, Command.createCStoreReq(8, secondaryCapture, 0, "1.2.826.0.1.3680043.2.1143.1.1"), image));
            assertEquals(0, ((Dimse) io.read()).getCommand().getStatus());
            // Only checks that progress was reported at all, not an exact byte count.
            assertTrue(sent[0] > 0);

            io.write(new ReleaseRequest());
            assertEquals(1006, io.read().getMessageType());
        }
        // The stored file is named with the SC prefix followed by the instance UID sent in the
        // C-STORE.
        String dump = Dcmtk.dcmdump(new File(received, "SC.1.2.826.0.1.3680043.2.1143.1.1"));
        assertTrue(dump, dump.contains("(7fe0,0010) OB 01\\02\\03\\04") && dump.contains("[Doe^John]"));
        // setWriteGroupLengths(false) must leave no group length element in what the peer stored.
        assertFalse(dump, dump.contains("GenericGroupLength"));
        String peer = peerLog();
        assertTrue(peer, peer.contains("Username: [jdtuser]") && peer.contains("Password: [secret]"));

        try (Socket socket = new Socket("127.0.0.1", port)) {
            AssociationIO io = new AssociationIO(socket.getInputStream(), socket.getOutputStream());
            io.write(request(VERIFICATION));
            assertEquals(1002, io.read().getMessageType());
            io.write(new Abort(Abort.DICOM_UL_SERVICE_USER, Abort.REASON_NOT_SPECIFIED));
            // After the abort the peer closes the connection, so the raw stream read returns -1.
            assertEquals(-1, socket.getInputStream().read());
        }
        // the peer logs the abort after it closed the connection
        for (int i = 0; i < 40 && !peerLog().contains("Association Aborted"); i++) Thread.sleep(50);
        assertTrue(peerLog().contains("Association Aborted"));
    }

    @Test
    public void associationSendsEcho() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            Association association = new Association(socket.getInputStream(), socket.getOutputStream());
            association.sendAssociateRequest(request(VERIFICATION));
            Response response = association.receiveAssociateResponse();
            assertTrue(response.toString(), response instanceof Acknowledge);

            association.send(VERIFICATION, Command.createCEchoReq(9, VERIFICATION), null);
            DicomObject rsp = association.receiveCommand();
            // Tags (0000,0120) and (0000,0900) are the responded-to message ID and the status of
            // the C-ECHO response.
            assertEquals(9, rsp.getI(0x00000120));
            assertEquals(0, rsp.getI(0x00000900));

            association.sendReleaseRequest();
            // The release response is read before the socket closes, so the release completes on
            // both sides.
            association.receiveReleaseResponse();
        }
    }
}
