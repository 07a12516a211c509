/*
 * Selects which web player variant the dialog and view build.
 */
package webplayer;

public enum WebPlayerType {
    EXTERNAL_LINK,
    ONLINE_GAME,
    WEB_BROWSER,
    HTML_PLAYBACK,
    ROVIO
}
