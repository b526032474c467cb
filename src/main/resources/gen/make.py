"""Regenerates the game's data under src/main/resources: python3 src/main/resources/gen/make.py"""
import os
import sys

sys.dont_write_bytecode = True

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import battle  # noqa: E402
import common  # noqa: E402
import map as maps  # noqa: E402
import menu  # noqa: E402
import start  # noqa: E402

entries = {}
for module in (start, maps, battle, menu):
    for n, payload in module.build().items():
        assert n not in entries, 'entry %d built twice' % n
        entries[n] = payload
assert sorted(entries) == list(range(16)), 'missing 2.dat entries: %s' % sorted(set(range(16)) - set(entries))
common.write('data/2.dat', common.pack([entries[n] for n in range(16)]))
