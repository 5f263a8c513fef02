package com.valreVel.sync;

import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlSerializer;

public class XmlUtility {
    // true if every character of the text is allowed in XML 1.0
    private static boolean isValidXmlText(String text){
        boolean valid = true;

        for (int i = 0; i < text.length(); ){
            int c = text.codePointAt(i);
            i += Character.charCount(c);
            valid &= (('\u0020' <= c) && (c <= '\uD7FF')) ||
                    (c == '\u0009')  ||
                    (c == '\n')      ||
                    (c == '\r')      ||
                    (('\uE000' <= c) && (c <= '\uFFFD')) ||
                    ((0x10000 <= c) && (c <= 0x10FFFF));
        }

        return valid;
    }

    public static void writeFile(File file, XmlSerializer xmlSerializer) throws IOException {
        String fileName = file.getName();
        // files whose names contain characters that XML can't hold are skipped
        if (!isValidXmlText(fileName)) return;
        xmlSerializer.startTag(null, "file");
        xmlSerializer.startTag(null, "name");
        xmlSerializer.cdsect(fileName);
        xmlSerializer.endTag(null, "name");
        xmlSerializer.startTag(null, "size");
        xmlSerializer.text(String.valueOf(file.length()));
        xmlSerializer.endTag(null, "size");
        xmlSerializer.startTag(null, "mod");
        xmlSerializer.text(String.valueOf(file.lastModified()));
        xmlSerializer.endTag(null, "mod");
        xmlSerializer.endTag(null, "file");
    }

    private static void writeDirectory(File file, XmlSerializer xmlSerializer,
                                       boolean isRootLevel) throws IOException {
        writeDirectoryNamed(file, xmlSerializer, isRootLevel, null);
    }

    private static void writeDirectoryNamed(File file, XmlSerializer xmlSerializer,
                                            boolean isRootLevel, String dirName) throws IOException {
        if (dirName == null) dirName = file.getName();
        // directories whose names contain characters that XML can't hold are skipped,
        // together with everything inside them
        if (!isValidXmlText(dirName)) return;
        xmlSerializer.startTag(null, "dir");
        xmlSerializer.startTag(null, "name");
        xmlSerializer.cdsect(dirName);
        xmlSerializer.endTag(null, "name");
        xmlSerializer.startTag(null, "mod");
        xmlSerializer.text(String.valueOf(file.lastModified()));
        xmlSerializer.endTag(null, "mod");

        File[] subFiles = file.listFiles();
        if (subFiles != null) {
            for (File f : subFiles) {
                if (f.isDirectory()) {
                    writeDirectoryNamed(f, xmlSerializer, false, isRootLevel
                            && "valreVel".equals(f.getName())
                            ? ".valreVel" : null);
                } else if (f.isFile()) {
                    writeFile(f, xmlSerializer);
                }
            }
        }

        xmlSerializer.endTag(null, "dir");
    }

    public static void writeDocument(File file, OutputStream os) throws IOException {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        xmlSerializer.setOutput(os, "UTF-8");
        xmlSerializer.startDocument("UTF-8", true);
        writeDirectory(file, xmlSerializer, true);
        xmlSerializer.endDocument();
        os.flush();
    }
}
