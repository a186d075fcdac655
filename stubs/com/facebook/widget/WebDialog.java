// Stand-in for the Facebook SDK's WebDialog: Facebook's web screens can't be reached here, so the
// requests dialog is an AlertDialog showing params' "title" and "message", with "Send" and
// "Cancel". Send completes with a new request id under "request" and the ids of params'
// comma-separated "to" under "to[0]", "to[1]", ...; with no id nothing is sent, so no "request".
// Cancel completes with a FacebookOperationCanceledException.
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends AlertDialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private static long lastRequestId = System.currentTimeMillis();

    WebDialog(Context context, final Bundle params, final OnCompleteListener listener) {
        super(context);
        setTitle(params.getString("title"));
        setMessage(params.getString("message"));
        setButton(BUTTON_POSITIVE, "Send", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Bundle values = new Bundle();
                int count = 0;
                for (String id : params.getString("to", "").split(",")) {
                    if (id.trim().length() > 0) {
                        values.putString("to[" + count++ + "]", id.trim());
                    }
                }
                if (count > 0) {
                    values.putString("request", Long.toString(++lastRequestId));
                }
                listener.onComplete(values, null);
            }
        });
        setButton(BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onComplete(null, new FacebookOperationCanceledException("Request dialog cancelled"));
            }
        });
    }

    public static class RequestsDialogBuilder {
        private final Context context;
        private final Bundle params;
        private OnCompleteListener listener;

        /** The session would send as its user; the stand-in sends nowhere, so it keeps none. */
        public RequestsDialogBuilder(Context context, Session session, Bundle params) {
            this.context = context;
            this.params = params;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, params, listener);
        }
    }
}
