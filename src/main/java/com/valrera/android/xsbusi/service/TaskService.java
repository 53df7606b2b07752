/*
 * Holds the task configuration, a comma-separated list of amounts. It publishes that list on
 * "task_list" as a JSON array with each task's amount, index id, count and claimed status.
 * getGameConfig answers at once from fresh data; otherwise it flags a pending reply and starts one
 * update, which onUpdateConfigSuccess completes.
 */
package com.valrera.android.xsbusi.service;

import sdk.core.message.MessageBus;
import sdk.core.store.PrefStore;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.module.TaskConfig;

public class TaskService extends BaseService<TaskConfig> {
    private static String TASK_ID_TAG = "TASK_ID_";

    /**
     * Static and initially true, so the first getGameConfig in the process always requests an
     * update; only a successful update clears it.
     */
    public static volatile boolean isExpired = true;
    /**
     * This flag stays set after a failed update, so the next successful update still delivers the
     * list.
     */
    private boolean callBack = false;
    private volatile boolean getConfigDoing;


    private void callBack(){
        // Empty data publishes an empty JSON object, not an empty array.
        if (TextUtils.isEmpty(config.data)) {
            MessageBus.getInstance().send("task_list", "{}");
        } else {
            try{
                //数据 string 转jsonArray
                String[] amounts = config.data.split(",");
                JSONArray resultArray = new JSONArray();
                for (int i = 0; i < amounts.length; i++) {
                    JSONObject object = new JSONObject();
                    //金额
                    object.put("amount", amounts[i]);
                    // 任务id
                    object.put("taskId", i);
                    //任务数量
                    object.put("tagNum", XSBusiSdk.getTaskNum(i));
                    //领取状态
                    object.put("status", getTaskStatus(i));
                    resultArray.add(object);
                }
                MessageBus.getInstance().send("task_list", resultArray.toString());
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 0 until taskGot stores 1 for that index.
     */
    private int getTaskStatus(int i) {
        return PrefStore.getInt(TASK_ID_TAG + i, 0);
    }

    @Override
    public String getRequestAction() {
        return "osea/nre/task/list";
    }

    public void getGameConfig() {
        //是否需要更新配置
        if(!isExpired() && !TextUtils.isEmpty(config.data)) {
            //清除标识
            getConfigDoing = false;
            callBack();
        } else {//过期
            callBack = true;
            // Stops a second update from starting while one is running.
            if(!getConfigDoing) {
                getConfigDoing = true;
                checkConfigUpdate();
            }
        }
    }

    @Override
    public boolean isExpired() {
        return isExpired;
    }

    /**
     * 更新配置失败处理
     */
    @Override
    public void onUpdateConfigFailOver() {
        super.onUpdateConfigFailOver();
        getConfigDoing = false;
    }

    @Override
    public void onUpdateConfigSuccess() {
        super.onUpdateConfigSuccess();
        isExpired = false;
        getConfigDoing = false;
        if (callBack) {
            callBack();
            callBack = false;
        }

    }
    
    public void taskGot(int taskId){
        PrefStore.putInt(TASK_ID_TAG + taskId,1);
    }
}
