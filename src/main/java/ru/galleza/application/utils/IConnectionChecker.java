/*
 * Callback that receives a connectivity result as one boolean flag.
 */
package ru.galleza.application.utils;

public interface IConnectionChecker {
    void isConnected(boolean isConnect);
}
