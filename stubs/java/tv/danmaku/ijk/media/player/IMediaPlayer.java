// Stand-in for ijkplayer's IMediaPlayer (library not served): the player interface and the two listener types
// the app uses.
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {
    interface OnPreparedListener { void onPrepared(IMediaPlayer mp); }

    interface OnInfoListener { boolean onInfo(IMediaPlayer mp, int what, int extra); }
}
