#!/usr/bin/env python3
"""Test-media generator for the Xtream, LandaVo, SeldaVel, VelreRo and WelvaZa stand-ins (no ffmpeg
needed): writes, for every local "file"/"archive_file" that DATA.json names (of "live", "vod",
"series", "channels", "recorded", "recordings") and that does not exist yet, a WAV stream (16-bit mono
PCM, 8 kHz, a 440 Hz tone) of SECONDS seconds, whatever the file's extension. The player finds
the format from the bytes, so a "news1.ts" holding WAV data plays as an audio-only channel.
The HTSP stand-in's data file works too: its channels' "stream" and recordings' "file".

Usage: python3 stubs/xtream/media.py DATA.json [SECONDS]      (600 seconds by default)
"""
import json
import math
import os
import struct
import sys


def wav(seconds, rate=8000):
    samples = b''.join(struct.pack('<h', int(8000 * math.sin(2 * math.pi * 440 * i / rate)))
                       for i in range(rate))
    data = samples * seconds
    header = b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt ' + struct.pack(
        '<IHHIIHH', 16, 1, 1, rate, rate * 2, 2, 16) + b'data' + struct.pack('<I', len(data))
    return header + data


def files(data):
    for key in ('live', 'vod', 'channels', 'recorded', 'recordings'):
        for item in data.get(key, []):
            yield item.get('file')
            yield item.get('archive_file')
    for show in data.get('series', []):
        for season in show.get('seasons', []):
            for episode in season.get('episodes', []):
                yield episode.get('file')
    for item in data.get('channels', []) + data.get('dvr', []):  # the HTSP stand-in's data
        yield item.get('stream') or item.get('file')


def main():
    path = sys.argv[1]
    seconds = int(sys.argv[2]) if len(sys.argv) > 2 else 600
    with open(path, encoding='utf-8') as f:
        data = json.load(f)
    base = os.path.dirname(os.path.abspath(path))
    for name in files(data):
        if not name or name.startswith(('http://', 'https://')):
            continue
        target = os.path.join(base, name)
        if os.path.exists(target):
            continue
        os.makedirs(os.path.dirname(target), exist_ok=True)
        with open(target, 'wb') as f:
            f.write(wav(seconds))
        print('wrote', target)


if __name__ == '__main__':
    main()
