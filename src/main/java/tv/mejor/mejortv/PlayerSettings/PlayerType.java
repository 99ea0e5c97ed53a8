/*
 * Which engine plays a channel: ExoPlayer streams or a WebView page.
 */
package tv.mejor.mejortv.PlayerSettings;

public enum PlayerType {
    ExoPlayer, WebView
}
