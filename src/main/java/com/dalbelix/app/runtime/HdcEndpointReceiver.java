/*
 * Answers an ordered broadcast whose action is built from the app's package name and replies
 * through the broadcast result. On the normal path it returns code 0 with a status string from
 * EndpointResolver. If that step throws, it logs the error and looks up a running port for the
 * requested runtime name, or for the active runtime when no name is given. It then replies with
 * RESULT_FIRST_USER and a port-based or fixed payload.
 */
package com.dalbelix.app.runtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import unnamed.EndpointResolver;
import unnamed.ParsedEntry;
import unnamed.RuntimeManager;
import unnamed.StringDecoder;

public final class HdcEndpointReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Only ordered broadcasts can carry a result back to the sender, so any other delivery is
        // ignored.
        if (!isOrderedBroadcast() || intent == null) {
            return;
        }
        if (!StringDecoder.decode(new byte[]{}, "", new StringBuilder().append(context.getPackageName())).equals(intent.getAction())) {
            return;
        }
        try {
            setResult(0, EndpointResolver.buildStatusString(context, intent.getStringExtra(StringDecoder.decode(new byte[]{}, ""))), null);
        } catch (Exception e) {
            Log.i(StringDecoder.decode(new byte[]{}, ""), new StringBuilder(StringDecoder.decode(new byte[]{}, "")).append(e).toString());
            String requestedName = intent.getStringExtra(StringDecoder.decode(new byte[]{}, ""));
            // fall back to the active runtime when no name was requested
            ParsedEntry parsed = EndpointResolver.findRunningPort(context, requestedName == null ? RuntimeManager.getInstance(context).getActiveName() : requestedName);
            // The port is included only when an entry was found and it reports its port in use;
            // otherwise a fixed string is sent.
            String payload = parsed != null && parsed.portInUse ? new StringBuilder(StringDecoder.decode(new byte[]{}, "")).append(parsed.port).toString() : StringDecoder.decode(new byte[]{}, "");
            setResult(android.app.Activity.RESULT_FIRST_USER, payload, null);
        }
    }
}
