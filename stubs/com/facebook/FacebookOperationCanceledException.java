// Stand-in for the Facebook SDK's FacebookOperationCanceledException: the user cancelled a login,
// a permission request or a dialog.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
