package com.lannelix.lannelix;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a MemoryDataset: the record id and the values in the dataset's column order.
 */
public class MemoryRecord {
    public int recId;
    public List<String> fields = new ArrayList<String>();

    public String getField(int index) {
        return fields.get(index);
    }

    /**
     * Index -1 (a field that fieldIndex did not find) changes nothing.
     */
    public void updateField(int index, String value) {
        if (index != -1)
            fields.set(index, value);
    }
}
