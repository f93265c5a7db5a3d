/*
 * Stand-in for the browser-helper library's session store: one Custom Tabs session id a task.
 */
package com.google.androidbrowserhelper.trusted;

public class SessionStore {
    private SessionStore() {}

    public static int makeSessionId(int taskId) {
        return taskId;
    }
}
