/*
 * Declares two callbacks: one taking a date string, one taking an Android Intent.
 */
package com.solmetix.tello.interfaces;

import android.content.Intent;

public interface VideoMessage
{
    public void sendFunnyVideo(String date);
    public void sendVideo(Intent data);
}
