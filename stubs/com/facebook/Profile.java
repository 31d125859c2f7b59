package com.facebook;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Facebook's Profile: the current user's profile, told to each ProfileTracker. */
public final class Profile {
    private static Profile s_current;
    static final List<ProfileTracker> s_trackers = new ArrayList<>();

    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public static Profile getCurrentProfile() {
        return s_current;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old = s_current;
        s_current = profile;
        // Trackers are called directly, on every set, even to the same profile; Facebook's SDK
        // sends its local broadcast only when the profile changes.
        for (ProfileTracker tracker : new ArrayList<>(s_trackers))
            tracker.onCurrentProfileChanged(old, profile);
    }

    /** Asks the Graph for the current user's id and name, and makes that the current profile. */
    public static void fetchProfileForCurrentAccessToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null)
            return;
        Bundle params = new Bundle();
        params.putString("fields", "id,name");
        new GraphRequest(token, "me", params, HttpMethod.GET, response -> {
            if (response.getError() == null)
                setCurrentProfile(new Profile(response.getJSONObject().optString("id"), response.getJSONObject().optString("name")));
        }).executeAsync();
    }
}
