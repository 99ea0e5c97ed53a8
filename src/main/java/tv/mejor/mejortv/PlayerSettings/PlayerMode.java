/*
 * Playback modes: the live stream (Online) or a recording (Archive).
 */
package tv.mejor.mejortv.PlayerSettings;

public enum PlayerMode {
    Online, Archive
}
