package com.welvitor.jibu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.today.step.lib.ISportStepInterface;
import com.today.step.lib.TodayStepService;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one step-service binding per feature instance. startStepService sets the context, intent
 * and connection that stopStepService relies on.
 */
public class pluginStepCounter extends StandardFeature {
    private Context stepContext;
    private ISportStepInterface iSportStepInterface;
    private ServiceConnection conn;
    private Intent stepIntent;

    /**
     * 启动计步服务
     */
    public void startStepService(final IWebview pWebview, JSONArray array){
        final String CallBackID = array.optString(0,"");

        // A second start first releases the earlier binding.
        if (conn != null) {
            stepContext.unbindService(conn);
        }
        stepContext = pWebview.getContext();
        stepIntent = new Intent(stepContext, TodayStepService.class);

        // The service is started before binding so that it keeps running after unbinding; a
        // service that is only bound stops when its last client leaves.
        stepContext.startService(stepIntent);

        conn = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                iSportStepInterface = ISportStepInterface.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After an unexpected disconnect, the service is restarted and rebound with the
                // same intent and connection, so onServiceConnected sets the interface again. A
                // connection that a stop or a later start has released is not rebound.
                if (conn == this) {
                    stepContext.startService(stepIntent);
                    stepContext.bindService(stepIntent, conn, Context.BIND_AUTO_CREATE);
                }
            }
        };
        stepContext.bindService(stepIntent, conn, Context.BIND_AUTO_CREATE);

        try {
            JSONObject jo = new JSONObject();
            jo.putOpt("code",0);
            jo.putOpt("tip","计步服务已开启");

            // Success is reported as soon as bindService is called, but the interface arrives
            // later, so an immediate data request can still find it null.
            JSUtil.execCallback(pWebview,CallBackID,jo,JSUtil.OK,false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 停止计步服务
     */
    public void stopStepService(final IWebview pWebview, JSONArray array){
        final String CallBackID = array.optString(0,"");

        // Before a start, or after a stop, nothing is bound and only the answer is sent.
        if (conn != null) {
            this.stepContext.unbindService(conn);
            this.stepContext.stopService(this.stepIntent);
            conn = null;
            iSportStepInterface = null;
        }
        try {
            JSONObject jo = new JSONObject();
            jo.putOpt("code",0);
            jo.putOpt("tip","计步服务已关闭");

            JSUtil.execCallback(pWebview,CallBackID,jo,JSUtil.OK,false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * 获取某个时间区间的计步数据（毫秒值，例如：1482493506308）
     */
    public void getStepDatasByTime(final IWebview pWebview, JSONArray array){
        final String CallBackID = array.optString(0,"");
        // Epoch milliseconds; defaults to 0, the epoch itself.
        final long startTime = array.optLong(1,0);
        try {

            final long nowTime = System.currentTimeMillis();

            final JSONObject jo = new JSONObject();

            // Null until onServiceConnected runs, and again after a stop; then, or when the service
            // fails or answers no JSON array, the reply carries code -1 and an empty data array.
            if(iSportStepInterface != null){
                try {
                    String sportStepArrayStr = iSportStepInterface.getTimesSportStepArrayStr(startTime,nowTime);
                    final JSONArray callBackDatesJa = new JSONArray(sportStepArrayStr);
                    jo.putOpt("code",0);
                    jo.putOpt("tip","获取计步数据成功");
                    jo.putOpt("data",callBackDatesJa);

                    JSUtil.execCallback(pWebview,CallBackID,jo,JSUtil.OK,false);
                    return;
                } catch (RemoteException | JSONException e) {
                    e.printStackTrace();
                }
            }
            final  JSONArray callBackDatesJa = new JSONArray();
            jo.putOpt("code",-1);
            jo.putOpt("tip","计步服务挂掉了");
            jo.putOpt("data",callBackDatesJa);
            JSUtil.execCallback(pWebview,CallBackID,jo,JSUtil.OK,false);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


}
