/*
 * The task list reaches the game as a JSON array of three tasks, each with its amount, target and
 * claim status. After taskGot(1), the second entry's status changes from 0 to 1. Only one
 * task/list request is ever made, so both getGameConfig calls use the config loaded at start-up.
 */
package com.valrera.android.xsbusi;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.valrera.android.xsbusi.service.TaskService;

import org.junit.Test;

public class TaskServiceTest extends SdkTestBase {

    /** The task list reaches the game with amounts, targets and claim states. */
    @Test
    public void taskListCarriesEachTaskAndItsState() throws Exception {
        TaskService tasks = service(TaskService.class);
        tasks.getGameConfig();
        JSONArray list = JSON.parseArray(awaitEvent("task_list", 1));
        assertEquals(3, list.size());
        // The second entry pays "1" and has a target of 10; status 0 means it has not been
        // claimed.
        assertEquals("1", list.getJSONObject(1).getString("amount"));
        assertEquals(10, list.getJSONObject(1).getIntValue("tagNum"));
        assertEquals(0, list.getJSONObject(1).getIntValue("status"));
        tasks.taskGot(1);
        tasks.getGameConfig();
        assertEquals(1, JSON.parseArray(awaitEvent("task_list", 2)).getJSONObject(1).getIntValue("status"));
        // The one request counted is the start-up fetch.
        assertEquals(1, requests("osea/nre/task/list").size());
    }
}
