// Stand-in for the Facebook SDK's Request: Facebook's Graph service can't be reached here, so the
// me request answers at once from the session, which knows its user's id.
package com.facebook;

import com.facebook.model.GraphUser;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public void executeAsync() {
        if (session != null && session.isOpened()) {
            callback.onCompleted(new GraphUser(session.userId), new Response(null));
        } else {
            callback.onCompleted(null, new Response(new FacebookRequestError(FacebookRequestError.Category.CLIENT,
                    "Session is not open", false)));
        }
    }
}
