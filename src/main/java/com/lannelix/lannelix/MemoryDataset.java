package com.lannelix.lannelix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Rows held in memory with named, typed columns and a current record. Actions fill it; it does
 * no I/O.
 */
public class MemoryDataset {
    public int currentRecord = 0;
    public boolean isOrdered = false;
    /**
     * 0 until the dataset is first emptied or filled; it gets a new value on every empty() and
     * addRecord(), so a reader can tell whether the rows changed since it last copied them.
     */
    public int timeStamp = 0;

    private static int lastTimeStamp = 0;

    private List<MemoryRecord> records = new ArrayList<MemoryRecord>();
    private List<String> names = new ArrayList<String>();
    private List<String> cdsIds = new ArrayList<String>();
    private List<String> dataTypes = new ArrayList<String>();

    private static synchronized int newTimeStamp() {
        return ++lastTimeStamp;
    }

    /**
     * Drops all columns and records.
     */
    public void empty() {
        records.clear();
        names.clear();
        cdsIds.clear();
        dataTypes.clear();
        currentRecord = 0;
        isOrdered = false;
        timeStamp = newTimeStamp();
    }

    /**
     * A name that is already a column is ignored.
     */
    public void addColumn(String name, String cdsId, String dataType) {
        if (names.contains(name))
            return;
        names.add(name);
        cdsIds.add(cdsId);
        dataTypes.add(dataType);
    }

    /**
     * Appends the record; the current record does not move.
     */
    public void addRecord(MemoryRecord record) {
        records.add(record);
        timeStamp = newTimeStamp();
    }

    public int getRecordCount() {
        return records.size();
    }

    public int getFieldsCount() {
        return names.size();
    }

    public void first() {
        currentRecord = 0;
    }

    /**
     * Stays on the last record when there is no next one.
     */
    public void next() {
        if (currentRecord < records.size() - 1)
            currentRecord++;
    }

    public void goToRecord(int index) {
        currentRecord = index;
    }

    public MemoryRecord getCurrentRecord() {
        return records.get(currentRecord);
    }

    /**
     * -1 when there is no column with this name.
     */
    public int fieldIndex(String name) {
        return names.indexOf(name);
    }

    public String fieldName(int index) {
        return names.get(index);
    }

    public String getDataType(int index) {
        return dataTypes.get(index);
    }

    public String getCdsId(int index) {
        return cdsIds.get(index);
    }

    /**
     * Makes the first record whose column holds value the current one. Returns false and keeps
     * the current record when none does.
     */
    public boolean locate(int column, String value) {
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).fields.get(column).equals(value)) {
                currentRecord = i;
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts the records on one column and goes to the first. INTEGER and REAL columns compare as
     * numbers (text that is no number, such as "", comes first); others as text. Column -1 leaves
     * the order as it is.
     */
    public void sort(final int column, boolean ascending) {
        if (column == -1)
            return;
        final boolean numeric = dataTypes.get(column).equals("INTEGER") || dataTypes.get(column).equals("REAL");
        final int direction = ascending ? 1 : -1;
        Collections.sort(records, new Comparator<MemoryRecord>() {
            @Override
            public int compare(MemoryRecord r1, MemoryRecord r2) {
                String v1 = r1.fields.get(column), v2 = r2.fields.get(column);
                if (numeric)
                    return direction * Double.compare(toNumber(v1), toNumber(v2));
                return direction * v1.compareTo(v2);
            }
        });
        currentRecord = 0;
    }

    private static double toNumber(String value) {
        try {
            return LannelixUtils.strToNum(value);
        } catch (NumberFormatException e) {
            return Double.NEGATIVE_INFINITY;
        }
    }
}
