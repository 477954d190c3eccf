/*
 * Public-field description of one field; dataType defaults to empty and isIndex to false.
 */
package com.lannelix.lannelix;

public class RapField {
    public String displayName;
    public String actionName;
    public String localName;
    public String cdsId;
    public String dataType = "";
    public int size;
    public boolean enabled;
    public boolean isIndex = false;
}
