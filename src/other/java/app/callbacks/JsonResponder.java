/*
 * Answers one request id on behalf of a MainActivityCallbacks and relays download progress. The
 * handle field is a tag String under the (id, tag) constructor and the callbacks object under the
 * other constructor, and each invoke casts it to the type it needs. The one-argument form sends
 * {"id","result"} for kind 0 and {"id","error"} otherwise through c. The three-argument form looks
 * up DownloadHelper.listener on every call, so progress goes to whichever listener is current.
 */
package app.callbacks;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

public final class JsonResponder implements Function1, Function3 {
   public final int kind;
   public final int id;
   public final Object handle;

   public JsonResponder(int id, String tag) {
      this.kind = 2;
      this.id = id;
      this.handle = tag;
   }

   public JsonResponder(MainActivityCallbacks handle, int id, int kind) {
      this.kind = kind;
      this.handle = handle;
      this.id = id;
   }

   // Forwards download progress to the current listener, if any.
   @Override
   public Object invoke(Object downloadedValue, Object totalValue, Object stateValue) {
      int id = this.id;
      String tag = (String) this.handle;
      long downloaded = (Long) downloadedValue;
      Long total = (Long) totalValue;
      String state = (String) stateValue;
      MainActivityCallbacks listener = DownloadHelper.listener;
      if (listener != null) {
         listener.notifyDownloadState(id, tag, downloaded, total, state);
         return Unit.INSTANCE;
      }
      // With no listener the update is dropped, and null rather than Unit is returned.
      return null;
   }

   // Sends a result (kind 0) or an error message (other kinds) for this request id.
   @Override
   public Object invoke(Object result) {
      try {
         switch (this.kind) {
            case 0: {
               // A null result is stored as JSONObject.NULL because put with a null value removes
               // the key, so "result" is always present.
               JSONObject response = new JSONObject().put("id", this.id).put("result", result == null ? JSONObject.NULL : result);
               ((MainActivityCallbacks) this.handle).c(response);
               return Unit.INSTANCE;
            }
            default: {
               // A null error is removed by put, which leaves a response containing only "id".
               String error = (String) result;
               JSONObject response = new JSONObject().put("id", this.id).put("error", error);
               ((MainActivityCallbacks) this.handle).c(response);
               return Unit.INSTANCE;
            }
         }
      } catch (JSONException e) {
         // JSONException is checked. sneakyThrow rethrows it unchecked so invoke keeps the
         // Function1 signature, and its RuntimeException return type lets the call be written
         // after throw.
         throw sneakyThrow(e);
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
