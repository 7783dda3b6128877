package com.garberex.dicom.scu.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garberex.dicom.Dcmtk;
import com.garberex.dicom.scu.CStoreSCUFactory;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Storage commitment against Debian's Orthanc (AE ORTHANC) on free loopback ports. */
public class StorageCommitmentScuTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Process orthanc;

    @After
    public void stopPeer() throws Exception {
        if (orthanc != null) {
            orthanc.destroyForcibly().waitFor();
        }
    }

    @Test(timeout = 30000)
    public void storageCommitment() throws Exception {
        int port = Dcmtk.freePort();
        File cfg = tmp.newFile("orthanc.json");
        // Three separate free ports are drawn: DICOM, HTTP, and the one listed for the JDT
        // modality.
        Files.write(cfg.toPath(), ("{ \"Name\" : \"jdt-test\", \"StorageDirectory\" : \"" + tmp.newFolder("storage")
                + "\", \"IndexDirectory\" : \"" + tmp.newFolder("index") + "\", \"DicomAet\" : \"ORTHANC\","
                + " \"DicomPort\" : " + port + ", \"HttpPort\" : " + Dcmtk.freePort() + ", \"RemoteAccessAllowed\" : false,"
                + " \"Plugins\" : [], \"DicomModalities\" : { \"jdt\" : [ \"JDT\", \"127.0.0.1\", " + Dcmtk.freePort()
                + " ] } }").getBytes(StandardCharsets.UTF_8));
        orthanc = new ProcessBuilder("/usr/sbin/Orthanc", cfg.getPath()).redirectErrorStream(true)
                .redirectOutput(tmp.newFile("orthanc.log")).start();
        // Up to 201 connect attempts 50 ms apart, about 10 s in all, before the last failure is
        // rethrown.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                // A successful connect only proves the port is open; the socket is closed at once.
                break;
            } catch (IOException notYet) {
                if (i == 200) {
                    throw notYet;
                }
                Thread.sleep(50);
            }
        }

        String uid = "1.2.826.0.1.3680043.2.1143.8.1";
        // Patient ID, study UID (uid.1) and series UID (uid.2) are set explicitly next to the
        // instance UID.
        File image = Dcmtk.dump2dcm(tmp.getRoot(), "sc.dcm", "(0008,0016) UI =SecondaryCaptureImageStorage\n"
                + "(0008,0018) UI [" + uid + "]\n(0010,0010) PN [Doe^Commit]\n(0010,0020) LO [C1]\n"
                + "(0020,000d) UI [" + uid + ".1]\n(0020,000e) UI [" + uid + ".2]\n", "+te");
        assertEquals(0, CStoreSCUFactory.executeCStore("127.0.0.1", port, "JDT", "ORTHANC", image.getPath())
                .getStatus());

        BasicStorageCommitmentSCU scu = new BasicStorageCommitmentSCU("127.0.0.1", port, "ORTHANC", "JDT");
        // The calls run in this order: build the association request, associate, send the request,
        // release.
        scu.createAssociationRequest();
        scu.associate();
        // The two lists name the one stored instance, its SOP class and its instance UID in
        // matching positions, and the call must return true.
        assertTrue(scu.sendStorageCommitmentRequest("1.2.826.0.1.3680043.2.1143.8.9",
                Arrays.asList("1.2.840.10008.5.1.4.1.1.7"), Arrays.asList(uid)));
        scu.release();
    }
}
