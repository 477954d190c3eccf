/*
 * One column value with its database and CDS names.
 */
package com.lannelix.lannelix;

public class CDSField {
    public String DbInternalName;
    public String DbPublicName;
    public String CDSInternalName;
    public String DataValue;
}
