// Stand-in for the unserved PDF SDK: builds the ToolManager of a PDFViewCtrl.
package com.soldebex.pdf.config;

import android.app.Activity;

import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.tools.ToolManager;

public class ToolManagerBuilder {
    public static ToolManagerBuilder from() {
        return new ToolManagerBuilder();
    }

    public ToolManager build(Activity activity, PDFViewCtrl pdfViewCtrl) {
        return new ToolManager(pdfViewCtrl);
    }
}
