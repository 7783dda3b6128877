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
 * a flat XML format.
 * Reverse conversion from XML to DICOM is not supported.
 */
public class Dicom2FlatXmlConverter
{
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
        // This overload requires file meta information; the three-argument form with writeFileMeta
        // true just leaves out the filemeta element when there is none.
        DicomObject meta = dicomObject.getFileMetaInformation();
        if (meta == null) {
            throw new Dicom2XmlException("No file meta information");

        }
        write(dicomObject, out, true);
    }

    // If writeFileMeta is false the filemeta header information is stripped
    public void write(DicomObject dicomObject, OutputStream out,
            boolean writeFileMeta) throws Dicom2XmlException, DicomException {

        // Create the document builder
        DocumentBuilder builder;
        try {
            // A new builder per call means the converter keeps no state between calls.
            builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        }
        catch (ParserConfigurationException ex) {
            throw new Dicom2XmlException("ParserConfigurationException: " + ex,
                    ex);
        }

        // Get an instance of the DOMImplementation registry
        DOMImplementation impl = builder.getDOMImplementation();

        // Create the XML document
        Document doc = impl.createDocument(
                "http://schemas.example/jdt/dicom2flatxml", "dicomfile", null);

        // Set the schema location
        doc.getDocumentElement().setAttribute("xmlns:xsi",
                "http://www.w3.org/2001/XMLSchema-instance");
        // These are set as plain attributes on the root, so they are written out exactly as given.
        doc
                .getDocumentElement()
                .setAttribute("xsi:schemaLocation",
                        "http://schemas.example/jdt/dicom2flatxml dicom2flatxml.xsd");

        // Add FileMetaInformation to the XML document
        DicomObject meta = dicomObject.getFileMetaInformation();
        if (meta != null && writeFileMeta == true) {
            Element filemeta = doc.createElement("filemeta");
            doc.getDocumentElement().appendChild(filemeta);
            // An empty prefix and card mark the top level: group attributes hold the bare group
            // and carry no card.
            processDicomObject(meta, doc, filemeta, "", "");
        }

        // Append DataSet
        Element dataset = doc.createElement("dataset");
        doc.getDocumentElement().appendChild(dataset);
        processDicomObject(dicomObject, doc, dataset, "", "");

        // Transform the XML document to the output stream
        TransformerFactory xformFactory = TransformerFactory.newInstance();

        Transformer idTransform = null;
        try {
            // A transformer created without a stylesheet copies the DOM unchanged to the stream.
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

    private void processDicomObject(DicomObject dicomObject, Document doc,
            Element parent, String groupPrefix, String card)
            throws DicomException {

        // prevGroup is local to each call, so every sequence item opens new dicom-group elements
        // that carry its card.
        Enumeration vrs = dicomObject.enumerateVRs(false);

        String group = "";
        String prevGroup = null;
        Element groupElement = null;

        while (vrs.hasMoreElements()) {
            DataElement dcmDataElement = (DataElement) vrs.nextElement();

            // Check versus previous group to see if a new dicom-group element
            // is required at this level
            if (!groupPrefix.equals("")) {
                // Nested groups are qualified by the path of sequences above them, e.g. prefix
                // 0008.1140 and item group 0008 give 0008.1140.0008.
                group = groupPrefix + "."
                        + DumpUtils.toHexString(dcmDataElement.getGroup(), 4);
            }
            else {
                group = DumpUtils.toHexString(dcmDataElement.getGroup(), 4);

            }
            // A new dicom-group is opened only when the group differs from the previous element's,
            // so elements share one only when they arrive consecutively.
            if (prevGroup == null || !prevGroup.equals(group)) {
                groupElement = doc.createElement("dicom-group");
                groupElement.setAttribute("group", group);

                // Add the card attribute (will be there for nested datasets
                // only)
                if (!card.equals("")) {
                    groupElement.setAttribute("card", card);
                }

                parent.appendChild(groupElement);
            }

            // Process the dicom data element
            processDicomDataElement(dcmDataElement, doc, groupElement,
                    groupPrefix, card);

            prevGroup = group;
        }
    }

    /**
     * Writes one dicom-element under its group. A sequence element gets no value children; its
     * items become sibling dicom-group elements instead.
     */
    private void processDicomDataElement(DataElement dcmDataElement,
            Document doc, Element parent, String groupPrefix, String parentCard)
            throws DicomException {

        // Create data element prefix
        String elementAttribute = DumpUtils.toHexString(
                dcmDataElement.getElement(), 4);

        Element dicomElement = null;

        // Create dicom element
        dicomElement = doc.createElement("dicom-element");
        dicomElement.setAttribute("element", elementAttribute);
        dicomElement
                .setAttribute("vr", DDict.getTypeName(dcmDataElement.getVR()));
        dicomElement.setAttribute("name", DDict.getDescription(dcmDataElement
                .getTag()));
        // For a sequence this is the number of items, not values.
        dicomElement.setAttribute("vm", dcmDataElement.size() + "");

        parent.appendChild(dicomElement);

        // If the DataElement is not a sequence, then create a value element for
        // each value contained in the DataElement (for non-nested datasets only)
        if (dcmDataElement.getVR() != 0x0a) {
            processDicomDataElementValues(dcmDataElement, doc, dicomElement);
        }
        else {
            // Otherwise process nested dataset contained in the sequence
            StringBuffer gBuffer = new StringBuffer();
            // The prefix for this sequence's items is the outer prefix, then this element's group
            // and element, joined by dots.
            if (!groupPrefix.equals("")) {
                gBuffer.append(groupPrefix);
                gBuffer.append(".");
            }
            gBuffer.append(DumpUtils.toHexString(dcmDataElement.getGroup(), 4));
            gBuffer.append(".");
            gBuffer.append(DumpUtils.toHexString(dcmDataElement.getElement(), 4));                    
            String newGroupPrefix = gBuffer.toString();

            // Process the sequence items
            for (int i = 0; i < dcmDataElement.size(); i++) {

                // Retrieve the DataSet for this sequence item
                int card = i + 1;
                DicomObject item = dcmDataElement.getSequenceItem(i);
                // Items are appended to the group element's parent, the filemeta or dataset
                // element, which keeps the output flat. A later element of the same outer group
                // still goes into the group element created before this sequence.
                processDicomObject(item, doc, (Element) parent.getParentNode(),
                        newGroupPrefix, card + "");
            }
        }
    }

    private void processDicomDataElementValues(DataElement dcmDataElement,
            Document doc, Element parent) throws DicomException {
        // Create a separate element for each value contained in the data
        // element
        for (int i = 0; i < dcmDataElement.size(); i++) {
            int card = i + 1;
            Element valueElement = doc.createElement("dicom-element-value");
            // card is 1-based: the value index plus one.
            valueElement.setAttribute("card", "" + card);
            // The serializer escapes markup characters in text nodes when the document is written.
            Text text = doc.createTextNode(dcmDataElement.getString(i));
            valueElement.appendChild(text);
            parent.appendChild(valueElement);
        }
    }
}
