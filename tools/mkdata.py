#!/usr/bin/env python3
"""Writes the placeholder data files and blank images under src/main/resources from the tables below.
Layouts are documented at the loaders: GameData.loadData/loadMap/loadActors (/d/t.hy, /d/m<n>.hy,
/d/a<n>.hy), BattleData.loadInitData (/d/init.hy), ScriptRunner (/s/n.hy, /s/d<n>.hy, /s/e<n>.hy),
TileMapFile.load (sprite .hy)."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

def s8(v): return struct.pack('>b', v)
def u8(v): return struct.pack('>B', v)
def s16(v): return struct.pack('>h', v)
def s32(v): return struct.pack('>i', v)
def utf(s): b = s.encode('utf-8'); return struct.pack('>H', len(b)) + b

def table(rows): return u8(len(rows)) + u8(len(rows[0])) + b''.join(s16(v) for r in rows for v in r)
def blist(l): return u8(len(l)) + b''.join(s8(v) for v in l)
def lists(ls): return u8(len(ls)) + b''.join(blist(l) for l in ls)
def strings(ss): return u8(len(ss)) + b''.join(utf(s) for s in ss)

def write(path, data):
    path = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)

def png(path, w, h, rgb):
    """One-colour RGB PNG; rgb may also be a list of (width, colour) bands side by side."""
    bands = rgb if isinstance(rgb, list) else [(w, rgb)]
    row = b'\0' + b''.join(bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255)) * bw for bw, c in bands)
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    write(path + '.png', b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))

def sprite(path, w, h, seqs, frames, colour):
    """One rect (w x h) drawn with its foot at the origin, seqs sequences of `frames` frames of it."""
    write(path + '.hy', u8(1) + bytes([h, w, 0, 0]) + u8(1) + u8(1) + bytes([0, 0]) + s8(-(w // 2)) + s8(-h)
          + u8(seqs) + (u8(2) + u8(frames) + u8(0)) * seqs)
    png(path, w, h, colour)

# Definition tables (/d/t.hy), columns as the GameData field comments give them.
ITEMS = [  # name, description, [id, effect, amount, menu use, target, story, buy, sell]
    ('Herb', 'Restores 100 HP.', [0, 1, 100, 0, 0, 0, 50, 25]),
    ('Tonic', 'Restores 50 MP.', [1, 2, 50, 0, 0, 0, 80, 40]),
    ('Elixir', 'Restores 100 HP to the party.', [2, 3, 100, 0, 1, 0, 300, 150]),
    ('Phoenix', 'Revives a fallen member.', [3, 5, 50, 0, 0, 0, 200, 100]),
    ('Token', 'A keepsake.', [4, 0, 0, 1, 0, -1, 0, 0]),
]
EQUIP = [  # name, [id, kind, owner, level, atk, atk, def, def, c8, c9, buy, sell]
    ('Sword', [0, 1, 0, 1, 10, 10, 0, 0, 0, 0, 200, 100]),
    ('Robe', [1, 2, 0, 1, 0, 0, 8, 8, 0, 0, 150, 75]),
    ('Ring', [2, 3, 0, 1, 0, 0, 3, 3, 2, 2, 300, 150]),
]
SHOP_SKILLS = [17, 18, 19, 20, 24]  # GameMenuScreen.upgradeCostTable
# [id, type, c2, learn level, target, c5, base, step, MP, MP step, dmg step, extra step, dmg %, dmg % 2]
SKILLS = [[i, 1, 0, 99 if i in SHOP_SKILLS else 1 + 3 * (i % 5), i % 2, 0, 10 + i, 2, 5 + i, 1, 5, 5,
           100 + 10 * i, 100 + 10 * i] for i in range(25)]
SKILL_LISTS = [[c * 5 + k for k in range(5)] + SHOP_SKILLS for c in range(3)]
HEROES = ['Hero1', 'Hero2', 'Hero3']
UNIT_STATS = [[c, 10, 10, 50, 5, 200, 20, 20, 20, 15, 15] for c in range(3)]
ENEMIES = [  # name, [id, atk, exp, gold, HP, c5, atk/def x4, (skill, threshold) x3, sprite /u/npc<n>]
    ('Wolf', [0, 10, 10, 20, 80, 0, 12, 12, 6, 6, 0, 0, 0, 0, 0, 0, 0]),
    ('Bandit', [1, 12, 15, 30, 120, 0, 15, 15, 8, 8, 0, 0, 0, 0, 0, 0, 0]),
    ('Boar', [2, 14, 20, 40, 150, 0, 18, 18, 10, 10, 0, 0, 0, 0, 0, 0, 0]),
]
REWARD_TABLE = [[i, 0, 10 + 5 * i, 20 + 10 * i] for i in range(96)]
CHESTS = [[0, 0, 1], [1, 0, 2], [2, 0, 100]]  # type, id, count or gold
ENEMY_GROUPS = [([0], [0, 1, 2])]  # area kinds, enemy ids

write('/d/t.hy', table([r for _, _, r in ITEMS]) + table([r for _, r in EQUIP]) + table(SKILLS)
      + table(UNIT_STATS) + table([r for _, r in ENEMIES]) + table(REWARD_TABLE) + table(CHESTS)
      + lists(SKILL_LISTS) + lists([[0, 1, 2, 3]]) + lists([[0, 1, 2]])
      + u8(len(ENEMY_GROUPS)) + b''.join(blist(a) + blist(b) for a, b in ENEMY_GROUPS)
      + strings([n for n, _, _ in ITEMS]) + strings([n for n, _ in EQUIP])
      + strings(['Skill%d' % i for i in range(25)]) + strings([d for _, d, _ in ITEMS])
      + strings(HEROES) + strings([n for n, _ in ENEMIES]))

# Starting party and inventory (/d/init.hy): levels, maxHp, maxMp, equipped groups, consumables, gold.
write('/d/init.hy', u8(3) + s16(1) * 3 + u8(3) + s16(200) * 3 + u8(3) + s16(50) * 3
      + u8(3) + u8(0) * 3 + s16(1) + s16(0) + s16(3) + s32(500))

# Map 0: 20 x 24 cells, wall border (tile 1, code 0), floor inside (tile 0, code -1); title 0, shop 0.
W, H = 20, 24
edge = [x in (0, W - 1) or y in (0, H - 1) for y in range(H) for x in range(W)]
write('/d/m0.hy', s8(0) + s8(0) + s16(W) + s16(H) + b''.join(s8(1 if e else 0) for e in edge)
      + b''.join(s8(0 if e else -1) for e in edge))
# Actors of map 0: the three party Movers (kind 16, option [2] = -(slot + 1)); slots 1 and 2 hidden.
ACTORS = [(0, 16, 160, 192, [1, 0, -1]), (0, 16, 160, 192, [1, 1, -2]), (0, 16, 160, 192, [1, 1, -3])]
write('/d/a0.hy', u8(len(ACTORS)) + b''.join(u8(sp) + s8(k) + s16(x) + s16(y) + blist(o) for sp, k, x, y, o in ACTORS))

# Strings and the script of scene 0: entry line [34, 0], then [4] (walk).
write('/s/n.hy', strings(['Villager']) + u8(1) + strings(['Journey', 'Look around.']) + strings(['Village']))
write('/s/d0.hy', s32(0))
SCRIPT = [[34, 0], [4]]
write('/s/e0.hy', s32(len(SCRIPT)) + b''.join(blist(l) for l in SCRIPT))

# Images and sprites: tile sheet (floor, wall), digit strips, walker, flying sprite, emote overlay.
png('/u/tile', 32, 16, [(16, 0x5a8a4a), (16, 0x6a5a4a)])
for i, (w, h) in enumerate([(184, 14), (80, 8), (66, 7), (132, 16)]):
    png('/u/sz%d' % i, w, h, 0xffffff)
sprite('/u/r0', 16, 24, 16, 1, 0x3050c0)
sprite('/u/fei', 24, 24, 16, 1, 0xe0e0ff)
sprite('/u/bq', 16, 16, 8, 20, 0xffff60)
