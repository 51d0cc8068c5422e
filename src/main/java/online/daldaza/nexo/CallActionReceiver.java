/*
 * Maps broadcast actions onto the running CallService. "stop" always calls CallService.stop, while
 * "hangup" and "reject" are ignored when no instance exists.
 */
package online.daldaza.nexo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallActionReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        CallService service = CallService.instance; String action=intent.getAction();
        if ("stop".equals(action)) CallService.stop(context,true);
        else if ("hangup".equals(action) && service!=null) service.hangup("Llamada finalizada");
        else if ("reject".equals(action) && service!=null) service.reject(intent.getStringExtra("call"));
    }
}
