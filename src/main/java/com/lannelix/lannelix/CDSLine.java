/*
 * One row of CDS fields, sent as a line in a server request.
 */
package com.lannelix.lannelix;

import java.util.ArrayList;
import java.util.List;

public class CDSLine {
    public List<CDSField> fields;
    public CDSLine() {
        fields = new ArrayList<CDSField>();
    }
}
