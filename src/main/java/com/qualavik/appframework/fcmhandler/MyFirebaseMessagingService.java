/*
 * Receives FCM messages and routes each data map to the session's FCM message handler through a
 * DelayedCommand rather than calling it directly. The map rides on the command as its data, and
 * the completion listener casts it back to a string map and calls handleFCMMessage. A message
 * whose data map is null is dropped.
 */
package com.qualavik.appframework.fcmhandler;

import com.qualavik.appframework.activity.SessionManager;
import com.qualavik.appframework.animation.AppLog;
import com.qualavik.appframework.command.Command;
import com.qualavik.appframework.command.DelayedCommand;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public MyFirebaseMessagingService() {
        if (AppLog.canLog) AppLog.writeLog("MyFirebaseMessagingService Created");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> params = message.getData();

        if (params != null) {
            // 메시지 처리는 DelayedCommand가 완료된 뒤에 한다.
            DelayedCommand cmd = new DelayedCommand(1);
            // The listener reads the map back from the command instead of capturing params, so the
            // data must be set before execute.
            cmd.setData(params);
            cmd.setOnCommandResult(new Command.CommandListener() {
                @Override
                public void onCommandCompleted(Command command) {
                    SessionManager.getInstance().getFCMMessageHandler().handleFCMMessage((Map<String,String>)command.getData());
                }
            });
            cmd.execute();
        }
    }
}
