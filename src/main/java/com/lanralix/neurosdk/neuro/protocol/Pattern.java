/*
 * Holds an ordered task list with a name, a description and a work time, which start as empty,
 * empty and 30.
 */
package com.lanralix.neurosdk.neuro.protocol;

import java.util.ArrayList;

public class Pattern {
    public ArrayList<Task> taskList;
    public String sName;
    public String sDesc;
    public long workTimeS;

    public Pattern()
    {
        taskList = new ArrayList<Task>();
        sName = "";
        sDesc = "";
        workTimeS = 30;
    }
}
