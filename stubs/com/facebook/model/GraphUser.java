// Stand-in for the Facebook SDK's GraphUser: the user that a me request returns.
package com.facebook.model;

public class GraphUser {

    private final String id;

    public GraphUser(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
