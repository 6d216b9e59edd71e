/*
 * Reads display metrics from the application context to convert dp to pixels, rounding by adding
 * 0.5 before truncation, and to report the screen width in pixels.
 */
package ru.galleza.application.utils;

import ru.galleza.application.GallezaApp;

public class ScreenDimensionUtils{

    public static int convertDipToPixels(float dp) {
        return (int) (dp * GallezaApp.getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
    
    public static int getScreenWidth() {
    	return GallezaApp.getContext().getResources().getDisplayMetrics().widthPixels;
    }
}
