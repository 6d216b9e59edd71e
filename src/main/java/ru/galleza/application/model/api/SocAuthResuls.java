/*
 * Either field may be null. A non-null emailToCheck is what makes Authorization open the e-mail
 * screen instead of finishing the login.
 */
package ru.galleza.application.model.api;

/**
 * A social login reply: the token, or the e-mail the user still has to confirm.
 */
public class SocAuthResuls {

    private String token;
    private String emailToCheck;

    public String getToken() {
        return token;
    }

    public String getEmailToCheck() {
        return emailToCheck;
    }
}
