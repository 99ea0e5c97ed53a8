/*
 * Lets a player ask its host to open a channel by list position and id.
 */
package tv.mejor.mejortv.Interfaces;

public interface IChannelOpener {
    void openChannel(int position, String vcid);
}
