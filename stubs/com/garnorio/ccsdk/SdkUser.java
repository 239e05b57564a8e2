/*
 * Stand-in for the payment and login SDK's account (SdkUser), which no registry serves.
 */
package com.garnorio.ccsdk;

/**
 * Immutable uid, token and user name, all printed by toString.
 */
public class SdkUser {
    private final String uid;
    private final String token;
    private final String userName;

    public SdkUser(String uid, String token, String userName) {
        this.uid = uid;
        this.token = token;
        this.userName = userName;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public String toString() {
        return "SdkUser{uid=" + uid + ", token=" + token + ", userName=" + userName + "}";
    }
}
