/*
 * Contract for controls whose drop-down text can be read and set by name.
 */
package com.lannelix.lannelix;

public interface DropDownEdit
{
    String getName();
    void setDropDownValue(String value);
    String getDropDownValue();
}
