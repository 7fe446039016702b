// Stand-in for the unserved PDF SDK: default setup of a PDFViewCtrl (nothing to set up here).
package com.soldebex.pdf.utils;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.PDFViewCtrl;

public class AppUtils {
    public static void setupPDFViewCtrl(PDFViewCtrl pdfViewCtrl) throws PDFNetException {
    }
}
