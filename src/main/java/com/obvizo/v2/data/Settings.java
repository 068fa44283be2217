/*
 * Reads settings.json on first use, keeps its sections object and answers per-section lookups from
 * it. GBApplication.onCreate must have run first, since the resource is opened through the static
 * application context.
 */
package com.obvizo.v2.data;

import com.obvizo.radiomvv.R;
import com.obvizo.v2.GBApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The sections of the app's settings, read once from res/raw/settings.json.
 */
public class Settings {

    private static JSONObject sSections;

    /**
     * synchronized, so concurrent first calls parse the file only once.
     */
    private static synchronized JSONObject section(String sectionId) {
        if (sSections == null) {
            // The \A delimiter makes next return the whole stream; an empty file makes next throw
            // NoSuchElementException, which this catch does not handle.
            try (InputStream in = GBApplication.getAppContext().getResources().openRawResource(R.raw.settings)) {
                // Scanner rather than readAllBytes, which phones below API 33 lack.
                sSections = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
                        .getJSONObject("sections");
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("The app's settings can't be read", e);
            }
        }
        // A section the settings lack has no type and neither flag.
        JSONObject section = sSections.optJSONObject(sectionId);
        return section != null ? section : new JSONObject();
    }

    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        // A missing type gives null; a type naming no ModuleType constant, such as "RADIO", makes
        // valueOf throw IllegalArgumentException.
        String type = section(sectionId).optString("type", null);
        return type != null ? SettingsConstants.ModuleType.valueOf(type) : null;
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        return section(sectionId).optBoolean("disableNotificationPlayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        return section(sectionId).optBoolean("liveNoBufferWhenStopped");
    }
}
