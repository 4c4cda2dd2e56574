// Stand-in for the Facebook SDK's FacebookRequestError: the stand-in's Graph requests never fail, so none is made.
package com.facebook;

public final class FacebookRequestError {

    public FacebookException getException() {
        return null;
    }
}
