/*
 * Runs the echo, store and batch SCU code against a dcmtk storescp, started as a separate process
 * for each test on a free loopback port, and checks what the peer wrote to disk. startPeer sets
 * the shared fields scp, port and received, so it must run before any call or helper that uses
 * them. It must also run only once per test, because a second call would ask TemporaryFolder for
 * the existing "received" folder again, and TemporaryFolder refuses that. Test images are written
 * as dump text with dump2dcm and sent through the factories. The files storescp stores are read
 * back with dcmdump, and stopPeer ends the process after each test.
 */
package com.garberex.dicom.scu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garberex.dicom.Dcmtk;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.DicomReader;
import com.garberex.dicom.SOPClass;
import com.garberex.dicom.SOPClassUID;
import com.garberex.dicom.TransferSyntaxUID;
import com.garberex.dicom.UID;
import com.garberex.dicom.network.Command;
import com.garberex.dicom.network.Reject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** C-ECHO and C-STORE against Debian's dcmtk storescp on a free loopback port. */
public class StoreScuTest {

    /**
     * Each test gets a fresh folder for its inputs, storescp's output folder and its log, and
     * JUnit deletes the folder afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The storescp process of the current test; it stays null when a test never calls startPeer,
     * which is why stopPeer checks it.
     */
    private Process scp;
    private int port;
    /**
     * Folder storescp writes each received instance into; stored() and the file counts read from
     * it.
     */
    private File received;

    @After
    public void stopPeer() throws Exception {
        if (scp != null) {
            scp.destroy();
            // Waiting for the exit keeps the process from outliving the test that started it.
            scp.waitFor();
        }
    }

    /**
     * The options go straight to storescp, e.g. --refuse, +xi or --abort-after.
     */
    private void startPeer(String... options) throws Exception {
        port = Dcmtk.freePort();
        received = tmp.newFolder("received");
        scp = Dcmtk.storescp(port, received, tmp.newFile("storescp.log"), options);
    }

    /** A 2x2 secondary capture image with its own instance UID and patient name. */
    private File image(File dir, String uid, String patient) throws Exception {
        return image(dir, uid, patient, 2);
    }

    /** A size x size secondary capture image with pixel values 0, 1, 2, ... (mod 251). */
    private File image(File dir, String uid, String patient, int size) throws Exception {
        // The first pixel is seeded here so the loop can put a backslash before each later value;
        // with size 2 the loop adds 01, 02 and 03, giving 00\01\02\03.
        StringBuilder pixels = new StringBuilder("00");
        for (int i = 1; i < size * size; i++) {
            // Each value is i mod 251 as two hex digits, so a 300x300 image (90000 values) goes up
            // to fa and wraps back to 00 at i = 251.
            pixels.append(String.format("\\%02x", i % 251));
        }
        // The +l 1000000 arguments raise dump2dcm's limit on input line length, which the single
        // pixel line of a 300x300 image, about 270000 characters, would exceed.
        return Dcmtk.dump2dcm(dir, "img" + uid + ".dcm", "(0008,0016) UI =SecondaryCaptureImageStorage\n"
                + "(0008,0018) UI [1.2.826.0.1.3680043.2.1143.7." + uid + "]\n"
                + "(0010,0010) PN [" + patient + "]\n"
                + "(0028,0002) US 1\n(0028,0004) CS [MONOCHROME2]\n(0028,0010) US " + size + "\n(0028,0011) US "
                + size + "\n(0028,0100) US 8\n(0028,0101) US 8\n(0028,0102) US 7\n(0028,0103) US 0\n"
                + "(7fe0,0010) OB " + pixels + "\n", "+te", "+l", "1000000");
    }

    private static String pixelData(File file) throws Exception {
        // +L makes dcmdump print long values in full, so two dumps compare every pixel and not a
        // shortened value.
        String dump = Dcmtk.dcmdump(file, "+L");
        // Everything from the pixel data tag to the end of the dump is compared; if the tag were
        // absent, indexOf gives -1 and substring throws.
        return dump.substring(dump.indexOf("(7fe0,0010)"));
    }

    private DicomObject read(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return new DicomReader().read(in, true);
        }
    }

    /** dcmdump of the file storescp wrote for the instance. */
    private String stored(String uid) throws Exception {
        // The name is SC. followed by the instance UID that image() wrote for the same uid
        // argument.
        return Dcmtk.dcmdump(new File(received, "SC.1.2.826.0.1.3680043.2.1143.7." + uid));
    }

    @Test
    public void echo() throws Exception {
        startPeer();
        // The static call passes if it returns without throwing, while execute() returns the
        // status, 0 here; both take the AE titles as STORESCP, JDT, the reverse of the order
        // executeCStore is given below.
        CEchoSCUFactory.executeCEcho("127.0.0.1", port, "STORESCP", "JDT");
        assertEquals(0, CEchoSCUFactory.createCEchoSCU("127.0.0.1", port, "STORESCP", "JDT").execute());
    }

    @Test
    public void refusedAssociationGivesRejectException() throws Exception {
        // storescp 3.6.7 accepts any called AE title; --refuse makes it reject every association
        startPeer("--refuse");
        try {
            CEchoSCUFactory.createCEchoSCU("127.0.0.1", port, "OTHER", "JDT").execute();
            fail("association was not rejected");
        } catch (RejectException expected) {
            // The reject must carry the permanent result.
            assertEquals(Reject.REJECTED_PERMANENT, expected.getResult());
        }
        // the factory ends the rejected connection too: storescp answers the next one
        for (int i = 0; i < 2; i++) {
            try {
                // Both attempts must end in SCUException; running two shows that the first refused
                // connection did not hold up the peer.
                CEchoSCUFactory.executeCEcho("127.0.0.1", port, "STORESCP", "JDT", 2000);
                fail("association was not rejected");
            } catch (SCUException expected) {
            }
        }
    }

    @Test
    public void refusedContextEndsTheConnection() throws Exception {
        // storescp +xi takes implicit VR only and serves one association at a time: an echo after the
        // refused contexts is answered only when their connections were ended
        startPeer("+xi", "-v");
        try {
            // As the fail message says, this store proposes an explicit VR context, which +xi
            // refuses, so the call must throw.
            CStoreSCUFactory.executeCStore("127.0.0.1", port, "JDT", "STORESCP", image(tmp.newFolder("in"), "11", "X").getPath());
            fail("explicit VR context was accepted");
        } catch (SCUException expected) {
        }
        // This echo is answered only if the refused store's connection was ended.
        CEchoSCUFactory.executeCEcho("127.0.0.1", port, "STORESCP", "JDT", 2000);
        try {
            // storescp serves storage and echo, so a C-FIND context is refused as well.
            CFindSCUFactory.executeCFind("127.0.0.1", port, "STORESCP", "JDT",
                    SOPClass.StudyRootQueryRetrieveInformationModelFINDUID, new DicomObject(), null);
            fail("C-FIND context was accepted");
        } catch (SCUException expected) {
        }
        CEchoSCUFactory.executeCEcho("127.0.0.1", port, "STORESCP", "JDT", 2000);
        // the accepted associations were released, not cut off
        String log = Files.readString(new File(tmp.getRoot(), "storescp.log").toPath());
        // Passing the log as the message shows what storescp saw when the check fails.
        assertTrue(log, log.contains("Release") && !log.contains("Abort"));
    }

    @Test
    public void store() throws Exception {
        startPeer();
        File dir = tmp.newFolder("in");
        Command rsp = CStoreSCUFactory.executeCStore("127.0.0.1", port, "JDT", "STORESCP",
                image(dir, "1", "Doe^One").getPath());
        // Status 0 in the C-STORE response means success.
        assertEquals(0, rsp.getStatus());
        assertTrue(stored("1").contains("(0010,0010) PN [Doe^One]"));

        // 300x300 pixels: the data set goes out in several PDUs of the peer's maximum size
        File big = image(dir, "2", "Doe^Two", 300);
        // The registry entry for explicit VR little endian, cast to its type; it is used for the
        // large image and again for the association below.
        TransferSyntaxUID ts = (TransferSyntaxUID) UID.getUIDEntry("1.2.840.10008.1.2.1");
        // This overload takes a parsed DicomObject and a transfer syntax instead of a file path.
        assertEquals(0, CStoreSCUFactory.executeCStore("127.0.0.1", port, "JDT", "STORESCP", read(big), ts).getStatus());
        assertTrue(stored("2").contains("(0010,0010) PN [Doe^Two]"));
        // Comparing full dumps of the pixel element checks that all 90000 values arrived unchanged
        // across the PDUs.
        assertEquals(pixelData(big), pixelData(new File(received, "SC.1.2.826.0.1.3680043.2.1143.7.2")));

        // several C-STOREs on one association
        SOPClassUID sc = (SOPClassUID) UID.getUIDEntry("1.2.840.10008.5.1.4.1.1.7");
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // The SCU runs on the caller's socket and negotiates one context, secondary capture in
            // the transfer syntax above, which fits every image of the loop.
            CStoreSCU scu = CStoreSCUFactory.createCStoreSCU(socket, "JDT", "STORESCP", sc, ts);
            for (String uid : new String[] {"3", "4"}) {
                // Both stores reuse the same association, and each must answer status 0.
                assertEquals(0, scu.cstore(read(image(dir, uid, "Doe^" + uid)), 0).getStatus());
            }
            // The association is released while the socket is still open; try-with-resources
            // closes the socket only after that.
            SCUFactory.release(scu.getAssociationIO());
        }
        assertTrue(stored("3").contains("[Doe^3]") && stored("4").contains("[Doe^4]"));
    }

    @Test
    public void commandLineTool() throws Exception {
        startPeer();
        // The code source location is the class folder or jar CStoreSCUFactory was loaded from; it
        // becomes the class path of a new JVM.
        String classes = new File(CStoreSCUFactory.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getPath();
        File file = image(tmp.newFolder("in"), "5", "Doe^Cli");
        // Calls the factory's main with host, port, the two AE titles and one file.
        run("java", "-cp", classes, CStoreSCUFactory.class.getName(), "127.0.0.1", "" + port, "JDT", "STORESCP",
                file.getPath());
        assertTrue(stored("5").contains("[Doe^Cli]"));

        // With only host and port, main fails while reading its arguments, and the exception shows
        // in the output because run merges stderr into stdout.
        String out = run("java", "-cp", classes, CStoreSCUFactory.class.getName(), "127.0.0.1", "" + port);
        assertTrue(out, out.contains("ArrayIndexOutOfBoundsException"));
    }

    private static String run(String... command) throws Exception {
        // With the streams merged there is only one stream to drain, and readAllBytes returns only
        // after the child closes its output.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        try {
            return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            // Calling destroy in finally also ends the child if reading failed.
            p.destroy();
            p.waitFor();
        }
    }

    @Test
    public void batchStore() throws Exception {
        startPeer();
        File dir = tmp.newFolder("batch");
        // dir gets img6 at its top and img7 in sub, each with the dump text that dump2dcm leaves
        // beside it.
        image(dir, "6", "Doe^Six");
        File sub = new File(dir, "sub");
        sub.mkdir();
        image(sub, "7", "Doe^Seven");
        File single = image(tmp.newFolder("one"), "8", "Doe^Eight");

        // A file array sends exactly the files given: one item here.
        assertStored(CStoreSCUFactory.createMultiCStoreSCU("127.0.0.1", port, "STORESCP", "JDT",
                new File[] {single}, false), 1);
        // With true the sub folder is searched too, so img6 and img7 give 2 items.
        assertStored(CStoreSCUFactory.createMultiCStoreSCU("127.0.0.1", port, "STORESCP", "JDT", dir, true), 2);
        // With false only img6 is sent, and the .txt files beside it add no item.
        assertStored(CStoreSCUFactory.createMultiCStoreSCU("127.0.0.1", port, "STORESCP", "JDT", dir, false), 1);
        // These images go to the temp root, outside dir, and are passed in as parsed objects.
        DicomObject[] objects = {read(image(tmp.getRoot(), "9", "Doe^Nine")), read(image(tmp.getRoot(), "10", "Doe^Ten"))};
        assertStored(CStoreSCUFactory.createMultiCStoreSCU("127.0.0.1", port, "STORESCP", "JDT", objects), 2);
        // The spot checks cover the image in the sub folder and one of the object items.
        assertTrue(stored("7").contains("[Doe^Seven]") && stored("10").contains("[Doe^Ten]"));
        // dump2dcm's text beside each image is no DICOM
        for (AssociationItem item : CStoreSCUFactory.createMultiCStoreSCU("127.0.0.1", port, "STORESCP", "JDT", dir,
                false).createAssociationRequest().getAssociationItems()) {
            CStoreItemRequest request = item.getCStoreItemRequest();
            // Each .txt item must be classed NODICOM and every image VALID, and the item name is
            // the failure message.
            assertEquals(request.getName(), request.getName().endsWith(".txt") ? "NODICOM" : "VALID", request.getStatus().name());
        }
    }

    @Test
    public void batchStoreStopsAtVeto() throws Exception {
        startPeer();
        File dir = tmp.newFolder("veto");
        // Four images, 11 to 14, so items are left over after the veto.
        for (int i = 11; i <= 14; i++) {
            image(dir, "" + i, "Doe^" + i);
        }
        MultiCStoreSCU scu = CStoreSCUFactory.createMultiCStoreSCU("127.0.0.1", port, "STORESCP", "JDT", dir, false);
        MultiCStoreResult result = scu.execute(0, new BasicMultiCStoreProgressListener() {
            int items;

            @Override
            public void itemWillStore(AssociationItem item, DicomObject dcm) throws StoreContinueVetoException {
                // The counter belongs to this listener, so the veto fires on the second item,
                // before that item is stored.
                if (++items == 2) {
                    throw new StoreContinueVetoException();
                }
            }
        });
        // Only the first item has a result and storescp holds one file, so the veto ends the batch
        // and does not just skip one item.
        assertEquals(1, result.getItemResults().length);
        assertEquals(1, received.list().length);
    }

    @Test
    public void batchStoreEndsAtAbort() throws Exception {
        // --abort-after makes storescp abort the association once it receives a C-STORE request,
        // and execute must pass that on as AbortException.
        startPeer("--abort-after");
        File dir = tmp.newFolder("abort");
        image(dir, "15", "Doe^Fifteen");
        image(dir, "16", "Doe^Sixteen");
        try {
            CStoreSCUFactory.createMultiCStoreSCU("127.0.0.1", port, "STORESCP", "JDT", dir, false).execute(0,
                    new BasicMultiCStoreProgressListener());
            fail("abort not passed on");
        } catch (AbortException expected) {
        }
    }

    /**
     * Runs the batch with a listener that records every progress report, then checks the item
     * results against them.
     */
    private void assertStored(MultiCStoreSCU scu, int items) throws Exception {
        final List<Long> sent = new ArrayList<>();
        MultiCStoreResult result = scu.execute(0, new BasicMultiCStoreProgressListener() {
            @Override
            public void bytesSent(long total) {
                // bytesSent reports a running total, so the last value can be compared with the
                // total size stored.
                sent.add(total);
            }
        });
        assertEquals(items, result.getItemResults().length);
        for (CStoreItemResult item : result.getItemResults()) {
            assertTrue(item.isSuccess());
        }
        // There must be at least one progress report per item and a positive total size.
        assertTrue(sent.size() >= items && result.getTotalSizeStored() > 0);
        // The last reported running total must equal the total in the result.
        assertEquals((long) sent.get(sent.size() - 1), result.getTotalSizeStored());
    }
}
