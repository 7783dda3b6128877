/*
 * Converts a DICOM object into a nested XML DOM and serializes it unchanged to an output stream.
 * The three-argument write builds a "dicomfile" root in its own namespace, adds an optional
 * "filemeta" element and then a "dataset" element, and fills each through processDicomObject. That
 * method groups consecutive data elements under "dicom-group" elements and hands each one to
 * processDicomDataElement. Sequence elements become "dicom-sequence" elements whose items recurse
 * back into processDicomObject, and all other elements get one "dicom-element-value" child per
 * value.
 */
package com.garberex.dicom.xml;

import com.garberex.dicom.DDict;
import com.garberex.dicom.DataElement;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.DumpUtils;

import java.io.OutputStream;
import java.util.Enumeration;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * This class provides DICOM to XML conversion. The DICOM data is converted into
 * a hierarchical XML format.
 * Reverse conversion from XML to DICOM is not supported.
 */

public class Dicom2XmlConverter {
    /**
     * Writes the DICOM object into the given OutputStream.
     * 
     * @param dicomObject The DICOM data to be converted and written
     * @param out         The OuputStream to which the converted XML data
     *                    will be written
     * 
     * @throws Dicom2XmlException If no file meta information is found in 
     *                            <code>dicomObject</code>.
     */
    public void write(DicomObject dicomObject, OutputStream out)
            throws Dicom2XmlException, DicomException {
        DicomObject meta = dicomObject.getFileMetaInformation();
        // This overload insists on file meta information and then always writes it; callers who
        // want to omit it or convert an object without it must use the three-argument form.
        if (meta == null) {
            throw new Dicom2XmlException("No file meta information");
        }
        write(dicomObject, out, true);
    }

    public void write(DicomObject dicomObject, OutputStream out,
            boolean writeFileMeta) throws Dicom2XmlException, DicomException {

        // Create the builder
        DocumentBuilder builder;
        try {
            builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        }
        catch (ParserConfigurationException ex) {
            // Each JAXP failure is rethrown as Dicom2XmlException with the original exception kept
            // as its cause, so callers only need to handle the two declared exception types.
            throw new Dicom2XmlException("ParserConfigurationException: " + ex,
                    ex);
        }

        // Get an instance of the DOMImplementation registry
        DOMImplementation impl = builder.getDOMImplementation();

        // Create the XML document
        Document doc = impl.createDocument(
                "http://schemas.example/jdt/dicom2xml", "dicomfile", null);

        // Set the schema location
        doc.getDocumentElement().setAttribute("xmlns:xsi",
                "http://www.w3.org/2001/XMLSchema-instance");
        // The xsi prefix is set as a plain attribute on the root, so the "xmlns:xsi" declaration
        // above must stay for the serialized schemaLocation to be resolvable.
        doc.getDocumentElement().setAttribute("xsi:schemaLocation",
                "http://schemas.example/jdt/dicom2xml dicom2xml.xsd");

        // Add FileMetaInformation to the XML document
        DicomObject meta = dicomObject.getFileMetaInformation();
        // File meta is skipped when the caller passes false or when the object has none, so the
        // result may contain only the dataset element.
        if (meta != null && writeFileMeta == true) {
            Element filemeta = doc.createElement("filemeta");
            doc.getDocumentElement().appendChild(filemeta);
            processDicomObject(meta, doc, filemeta);
        }

        // Append DataSet
        Element dataset = doc.createElement("dataset");
        doc.getDocumentElement().appendChild(dataset);
        processDicomObject(dicomObject, doc, dataset);

        // Transform the DOM to the XML output stream
        TransformerFactory xformFactory = TransformerFactory.newInstance();

        Transformer idTransform = null;
        try {
            // A Transformer created without a stylesheet is an identity transform, so the DOM is
            // written to the stream as built.
            idTransform = xformFactory.newTransformer();
        }
        catch (TransformerConfigurationException ex) {
            throw new Dicom2XmlException(
                    "TransformerConfigurationException: " + ex, ex);
        }

        Source input = new DOMSource(doc);
        Result output = new StreamResult(out);
        try {
            idTransform.transform(input, output);
        }
        catch (TransformerException ex) {
            throw new Dicom2XmlException("TransformerException: " + ex, ex);
        }
    }

    private void processDicomGroup(DataElement dcm) {

    }

    /**
     * Appends the object's data elements to parent, in the order enumerateVRs returns them.
     */
    private void processDicomObject(DicomObject dicomObject, Document doc,
            Element parent) throws DicomException {

        Enumeration vrs = dicomObject.enumerateVRs(false);

        // Starting at null makes the first element always open a group, so groupElement is set
        // before processDicomDataElement first uses it. An empty object adds nothing to parent.
        String prevGroup = null;
        Element groupElement = null;
        while (vrs.hasMoreElements()) {
            DataElement dcmDataElement = (DataElement) vrs.nextElement();

            // Check versus previous group to see if a new dicom-group element
            // is required at this level
            String group = DumpUtils.toHexString(dcmDataElement.getGroup(), 4);
            // Only consecutive elements share a group element. Groups 0008, 0008, 0010 yield two
            // dicom-group elements, but 0008, 0010, 0008 yield three, with 0008 appearing twice.
            if (prevGroup == null || !prevGroup.equals(group)) {
                groupElement = doc.createElement("dicom-group");
                groupElement.setAttribute("group", group);
                parent.appendChild(groupElement);
            }

            // Data Element
            processDicomDataElement(dcmDataElement, doc, groupElement);
            prevGroup = group;
        }
    }

    private void processDicomDataElement(DataElement dcmDataElement,
            Document doc, Element parent) throws DicomException {

        // Create data element prefix
        String elementAttribute = DumpUtils.toHexString(
                dcmDataElement.getElement(), 4);

        Element dicomElement = null;

        // VR code 0x0a selects the sequence form. Both branches write the same element, vr, name
        // and vm attributes, and vm is size(), which counts items for a sequence and values
        // otherwise.
        if (dcmDataElement.getVR() == 0x0a) {

            // Create dicom sequence element
            dicomElement = doc.createElement("dicom-sequence");
            dicomElement.setAttribute("element", elementAttribute);
            dicomElement.setAttribute("vr", DDict.getTypeName(dcmDataElement
                    .getVR()));
            dicomElement.setAttribute("name", DDict.getDescription(dcmDataElement
                    .getTag()));
            dicomElement.setAttribute("vm", dcmDataElement.size() + "");
            parent.appendChild(dicomElement);

            // Process sequence items
            for (int i = 0; i < dcmDataElement.size(); i++) {
                int card = i + 1;
                DicomObject item = dcmDataElement.getSequenceItem(i);
                // Each item gets its own wrapper so its groups nest beneath the sequence instead
                // of beside the parent's groups.
                Element elItem = doc.createElement("dicom-sequence-item");
                // card is the one-based item position: a sequence of size 3 yields cards 1, 2 and
                // 3.
                elItem.setAttribute("card", "" + card);
                dicomElement.appendChild(elItem);
                // Recursion goes as deep as the sequences are nested, and each level starts its
                // own group tracking.
                processDicomObject(item, doc, elItem);
            }
        }
        else {

            // Create dicom element
            dicomElement = doc.createElement("dicom-element");
            dicomElement.setAttribute("element", elementAttribute);
            dicomElement.setAttribute("vr", DDict.getTypeName(dcmDataElement
                    .getVR()));
            dicomElement.setAttribute("name", DDict.getDescription(dcmDataElement
                    .getTag()));
            dicomElement.setAttribute("vm", dcmDataElement.size() + "");
            parent.appendChild(dicomElement);

            processDicomDataElementValues(dcmDataElement, doc, dicomElement);
        }
    }

    private void processDicomDataElementValues(DataElement dcmDataElement,
            Document doc, Element parent) throws DicomException {

        // No value children are written when size() is 0, leaving an empty dicom-element with vm
        // "0".
        for (int i = 0; i < dcmDataElement.size(); i++) {
            int card = i + 1;
            Element valueElement = doc.createElement("dicom-element-value");
            valueElement.setAttribute("card", "" + card);
            // Each value is placed in the DOM as a text node, so the Transformer escapes markup
            // characters on output.
            Text text = doc.createTextNode(dcmDataElement.getString(i));
            valueElement.appendChild(text);
            parent.appendChild(valueElement);
        }
    }
}
