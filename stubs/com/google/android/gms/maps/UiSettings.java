// Stand-in for Google Maps' UiSettings: the two map controls the app turns off; nothing draws them.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    /**
     * Both setters in this stub ignore their argument, while Google Maps shows or hides the
     * control.
     */
    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
