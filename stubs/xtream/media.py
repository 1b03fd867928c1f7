#!/usr/bin/env python3
"""Test-media generator for the Xtream, LandaVo, SeldaVel, VelreRo and WelvaZa stand-ins (no ffmpeg
needed): writes, for every local "file"/"archive_file" that DATA.json names (of "live", "vod",
"series", "channels", "recorded", "recordings") and that does not exist yet, a WAV stream (16-bit mono
PCM, 8 kHz, a 440 Hz tone) of SECONDS seconds, whatever the file's extension. The player finds
the format from the bytes, so a "news1.ts" holding WAV data plays as an audio-only channel.
The HTSP stand-in's data file works too: its channels' "stream" and recordings' "file". For the Plex
stand-in's data it writes its top-level "stream" as MPEG-TS (silent MP3 audio of "stream_seconds"), the
segment of its live HLS playlist: an HLS segment must be MPEG-TS (or another container), not WAV.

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


def crc32(data):  # CRC-32/MPEG-2, as PSI sections carry it
    crc = 0xFFFFFFFF
    for byte in data:
        crc ^= byte << 24
        for _ in range(8):
            crc = ((crc << 1) ^ 0x04C11DB7) if crc & 0x80000000 else crc << 1
            crc &= 0xFFFFFFFF
    return crc


def ts(seconds):
    """MPEG-TS of one MPEG-1 Layer III audio stream (PID 0x100, PMT 0x1000) of silent frames (44.1 kHz, 128
    kbit/s mono, 1152 samples each; zero side info decodes to silence), up to ten frames a PES with its PTS and PCR."""
    frame = bytes([0xFF, 0xFB, 0x90, 0xC0]) + bytes(413)
    counters, out = {}, bytearray()

    def packets(pid, payload, pcr=None):
        first = True
        while payload or first:
            adaptation = b''
            if pcr is not None and first:
                adaptation = bytes([0x10]) + struct.pack(">IH", pcr >> 1, ((pcr & 1) << 15) | 0x7E00)
            room = 184 - (len(adaptation) + 1 if adaptation or len(payload) < 184 else 0)
            chunk, payload = payload[:room], payload[room:]
            if adaptation or len(chunk) < 184:
                fill = 184 - len(chunk) - 1
                adaptation = (adaptation or (b'\x00' if fill > 0 else b''))
                adaptation = bytes([fill]) + adaptation + b'\xff' * (fill - len(adaptation))
            counters[pid] = (counters.get(pid, -1) + 1) & 15
            flags = 0x30 if adaptation else 0x10
            out.extend(struct.pack('>BHB', 0x47, (0x4000 if first else 0) | pid, flags | counters[pid]) + adaptation + chunk)
            first = False

    def section(table_id, ext, body):
        head = bytes([table_id]) + struct.pack('>HHBBB', 0xB000 | (len(body) + 9), ext, 0xC1, 0, 0)
        return b'\x00' + head + body + struct.pack('>I', crc32(head + body))

    packets(0, section(0x00, 1, struct.pack('>HH', 1, 0xE000 | 0x1000)))
    packets(0x1000, section(0x02, 1, struct.pack('>HHBHH', 0xE100, 0xF000, 0x03, 0xE100, 0xF000)))
    frames = int(seconds * 44100 / 1152)
    for n in range(0, frames, 10):
        pts = 90000 + n * 1152 * 90000 // 44100
        stamp = bytes([0x21 | ((pts >> 29) & 0x0E)]) + struct.pack('>HH', ((pts >> 14) & 0xFFFE) | 1, ((pts << 1) & 0xFFFE) | 1)
        data = frame * min(10, frames - n)
        packets(0x100, b'\x00\x00\x01\xC0' + struct.pack('>H', len(data) + 8) + b'\x80\x80\x05' + stamp + data, pts - 9000)
    return bytes(out)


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
    stream = data.get('stream')  # the Plex stand-in's live stream, its HLS segment: MPEG-TS
    if isinstance(stream, str) and not os.path.exists(os.path.join(base, stream)):
        with open(os.path.join(base, stream), 'wb') as f:
            f.write(ts(int(data.get('stream_seconds', 10))))
        print('wrote', os.path.join(base, stream))


if __name__ == '__main__':
    main()
