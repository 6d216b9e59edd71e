// Stand-in for the VK SDK's VKAccessToken (sign-in host service): the token of a login.
package com.vk.sdk;

public class VKAccessToken {
    /**
     * Only two fields; the VK SDK's token also holds secret and email.
     */
    public final String accessToken;
    public final String userId;

    public VKAccessToken(String accessToken, String userId) {
        this.accessToken = accessToken;
        this.userId = userId;
    }
}
