// Stand-in for the phone's microphone under Robolectric: AudioRecord reads a 1 kHz tone of 16-bit
// PCM at 48 kHz, paced in real time, the same on every channel.
package com.gardebex.phonecam.stubs;

import org.robolectric.shadows.ShadowAudioRecord;

final class StubMicrophone implements ShadowAudioRecord.AudioRecordSource {
    private long sample;

    @Override
    public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        int frames = size / 4;
        for (int i = 0; i < frames * 4; i += 4) {
            short value = (short) (8000 * Math.sin(2 * Math.PI * 1000 * sample++ / 48_000.0));
            for (int c = 0; c < 4; c += 2) {
                data[offset + i + c] = (byte) value;
                data[offset + i + c + 1] = (byte) (value >> 8);
            }
        }
        try {
            Thread.sleep(Math.max(1, frames * 1000L / 48_000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return frames * 4;
    }
}
