/*
 * Builds one buffer of a 7 kHz stereo square wave at 44.1 kHz and streams it through an AudioTrack
 * while the laser flag is on. setLaser(true) runs playWave on a new thread, which creates the
 * track on first use, registers this object for position callbacks and queues the buffer. Each
 * periodic callback queues the buffer again, so the tone keeps going. setLaser(false) releases the
 * track under the same lock, and later callbacks then see a null track and stop refilling.
 */
package chois.xpresenter.main;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

public class ToneGenerator implements AudioTrack.OnPlaybackPositionUpdateListener {

    private AudioTrack audioTrack = null;

    float frequency = 7000.0f;
    float fAmplitude = 0.38f;
    float angle = 0.0f;
    /**
     * Interleaved left/right 16-bit samples: 14336 shorts make 7168 stereo frames, about 0.16 s at
     * 44100 Hz.
     */
    short[] samples = new short[14336];
    boolean laserOn = false;
    /**
     * Phase step per frame: 2π × 7000 / 44100 ≈ 0.997 rad, so one cycle spans about 6.3 frames.
     */
    float increment = (float) (2 * Math.PI) * frequency / 44100.0f;

    public ToneGenerator(AudioManager am) {
        for (int i = 0; i < samples.length/2; i++) {
            double value = Math.sin(angle);

            // Only the first frame, at angle 0, is exactly zero and stays silent.
            if(value == 0) {
                samples[2 * i] = 0;
                samples[2 * i + 1] = 0;
            } else if(Build.MODEL.matches(".*SM-N900.*")) {
                // Lower positive amplitude on this model
                samples[2 * i] = (value > 0) ? (short) (0x3FFF) : (short) (0x8000);
                samples[2 * i + 1] = (value > 0) ? (short) (0x8000) : (short)(0x3FFF);
            } else {
                // The channels are driven in opposite polarity: the short cast of 0x8000 is
                // -32768, so a positive sine gives left +32767 and right -32768, and a negative
                // sine gives the reverse.
                samples[2 * i] = (value > 0) ? (short) (0x7FFF) : (short) (0x8000);
                samples[2 * i + 1] = (value > 0) ? (short) (0x8000) : (short) (0x7FFF);
            }
            angle += increment;
        }
    }

    // Synchronized with turning the laser off, so two quick starts share one track.
    public synchronized void playWave() {
        if(audioTrack == null){
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    44100, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    AudioTrack.getMinBufferSize(44100,AudioFormat.CHANNEL_OUT_STEREO,
                            AudioFormat.ENCODING_PCM_16BIT),
                    AudioTrack.MODE_STREAM);

            audioTrack.setPlaybackHeadPosition(0);
            // One notification per 7168 frames, once per buffer played, which is when
            // onPeriodicNotification queues the next one.
            audioTrack.setPositionNotificationPeriod(samples.length/2);
            audioTrack.setPlaybackPositionUpdateListener(this);
        }

        audioTrack.play();
        audioTrack.write(samples, 0, samples.length);
    }


    public void setLaser(boolean on) {
        laserOn = on;

        if(laserOn){
            new Thread(new Runnable() {
                public void run() {
                    playWave();
                }
            }).start();
        } else {
            Log.w("on", "setLaser false");
            synchronized (this) {
                if (audioTrack != null) {
                    audioTrack.stop();
                    audioTrack.release();
                    audioTrack = null;
                }
            }
        }
    }

    @Override
    public void onMarkerReached(AudioTrack track) {
    }

    @Override
    public synchronized void onPeriodicNotification(AudioTrack track) {

        if(laserOn && audioTrack != null){
            audioTrack.play();
            audioTrack.write(samples, 0, samples.length);
        }
    }
}
