// Stand-in for the unserved PDF SDK: a document opened from a file; the file must exist and
// start with the %PDF- header, otherwise PDFNetException.
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class PDFDoc {
    private static final byte[] HEADER = "%PDF-".getBytes(StandardCharsets.US_ASCII);

    public PDFDoc(String path) throws PDFNetException {
        byte[] head = new byte[HEADER.length];
        try (InputStream in = new FileInputStream(path)) {
            int n = 0;
            for (int r; n < head.length && (r = in.read(head, n, head.length - n)) > 0; ) {
                n += r;
            }
        } catch (IOException e) {
            throw new PDFNetException("cannot open " + path + ": " + e.getMessage());
        }
        if (!Arrays.equals(head, HEADER)) {
            throw new PDFNetException("not a PDF file: " + path);
        }
    }

    public void close() {
        // the stand-in keeps no file open
    }
}
