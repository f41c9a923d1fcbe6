/*
 * Holds the game's interface text as a table of two-column rows, and gives one routine that paints
 * a string with a contrasting outline. The table is a static array, so other code reads a row by
 * its index and picks column 0 or column 1; this class never reads it. The drawing routine keeps
 * no state of its own, but it changes the color and font of the Graphics object it is given. The
 * two parts are not linked: the routine draws whatever string it receives, whether or not it comes
 * from the table.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The table has no key column, so a row is found only by its position. Inserting or removing a row
 * shifts every later row and changes what any index-based lookup returns. Several texts occur in
 * more than one row, such as "RACE", "ON", "OFF" and "CLOUDY JUMP", and each copy has its own
 * index. Some texts carry markers such as "|", "%0s", "%0i" and "%1i", and the two columns of a
 * row do not always hold the same markers. This class passes them through untouched. Because the
 * field is public, static and not final, other code can replace the array or any row at run time.
 */
public final class UiText {

    // Each entry holds the English text followed by its Chinese translation
    public static String[][] localizedStrings = {
            {"START GAME","开始游戏"},
            {"SINGLEPLAYER", "单人模式"},
            {"RACE", "计时赛"},
            {"TOURNAMENT", "锦标赛"},
            {"RACE", "计时赛"},
            {"SURVIVAL", "幸存赛"},
            {"CRASH MODE", "场景赛"},
            {"MULTIPLAYER", "多人模式"},
            {"RANDOM RACE", "随机赛"},
            {"CHOOSE NUMBER OF PLAYERS", "选择人物"},
            {"TRACK LENGTH: *", "赛道长："},
            {"CHECKPOINTS", "检测点"},
            {"CHOOSE NUMBER OF CHECKPOINTS", "选择检查站的数目"},
            {"OPTIONS","选项"},
            {"CONTROLS","操作说明"},
            {"HIGHSCORE","排行榜"},
            {"ABOUT","关于"},
            {"SOUNDS","声音"},
            {"VIBRATION","震动"},
            {"HELP","帮助"},
            {"TUTORIAL","教学"},
            {"RESTART","重新开始"},
            {"CHANGE LEVEL","更改级别"},
            {"NEXT LEVEL","下一级别"},
            {"MAIN MENU","主菜单"},

            {"EXIT GAME?","退出游戏"},
            {"EXIT TO MAIN MENU?","返回主菜单"},
            {"ARE YOU SURE?","确定"},
            {"ON", "开"},
            {"OFF","关"},

            {"CHOOSE SOUND OPTION","声音选项"},
            {"NO SOUNDS","没有声音"},
            {"SOUND FX","声效果"},
            {"MUSIC","音乐"},

            {"ON", "开"},
            {"OFF","关"},
            {"LANGUAGE","语言"},
            {"EASY", "简单"},
            {"NORMAL", "正常"},
            {"HARD","困难"},

            {"RESUME","恢复"},
            {"MAIN MENU", "主菜单"},

            {"GAME OVER", "游戏结束"},
            {"ENGLISH", "英语"},
            {"FRAN?AIS", "弗兰"},
            {"ITALIANO", "意大利语"},
            {"DEUTSCH", "德语"},
            {"ESPA?OL", "亚士霸"},

            {"ENTER YOUR NAME","输入英文名："},
            {"NO HIGHSCORES", "无最高分"},
            {"PLAYER", "玩家"},
            {"TIME", "时间"},
            {"SCORE", "分数"},
            {"SELECT TRACK", "选择曲目"},
            {"SELECT ENVIRONMENT", "选择环境"},

            {"LOADING", "加载"},
            {"LOCKED", "已锁定"},
            {"ALL RESULTS","所有结果"},
            {"Race through all checkpoints and avoid crashing your car.",    "通过所有关卡比赛避免汽车撞毁"},
            {"Race through checkpoints and try to survive as long as possible. Gain points by jumping, performing tricks and collecting power-ups.", "由比赛争取生存时间"},
            {"Perform a huge jump and crash your car in the marked spot. The closer to the target you crash, the more points you get.", "完成一次大跳跃，让汽车撞在标记的地点。撞得离目标越近，得分越多。"},
            {"Race through all checkpoints to win the race. Change players between checkpoints.",        "通过所有关卡赢得比赛"},
            {"Race through checkpoints in turns with your opponents. Player with the best overall time wins the game.", "轮流比赛对决，时间最少的玩家赢得比赛"},
            {"This tutorial mode will teach you the basics of playing Jump That Car.", "本教程模式将教你玩跳转这辆车的基本知识"},
            {"CONTROLS", "操作说明"},
            {"Car auto accelerates. Press OK/5 button to slow down.", "按OK/5键减速"},
            {"Press UP/2 key to accelerate or DOWN/8 key to slow down.", "按上/2下/8键加减速"},
            {"Press OK/5 key to accelerate or DOWN/8 key to slow down.", "按OK/5下/8键加减速"},
            {"Press LEFT SOFTKEY/1 button to use nitro.", "左软键/1键使用技能"},
            {"Press LEFT/4 or RIGHT/6 key to control your car while in the air.", "按左或右控制车平衡"},
            {"EXIT","退出"},
            {"SELECT","选择"},
            {"BACK","返回"},
            {"PAUSE","暂停"},
            {"YES","是"},
            {"NO","否"},
            {"OK","确定"},
            {"DELETE","删除"},
            {"FIELDS OF GRASS", "草地"},
            {"TRICKY HILLS", "丘陵"},
            {"FOREST RUN", "森林"},
            {"LAND OF SAND", "陆地"},
            {"WINDY DUNES", "沙丘"},
            {"SAND TUNNELS", "隧道"},
            {"DEADLY SNOWS", "雪地"},
            {"ICY MOUNTAINS", "山丘"},
            {"FROSTY MINES", "霜冻矿山"},
            {"CLOUDY JUMP", "草地模式"},
            {"OIL RUSH", "沙漠模式"},
            {"COLD DIVE", "冰山模式"},
            {"CLOUDY JUMP", "草地模式"},
            {"OIL RUSH", "沙漠模式"},
            {"COLD DIVE", "冰山模式"},
            {"TEST PHYSICS","物理测试"},
            {"COUNTRYSIDE","草地"},
            {"DESERT","沙漠"},
            {"WINTER","雪地"},
            {"Stage 1: Easy %0s","第一阶段：容易"},
            {"Stage 2: Medium %0s","第二阶段：正常"},
            {"Stage 3: Hard %0s","第三阶段：困难"},
            {"- Countryside","-草地"},
            {"- Desert","-沙漠"},
            {"- Winter","-雪地"},

            {"JUMP THAT CAR","3D疯狂大脚车" + "|Example正版"},
            {"|? 2007 Example" + "|Games LLC." + "||EXG and the EXG logo are registered trademarks of Example Games LLC." + "|All rights reserved. ","示例公司版权所有"},
            {"|For great games please" + "|visit games.example" + "||For support, visit mobile.games.example/faq","客服电话："+ "|010-00000000"},
            {"|Produced and Designed by Example Games - Los Angeles" + "||Developed by " + "|Sample Studio Inc." + "||Producer:" + "|Doe John" + "||Programming:" + "|Roe Richard" + "|Smith Alex" + "|Brown Sam" + "|Green Max" + "||Art:" + "| White Chris","邮箱："+ "|service@mail.example"},
            {"KEY CONFIG","按键选择"},
            {"AUTO GAS", "自动加速、ok键减速"},
            {"GAS UP", "按上键加速、下减速"},
            {"GAS OK", "按0k键加速、下减速"},
            {"JUMP HERE!", "在此跳跃！"},
            {"CRASH HERE!", "在此撞车！"},
            {"JUMP LENGTH:","跳跃长度："},
            {"JUMP HEIGHT:","跳跃高度："},
            {"JUMP PRECISION: ", "跳跃精度："},
            {" %","%"},
            {"=","="},
            {"POINTS:", "点："},
            {"RESULTS", "结果"},
            {"NITRO", "解除"},
            {"SUPER BRAKES", "超级刹车"},
            {"AIR CONTROL","空气控制"},
            {"SPEEDY","快速"},
            {"GRAVITY BUSTER", "障碍物"},
            {"EXTRA LIFE","额外生命"},
            {"+ 200", "+200"},
            {"+ 500", "+500"},
            {"+ 1000", "+1000"},
            {"MAXIMUM LIVES","最大生命"},
            {"YD", "码"},
            {"YD", "码"},
            {"TIME OVER!","超时"},
            {"TIME LOW!","计时器"},
            {"CHECKPOINT COMPLETE|","关卡完成"},
            {"TRACK COMPLETED","轨道完成"},
            {"JUMP: ","跳："},
            {"WHEELIE:","转轮："},
            {"NOSE WHEELIE:","查看转轮"},
            {"WHEELIE FAILED!","转轮执行失败！"},
            {"360 SPIN","360度旋转"},
            {"PLAYER %0i|PRESS OK/5 TO START","玩家%0i|按ok/5键开始"},
            {"PLAYER %0i|CHECKPOINT %1i/%2i COMPLETED","玩家%0i|关卡%1i/%2i完成"},
            {"ROAD SIGNS","交通标志"},
            {"NITRO","解除状态"},
            {"WHEELIE","离地平衡特技"},
            {"360 SPIN","360度旋转"},
            {"Keep a look out for road signs. They indicate if you should drive fast, slow or that there is danger ahead.","密切留意道路标志，保证安全驾驶。"},
            {"Nitro can be activated by pressing the left soft key. It is helpful in doing big jumps over obstacles and reaching power-ups.","按左软键道具激活。激活会增大跳跃精度"},
            {"To perform a wheelie press left or right when driving on flat terrain. It can be used to reach power-ups or to gain bonus points in the survival race.","要执行车特技按左或右同时可以平衡驾驶取得比赛生存积分。"},
            {"While high in the air press continously left or right to perform a 360 spin. In survival mode you will gain additional points for every spin.", "在幸存模式下空中360度翻转将获得生存积分"},
            {"When race starts, the car will automatically accelerate.", "比赛开始，车自动加速。"},
            {"When race starts, press UP/2 key to accelerate.", "比赛开始后，按上/2键加速。"},
            {"When race starts, press OK/5 key to accelerate.", "比赛开始后，按ok/5键加速。"},
            {"To stop the car or to go in reverse press the brake button.", "按刹车按钮车将会停下来"},
            {"While in the air press and hold left or right button to rotate the car.", "在空中按住左或右按钮旋转车。"},
            {"Collecting power-ups upgrades your car or gives bonus points.", "收集道具升级您的汽车或给予奖励积分。"},
            {"The nitro is a special kind of upgrade that needs to be activated. To use it press the left softkey or 1 key.", "对道具升级需要特殊激活。左软键或1键使用"},
            {"Avoid traps by jumping over them.", "跳过陷阱"},
            {"When the car is crashed it will be respawned at the checkpoint.", "当汽车撞向它时将在检查站重新开始"},
            {"This concludes the basic Jump That Car tutorial.", "基本到此结束跳转那辆车教程"},
            {"PRESS OK/5 TO CONTINUE", "按OK/5继续"},
            {"PRESS UP/2 TO CONTINUE", "按上/2继续"},
            {"PRESS OK/5 TO CONTINUE", "按OK/5继续"},
            {"PRESS BRAKE (OK) TO CONTINUE", "按ok继续"},
            {"PRESS BRAKE (DOWN/8 KEY) TO CONTINUE", "按下/8键继续"},
            {"PRESS BRAKE (DOWN/8 KEY) TO CONTINUE", "按下/8键继续"},
            {"PRESS LEFT/4 OR RIGHT/6 TO CONTINUE", " 按左/4或右/6继续"},
            {"PRESS LEFT SOFTKEY/1 TO CONTINUE", "按左软键/1继续"},
            {"PRESS LEFT SOFTKEY TO CONTINUE", "按左软键继续"},
            {"CONGRATULATIONS","恭喜"},
            {"You have unlocked a new track:","您解除了新的轨道"},
            {"Unlocked: %0s","解锁"},
            {"You have unlocked all tracks!","您解除所有轨道!"},
            {"All tracks unlocked!","所有轨道已解锁!"},
            {"You have not reached the finish line.|Try again.","您还没有冲过终点.再试一次"},
            {"You have not achieved highscore.|Try again.","你没有取得排行榜.再试一次"},
            {"No highscore achieved.","无排行榜"},
            {"YOU HAVE COMPLETED AND UNLOCKED ALL TRACKS!", "您已完成所有轨道上没有上锁"},
            {"%0s time results:","结果"},
            {"%0s score is:","分数"},
            {"Player %0i time is:","玩家时间"},
            {"Player %0i time is:","玩家时间"},
            {"You have reached %0s place in the high score table.","您已达到最高分"},
            {"Player %0i has reached %1s place in the high score table.","玩家%0i达到排行榜%1s名"},
            {"Player %0i won.","玩家%0i获胜。"},
            {"1st", "第一"},
            {"2nd", "第二"},
            {"3rd", "第三"},
            {"4th", "第四"},
            {"5th", "第五"},
            {"6th", "第六"},
            {"7th", "第七"},
            {"8th", "第八"},
            {"9th", "第九"},
            {"10th", "第十"},
            {"Single player game modes:" +
                    "||Race - The goal is to finish each track as fast as possible. Every track is divided by checkpoints - if you crash your car, you will start from the last checkpoint." +
                    "||Survival - Collect as many points as possible by performing tricks and collecting power-ups while driving through a randomly generated track. Survival mode ends when you are out of lives." +
                    "||Crash mode - Jump your car and crash it to specified flag indicators to score points." +
                    "?The marked checkered, yellow and red flags are your targets. Points are received for jump height, length and landing precision." +
                    "||Multiplayer game modes:" +
                    "||Race - Compete with up to three of your friends on tracks from single player mode. Complete tracks faster by racing against the ghost car from the previous player. Players will take turns after each checkpoint." +
                    "||Random race - Compete with up to three of your friends on randomly generated tracks. Choose the length of the track from 3 to 6 checkpoints for each race." +
                    "||General help:" +
                    "||Unlock new and more difficult tracks by completing previous ones. Your result can be saved as a High score. Jump over obstacles such as water or spikes and avoid crashing the car." +
                    "||Lives are represented by the car icons in the lower left corner. You can only have a maximum of three lives at any given time." +
                    "||Your speed is displayed as a green bar in the lower left portion of the screen. When the bar is green your car is moving forward. When the bar is red your car is going backwards." +
                    "||Controls: " +
                    "?Controls can be adjusted to three different settings " +
                    "by selecting the Options screen in the main menu. " +
                    "Once in the Options screen select Key Config and select your option." +
                    "||By rotating the car in the air you can make your jumps higher or longer. Road signs will warn you of dangers ahead and suggest you to slow down or speed up. Collect power-ups to help you reach the finish line." +
                    "||Power-ups: All power-ups only last for a short period of time once collected." +
                    "||NITRO - lets you activate 10 sec speed boost" +
                    "|SPEEDY - increases your max speed" +
                    "|AIR CONTROL - increases rotation speed in air" +
                    "|GRAVITY BUSTER - reduces gravity" +
                    "|SUPER BRAKES - increases braking power" +
                    "|EXTRA LIFE - adds one life",
                    "游戏描述："+
                            "|游戏一共分二种"+
                            "|模式：单人模式"+
                            "|、多人模式。每种"+
                            "|模式都有不同的"+
                            "|玩法，有多种供"+
                            "|玩家选择！"+
                            "|游戏规则："+
                            "|每场比赛中屏幕"+
                            "|左下方为速度进"+
                            "|度条，当进度条"+
                            "|为绿色车将前"+
                            "|进，红色将倒退。"+
                            "|路标将提醒前面"+
                            "|是否危险而建议"+
                            "|放慢或加快。"+
                            "|超能盔甲:" +
                            "|所有超能盔甲只"+
                            "|在很短的时间内"+
                            "|一次。|"+
                            "|道具激活快速度"+
                            "|的提升,持续10秒" +
                            "|, 减少超级刹车制"+
                            "|动功率，增加额"+
                            "|外生命。|" +
                            "|操作方法："+
                            "|游戏默认为游戏"+
                            "|开始小车自动加"+
                            "|速，方向键左/4、"+
                            "|方向键右/6控制"+
                            "|车的平衡。"+
                            "|玩家也可以根据"+
                            "|自己的习惯进入"+
                            "|菜单中的选项中"+
                            "|进行按键操作选择。|"
    }
    };

    // Draws the text with a one-pixel outline in all eight directions, then the text itself on top
    public static final void drawOutlinedText(Graphics graphics, int x, int y, String text, int outlineColor, int textColor, int anchor) {
        // The outline color is set once and shared by all eight offset draws below. textColor is
        // applied only after them, so the final draw is the only one in that color.
        graphics.setColor(outlineColor);
        // The font is fixed here rather than taken from the caller. Whatever font the Graphics
        // held before is replaced by the small, plain, proportional system font. That font, and
        // textColor, remain set after the method returns, so a caller that draws more text
        // afterwards in another font must set it again.
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // The eight offsets cover every point one pixel away from (x, y), horizontally, vertically
        // and diagonally. For x = 10 and y = 20, the copies land at (11,20), (9,20), (10,21),
        // (10,19), (11,21), (9,19), (11,19) and (9,21). Together they form a ring one pixel thick
        // around the strokes drawn at (10,20). A null text makes this first drawString throw
        // NullPointerException after the color and font have already been changed.
        graphics.drawString(text, x + 1, y, anchor);
        // The same anchor is passed to every copy, so each copy is placed relative to its own
        // shifted point in the same way. The ring therefore stays centered on the final text
        // whatever alignment the caller picks.
        graphics.drawString(text, x - 1, y, anchor);
        // The vertical pair outlines the top and bottom edges of horizontal strokes, which the
        // horizontal pair alone would leave bare.
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        // The four diagonal copies fill the corners that the straight offsets leave open, so
        // slanted and rounded strokes get an unbroken edge. Their order among the eight does not
        // matter, because all of them use the same color.
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        // The color switches only after the ring is done, so the centered copy is painted last and
        // sits on top. Drawing it earlier would let the outline copies cover most of it.
        graphics.setColor(textColor);
        // Each call draws the text nine times, so it costs nine drawString calls instead of one.
        // The painted area is one pixel larger on every side than a plain draw at (x, y), which
        // matters when placing the text close to other elements.
        graphics.drawString(text, x, y, anchor);
    }

}
