/*
 * Builds one DICOM file with dump2dcm and reads it with DicomReader. The dump has a character set,
 * a sequence nesting a second sequence of two items, a multi-valued DS and a US. The object is
 * converted with both the nested and the flat XML writer, and each output is parsed back with the
 * JDK's XML parser and queried with XPath, which fixes both the element structure and the values.
 * A last test checks that the writers throw Dicom2XmlException when the object has no file meta
 * information, unless the extra argument is true, in which case the filemeta element is left out.
 */
package com.garberex.dicom.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.garberex.dicom.Dcmtk;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.DicomReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/** Nested and flat XML of a dcmtk file, parsed back with javax.xml. */
public class Dicom2XmlConverterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * ISO_IR 100 lets the umlaut in the name be encoded. (0008,1115) holds one item with a series
     * UID and a (0008,1140) sequence of two items: the first has a class UID and an instance UID,
     * the second only an instance UID. fffe,e00d ends an item and fffe,e0dd ends a sequence.
     */
    static final String DATA = "(0008,0005) CS [ISO_IR 100]\n"
            + "(0008,0016) UI =CTImageStorage\n"
            + "(0008,0018) UI [1.2.3.4.5]\n"
            + "(0008,1115) SQ (Sequence)\n"
            + "(fffe,e000) na\n"
            + "(0020,000e) UI [1.2.3.9]\n"
            + "(0008,1140) SQ (Sequence)\n"
            + "(fffe,e000) na\n(0008,1150) UI =CTImageStorage\n(0008,1155) UI [1.2.3.9.1]\n(fffe,e00d) na\n"
            + "(fffe,e000) na\n(0008,1155) UI [1.2.3.9.2]\n(fffe,e00d) na\n"
            + "(fffe,e0dd) na\n(fffe,e00d) na\n(fffe,e0dd) na\n"
            + "(0010,0010) PN [M\u00fcller^Hans]\n"
            + "(0018,0050) DS [1.25\\2.5]\n"
            + "(0028,0010) US 512\n";

    private DicomObject source() throws Exception {
        // The file is written into the temp root and read back as a data set with its file meta
        // information.
        try (InputStream in = new FileInputStream(Dcmtk.dump2dcm(tmp.getRoot(), "a.dcm", DATA))) {
            return new DicomReader().read(in);
        }
    }

    /** Parses the bytes (they must be well-formed XML) and gives an XPath evaluator over them. */
    private static String[] eval(byte[] xml, String... paths) throws Exception {
        // The parse throws on bytes that are not well-formed, so every query also checks that.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml));
        XPath x = XPathFactory.newInstance().newXPath();
        String[] r = new String[paths.length];
        // evaluate returns the string value, so counts come back as text such as "0" and a missing
        // node as an empty string.
        for (int i = 0; i < paths.length; i++)
            r[i] = x.evaluate(paths[i], doc);
        return r;
    }

    @Test
    public void writesNestedXml() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Dicom2XmlConverter().write(source(), out);
        String ds = "/dicomfile/dataset/dicom-group";
        // card numbers items from 1, and vm on a sequence counts its items.
        String refs = ds + "[@group='0008']/dicom-sequence[@element='1115' and @vr='SQ' and @vm='1']"
                + "/dicom-sequence-item[@card='1']/dicom-group[@group='0008']/dicom-sequence[@element='1140']";
        String[] r = eval(out.toByteArray(),
                "/dicomfile/filemeta/dicom-group[@group='0002']/dicom-element[@element='0010']/dicom-element-value",
                ds + "[@group='0010']/dicom-element[@element='0010' and @vr='PN']/@name",
                ds + "[@group='0010']/dicom-element[@element='0010']/dicom-element-value[@card='1']",
                ds + "[@group='0018']/dicom-element[@element='0050' and @vm='2']/dicom-element-value[@card='2']",
                ds + "[@group='0028']/dicom-element[@element='0010' and @vr='US']/dicom-element-value",
                refs + "/@vm",
                refs + "/dicom-sequence-item[@card='2']/dicom-group/dicom-element[@element='1155']",
                refs + "/dicom-sequence-item[@card='1']/dicom-group/dicom-element[@element='1150']",
                ds + "[@group='0008']/dicom-sequence/dicom-sequence-item/dicom-group[@group='0020']"
                        + "/dicom-element[@element='000e']");
        // In the file meta, group 0002 element 0010 holds the transfer syntax UID, here explicit
        // VR little endian.
        assertEquals("1.2.840.10008.1.2.1", r[0]);
        assertEquals("PatientName", r[1]);
        assertEquals("M\u00fcller^Hans", r[2]);
        // The second value (card 2) of DS 1.25\2.5.
        assertEquals("2.5", r[3]);
        assertEquals("512", r[4]);
        // The inner sequence has two items, so its vm is 2.
        assertEquals("2", r[5]);
        assertEquals("1.2.3.9.2", r[6]);
        // The =CTImageStorage in the dump turns into the CT image storage UID.
        assertEquals("1.2.840.10008.5.1.4.1.1.2", r[7]);
        // The series UID sits in group 0020 inside the first item of (0008,1115).
        assertEquals("1.2.3.9", r[8]);
    }

    @Test
    public void writesFlatXml() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Dicom2FlatXmlConverter().write(source(), out);
        String ds = "/dicomfile/dataset/dicom-group";
        // In the flat form each sequence item becomes a top-level group whose group attribute
        // joins the sequence tags on its path with the item's own group, e.g. 0008.1115.0020 for
        // group 0020 in (0008,1115), and card gives the item number.
        String[] r = eval(out.toByteArray(),
                "/dicomfile/filemeta/dicom-group[@group='0002']/dicom-element[@element='0010']/dicom-element-value",
                ds + "[@group='0008' and not(@card)]/dicom-element[@element='1115' and @vr='SQ']/@vm",
                "count(" + ds + "[@group='0008']/dicom-element[@element='1115']/*)",
                ds + "[@group='0008.1115.0020' and @card='1']/dicom-element[@element='000e']/dicom-element-value",
                ds + "[@group='0008.1115.0008.1140.0008' and @card='2']/dicom-element[@element='1155']",
                ds + "[@group='0008.1115.0008.1140.0008' and @card='1']/dicom-element[@element='1150']",
                ds + "[@group='0010']/dicom-element[@element='0010']/dicom-element-value",
                ds + "[@group='0018']/dicom-element[@element='0050']/dicom-element-value[@card='1']",
                "count(/dicomfile/dataset//dicom-group//dicom-group)");
        assertEquals("1.2.840.10008.1.2.1", r[0]);
        assertEquals("1", r[1]);
        // The SQ element itself stays empty in the flat form.
        assertEquals("0", r[2]);
        assertEquals("1.2.3.9", r[3]);
        assertEquals("1.2.3.9.2", r[4]);
        assertEquals("1.2.840.10008.5.1.4.1.1.2", r[5]);
        assertEquals("M\u00fcller^Hans", r[6]);
        assertEquals("1.25", r[7]);
        // No group is nested inside another group.
        assertEquals("0", r[8]);
    }

    @Test
    public void fileMetaIsNeededOnlyWhenAskedFor() throws Exception {
        DicomObject noMeta = new DicomObject();
        // The tag is one int, with the group in the high 16 bits and the element in the low 16
        // bits.
        noMeta.set(0x00100010, "Doe^John");
        for (boolean flat : new boolean[] { false, true }) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                if (flat)
                    new Dicom2FlatXmlConverter().write(noMeta, out);
                else
                    new Dicom2XmlConverter().write(noMeta, out);
                fail("no file meta information: Dicom2XmlException expected");
            } catch (Dicom2XmlException expected) {
            }
            // The same stream is reused after the refused write, so that write must leave nothing
            // behind that would break parsing of the second document.
            if (flat)
                new Dicom2FlatXmlConverter().write(noMeta, out, true);
            else
                new Dicom2XmlConverter().write(noMeta, out, true);
            String[] r = eval(out.toByteArray(), "count(/dicomfile/filemeta)",
                    "/dicomfile/dataset/dicom-group[@group='0010']/dicom-element/dicom-element-value");
            // With true, the filemeta element is left out and the data set is still written.
            assertEquals("0", r[0]);
            assertEquals("Doe^John", r[1]);
        }
    }
}
