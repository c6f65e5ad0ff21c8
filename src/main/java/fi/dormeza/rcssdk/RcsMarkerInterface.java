package fi.dormeza.rcssdk;

/**
 * Marker interface.
 */
public interface RcsMarkerInterface {
}
