/*
 * Plain pair of name and value strings, written out by the USB sync as "name=value" lines.
 */
package com.lannelix.lannelix;

public class Variable {
    public String name;
    public String value;
}
