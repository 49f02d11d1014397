// Stand-in for an internal of the LorveRia SDK that the first commit lacks: the configuration
// of a place callback (home, work or a custom place; entering or leaving).
package com.lorveria.geodata.places;

public class SPTPlaceCallbackConfig {
    public enum PlaceType { HOME, WORK, CUSTOM }

    public enum PlaceTransition { ENTER, EXIT }

    private int id;
    private PlaceType type = PlaceType.CUSTOM;
    private PlaceTransition transition = PlaceTransition.ENTER;

    public static SPTPlaceCallbackConfig getDefaultConfig() {
        return new SPTPlaceCallbackConfig();
    }

    public int getId() {
        return id;
    }

    public PlaceTransition getTransition() {
        return transition;
    }

    public void setTransition(PlaceTransition transition) {
        this.transition = transition;
    }

    public void setType(PlaceType type) {
        this.type = type;
    }
}
