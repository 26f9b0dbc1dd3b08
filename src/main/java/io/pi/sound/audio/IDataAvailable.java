/*
 * Callback receiving the running count of histogram values produced so far.
 */
package io.pi.sound.audio;

public interface IDataAvailable {
    void onDataAvailable(int length);
}
