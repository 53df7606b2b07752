/*
 * An answer holding "0.3,1,5" gives three tasks with those amounts.
 */
package com.valrera.android.xsbusi.module;

/**
 * The task list: the tasks' amounts, comma-separated, in task id order.
 */
public class TaskConfig {
    public String data;
}
