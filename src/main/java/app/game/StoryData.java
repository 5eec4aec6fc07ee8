/*
 * Holds the game's fixed dialogue and tuning values as interface constants. Each conversation has
 * a String array of lines and a byte array of speaker codes that share indexes. After the dialogue
 * come the screen size, state codes, positions, quest targets and zone tables for five maps. Lines
 * that insert MainCanvas.playerName are built once, when the interface is initialized. They keep
 * the name as it was at that moment and do not follow later changes to it.
 */
package app.game;

public interface StoryData
{
    /**
     * Each named speaker keeps the same code across all arrays: 慈航道人 2, 赤精子 4, 灵宝大法师 6, 南极仙翁 3, 道童
     * 5. Lines that start with a bare "：" use 1, and inner thoughts starting with 暗想 or 心想 use 7.
     */
    public static final String[] masterLines = {
        (new StringBuffer()).append("慈航道人：").append(MainCanvas.playerName).append("，你来玉虚宫也有时日了，有些话得跟你说了。").toString(), 
        "暗想：(哇卡，又想干甚？平日里让我挑水打柴，这回不会有什么危险差事让我干吧！我爸妈临来的时候，可千叮咛，万嘱咐，“安全第一”呀！)", 
        "：安全第一，不不不……", 
        "慈航道人：你说什么？？？", 
        "：师傅请讲、请讲，徒儿听命！", 
        "慈航道人：这可是天大的秘密，你要严守呀！你知道每3000年出现一次的封神榜吗？", 
        "暗想：(天大秘密？天大...)", 
        "说道：是上面写着谁可以当什么神仙的木牌？", 
        "慈航道人：对对，那是封神榜！那关系我们玉虚宫的命运。现今已经落入凡间。所以我们高层决定派百名弟子中的一个前去寻找！", 
        "暗想：(不会叫我去吧？可千万别，去了也找不着！)", 
        "说道：哦…封神木牌，我该……该咋办？", 
        "慈航道人：当务之急，需找出百名弟子中最合适的人选。你去问问师伯“赤精子”“灵宝大法师”“南极仙翁”的意见再做定夺！", 
        "暗想：(哦yeah,还好不是我！)", 
        "痛快地答应：ok，包在我身上！", 
        "慈航道人：“赤精子”“灵宝大法师”在玉虚宫的南面修炼，“南极仙翁”在玉虚宫的北面修炼！快去把人选纸条要回来！", 
        "慈航道人：询问到人选了吗？“赤精子”“灵宝大法师”在玉虚宫的南面修炼，“南极仙翁”在玉虚宫外的北面修炼！"
    };

   
    /**
     * Each entry is the speaker code for the line at the same index in masterLines, so both
     * arrays must keep the same length (16). The same pairing holds for every dialogue and speaker
     * array below.
     */
    public static final byte[] masterSpeakers = {
        (byte)2, (byte)7, (byte)1, (byte)2, (byte)1, (byte)2, (byte)7, (byte)1, 
        (byte)2, (byte)7, (byte)1, (byte)2, (byte)7, (byte)1, (byte)2, (byte)2
    };

    /**
     * Index 3 states the target of 21 bones in literal text, so changing requiredJadeCount below
     * does not change what this line says.
     */
    public static final String[] fortuneLines = {
        (new StringBuffer()).append("赤精子：呦，").append(MainCanvas.playerName).append("咋来了？我算算……哦，问最佳人选？").toString(), 
        "心想：(不会是我吧，千万别！)", 
        "说道：师伯果然神算！师傅急切等我的消息呢！", 
        "赤精子：你师傅真是，这点小事也来麻烦我！想知道？可以！去给我找来三七21根环狗玉骨来！否则免谈！", 
        "心想：(玉骨？怪物“环狗”身上最小的骨头！)", 
        "说到：ok，包在我身上！", 
        "赤精子：呦，有前途。好吧，把这纸条给你师傅，路上别偷看呀！", 
        "：呵，谢师伯！", 
        "赤精子：收集全21根玉骨了吗？就回来了？", 
        "赤精子：把这纸条给你师傅，路上别偷看呀！"
    };
    
    /**
     * Parallel to fortuneLines; 10 entries each.
     */
    public static final byte[] fortuneSpeakers = {
        (byte)4, (byte)7, (byte)1, (byte)4, (byte)7, (byte)1, (byte)4, (byte)1, 
        (byte)4, (byte)4
    };

    /**
     * The $8888 figure is literal text in three lines here and is not taken from moneyGoal.
     */
    public static final String[] merchantLines = {
        "灵宝大法师：我就知道你得来！因为封神榜的事？", 
        "：哇，师伯，服了，没开口您就知道！把纸条给我吧，我决不偷看！", 
        "灵宝大法师：哼，想要字条？有没有什么好处呀？", 
        "心想：(还有条件...？)", 
        "说道：师伯想要什么？弟子一定尽力！", 
        "灵宝大法师：不知道我叫什么吗？灵宝！我要钱！越多越好的钱！我要$8888。", 
        "心想：(简直是禽兽！抽筋扒皮呀！)", 
        "说道：ok，包在我身上！", 
        "灵宝大法师：呦呼，发财了！拿去吧，不就是个字条吗？记住，别偷看！再给你一样装备！", 
        "：呵，谢师伯！", 
        "灵宝大法师：记住，以后需要装备，拿$8888来换就行了！", 
        "灵宝大法师：我要的是$8888，你不识数吗？", 
        "灵宝大法师：要装备？有没有$8888？"
    };
    
    /**
     * Parallel to merchantLines; 13 entries each.
     */
    public static final byte[] merchantSpeakers = {
        (byte)6, (byte)1, (byte)6, (byte)7, (byte)1, (byte)6, (byte)7, (byte)1, 
        (byte)6, (byte)1, (byte)6, (byte)6, (byte)6
    };

    /**
     * Index 6 is the only line in this set built with the player name, and index 10 states the
     * bark target of 18 as literal text.
     */
    public static final String[] elderLines = {
        "道童：南极仙翁把地盘给我了。老南搬家了,去西面了，不住北面了！", 
        "：哦，知道了！", 
        "道童：南极仙翁搬家到西面去了！", 
        "南极仙翁：你是慈航的高徒？", 
        "忙回答道：高徒不敢当，一个打杂的！", 
        "南极仙翁：长得帅气，还谦虚，是个好苗！叫什么？", 
        (new StringBuffer()).append("回答：我叫").append(MainCanvas.playerName).append("。").toString(), 
        "南极仙翁：好名字，我欣赏你，比你师傅强！我教你招绝技，想学吗？", 
        "心想：(呵，天上掉馅饼！绝技，得学呀！混口饭吃！)", 
        "回答到：多谢师伯赏识！", 
        "南极仙翁：东面有片树林，为我剖18张树皮来！", 
        "心想：(够狠，让我干活都那么冠冕堂皇！)", 
        "回答：ok，包在我身上！", 
        "南极仙翁：挺快的！来，给你纸条，别偷看！再送你10个技能点。", 
        "：谢师伯！", 
        "南极仙翁：树皮好像还没有全吧？", 
        "南极仙翁：字条给你了，快回去找你师傅！"
    }; 
    /**
     * Parallel to elderLines; 17 entries each.
     */
    public static final byte[] elderSpeakers = {
        (byte)5, (byte)1, (byte)5, (byte)3, (byte)1, (byte)3, (byte)1, (byte)3, 
        (byte)7, (byte)1, (byte)3, (byte)7, (byte)1, (byte)3, (byte)1, (byte)3, (byte)3
    };


     /**
      * Index 2 inserts the player name twice. The last line has no speaker prefix but is still
      * paired with code 2.
      */
     public static final String[] masterBattleLines = {
        "慈航道人：你干嘛去了？这么久！把字条拿来！", 
        "慈航道人:......", 
        (new StringBuffer()).append("慈航道人：哦，原来如此！各弟子注意，大家群殴").append(MainCanvas.playerName).append("！").append(MainCanvas.playerName).append("，战胜你的师兄后我自会来找你！").toString(), 
        "：师傅，怎么了？弟子我……", 
        "打败你的师兄了吗？"
    }; 
    
    public static final byte[] masterBattleSpeakers = {
        (byte)2, (byte)2, (byte)2, (byte)1, (byte)2
    };

    
    /**
     * Unlike the other dialogues, none of these lines names a speaker in the text; the speaker
     * comes only from guardSpeakers.
     */
    public static final String[] guardLines = {
        "师弟！快去完成师傅的任务去吧!", 
        "师弟，恭喜你成功归来！", 
        "接收挑战吧！"
    };
    
    /**
     * Parallel to guardLines; every line uses the same speaker code.
     */
    public static final byte[] guardSpeakers = {
        (byte)5, (byte)5, (byte)5
    };
    
    
    
    public static final short screenWidth = 176;
    public static final short screenHeight = 208;
    /**
     * The codes run 0 to 5 in steps of one. Hero.draw switches on the raw values 0, 1, 2, 4 and 5
     * rather than on these names.
     */
    public static final byte stateIdle = (byte)0;
    public static final byte stateWalk = (byte)1;
    public static final byte stateAttack = (byte)2;
    public static final byte stateHurt = (byte)3;
    public static final byte stateDie = (byte)4;
    public static final byte stateWin = (byte)5;
    /**
     * firstEnemyPosition and secondEnemyPosition hold the same two values in swapped order.
     */
    public static final byte[] firstEnemyPosition = {
        (byte)80, (byte)120
    };
    public static final byte[] secondEnemyPosition = {
        (byte)120, (byte)80
    };
    /**
     * Byte arrays limit each value to -128..127, so 80, 100 or 120 can grow only a little before
     * the type must be widened.
     */
    public static final byte[] enemyPosition = {
        (byte)100, (byte)100
    };
    public static final byte[] offsetDefault = {
        (byte)20, (byte)20
    };
    public static final byte fontSize = (byte)66;
    public static final byte spacing = (byte)16;
    public static final byte lineCount = (byte)2;
    /**
     * Matches the $8888 written in merchantLines; since that text is literal, the two must be
     * changed together.
     */
    public static final short moneyGoal = (short)8888;
    public static final byte delayFrames = (byte)55;
    public static final byte frameCount = (byte)115;
    public static final byte lives = (byte)3;
    public static final byte maxHits = (byte)8;
    public static final byte level = (byte)2;
    /**
     * Matches the 21 bones written in fortuneLines index 3.
     */
    public static final short requiredJadeCount = (short)21;
    /**
     * Matches the 18 pieces of bark written in elderLines index 10.
     */
    public static final short treeBarkCount = (short)18;
    public static final byte stageNumber = (byte)3;
    /**
     * Each row holds five ints, all within 0..400, and in every row the first value is below the
     * third and the second below the fourth. Across all five tables the fifth value is either 2, 3
     * or 4, which recur, or a number from 10 to 23 that appears in exactly one row. Rows with
     * those larger values always span exactly 20 in both ranges, for example 360..380 and
     * 380..400.
     */
    public static final int map1Zones[][] = {
        {
            100, 180, 400, 400, 2
        }, {
            300, 0, 400, 180, 2
        }, {
            100, 0, 300, 180, 3
        }, {
            0, 120, 100, 400, 3
        }, {
            0, 0, 100, 120, 4
        }, {
            360, 380, 380, 400, 17
        }, {
            40, 380, 60, 400, 18
        }, {
            380, 220, 400, 240, 19
        }
    };
    public static final int map2Zones[][] = {
        {
            0, 100, 240, 400, 2
        }, {
            120, 0, 340, 100, 3
        }, {
            240, 100, 400, 340, 3
        }, {
            0, 0, 100, 80, 4
        }, {
            340, 0, 400, 60, 4
        }, {
            300, 340, 400, 400, 2
        }, {
            40, 380, 60, 400, 20
        }, {
            20, 200, 40, 220, 21
        }
    };
    public static final int map3Zones[][] = {
        {
            80, 0, 400, 220, 2
        }, {
            0, 0, 80, 300, 3
        }, {
            80, 220, 400, 300, 3
        }, {
            140, 300, 260, 400, 3
        }, {
            0, 300, 140, 400, 4
        }, {
            260, 300, 400, 400, 4
        }, {
            340, 40, 360, 60, 14
        }, {
            40, 40, 60, 60, 15
        }, {
            380, 240, 400, 260, 16
        }
    };
    public static final int map4Zones[][] = {
        {
            0, 0, 200, 320, 2
        }, {
            200, 0, 400, 200, 2
        }, {
            200, 200, 400, 320, 3
        }, {
            80, 320, 240, 380, 3
        }, {
            0, 340, 80, 400, 4
        }, {
            320, 340, 400, 400, 4
        }, {
            40, 40, 60, 60, 22
        }, {
            20, 280, 40, 300, 23
        }
    };
    /**
     * Unlike the other four tables, this one holds only rows with single-use fifth values from 10
     * to 13, and no rows with 2, 3 or 4.
     */
    public static final int map5Zones[][] = {
        {
            20, 40, 40, 60, 10
        }, {
            20, 380, 40, 400, 11
        }, {
            360, 20, 380, 40, 12
        }, {
            360, 380, 380, 400, 13
        }
    };
}
