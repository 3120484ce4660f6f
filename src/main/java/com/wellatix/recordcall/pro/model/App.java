/*
 * Public-field data holder: identifier, title, icon URL, JSON text, priority.
 */
package com.wellatix.recordcall.pro.model;

public class App {
    public String id;
    public String title;
    public String iconUrl;
    public String json;
    public int prio;

}
