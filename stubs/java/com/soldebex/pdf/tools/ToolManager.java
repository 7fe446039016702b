// Stand-in for the unserved PDF SDK: the annotation tool manager of a PDFViewCtrl (no tools).
package com.soldebex.pdf.tools;

import com.soldebex.pdf.PDFViewCtrl;

public class ToolManager {
    private final PDFViewCtrl mPdfViewCtrl;

    public ToolManager(PDFViewCtrl pdfViewCtrl) {
        mPdfViewCtrl = pdfViewCtrl;
    }
}
