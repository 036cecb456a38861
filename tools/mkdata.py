#!/usr/bin/env python3
"""Writes the placeholder data files and blank images under src/main/resources from the tables below.
Layouts are documented at the loaders: GameData.loadData/loadMap/loadActors (/d/t.hy, /d/m<n>.hy,
/d/a<n>.hy), BattleData.loadInitData (/d/init.hy), ScriptRunner (/s/n.hy, /s/d<n>.hy, /s/e<n>.hy),
AnimatedSprite.load (sprite .hy)."""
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
    """One rect (w x h) drawn with its foot at the origin, seqs sequences of `frames` frames of it (or a list of
    the frame count of each sequence)."""
    write(path + '.hy', u8(1) + bytes([h, w, 0, 0]) + u8(1) + u8(1) + bytes([0, 0]) + s8(-(w // 2)) + s8(-h)
          + u8(seqs) + b''.join(u8(2) + u8(f) + u8(0) for f in (frames if isinstance(frames, list) else [frames] * seqs)))
    png(path, w, h, colour)

# ---- Game content: the plainest data that lets every part of the game run. Definition tables (/d/t.hy), columns as the
# GameData field comments give them. Texts are Chinese like the game's own; the comments gloss them in English.
ITEMS = [  # name, description, [id, effect (1 HP, 2 MP, 3 party, 4 level, 5 revive), amount, menu use (0 yes),
    #                                target (0 one, 1 all), story (-1 cannot be sold or used), buy, sell]
    ('金创药', '恢复体力100点', [0, 1, 100, 0, 0, 0, 50, 25]),  # Herb
    ('回气丹', '恢复内力50点', [1, 2, 50, 0, 0, 0, 80, 40]),  # Tonic
    ('九花玉露', '恢复全体体力和内力', [2, 3, 100, 0, 1, 0, 300, 150]),  # Elixir
    ('大还丹', '提升一级', [3, 4, 1, 0, 0, 0, 500, 250]),  # Seed
    ('续命丹', '复活一名同伴', [4, 5, 50, 0, 0, 0, 200, 100]),  # Phoenix
    ('村长信物', '村长所赠的信物', [5, 0, 0, 1, 0, -1, 0, 0]),  # Token, the Elder's keepsake
]
EQUIP = [  # name, [id, kind (1 weapon, 2 armour, 3 charm), owner (actor id), level, atk, atk, def, def, c8, c9, buy, sell]
    ('青锋剑', [0, 1, 0, 1, 10, 10, 0, 0, 0, 0, 200, 100]),  # Sword
    ('柳叶弓', [1, 1, 1, 1, 8, 12, 0, 0, 0, 0, 200, 100]),  # Bow
    ('碧玉杖', [2, 1, 2, 1, 5, 15, 0, 0, 0, 0, 200, 100]),  # Staff
    ('青布衫', [3, 2, 0, 2, 0, 0, 8, 8, 0, 0, 150, 75]),  # Robe
    ('翠玉戒', [4, 3, 1, 3, 0, 0, 3, 3, 2, 2, 300, 150]),  # Ring
]
# Skill ids by the paintState level each one plays (BattleScreen.startTurn: level = skill id): levels 0-4 draw
# effects[] (actor 0's /u/lincong*), 5-8 archers[] (actor 1's /u/shenyue), 9-13 bullets[] (actor 2's /u/xueyao*);
# 17-20 and 24 are GameMenuScreen.upgradeCostTable's shop skills; 14-16 and 21-23 are unused rows.
SHOP_SKILLS = [17, 18, 19, 20, 24]
SKILL_LISTS = [[0, 1, 2, 3, 4] + SHOP_SKILLS, [5, 6, 7, 8] + SHOP_SKILLS, [9, 10, 11, 12, 13] + SHOP_SKILLS]
LEARN = {0: 1, 1: 1, 2: 2, 3: 3, 4: 4, 5: 1, 6: 1, 7: 2, 8: 3, 9: 1, 10: 1, 11: 2, 12: 3, 13: 4}
# Slash, Rain Blade, Wind Cut, Sky Fall, Burst, Arrow, Moon Shot, Volley, Pierce, Frost, Beam, Hail, Swarm, Charge,
# (14-16), Thunder, Flame, Quake, Tide, (21-23), Storm
SKILL_NAMES = ['斩击', '剑雨', '风刃', '天落', '爆裂', '飞箭', '月影箭', '连珠箭', '穿云箭', '寒冰', '光波', '冰雹',
               '万蜂', '冲锋', '技能14', '技能15', '技能16', '雷击', '烈焰', '地裂', '怒涛', '技能21', '技能22', '技能23',
               '风暴']
# [id, attack type (1), c2, learn level (99 = shop only), range (0 one, 1 all), c5, uses to level up, step, MP,
#  MP step, dmg step, dmg step 2, dmg %, dmg % 2]
SKILLS = [[i, 1, 0, LEARN.get(i, 99), i % 2, 0, 3, 2, 5 + i % 5 * 2, 1, 5, 5, 120 + 5 * (i % 5), 120 + 5 * (i % 5)]
          for i in range(25)]
HEROES = ['林聪', '沈月', '雪瑶']  # actor ids 0-2, as BattleScreen.loadSprites names their sprites
UNIT_STATS = [[c, 10, 10, 50, 5, 200, 20, 20, 20, 15, 15] for c in range(3)]
ENEMIES = [  # name (Wolf, Bandit, Chief), [id, evasion, exp, gold, HP, c5, atk/def x4, (skill, threshold) x3 (none), sprite /u/npc<n>]
    ('野狼', [0, 10, 12, 20, 80, 0, 30, 6, 30, 6, 0, 0, 0, 0, 0, 0, 0]),
    ('山贼', [1, 12, 16, 30, 120, 0, 35, 8, 35, 8, 0, 0, 0, 0, 0, 0, 1]),
    ('贼首', [2, 14, 40, 100, 300, 0, 150, 12, 150, 12, 0, 0, 0, 0, 0, 0, 2]),  # Chief: a level-1 party mostly loses
]
REWARD_TABLE = [[i, 0, 10 + 5 * i, 20 + 10 * i] for i in range(96)]  # flight kills: row baseLevel
CHESTS = [[0, 3, 1], [1, 1, 2], [2, 0, 150]]  # by auxByte: type (0 equipment, 1 item, 2 gold), id, count or gold
ENEMY_GROUPS = [([0], [0, 1]), ([1, 2], [2, 4])]  # victory drops: area kinds (enemy ids), item ids
SHOP_ITEMS = [[0, 1, 2, 3, 4]]  # by map shop index; the battle shop sells the last list
SHOP_EQUIP = [[0, 1, 2, 3, 4]]

write('/d/t.hy', table([r for _, _, r in ITEMS]) + table([r for _, r in EQUIP]) + table(SKILLS)
      + table(UNIT_STATS) + table([r for _, r in ENEMIES]) + table(REWARD_TABLE) + table(CHESTS)
      + lists(SKILL_LISTS) + lists(SHOP_ITEMS) + lists(SHOP_EQUIP)
      + u8(len(ENEMY_GROUPS)) + b''.join(blist(a) + blist(b) for a, b in ENEMY_GROUPS)
      + strings([n for n, _, _ in ITEMS]) + strings([n for n, _ in EQUIP])
      + strings(SKILL_NAMES) + strings([d for _, d, _ in ITEMS])
      + strings(HEROES) + strings([n for n, _ in ENEMIES]))

# Starting party and inventory (/d/init.hy): levels, maxHp, maxMp, equipped groups (actor 0 holds the Sword:
# id 0, kind 1), consumables (Herb x3), gold.
write('/d/init.hy', u8(3) + s16(1) * 3 + u8(3) + s16(200) * 3 + u8(3) + s16(50) * 3
      + u8(3) + u8(1) + s16(0) + s16(1) + u8(0) * 2 + s16(1) + s16(0) + s16(3) + s32(500))

def b16(v):
    """A script's two-byte argument as signed (hi, lo) bytes."""
    return [struct.unpack('b', bytes([(v >> 8) & 255]))[0], struct.unpack('b', bytes([v & 255]))[0]]

def mapfile(n, title, shop, w, h, exits, floor={}):
    """/d/m<n>.hy: wall border (tile 1, code 0), floor (tile 0, code -1); exits {(col, row): code 9-17} (tile 2);
    floor cells drawn with another tile {(col, row): tile}."""
    cells, codes = [], []
    for y in range(h):
        for x in range(w):
            e = exits.get((x, y))
            wall = x in (0, w - 1) or y in (0, h - 1)
            cells.append(2 if e else 1 if wall else floor.get((x, y), 0))
            codes.append(e if e else 0 if wall else -1)
    write('/d/m%d.hy' % n, s8(title) + s8(shop) + s16(w) + s16(h) + b''.join(s8(v) for v in cells)
          + b''.join(s8(v) for v in codes))

def actors(n, rows):
    """/d/a<n>.hy: (sprite /u/r<n>, kind, x, y, option bytes of SpriteActor.loadState)."""
    write('/d/a%d.hy' % n, u8(len(rows)) + b''.join(u8(sp) + s8(k) + s16(x) + s16(y) + blist(o) for sp, k, x, y, o in rows))

def scene(n, lines):
    """/s/e<n>.hy and /s/d<n>.hy. A line is a list of bytes; a str in it becomes the next local string index (one
    byte for op 2, two bytes for op 71's texts)."""
    texts, out = [], []
    for line in lines:
        l = []
        for v in line:
            if isinstance(v, str):
                texts.append(v)
                l += b16(len(texts) - 1) if line[0] == 71 else [len(texts) - 1]
            else:
                l.append(v)
        out.append(l)
    write('/s/d%d.hy' % n, s32(len(texts)) + b''.join(utf(t) for t in texts))
    write('/s/e%d.hy' % n, s32(len(out)) + b''.join(blist(l) for l in out))

def say(speaker, text):  # op 2: speaker (k > 0 globalStrings[k - 1], -1..-3 an actor), text, portrait, no emote
    return [2, speaker, text, 0, -1]

PARTY = [(0, 16, 160, 192, [1, 0, -1]), (0, 16, 160, 192, [1, 1, -2]), (0, 16, 160, 192, [1, 1, -3])]  # Movers
# Speakers and NPC titles (label k = auxByte k = globalStrings[k - 1]); quests by story flag id (flags 1-4);
# map names by map title index.
# Speakers Elder, Chief, Merchant; quests Awakening, The Elder, Bandits, The Sign, Victory; maps Village, East Field.
write('/s/n.hy', strings(['村长', '贼首', '商人'])
      + u8(5) + strings(['初醒', '在村中四处看看。']) + strings(['村长', '去和村长谈谈。'])
      + strings(['山贼', '把贼首赶出东郊。']) + strings(['路牌', '往东便是东郊。'])
      + strings(['凯旋', '回去禀报村长。'])
      + strings(['青石村', '东郊']))

# Map 0, Village: 20 x 24 cells; exit east (col 19, rows 10-13, code 9) to map 1.
# An opened chest's sprite is hidden (ActorSprite): the open chest under it is floor tile 3 (row 6, columns 14, 16, 18).
mapfile(0, 0, 0, 20, 24, dict(((19, r), 9) for r in range(10, 14)), dict(((c, 6), 3) for c in (14, 16, 18)))
actors(0, PARTY + [
    (1, 8, 160, 112, [0, 32, 1]),  # Elder: talkable Dart, label 1
    (1, 8, 64, 192, [0, 32, 3]),  # Merchant: talkable Dart, label 3
    (2, 32, 232, 112, [0, 8, 0]), (2, 32, 264, 112, [0, 8, 1]), (2, 32, 296, 112, [0, 8, 2]),  # chests 0-2
    (0, 64, 160, 320, [0, 64] + b16(0) + b16(-24) + b16(24) + b16(-16) + [1]),  # zone, marker 1 (y -16..0, x +-24)
])
scene(0, [
    [34, 1, 1, 0],  # new game (flag 1 = 0): two members join
    say(-1, '人都去哪儿了？得去问问村长。'), [17, 1], [17, 2], say(-2, '我们与你同行。'),
    [36, 1, 1], [4],
    [34, 0], [4],  # any other entry: walk
    [35, 1, 1, 4, 1],  # Elder after the Chief's defeat: the activation gate
    say(1, '贼首已败，村子平安了。'), say(1, '你们的路还长着呢。'),
    [91, 1], say(1, '去吧，少侠们。'), [4],
    [35, 1, 1, 2, 1], say(1, '贼首就在东郊等着。'), [4],  # quest taken (flag 2 = 1)
    [35, 1, 1, 2, 0], say(1, '山贼占了东郊。'),  # first talk: a choice
    [71, 1, 3, 1, '你愿去赶走他们吗？', '愿意', '不了'],
    [72, 1, 1], say(1, '多谢，这些你拿着。'), [5, 0, 5, 1], [46, 1] + b16(100), [36, 2, 1], [4],
    [72, 1, 2], say(1, '准备好了再来。'), [4],
    # Merchant: his line puts his name over his choice (a choice keeps the last name label shown), then three shops
    # (a choice's speaker 2 would show as a hint box, MessageDialog.showChoices)
    [35, 3, 0], say(3, '客官，看看货吧。'), [71, 3, 4, 2, '要买些什么？', '道具', '装备', '技能'],
    [72, 2, 1], [73, 1],
    [72, 2, 2], [73, 2],
    [72, 2, 3], [73, 3],
    [37, 1, 1, 3, 0], say(-1, '路牌：前方东郊，小心山贼。'), [36, 3, 1], [4],  # zone, once
    [30, 9, 1, 0] + b16(40) + b16(192) + [3],  # exit: map 1 at (40, 192) facing right
])

# Map 1, East Field: 16 x 20 cells; exit west (col 0, rows 10-13, code 10) to map 0.
mapfile(1, 1, 0, 16, 20, dict(((0, r), 10) for r in range(10, 14)))
actors(1, PARTY + [
    (1, 8, 200, 96, [0, 32, 2]),  # Chief: talkable Dart, label 2
    (3, 4, 120, 272, [0, 0, 0, 1, 0, 16, 0]),  # roaming Fighter: patrols x 120-136
])
scene(1, [
    [34, 0], [4],
    [35, 2, 1, 4, 1], say(2, '回去告诉村长，我认栽了。'), [4],  # after the story battle
    # Quest taken: story battle against the Chief; won or lost, the script goes on.
    [35, 2, 1, 2, 1], say(2, '原来是村长派来的，看招！'),
    [90, 2], [76, 1, 2, 2, 1], say(2, '好身手，拿着这个快走。'), [36, 4, 1], [5, 1, 4, 1], [4],
    # Before the quest: a plain battle against three Chiefs if the player picks it (lost: the revive offer);
    # it never resumes, so it is last on its path.
    [35, 2, 0], say(2, '什么人？要么走，要么打。'),
    [71, -1, 3, 1, '与贼首交手？', '交手', '离开'],
    [72, 1, 1], [76, 1, 2, 2, 3],
    [72, 1, 2], say(-1, '还不是时候。'), [4],
    [30, 10, 0, 0] + b16(280) + b16(192) + [2],  # exit: map 0 at (280, 192) facing left
])

# Images and sprites: tile sheet (floor, wall), digit strips, walker, flying sprite, emote overlay.
png('/u/tile', 64, 16, [(16, 0x5a8a4a), (16, 0x6a5a4a), (16, 0x8080e0), (16, 0x603818)])  # floor, wall, exit, open chest
for i, (w, h) in enumerate([(184, 14), (80, 8), (66, 7), (132, 16)]):
    png('/u/sz%d' % i, w, h, 0xffffff)
sprite('/u/r0', 16, 24, 16, 1, 0x3050c0)
# Content sprites: NPC, chest, roaming enemy on the map; enemies 1 and 2 in battle.
sprite('/u/r1', 16, 24, 16, 1, 0xd0a040)
sprite('/u/r2', 16, 12, 1, 1, 0xa06020)
sprite('/u/r3', 24, 24, 1, 2, 0xc03030)
sprite('/u/npc1', 32, 48, 2, 4, 0xa04080)
sprite('/u/npc2', 40, 56, 2, 4, 0x802020)
sprite('/u/fei', 24, 24, 16, 1, 0xe0e0ff)
sprite('/u/bq', 16, 16, 8, 20, 0xffff60)

# ---- Screen art: blank placeholders, one flat colour each. Sizes cover every region
# the code cuts from an image (drawClippedImage/drawRegion source rects, noted where they force it).
ART = [  # path, width, height, colour
    ('/l/l', 160, 80, 0x203858), ('/l/c', 100, 12, 0xc0c0c0), ('/l/l1', 240, 320, 0x101828),  # SplashScreen
    ('/u/lo0', 150, 8, 0x404040), ('/u/lo1', 150, 8, 0x40c040),  # drawMenuBg cuts lo1 up to 10 x 15 px wide
    ('/u/backImage', 240, 130, 0x6080a0), ('/u/meh', 96, 36, 0x8a6b49), ('/u/mear', 12, 16, 0xf0d060),  # title
    ('/u/dk0', 6, 6, 0x8c7c48), ('/u/dk1', 4, 2, 0x8c7c48), ('/u/dk2', 4, 4, 0x8c7c48), ('/u/dk3', 2, 4, 0x8c7c48),
    ('/u/-1', 56, 80, 0xb08060), ('/u/-2', 56, 80, 0xa07090), ('/u/-3', 56, 80, 0x80a070),  # heads of actors 0-2
    ('/u/ku', 6, 4, 0x563e34), ('/u/ku1', 5, 4, 0x705d3d), ('/u/ku2', 5, 4, 0x6b5c3b), ('/u/ku3', 3, 3, 0x93763e),
    ('/u/name', 28, 39, 0xf8fbb7),  # paintPortrait: a 28x13 strip per actor id 0-2
    ('/u/mon', 16, 16, 0xffd700), ('/u/s0', 48, 20, 0x574433), ('/u/s1', 48, 20, 0x574433), ('/u/s2', 48, 20, 0x574433),
    ('/u/anNiu1', 40, 16, 0xd7bf7f), ('/u/anNiu2', 40, 16, 0x6a5d3d),
    ('/u/anNiu3', 24, 88, 0xf8fbb7),  # paintShop/paintShopList: 24x11 labels 0-7
    ('/u/xt0', 64, 6, 0x8c7c48), ('/u/xt1', 8, 12, 0x8c7c48),
    ('/u/shu', 51, 20, 0x02e800),  # paintBar: 51x5 bars 0-2 and the track at row 15
    ('/u/ar', 48, 16, 0xf0d060),  # 16x16 arrows at x 0, 16, 32
    ('/u/arMove', 8, 6, 0xf0d060), ('/u/uiBack', 70, 90, 0x3a3050), ('/u/lv', 32, 12, 0xf8fbb7),
    ('/u/equip', 19, 57, 0xaaa77a),  # paintEquip: 19x19 icons 0-2
    ('/u/y0', 54, 19, 0x404040), ('/u/y1', 54, 19, 0x40c040),  # paintSoundToggle: 9x19 segments 0-5
    ('/u/fh', 50, 63, 0x6a5d3d),  # battle panel: 50x21 rows per actor id 0-2 (and its grey copy)
    ('/u/f_Sword_xy', 240, 60, 0x8a6b49), ('/u/fa', 12, 12, 0xffff00), ('/u/fBack', 240, 250, 0x304830),
    ('/u/fightKuang', 83, 60, 0x6a5d3d), ('/u/n3Back', 40, 16, 0xc04040),
    ('/u/fightPro', 25, 33, 0x8a6b49),  # battle panel: 25x11 labels 0-2
    ('/u/kuang0', 8, 20, 0x8c7c48), ('/u/kuang1', 132, 8, 0x8c7c48), ('/u/kuang2', 80, 60, 0x8c7c48),
    ('/u/insert0', 200, 120, 0x505050), ('/u/start_Back', 240, 160, 0x202020),  # script ops 92, 95
] + [('/u/mes%d' % c, 64, 16, 0xf8fbb7) for c in (0, 1, 2, 3, 4, 5, 7, 8)] + [  # one per Title-Entries code
    ('/u/%d' % k, 56, 80, 0x909090) for k in (1, 2, 3)]  # portraits of /s/n.hy speakers 1-3 (op 2, speaker > 0)
SPRITES = [  # path, width, height, sequences, frames per sequence, colour (highest sequence/frame index used)
    ('/u/fx', 32, 32, 2, 4, 0xe0e0ff), ('/u/53', 32, 32, 1, 4, 0xffffff),  # flight effect; BattleData/Fighter actionSprite
    ('/u/bs', 8, 8, 5, 2, 0xffffff), ('/u/hb', 8, 8, 2, 2, 0xffc0d0), ('/u/shuye', 8, 8, 3, 2, 0x60a040),  # setEffect 3-5
    ('/u/caiDan', 24, 24, 2, 1, 0xd7bf7f), ('/u/yb', 16, 16, 1, 1, 0xffd700), ('/u/caidanNote', 20, 16, 1, 1, 0xd7bf7f),
    ('/u/UIzi', 24, 24, 5, 2, 0xffff00), ('/u/sha', 32, 32, 1, 4, 0xff4040), ('/u/bj', 48, 48, 1, 4, 0x4040ff),
    ('/u/nuqi1', 48, 48, 6, 4, 0xff8000), ('/u/shenyue', 32, 48, 5, [16, 16, 3, 16, 16], 0xa0a0ff),  # archers[0].frameIndex > 13; level 7 holds seq 2 on its last frame 2
    ('/u/nuqi2', 48, 48, 10, 5, 0xff8000), ('/u/nuqi3', 48, 48, 3, 4, 0xff8000), ('/u/siwang', 32, 32, 1, 4, 0x808080),  # rage specials copy nuqi1-3 into their effects up to sequence 5, 9, 2
    ('/u/npc0', 32, 48, 2, 4, 0xc04040),  # enemy sprite /u/npc<enemies[i][16]>
] + [('/u/h%d' % i, 32, 48, 5, 10, 0x3050c0) for i in range(3)] + [  # party in battle: frameIndex set to 8
    (p, 32, 32, 25, 4, 0xffa0a0) for p in ('/u/lincong', '/u/lincongtouming', '/u/xueyaotouming',
                                            '/u/baozha', '/u/npc')]  # copied into the skill effects, sequences to 24
SPRITES.append(('/u/xueyao', 32, 32, 25, [3] + [4] * 24, 0xffa0a0))  # level 10 holds seq 0 on its last frame 2
for p, w, h, c in ART:
    png(p, w, h, c)
for p, w, h, n, f, c in SPRITES:
    sprite(p, w, h, n, f, c)
# Menu glyph table: iconTable reaches glyph 107, 18 bytes each; shipped blank.
write('/u/font.hy', s32(108 * 18) + bytes(108 * 18))
