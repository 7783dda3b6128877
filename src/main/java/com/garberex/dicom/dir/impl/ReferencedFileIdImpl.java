/*
 * Holds a referenced file ID as an ordered array of path components, taken from the multi-valued
 * (0004,1500) element or passed in directly. It turns them into a platform path string or into a
 * File below a base directory, where isWithin rejects any result that resolves outside that
 * directory.
 */
package com.garberex.dicom.dir.impl;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.dir.ReferencedFileId;

import java.io.File;
import java.io.IOException;

public class ReferencedFileIdImpl implements ReferencedFileId {

    // referencedFileId
    private String[] components;

    /**
     * Copies each value of (0004,1500) in order. A size of -1 marks the element as absent and
     * raises DicomException, which callers may catch to treat the record as having no file.
     */
    public ReferencedFileIdImpl(DicomObject dicomObject) throws DicomException {
        // (0004,1500) Referenced File ID
        int size = dicomObject.getSize(0x00041500);
        if (size == -1)
            throw new DicomException(
                    "Field 'referencedFileID' not found in dicom object");
        components = new String[size];

        for (int i = 0; i < components.length; i++) {
            components[i] = dicomObject.getS(0x00041500, i);
        }
    }

    public ReferencedFileIdImpl(String[] components) {
        this.components = components;
    }

    public String[] getComponents() {
        return components;
    }

    public String getPath() {
        StringBuffer path = new StringBuffer();
        // A null array yields an empty string, and the separator goes only between components;
        // components A, B and C give A/B/C where the separator is '/'.
        for (int i = 0; components != null && i < components.length; i++) {
            path.append(components[i]);
            if (i != components.length - 1)
                path.append(File.separator);
        }
        return path.toString();
    }

    public String toString() {
        return getPath();
    }
    
    /**
     * With null or empty components the loop does nothing and dir itself is returned without a
     * check; dir /data with components IMG and 001 gives /data/IMG/001, which must then pass
     * isWithin.
     */
    public File getFile(File dir){
        File file = dir;
        for (int i = 0; components != null && i < components.length; i++) {
            file = new File(file,components[i]); 
        }        
        if (file != null && file != dir && !isWithin(dir, file))
            throw new IllegalArgumentException(
                    "Referenced file ID '" + getPath() + "' lies outside of the base directory");
        return file;
    }

    private static boolean isWithin(File dir, File file) {
        try {
            String base = (dir == null ? new File("") : dir).getCanonicalPath();
            String path = file.getCanonicalPath();
            // The trailing separator stops a sibling such as /data2 from matching base /data; if a
            // canonical path cannot be resolved, the result counts as outside and getFile throws.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
