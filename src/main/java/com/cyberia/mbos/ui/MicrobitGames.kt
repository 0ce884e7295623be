package com.cyberia.mbos.ui

import com.cyberia.mbos.R

/** Games that can be programmed onto the micro:bit. */
object MicrobitGames {
    /** 飞机躲避：A/B 左右移动，躲开落下的石块。 */
    const val PLANE = """from microbit import *
import random

x = 2
rocks = []
score = 0
tick = 0
while True:
    if button_a.was_pressed() and x > 0:
        x -= 1
    if button_b.was_pressed() and x < 4:
        x += 1
    tick += 1
    if tick % 5 == 0:
        rocks = [(rx, ry + 1) for (rx, ry) in rocks if ry < 4]
        if random.randint(0, 2) == 0:
            rocks.append((random.randint(0, 4), 0))
        score += 1
    if (x, 4) in rocks:
        break
    display.clear()
    for (rx, ry) in rocks:
        display.set_pixel(rx, ry, 5)
    display.set_pixel(x, 4, 9)
    sleep(100)
display.show(Image.SKULL)
sleep(1000)
display.scroll(str(score))
"""

    /** 贪吃蛇：A 左转，B 右转，吃到亮点变长。 */
    const val SNAKE = """from microbit import *
import random

snake = [(2, 2)]
dirs = [(1, 0), (0, 1), (-1, 0), (0, -1)]
d = 0
food = (4, 4)
while True:
    if button_a.was_pressed():
        d = (d + 3) % 4
    if button_b.was_pressed():
        d = (d + 1) % 4
    hx, hy = snake[0]
    head = ((hx + dirs[d][0]) % 5, (hy + dirs[d][1]) % 5)
    if head in snake:
        break
    snake.insert(0, head)
    if head == food:
        if len(snake) == 25:
            break
        while food in snake:
            food = (random.randint(0, 4), random.randint(0, 4))
    else:
        snake.pop()
    display.clear()
    for (sx, sy) in snake:
        display.set_pixel(sx, sy, 5)
    display.set_pixel(head[0], head[1], 9)
    display.set_pixel(food[0], food[1], 3)
    sleep(400)
display.show(Image.SAD)
sleep(1000)
display.scroll(str(len(snake)))
"""

    /** 打砖块：A/B 移动挡板，把顶上一排砖块全部打掉。 */
    const val BRICKS = """from microbit import *

bricks = [(i, 0) for i in range(5)]
pad = 2
bx, by = 2, 3
dx, dy = 1, -1
while bricks:
    if button_a.was_pressed() and pad > 0:
        pad -= 1
    if button_b.was_pressed() and pad < 3:
        pad += 1
    if not 0 <= bx + dx <= 4:
        dx = -dx
    if by + dy < 0:
        dy = 1
    if (bx + dx, by + dy) in bricks:
        bricks.remove((bx + dx, by + dy))
        dy = -dy
    if by + dy == 4:
        if pad <= bx + dx <= pad + 1:
            dy = -1
        else:
            break
    bx += dx
    by += dy
    display.clear()
    for (kx, ky) in bricks:
        display.set_pixel(kx, ky, 6)
    display.set_pixel(pad, 4, 9)
    display.set_pixel(pad + 1, 4, 9)
    display.set_pixel(bx, by, 9)
    sleep(300)
display.show(Image.HAPPY if not bricks else Image.SAD)
"""

    /** Preset list: plane · snake · bricks. */
    val presets: List<GamePreset> = listOf(
        GamePreset("plane", "", "", R.drawable.ic_plane, PLANE),
        GamePreset("snake", "", "", R.drawable.ic_snake, SNAKE),
        GamePreset("bricks", "", "", R.drawable.ic_bricks, BRICKS)
    )
}
