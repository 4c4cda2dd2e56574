/*
 * Obtains a DIExt result and acts on it. fetchDi calls MD.getDI with the activity, a string
 * resource and true. On success it parses the JSON reply with Gson and, only when getfD and getsD
 * are both non-empty, stores the result, rebuilds the device bundle into SessionInfo and sends an
 * activity report through UserApi. The server's reply code then picks the outcome: "1" ends the
 * process, "2" shows a dialog that logs out on Ok, and any other code calls updateDeviceInfo with
 * the getsD value. Each step is nested in the previous callback, so it runs only after the reply
 * before it arrives.
 */
package net.melsatro.sdk.model;

import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;

import net.melsatro.sdk.PlayOneSDK;
import net.melsatro.sdk.R;
import net.melsatro.sdk.api.UserApi;
import net.melsatro.sdk.core.callback.ApiCallback;
import net.melsatro.sdk.core.AlertDialog;
import net.melsatro.sdk.info.AppConfig;
import net.melsatro.sdk.info.DeviceInfo;
import net.melsatro.sdk.info.SessionInfo;

import vn.sdk.lib.DIExt;
import vn.sdk.lib.MD;
import vn.sdk.lib.Message;
import vn.sdk.lib.ResultListener;

public class DiManager {
    private static DiManager instance = null;
    /**
     * Null until a fetchDi success passes the non-empty check. DeviceInfo reads it to choose the
     * "sd" value.
     */
    private DIExt di;

    private DiManager() {
    }

    public static DiManager getInstance() {
        if (instance == null) {
            instance = new DiManager();
        }

        return instance;
    }

    public void setDi(DIExt di) {
        this.di = di;
    }

    public DIExt getDi() {
        return di;
    }

    public void fetchDi() {
        // PlayOneSDK must hold an activity, which supplies the context and the resource string.
        MD.getDI(PlayOneSDK.getInstance().getActivity(), PlayOneSDK.getInstance().getActivity().getResources().getString(R.string.secretkey_id), true, new ResultListener() {
            @Override
            public void onSuccess(final Object response) {
                // The cast assumes the success value is a String; any other type throws
                // ClassCastException here.
                String res = (String) response;
                Log.d("ModelMD", "MD getDI onSuccess " + res);

                Gson gson = new Gson();
                final DIExt diExt = gson.fromJson(res, DIExt.class);
                // A reply missing either value is ignored. Nothing is stored and no request is
                // sent, so the bundle keeps "sd" as "empty".
                if (diExt != null && !TextUtils.isEmpty(diExt.getfD()) && !TextUtils.isEmpty(diExt.getsD())) {
                    DiManager.getInstance().setDi(diExt);
                    // Rebuilt after setDi, so the bundle and ClientInfo now carry the real getsD
                    // value instead of "empty".
                    Bundle bundle = DeviceInfo.getInstance().buildInfoBundle();
                    SessionInfo.getInstance().setBundle(bundle);
                    // Reports with the stored session key and the getfD value. The reply's type
                    // and code drive everything that follows.
                    UserApi.getInstance().sendActivity(AppConfig.getInstance().getSessionKey(), DiManager.getInstance().getDi().getfD(), new ApiCallback() {

                        @Override
                        public void onResult(String response, Exception error, int type) {
                            // Only type 1 is acted on. Every other type is just logged,
                            // and the error argument is not read.
                            switch (type) {
                                case 1:
                                    Log.d("ModelMD", "MD getDI onSuccess " + response);
                                    Message msg = Message.fromJson(response, Message.class);
                                    // When fromJson gives null, all handling is skipped and
                                    // nothing further happens.
                                    if (msg != null) {
                                        switch (msg.getCode()) {
                                            case "1":

                                                // kill process
                                                Process.killProcess(Process.myPid());
                                                break;
                                            case "2":
                                                // show the message, log out on Ok
                                                new AlertDialog.AlertDialogBuilder(PlayOneSDK.getInstance().getActivity()).setTitle("Thông báo").setMessage(msg.getMsg()).setOkText("Ok").setOkListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        PlayOneSDK.getInstance().logout();
                                                    }
                                                }).build().show();
                                                break;
                                            default:
                                                // Any code other than "1" or "2", including unknown
                                                // codes, sends getsD with the session key.
                                                // getInstance here resolves to
                                                // DiManager.getInstance.
                                                UserApi.getInstance().updateDeviceInfo(getInstance().getDi().getsD(), AppConfig.getInstance().getSessionKey(), new ApiCallback() {
                                                    @Override
                                                    public void onResult(String response, Exception error, int type) {
                                                        switch (type) {
                                                            case 1:
                                                                Log.d("ModelMD", "updateSd result : " + response);

                                                                Message updateSdMsg = Message.fromJson(response, Message.class);
                                                                if (updateSdMsg != null) {
                                                                    // Only these two codes are logged. Other codes and
                                                                    // other callback types pass without effect.
                                                                    switch (updateSdMsg.getCode()) {
                                                                        case "500069":
                                                                            Log.d("ModelMD", "updateSd sucess");
                                                                            break;
                                                                        case "500070":
                                                                            Log.e("ModelMD", "updateSd fail");

                                                                            break;
                                                                    }
                                                                }
                                                                break;

                                                        }
                                                    }
                                                });
                                                break;
                                        }
                                    }
                                    break;
                                default:
                                    Log.e("ModelMD", "MD getDI error");
                                    break;
                            }
                        }
                    });
                }
            }

            @Override
            public void onFail(String error) {
                // A failure is only logged. di keeps its current value, so an earlier result, if
                // any, stays in use.
                Log.e("ModelMD", "MD getDI fail " + error);
            }
        });
    }
}
