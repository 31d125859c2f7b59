package com.facebook;

/** Stand-in for Facebook's ProfileTracker: told of each change of the current profile. */
public abstract class ProfileTracker {
    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        Profile.s_trackers.add(this);
    }

    public void stopTracking() {
        Profile.s_trackers.remove(this);
    }
}
