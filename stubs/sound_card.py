# Stand-in for a sound card's playback, started by stubs/asound.conf for each line that plays:
# takes the raw samples from stdin no faster than the real rate, as a card does, and records them
# to the WAV file named by the last argument. Arguments: rate, channels, bits, file.
import sys
import time
import wave

rate, channels, bits = int(sys.argv[1]), int(sys.argv[2]), int(sys.argv[3])
bytes_per_second = rate * channels * bits // 8

out = wave.open(sys.argv[4], "wb")
out.setnchannels(channels)
out.setsampwidth(bits // 8)
out.setframerate(rate)
due = time.monotonic()
while True:
    data = sys.stdin.buffer.read1(4096)
    if not data:
        break
    out.writeframes(data)
    # After a pause in the data, the clock starts again from now, as a card plays on after silence
    due = max(due, time.monotonic()) + len(data) / bytes_per_second
    time.sleep(max(0.0, due - time.monotonic()))
out.close()
