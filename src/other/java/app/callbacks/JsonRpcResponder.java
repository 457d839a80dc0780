/*
 * Runs one request through OperationRunner and sends a JSON reply tagged with the request id back
 * through a MainActivityCallbacks. A normal outcome goes out as {"id", "result"}. An error found
 * by l0.c_2.a goes out as {"id", "error"}.
 */
package app.callbacks;

import android.app.Activity;

import org.json.JSONObject;

public final class JsonRpcResponder implements u0.a_2 {
    public final Activity activity;
    public final JSONObject request;
    public final MainActivityCallbacks responder;
    public final int requestId;

    /**
     * responder must be of kind 4 or 5, because its c casts the argument to JSONObject only for
     * those kinds and to String for every other kind.
     */
    public JsonRpcResponder(Activity activity, JSONObject request, MainActivityCallbacks responder, int requestId) {
        this.activity = activity;
        this.request = request;
        this.responder = responder;
        this.requestId = requestId;
    }

    @Override
    public final Object a() {
        try {
            // Runs the operation and replies with its result or error under the request id.
            Object outcome;
            try {
                // Catching Throwable turns any failure of the operation into an l0.b_2 value, so
                // it is answered as an error reply instead of escaping a().
                outcome = OperationRunner.runOperation(this.activity, this.request);
            } catch (Throwable failure) {
                outcome = new l0.b_2(failure);
            }
            MainActivityCallbacks mainActivityCallbacks = this.responder;
            int i5 = this.requestId;
            if (!(outcome instanceof l0.b_2)) {
                JSONObject put = new JSONObject().put("id", i5);
                // A null result is sent as JSONObject.NULL so the "result" key is still present,
                // since JSONObject.put with a null value removes the key instead.
                JSONObject result = put.put("result", outcome == null ? JSONObject.NULL : outcome);
                v0.c_2.d("put(...)", result);
                mainActivityCallbacks.c(result);
            }
            Throwable error = l0.c_2.a(outcome);
            if (error != null) {
                JSONObject put2 = new JSONObject().put("id", i5);
                String message = error.getMessage();
                // An error with no message falls back to a fixed text, so the reply always has a
                // string under "error".
                if (message == null) {
                    message = "It failed";
                }
                JSONObject errorReply = put2.put("error", message);
                v0.c_2.d("put(...)", errorReply);
                mainActivityCallbacks.c(errorReply);
            }
            return l0.f_2.a;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged from a method that can't declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
