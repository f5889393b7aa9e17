/*
 * Applies one guest control message. It drops messages whose session id is zero or no longer
 * matches GuestControl's current session, then updates GuestControl's shared connected and running
 * flags and parses the payload as UTF-8 JSON. A message of the expected type may update the
 * runtime target and store a reported port for the active VM in shared preferences. Every parsed
 * message then triggers a scheduled runtime update and goes to each registered listener, and parse
 * or listener failures are logged and swallowed.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.dalbelix.app.apps.GuestControl;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

// 处理 GuestControl 收到的一条 JSON 消息；会话号不符时忽略。
public final class GuestMessageHandler implements Runnable {
  public final byte[] payload;
  public final long requestId;
  public final boolean ok;
  public GuestMessageHandler(byte[] payload, boolean ok, long requestId) {
    this.requestId = requestId;
    this.ok = ok;
    this.payload = payload;
  }

  @Override
  public final void run() {
    long currentSession = GuestControl.sessionId;
    long sessionId = this.requestId;
    // A zero id is rejected even when the current session is also zero.
    if (sessionId != currentSession || sessionId == 0) return;

    boolean connected = this.ok;

    byte[] data = this.payload;
    GuestControl.connected = connected;
    // A disconnect clears running before parsing, so it holds even when the payload is not valid
    // JSON.
    if (!connected) {
      GuestControl.running = false;
    }
    try {
      JSONObject msg = new JSONObject(new String(data, StandardCharsets.UTF_8));
      if (msg.optString(StringDecoder.decode(new byte[]{}, "")).equals(StringDecoder.decode(new byte[]{}, ""))) {
        GuestControl.running = msg.optBoolean(StringDecoder.decode(new byte[]{}, ""));
        if (GuestControl.running && GuestControl.appContext != null)
          RuntimeManager.getInstance(GuestControl.appContext).updateTarget(sessionId);
        int androidPort = msg.optInt(StringDecoder.decode(new byte[]{}, ""), -1);
        // Ports outside 100..65535 are ignored, and so is a missing key, which yields -1; for
        // example 99 stores nothing, while 8080 is stored under the active VM's name.
        if (GuestControl.appContext != null && androidPort >= 100 && androidPort <= 65535) {
          String vmName = RuntimeManager.getInstance(GuestControl.appContext).getActiveName();
          if (vmName != null) {
            GuestControl.appContext
                .getSharedPreferences(StringDecoder.decode(new byte[]{}, ""), Context.MODE_PRIVATE)
                .edit().putInt(vmName, androidPort).apply();
          }
        }
      }
      if (GuestControl.appContext != null)
        RuntimeManager.getInstance(GuestControl.appContext).scheduleUpdate();
      // Copy-on-write iteration lets listeners register or unregister during delivery without a
      // ConcurrentModificationException.
      for (MessageListener listener : (CopyOnWriteArrayList<MessageListener>) GuestControl.listeners)
        listener.onMessageReceived(msg);
    } catch (Exception e) {
      Log.e(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e);
    }
  }
}
