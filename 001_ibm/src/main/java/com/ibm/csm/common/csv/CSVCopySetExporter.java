package com.ibm.csm.common.csv;

public class CSVCopySetExporter {
}
