// Stand-in for the Facebook SDK's FacebookRequestError: the error of a request to Facebook's
// service, which can't be reached here. Category keeps the SDK's order, since its ordinal is the
// code that the plug-in stores.
package com.facebook;

public class FacebookRequestError {

    public enum Category {
        AUTHENTICATION_RETRY, AUTHENTICATION_REOPEN_SESSION, PERMISSION, SERVER, THROTTLING, OTHER, BAD_REQUEST, CLIENT
    }

    private final Category category;
    private final String errorMessage;
    private final boolean shouldNotifyUser;

    public FacebookRequestError(Category category, String errorMessage, boolean shouldNotifyUser) {
        this.category = category;
        this.errorMessage = errorMessage;
        this.shouldNotifyUser = shouldNotifyUser;
    }

    public Category getCategory() {
        return category;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean shouldNotifyUser() {
        return shouldNotifyUser;
    }
}
