// Stand-in for the unserved PDF SDK: the file of a viewer tab (only the type is used).
package com.soldebex.pdf.model;

public class FileInfo {
}
