/*
 * Describes a table: its kind (one of the three type constants), file naming, delimiter options
 * and an ordered list of RapField entries. Both finders scan the fields in list order and return
 * the first match, or null when nothing matches.
 */
package com.lannelix.lannelix;

import java.util.ArrayList;
import java.util.List;

public class RapTable {
    public static final int TABLE_TYPE_IMPORT_FILE = 0;
    public static final int TABLE_TYPE_EXPORT_FILE = 1;
    public static final int TABLE_TYPE_SERVER = 2;

    public String name;
    public int tableType;
    public String ext;
    public String tableName;
    public String tableNameNoExt;
    public String delimiter;
    public boolean hasHeader = false;
    public boolean useIntegrationServer = false;
    public String cdsId;
    public boolean useAction = false;
    public String actionValue;
    public boolean delimiterUseVar = false;
    public String delimiterVar = "";
    public boolean offline = false;
    public String primaryKey = "";
    public String customFileName = "";
    public boolean rewrite = false;
    public boolean caseInsensitive = false;

    public List<RapField> fields = new ArrayList<RapField>();

    public RapField findFieldByDisplayName(String pName){
        for (int i = 0; i < fields.size(); i++){
            // Each field's displayName must be non-null, or equals is called on null and throws.
            if (fields.get(i).displayName.equals(pName)){
                return fields.get(i);
            }
        }
        return null;
    }

    /**
     * Tries localName across all fields first and only then displayName, so a local-name match
     * wins even when an earlier field's display name matches; with fields A (display x) and B
     * (local x), asking for x returns B.
     */
    public RapField findFieldByLocalName(String pName){
        for (int i = 0; i < fields.size(); i++){
            if (fields.get(i).localName.equals(pName)){
                return fields.get(i);
            }
        }
        for (int i = 0; i < fields.size(); i++){
            if (fields.get(i).displayName.equals(pName)){
                return fields.get(i);
            }
        }
        return null;
    }
}
