// Stand-in for Navigator's SupportedMods: which map a layer is drawn on (NONE while only the minimap shows).
package com.gtnewhorizons.navigator.api.model;

public enum SupportedMods {
    JourneyMap,
    NONE
}
