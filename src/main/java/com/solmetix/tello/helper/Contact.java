/*
 * Holds one contact's profile data as plain fields with getters and setters, and keeps that
 * contact's notification ringtone and mute flag in the "contact_rt" shared preferences file, keyed
 * by phone number. getRingtone looks up this contact's number and getCurrentRingtone looks up any
 * number passed in, and both fall back to the default notification sound. setRingtone stores a
 * ringtone and clears the mute flag, and getmute reads the flag stored under the number plus
 * "_Mute". The preference keys come from the number field, so set it before calling these methods.
 */
package com.solmetix.tello.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;

public class Contact {
    int id;
    String name;
    String number;
    String loginStatus;
    String lastSeen;
    String insertionTimestamp;
    String profile_image_uri;
    byte[] thumbnail;
    float previousVersion;
    float versionNo;
    public boolean reg;
    String arn;
    String status;
    /**
     * Cache of the last Uri read or written by the ringtone methods; the value is kept across
     * restarts only in the preferences file, not in this field.
     */
    public Uri ringtone;

    public float getPreviousVersion() {
        return previousVersion;
    }

    public Uri getRingtone(Context context){
        SharedPreferences pref = context.getSharedPreferences("contact_rt", Context.MODE_PRIVATE);
         // On API levels above 9 the same file is opened again with MODE_MULTI_PROCESS, so reads
         // can see writes made by other processes of the app; on lower levels the private handle
         // from the line above is used.
         if (android.os.Build.VERSION.SDK_INT > 9) {
            pref = context.getSharedPreferences(
                    "contact_rt", Context.MODE_MULTI_PROCESS);
        }

        // A number with no saved entry gets the default notification sound's Uri string, so a
        // contact with no setting still gets a usable ringtone.
        ringtone = Uri.parse(pref.getString(number, RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_NOTIFICATION).toString()));
        return ringtone;
    }
    /**
     * Does the same lookup as getRingtone, but for the number passed in rather than this
     * contact's; it still overwrites this object's cached ringtone field.
     */
    public Uri getCurrentRingtone(String number,Context context){
        SharedPreferences pref = context.getSharedPreferences("contact_rt", Context.MODE_PRIVATE);
        if (android.os.Build.VERSION.SDK_INT > 9) {
            pref = context.getSharedPreferences(
                    "contact_rt", Context.MODE_MULTI_PROCESS);
        }
        ringtone = Uri.parse(pref.getString(number,RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_NOTIFICATION).toString()));
        return ringtone;
    }

    public void setRingtone(Uri ringtone, Context context) {
        SharedPreferences pref = context.getSharedPreferences("contact_rt", Context.MODE_PRIVATE);
        if (android.os.Build.VERSION.SDK_INT > 9) {
            pref = context.getSharedPreferences(
                    "contact_rt", Context.MODE_MULTI_PROCESS);
        } 
        SharedPreferences.Editor editor=pref.edit();
        // A null ringtone writes nothing and leaves any stored mute flag unchanged, yet the cached
        // field below is still set to null.
        if (ringtone != null) {
            editor.putString(number, ringtone.toString());
            editor.putBoolean(number+"_Mute",false);
        }
        // commit writes synchronously, so a ringtone or mute read made right after this call sees
        // the new values.
        editor.commit();

        this.ringtone = ringtone;
    }
    public boolean getmute( Context ctx){

        SharedPreferences pref = ctx.getSharedPreferences("contact_rt", Context.MODE_PRIVATE);
        if (android.os.Build.VERSION.SDK_INT > 9) {
            pref = ctx.getSharedPreferences(
                    "contact_rt", Context.MODE_MULTI_PROCESS);
        }
        // Returns false when no flag is stored for this number; of the methods here, only
        // setRingtone writes the flag, and it only ever writes false.
        return pref.getBoolean(number+"_Mute",false);
    }

    public void setPreviousVersion(float previousVersion) {
        this.previousVersion = previousVersion;
    }

    public float getVersionNo() {
        return versionNo;
    }

    public void setVersionNo(float versionNo) {
        this.versionNo = versionNo;
    }

    public String getArn() {
        return arn;
    }

    public void setArn(String arn) {
        this.arn = arn;
    }


    public String getStatus() {
        return status;
    }
    public void setStatus(String status) {
        this.status = status;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public byte[] getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getProfileImage() {
        return profile_image_uri;
    }

    public void setProfileImage(String profile_image_uri) {
        this.profile_image_uri = profile_image_uri;
    }

    public String getName() {
        return name;
    }

    public void setName(String Name) {
        this.name = Name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String Number) {
        this.number = Number;
    }

    public String getLoginStatus() {
        return loginStatus;
    }

    public void setLoginStatus(String loginStatus) {
        this.loginStatus = loginStatus;
    }

    public String getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(String lastSeen) {
        this.lastSeen = lastSeen;
    }

    public String getInsertionTimestamp() {
        return insertionTimestamp;
    }

    public void setInsertionTimestamp(String insertionTimestamp) {
        this.insertionTimestamp = insertionTimestamp;
    }
}
