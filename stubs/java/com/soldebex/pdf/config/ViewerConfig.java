// Stand-in for the unserved PDF SDK: viewer options (none used by the app).
package com.soldebex.pdf.config;

public class ViewerConfig {
}
