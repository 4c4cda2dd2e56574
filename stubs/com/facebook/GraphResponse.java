// Stand-in for the Facebook SDK's GraphResponse: always a successful answer.
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }

    public FacebookRequestError getError() {
        return null;
    }
}
