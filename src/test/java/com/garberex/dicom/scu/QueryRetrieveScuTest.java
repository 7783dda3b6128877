/*
 * Runs the C-FIND and C-MOVE SCUs against a dcmqrscp process shared by all tests in the class.
 * Class setup starts a storescp as the move destination, writes a dcmqrscp configuration whose
 * host table lists JDT, STORESCP and a DOWN entry on a port nobody listens on, and starts
 * dcmqrscp. It then waits until dcmqrscp accepts connections and stores three instances into it
 * with the multi C-STORE SCU: two Doe patients and one Roe. Tests then search with the factory,
 * with a multi-find SCU and with a plain CFindSCU, cancel finds and moves while they run, and move
 * studies to storescp or to unknown and unreachable destinations. The stored data is only read
 * after setup, so tests can run in any order. Teardown kills both processes and their child
 * processes.
 */
package com.garberex.dicom.scu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garberex.dicom.Dcmtk;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.SOPClass;
import com.garberex.dicom.network.Dimse;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * C-FIND and C-MOVE against Debian's dcmtk dcmqrscp (AE QRSCP) on a free loopback port, with a dcmtk
 * storescp (AE STORESCP) as the move destination; three patients are stored into dcmqrscp first.
 */
public class QueryRetrieveScuTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Process qrscp, storescp;
    private static int port;
    private static File received;

    /**
     * Instance i has SOP instance UID UID + i, study UID UID + i + ".1" and series UID UID + i +
     * ".2".
     */
    private static final String UID = "1.2.826.0.1.3680043.2.1143.9.";

    @BeforeClass
    public static void startPeers() throws Exception {
        port = Dcmtk.freePort();
        int storePort = Dcmtk.freePort();
        received = tmp.newFolder("received");
        storescp = Dcmtk.storescp(storePort, received, tmp.newFile("storescp.log"));
        File cfg = tmp.newFile("dcmqrscp.cfg");
        // QRSCP stores into the db folder and accepts the peers JDT, STORESCP and DOWN; DOWN gets
        // a freshly found free port that no process listens on.
        Files.write(cfg.toPath(), ("NetworkTCPPort = " + port + "\nMaxPDUSize = 16384\nMaxAssociations = 16\n"
                + "HostTable BEGIN\njdt = (JDT, localhost, 0)\ndest = (STORESCP, localhost, " + storePort + ")\n"
                + "down = (DOWN, localhost, " + Dcmtk.freePort() + ")\npeers = jdt, dest, down\nHostTable END\nVendorTable BEGIN\nVendorTable END\n"
                + "AETable BEGIN\nQRSCP " + tmp.newFolder("db") + " RW (100, 100mb) peers\nAETable END\n")
                .getBytes(StandardCharsets.US_ASCII));
        // Errors and output go to one log file, and the port is also given on the command line.
        qrscp = new ProcessBuilder("dcmqrscp", "-c", cfg.getPath(), "" + port).redirectErrorStream(true)
                .redirectOutput(tmp.newFile("dcmqrscp.log")).start();
        // Stores would fail if sent before dcmqrscp accepts connections.
        waitForPort(port);

        File in = tmp.newFolder("in");
        // Patients 1 and 2 are named Doe^P1 and Doe^P2 and patient 3 Roe^P3; patient IDs are ID1
        // to ID3 and study dates 20200101 to 20200103.
        for (int i = 1; i <= 3; i++) {
            Dcmtk.dump2dcm(in, "p" + i + ".dcm", "(0008,0016) UI =SecondaryCaptureImageStorage\n"
                    + "(0008,0018) UI [" + UID + i + "]\n(0008,0020) DA [2020010" + i + "]\n"
                    + "(0008,0060) CS [OT]\n(0010,0010) PN [" + (i < 3 ? "Doe" : "Roe") + "^P" + i + "]\n"
                    + "(0010,0020) LO [ID" + i + "]\n(0020,000d) UI [" + UID + i + ".1]\n"
                    + "(0020,000e) UI [" + UID + i + ".2]\n(0020,0010) SH [S" + i + "]\n", "+te");
        }
        // Sends every file in the folder on one association; setup stops if any item failed.
        MultiCStoreResult stored = CStoreSCUFactory.createMultiCStoreSCU("127.0.0.1", port, "QRSCP", "JDT", in, false)
                .execute();
        for (CStoreItemResult item : stored.getItemResults()) {
            assertTrue(item.isSuccess());
        }
    }

    /**
     * Tries up to 100 connections 50 ms apart, about 5 seconds; a connection that succeeds is
     * closed at once.
     */
    private static void waitForPort(int port) throws Exception {
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        throw new IOException("dcmqrscp did not start");
    }

    @AfterClass
    public static void stopPeers() throws Exception {
        for (Process p : new Process[] {qrscp, storescp}) {
            if (p != null) {
                // Child processes are killed before the parent, since destroying the parent alone
                // does not end them.
                p.descendants().forEach(ProcessHandle::destroyForcibly);
                p.destroyForcibly().waitFor();
            }
        }
    }

    /**
     * Empty patient name and ID, plus study UID below patient level, ask for those values back;
     * the matching key then overwrites one of them, so query("PATIENT", 0x00100010, "Doe*")
     * matches names starting with Doe.
     */
    private static DicomObject query(String level, int tag, String value) throws Exception {
        DicomObject query = new DicomObject();
        query.set(0x00080052, level);
        query.set(0x00100010, "");
        query.set(0x00100020, "");
        if (!level.equals("PATIENT")) {
            query.set(0x0020000D, "");
        }
        query.set(tag, value);
        return query;
    }

    /**
     * Pending responses accumulate, while last holds whichever final response, success, failure or
     * cancel, came in.
     */
    private static class Handler implements CFindSCU.ResponseHandler {
        List<Dimse> pending = new ArrayList<>();
        Dimse last;

        public void pending(Dimse dimse) {
            pending.add(dimse);
        }

        public void success(Dimse dimse) {
            last = dimse;
        }

        public void failed(Dimse dimse) {
            last = dimse;
        }

        public void canceled(Dimse dimse) {
            last = dimse;
        }
    }

    /**
     * Takes the first value of the tag from each data set and sorts them, so the order of the
     * responses does not matter.
     */
    private static List<String> values(Collection<?> found, int tag) throws Exception {
        List<String> values = new ArrayList<>();
        for (Object dcm : found) {
            values.add(((DicomObject) dcm).getString(tag, 0));
        }
        values.sort(null);
        return values;
    }

    @Test(timeout = 20000)
    public void findWithFactory() throws Exception {
        Handler handler = new Handler();
        Collection<?> patients = CFindSCUFactory.executeCFind("127.0.0.1", port, "QRSCP", "JDT",
                SOPClass.PatientRootQueryRetrieveInformationModelFINDUID, query("PATIENT", 0x00100010, "Doe*"), handler);
        // Doe* matches P1 and P2 but not Roe^P3: two pending responses, then a final status of 0.
        assertEquals("[Doe^P1, Doe^P2]", values(patients, 0x00100010).toString());
        assertEquals(2, handler.pending.size());
        assertEquals(0, handler.last.getCommand().getStatus());

        Collection<?> studies = CFindSCUFactory.executeCFind("127.0.0.1", port, "QRSCP", "JDT",
                SOPClass.StudyRootQueryRetrieveInformationModelFINDUID, query("STUDY", 0x00100020, "ID3"),
                new Handler());
        // A study-root search by patient ID ID3 returns only that patient's study UID.
        assertEquals("[" + UID + "3.1]", values(studies, 0x0020000D).toString());

        // A search with no match returns an empty collection.
        assertTrue(CFindSCUFactory.executeCFind("127.0.0.1", port, "QRSCP", "JDT",
                SOPClass.StudyRootQueryRetrieveInformationModelFINDUID, query("STUDY", 0x00100010, "Nobody"),
                new Handler()).isEmpty());
    }

    @Test(timeout = 20000)
    public void multiFindWithHandler() throws Exception {
        MultiCFindSCU scu = CFindSCUFactory.createMultiCFindSCU("127.0.0.1", port, "QRSCP", "JDT",
                SOPClass.PatientRootQueryRetrieveInformationModelFINDUID);
        // The association request must be built and the association opened before executeFind.
        scu.createAssociationRequest();
        scu.associate();
        final List<CFindItemResult> seen = new ArrayList<>();
        MultiCFindResult result = scu.executeFind(query("PATIENT", 0x00100010, "Doe*"), new BasicMultiCFindSCUHandler() {
            public void pendingResponse(CFindItemResult item) {
                seen.add(item);
            }

            public void successResponse(CFindItemResult item) {
                seen.add(item);
            }
        });
        // The handler sees both pending responses, then the final success.
        assertEquals(3, seen.size());
        assertTrue(seen.get(0).getStatusCode().isPending() && seen.get(1).getStatusCode().isPending());
        assertTrue(seen.get(2).getStatusCode().isSuccess());
        List<Object> ids = new ArrayList<>();
        // The results hold only the matched data sets, not the final response.
        for (CFindItemResult item : result.getResults()) {
            ids.add(item.getDataset());
        }
        assertEquals("[ID1, ID2]", values(ids, 0x00100020).toString());
        // The same association serves a second find, which matches nothing and returns an empty
        // array.
        assertEquals(0, scu.executeFind(query("PATIENT", 0x00100010, "Nobody")).getResults().length);
        scu.release();
    }

    @Test(timeout = 20000)
    public void cancelFind() throws Exception {
        // the C-CANCEL goes out right after the request, before dcmqrscp has sent all three matches
        final MultiCFindSCU scu = CFindSCUFactory.createMultiCFindSCU("127.0.0.1", port, "QRSCP", "JDT");
        scu.createAssociationRequest();
        scu.associate();
        final List<Exception> errors = new ArrayList<>();
        scu.addSCUProgressListener(new SCUProgressListener() {
            public void onSCUProgress(SCUProgressEvent event) {
                // The cancel is sent once the C-FIND request has been fully written.
                if (event.getStep() == SCUProgressEvent.C_FIND_REQUEST && event.getPhase() == SCUProgressEvent.END) {
                    try {
                        scu.cancelFind();
                    } catch (Exception e) {
                        // Errors are collected rather than thrown inside the listener, so the
                        // assertion below can show them.
                        errors.add(e);
                    }
                }
            }
        });
        final List<CFindItemResult> cancelled = new ArrayList<>();
        MultiCFindResult result = scu.executeFind(query("STUDY", 0x00100010, "*"), new BasicMultiCFindSCUHandler() {
            public void cancelledResponse(CFindItemResult item) {
                cancelled.add(item);
            }
        });
        assertEquals("[]", errors.toString());
        assertEquals(1, cancelled.size());
        // 0xFE00 is the DICOM status for a cancelled operation.
        assertEquals(0xFE00, cancelled.get(0).getStatusCode().getCode());
        // "*" matches all three studies, so fewer than three results shows that the cancel cut the
        // search short.
        assertTrue(result.getResults().length < 3);
        scu.release();

        // CFindSCU cancelled at its first pending response: the data sets it leaves unread don't
        // stop the reads of the final response and of the release
        final CFindSCU find = CFindSCUFactory.createCFindSCU("127.0.0.1", port, "JDT", "QRSCP",
                SOPClass.StudyRootQueryRetrieveInformationModelFINDUID);
        Handler handler = new Handler() {
            public void pending(Dimse dimse) {
                super.pending(dimse);
                // Cancels only at the first pending response, not at later ones.
                if (pending.size() == 1) {
                    try {
                        find.ccancelfind();
                    } catch (Exception e) {
                        // Wrapped because pending cannot throw a checked exception.
                        throw new RuntimeException(e);
                    }
                }
            }
        };
        // cfind returns an empty collection even though one pending response arrived before the
        // cancel.
        assertTrue(find.cfind(query("STUDY", 0x00100010, "*"), 0, handler).isEmpty());
        int status = handler.last.getCommand().getStatus();
        // The peer may have finished before the cancel reached it, so either success or cancel is
        // accepted; the hex status is the failure message.
        assertTrue(Integer.toHexString(status), status == 0 || status == 0xFE00);
        find.close();
    }

    @Test(timeout = 20000)
    public void cancelRunningFindAndMove() throws Exception {
        // cancel(true) from the response handler: the running call ends as a cancelled SCU does, released
        final MultiCFindSCU find = CFindSCUFactory.createMultiCFindSCU("127.0.0.1", port, "QRSCP", "JDT");
        final MultiCMoveSCU move = CMoveSCUFactory.createMultiCMoveSCU("127.0.0.1", port, "QRSCP", "JDT", "STORESCP",
                SOPClass.StudyRootQueryRetrieveInformationModelMOVEUID);
        final List<Integer> released = new ArrayList<>();
        // Both SCUs run the same sequence; the listener records each release response that
        // finishes.
        for (SCU scu : new SCU[] {find, move}) {
            scu.addSCUProgressListener(event -> {
                if (event.getStep() == SCUProgressEvent.ASSOCIATE_RELEASE_RESPONSE && event.getPhase() == SCUProgressEvent.END) {
                    released.add(event.getStep());
                }
            });
            scu.createAssociationRequest();
            scu.associate();
            try {
                if (scu == find) {
                    find.executeFind(query("STUDY", 0x00100010, "*"), new BasicMultiCFindSCUHandler() {
                        public void pendingResponse(CFindItemResult item) {
                            // cancel(true) is called from inside the running find's own handler.
                            find.cancel(true);
                        }
                    });
                } else {
                    DicomObject identifier = new DicomObject();
                    identifier.set(0x00080052, "STUDY");
                    identifier.set(0x0020000D, UID + "1.1");
                    // The handler cancels at the first move response.
                    move.executeMove(identifier, response -> move.cancel(true));
                }
                // Reaching this line means the call returned without the cancel exception.
                fail("not cancelled");
            } catch (SCUException expected) {
                assertEquals("scu cancelled", expected.getMessage());
            }
        }
        // Both cancelled SCUs still completed a release.
        assertEquals(2, released.size());
    }

    /**
     * Opens a fresh association for each move, collects every response and releases before
     * returning.
     */
    private static List<CMoveItemResponse> move(String destination, String study) throws Exception {
        MultiCMoveSCU scu = CMoveSCUFactory.createMultiCMoveSCU("127.0.0.1", port, "QRSCP", "JDT", destination,
                SOPClass.StudyRootQueryRetrieveInformationModelMOVEUID);
        scu.createAssociationRequest();
        scu.associate();
        final List<CMoveItemResponse> responses = new ArrayList<>();
        DicomObject identifier = new DicomObject();
        identifier.set(0x00080052, "STUDY");
        identifier.set(0x0020000D, study);
        scu.executeMove(identifier, new MultiCMoveSCUHandler() {
            public void onResponseReceived(CMoveItemResponse response) {
                responses.add(response);
            }
        });
        scu.release();
        return responses;
    }

    @Test(timeout = 20000)
    public void moveStudyToStorescp() throws Exception {
        List<CMoveItemResponse> responses = move("STORESCP", UID + "2.1");
        CMoveItemResponse last = responses.get(responses.size() - 1);
        // The last response must carry success and be marked as the final one.
        assertTrue(last.getStatusCode().isSuccess() && last.isLastReponse());
        // dcmqrscp leaves the remaining count out of the final response
        assertEquals("-1 1 0 0", last.getRemainingSuboperations() + " " + last.getCompletedSuboperations() + " "
                + last.getFailedSuboperations() + " " + last.getWarningSuboperations());
        // storescp names the file SC. followed by the instance UID of patient 2.
        assertTrue(Dcmtk.dcmdump(new File(received, "SC." + UID + "2")).contains("[Doe^P2]"));
    }

    @Test(timeout = 20000)
    public void moveFailures() throws Exception {
        // NOWHERE is not in the host table, so the move fails at once with one response of status
        // 0xA801.
        List<CMoveItemResponse> responses = move("NOWHERE", UID + "1.1");
        assertEquals(1, responses.size());
        assertEquals(0xA801, responses.get(0).getStatusCode().getCode());
        assertTrue(responses.get(0).getStatusCode().isFailure());

        // a known destination that does not listen: the sub-operation fails and is named in the identifier
        CMoveItemResponse last = move("DOWN", UID + "1.1").get(0);
        assertTrue(last.getStatusCode().isFailure() && last.isLastReponse());
        assertEquals(1, last.getFailedSuboperations());
        // The failed instance list names instance 1, the only one in study UID + "1.1".
        assertEquals("[" + UID + "1]", Arrays.toString(last.getFailedSOPInstances()));
    }
}
