// Stand-in for the VK SDK's VKError (sign-in host service): why a login did not complete.
package com.vk.sdk.api;

public class VKError {
    /**
     * Only errorMessage; the VK SDK's VKError also has errorCode.
     */
    public final String errorMessage;

    public VKError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
