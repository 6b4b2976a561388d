// Stand-in for ExoPlayer's PlaybackParameters (renamed ja.q1_2): playback speed and pitch.
package ja;

public class q1_2 {
    public final float speed;
    public final float pitch;

    public q1_2(float speed, float pitch) {
        this.speed = speed;
        this.pitch = pitch;
    }
}
