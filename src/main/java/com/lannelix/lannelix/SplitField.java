/*
 * Plain data holder for a field name, a separator string and two boolean flags.
 */
package com.lannelix.lannelix;

public class SplitField {
    public String Name;
    public String Separator;
    public boolean Dec;
    public boolean Del;
}
