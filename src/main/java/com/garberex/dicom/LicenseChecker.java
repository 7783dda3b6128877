/*
 * Reads a key resource from the classpath root and ends the JVM with exit status 0 when the key is
 * missing, has an unusable or mismatched version, or has expired. check drives the work: it opens
 * the resource and then reads nineteen expiry lines followed by three version lines from one
 * reader, so the two reads must stay in that order. Each key line is parsed as a long and reduced
 * modulo the modulus field before use. The expiry field carries the read result into
 * isEvaluationValid, and its starting value of Long.MAX_VALUE means no limit.
 */
package com.garberex.dicom;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Checks the license key file 'jdt.key' and its expiry.
 */
class LicenseChecker {
    /**
     * Divisor applied to every key line before its value is used.
     */
    private long modulus;
    /**
     * Milliseconds compared with System.currentTimeMillis; 0 marks a failed read and counts as
     * expired.
     */
    private long expiry;

    LicenseChecker() {
        modulus = 122;
        expiry = Long.MAX_VALUE;
    }


    /**
     * Reads the expiry time, one digit per line, from the first 19 lines of the key.
     */
    private long readExpiry(BufferedReader src) {
        long l;
        String line;
        long result = 0;
        try {
            // Each line adds one place in base ten, result = result * 10 + remainder; remainders 1
            // then 2 give 12 after two lines, and a remainder above 9 carries into higher places.
            for (int i=0; i<19; i++) {
                // 19 rows for expiry
                line = src.readLine();
                l    = Long.parseLong(line);
                l    = l % modulus;
                result = (result * 10) + l;
            }
        } catch (Throwable t) {t.printStackTrace();
                               return 0;}
        return result;
    }


    /**
     * Builds one character per line from its remainder, three in all; a missing line or parse
     * error gives null.
     */
    private String readKeyVersion(BufferedReader src) {
            String keyVersion = "";
            long l;
            try {
                String line;
                int nRows = 0;
                while (nRows < 3) {
                    line = src.readLine();
                    if (line != null) {
                        l = Long.parseLong(line);
                        l = l % modulus;
                        keyVersion += (char) l;
                        nRows++;
                    } else {
                        return null;
                    }
                }
            } catch (Throwable t) {t.printStackTrace();
                                  return null;}
            return keyVersion;
    }


    private long daysLeft() {
        // Integer division truncates, so less than one full day left prints 0.
        return (expiry - System.currentTimeMillis()) / (24*60*60*1000);
    }


    private boolean isEvaluationValid() {
        if (expiry == Long.MAX_VALUE) return true;
        if (expiry == 0) return false;
        if (expiry > System.currentTimeMillis()) {
            System.out.println("Your evaluation copy of JDT expires in " + daysLeft() + " days.");
            return true;
        } else
            return false;
    }


    private void printExpired() {
        System.out.println("Your evaluation copy of Exemplar Software JDT has expired.");
        System.out.println("Please contact Exemplar Software (www.exemplar-software.example) for a license.");
    }


    private void printKeyMissing() {
        System.out.println("Unable to find key file 'jdt.key' in classpath");
    }


    private void printVersionMismatchGeneric() {
        System.out.println("Key is for JDT version < 1.19. " +
                           "This is JDT version: " + Jdt.getVersion());
        System.out.println("Please contact Exemplar Software (www.exemplar-software.example) for a new key.");
    }


    private void printKeyVersionMismatch(String keyVersion) {
        System.out.println("Key is for JDT version " + keyVersion + ". " +
                           "This is JDT version " + Jdt.getVersion());
        System.out.println("Please contact Exemplar Software (www.exemplar-software.example) for a new key.");
    }


    void check() {

        InputStream istr = this.getClass().getResourceAsStream("/jdt.key");
        if (istr == null) {
            printKeyMissing();
            System.exit(0);
        } 

        BufferedReader src = new BufferedReader(new InputStreamReader(istr));

        expiry = readExpiry(src);

        String keyVersion = readKeyVersion(src);
        // Only an all-digit version survives; parseLong also throws on null, which leaves
        // keyVersion null.
        try {Long.parseLong(keyVersion);} 
        catch (NumberFormatException nfe) {keyVersion = null;}
        if (keyVersion == null) {
            printVersionMismatchGeneric();
            System.exit(0);
        }
        else if (!keyVersion.equals("000")) {
            if (!keyVersion.equals("" + Jdt.MAJOR_VERSION + Jdt.MINOR_VERSION)) {
                printKeyVersionMismatch(keyVersion);
                System.exit(0);
            }
        }
        // Runs only after the version is accepted, so a mismatch is reported instead of expiry.
        if (!isEvaluationValid()) {
            printExpired();
            System.exit(0);
        }
    }


    public static void main(String[] args) {
        LicenseChecker lc = new LicenseChecker();
        lc.check();
    }
}
