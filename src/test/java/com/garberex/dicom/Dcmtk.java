package com.garberex.dicom;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs Debian's dcmtk tools for the tests: they make the inputs and check the outputs. */
public class Dcmtk {

    /** Runs a command, fails on a non-zero exit, and gives its output. */
    public static String run(String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(String.join(" ", command) + "\n" + out, 0, p.waitFor());
        return out;
    }

    /** Writes a DICOM file from dcmdump text with dump2dcm and the given options. */
    public static File dump2dcm(File dir, String name, String dump, String... options)
            throws IOException, InterruptedException {
        File txt = new File(dir, name + ".txt");
        File dcm = new File(dir, name);
        Files.write(txt.toPath(), dump.getBytes(StandardCharsets.ISO_8859_1));
        List<String> cmd = new ArrayList<>(Arrays.asList("dump2dcm", "-q", "+l", "10000000"));
        cmd.addAll(Arrays.asList(options));
        cmd.add(txt.getPath());
        cmd.add(dcm.getPath());
        run(cmd.toArray(new String[0]));
        return dcm;
    }

    public static String dcmdump(File file, String... options) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(Arrays.asList("dcmdump", "-q"));
        cmd.addAll(Arrays.asList(options));
        cmd.add(file.getPath());
        return run(cmd.toArray(new String[0]));
    }

    /** A loopback port free at the time of the call. */
    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Starts storescp (AE title STORESCP) on the port, storing into dir, its output in log; returns once
     * it accepts connections. The caller destroys the process.
     */
    public static Process storescp(int port, File dir, File log, String... options)
            throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(Arrays.asList("storescp", "-aet", "STORESCP", "-od", dir.getPath()));
        cmd.addAll(Arrays.asList(options));
        cmd.add(String.valueOf(port));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return p;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        p.destroy();
        throw new IOException("storescp did not start: " + cmd);
    }

    /** dump2dcm text of pixel bytes: OB bytes for 8 bits allocated, little-endian OW words for 16. */
    public static String hex(byte[] pixels, int bitsAllocated) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < pixels.length; i += bitsAllocated / 8) {
            s.append(i > 0 ? "\\" : "").append(bitsAllocated == 16
                    ? String.format("%02x%02x", pixels[i + 1], pixels[i]) : String.format("%02x", pixels[i]));
        }
        return s.toString();
    }

    /** dcmdump text of a small secondary capture image of rows x columns with the given pixels. */
    public static String image(int rows, int columns, int bitsAllocated, String photometric, int samples,
            String pixelVR, String pixelValues) {
        return "(0008,0016) UI =SecondaryCaptureImageStorage\n"
                + "(0008,0018) UI [1.2.826.0.1.3680043.2.1143.1.1]\n"
                + "(0010,0010) PN [Doe^John]\n"
                + "(0028,0002) US " + samples + "\n"
                + "(0028,0004) CS [" + photometric + "]\n"
                + (samples > 1 ? "(0028,0006) US 0\n" : "")
                + "(0028,0010) US " + rows + "\n"
                + "(0028,0011) US " + columns + "\n"
                + "(0028,0100) US " + bitsAllocated + "\n"
                + "(0028,0101) US " + bitsAllocated + "\n"
                + "(0028,0102) US " + (bitsAllocated - 1) + "\n"
                + "(0028,0103) US 0\n"
                + "(7fe0,0010) " + pixelVR + " " + pixelValues + "\n";
    }
}
