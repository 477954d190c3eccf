/*
 * Plain public-field holder; the constructor sets the strings to empty and pause to 1000, leaving
 * local and name null.
 */
package com.lannelix.lannelix;

public class Print {
    public String ip;
    public String port;
    public String local;
    public boolean bluetooth;
    public String name;
    public int pause;
    public String ipFromAction;
    public String nameFromAction;
    public Print(){
        ip = "";
        ipFromAction = "";
        port = "";
        pause = 1000;
        nameFromAction = "";
    }
}
