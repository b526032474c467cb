"""Start-up and title: texts text/tips/help/about, logo, title sprites 85/87/92, /data/ui images of the title
and soft keys, /tuijian promos. No 2.dat entries."""
from common import image, image_array, png, sprite, text, write


def build():
    # title menu: texts[0..7] = continue, new, sound, help, about, exit, forum/PK, more games (JAD GameCenterName)
    text('text', ['继续游戏', '新游戏', '声音：', '帮助', '关于', '退出', '论坛PK', '更多游戏'])
    text('tips', ['按左软键打开菜单，可以查看队伍、背包和任务。',
                  '客栈老板可以为队伍恢复体力，存档点可以保存进度。',
                  '遇到游荡的妖兽会进入战斗，战胜后获得经验和金钱。'])
    text('help', ['#2操作#0#回方向键或2、4、6、8键移动，5键对话、调查或确认。#回'
                  '左软键打开菜单，右软键返回。#回1键查看主线任务，3键查看支线任务。#回'
                  '#2战斗#0#回选择普通攻击、法术、道具、防御或逃跑。战胜妖兽得到经验、金钱和物品。#回'
                  '#2妖兽#0#回战斗中可以收服妖兽，收服的妖兽放入炼妖壶，可以出战、融合和炼化。#回'
                  '#2存档#0#回在系统菜单中保存进度，下次从标题画面的继续游戏开始。'])
    text('about', ['#中#2蜀山剑侠#0#回#中版本 1.0.0#回#回#中游戏中的图片和音乐为占位资源。'])

    # title music (id 6, sendSound(6)): a silent placeholder, one bar long; other ids are absent (no music)
    write('data/sound/6.mid', b'MThd\0\0\0\6\0\0\0\1\0\x60MTrk\0\0\0\5\x83\0\xff\x2f\0')

    # logo: frames 0-24 logo.png, 25-41 logo.dat[0]
    write('logo/logo.png', image(64, 32))
    write('logo/logo.dat', image_array([png(64, 32)]))

    # 85 title (frames 0..6, action 1 = intro), 87 UI sheet (frames 0..74, actions 0..2), 92 loaded with 85
    sprite('data/sprite/85', 7, [[0], [0, 1, 2]])
    sprite('data/sprite/87', 75, 3, 8, 8)
    sprite('data/sprite/92', 2, 1)

    # soft key labels, "about" picture, arena (forum PK) keys and sprite slot 99 (frames 0..5)
    for name in ['yes', 'no', 'yes1', 'no1']:
        write('data/ui/%s.png' % name, image(32, 16))
    write('data/ui/copyright.png', image(64, 32))
    sprite('data/ui/PK', 6, 1)

    # promos 0..12 (3: the title's corner picture; 4..6, 7..9 tabs; 10, 11 arrows; 12 button)
    for i in range(13):
        write('tuijian/%d.png' % i, image(16, 16))
    return {}
