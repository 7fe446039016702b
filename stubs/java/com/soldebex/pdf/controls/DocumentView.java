// Stand-in for the unserved PDF SDK's DocumentView (DocumentView2 only names its class).
package com.soldebex.pdf.controls;

import android.content.Context;
import android.util.AttributeSet;

public class DocumentView extends DocumentView2 {
    public DocumentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
