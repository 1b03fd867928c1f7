#!/usr/bin/env python3
"""Writes the XMLTV file a data file of stubs/xtream/xtream.py names ("xmltv"), with programmes
around now, so that a guide has something to show: for each live channel with an epg_channel_id,
programmes of MINUTES length from HOURS_BEFORE hours before now to HOURS_AFTER hours after it,
titled "<channel name> <start time>".

Usage: python3 stubs/xtream/make_guide.py DATA.json [MINUTES=30] [HOURS_BEFORE=2] [HOURS_AFTER=6]
"""
import datetime
import json
import os
import sys
from xml.sax.saxutils import escape, quoteattr

path = sys.argv[1]
minutes, before, after = [int(a) for a in (sys.argv[2:] + ['30', '2', '6'][len(sys.argv[2:]):])]
with open(path, encoding='utf-8') as f:
    data = json.load(f)
now = datetime.datetime.now(datetime.timezone.utc).replace(second=0, microsecond=0)
first = now - datetime.timedelta(hours=before, minutes=now.minute % minutes)
lines = ['<?xml version="1.0" encoding="UTF-8"?>', '<tv>']
channels = [c for c in data.get('live', []) if c.get('epg_channel_id')]
for c in channels:
    lines.append('  <channel id=%s><display-name>%s</display-name></channel>'
                 % (quoteattr(c['epg_channel_id']), escape(c['name'])))
for c in channels:
    start = first
    while start < now + datetime.timedelta(hours=after):
        stop = start + datetime.timedelta(minutes=minutes)
        lines.append('  <programme start="%s" stop="%s" channel=%s><title>%s</title><desc>%s</desc></programme>'
                     % (start.strftime('%Y%m%d%H%M%S +0000'), stop.strftime('%Y%m%d%H%M%S +0000'),
                        quoteattr(c['epg_channel_id']), escape('%s %s' % (c['name'], start.strftime('%H:%M'))),
                        escape('On %s from %s UTC.' % (c['name'], start.strftime('%H:%M')))))
        start = stop
lines.append('</tv>')
out = os.path.join(os.path.dirname(os.path.abspath(path)), data['xmltv'])
with open(out, 'w', encoding='utf-8') as f:
    f.write('\n'.join(lines) + '\n')
print('wrote %s: %d channels, %s to %s' % (out, len(channels), first.isoformat(), (now + datetime.timedelta(hours=after)).isoformat()))
