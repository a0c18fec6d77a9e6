/**
 * The ten levelNames line up with the ten columns of skillHp and the ten rows of each skillStats
 * table.
 */
public class TextData
{
	// 故事文本
	public static final String storyText[] = {
	"剧情概要：","        方世玉正在南少林","练功疗伤，不料仇家李","巴山前来追杀，接着又","面临着与白眉道长的生","死决战！方世玉要如何","了结这一段恩怨情仇，","他与红花会英雄的最终","命运将会如何？","","操作说明：","方向键或2，4，6，8",
	"数字键控制主角移动， ","                    i键对话","和选择。游戏中左软键","显示菜单，右软键返回","或退出菜单。","战斗中先选择战斗指令","然后在恰当时机按通话","键或 5 键进行攻击或反","击与合击，按键太早或","太迟则行动失败。","","客服信息：","星河游戏中国大陆地区","独家代理发行。","电话：","    010-00000000","Email：","    service@publisher.example","","修改：阿明      ","    game@modder.example","","敬请期待更加精彩的","方世玉传奇之红花会"
	};
	
	// 结局文本
	public static final String endingText[] = {
	"方世玉因习武不精，","技不如人，在此战中","身负重伤，落败而退。","请继续方世玉传奇！"
	};
	
	// 属性名称
	public static final String statNames[] = {   
		"体力", 
		"内力" 
	};
	
	// 战斗指令名称
	public static final String commandNames[] = {   
	    "攻击", 
	    "防御", 
	    "合击", 
	    "物品", 
	    "撤离" 
	};
	// 物品名称
	public static final String foodNames[] = {   
			"馒头", 
	    "糯米糕", 
	    "金叶花", 
	    "野山果", 
	    "人参" 
	};
	// 效果描述
	public static final String effectNames[] = {   
			"加体力10点", 
			"加体力20点", 
			"未知效果", 
			"加体力30点", 
			"加内力30点" 
	};
	// 技能名称
	public static final String skillNames[] = { 
			 "罗汉拳", 
			 "达摩剑" 
	};
	// 等级名称
	public static final String levelNames[] = {
		 "初学乍练", 
		 "粗通皮毛", 
		 "半生不熟", 
		 "马马虎虎", 
		 "驾轻就熟", 
		 "出类拔萃", 
	         "神乎其技", 
		 "出神入化", 
		 "登峰造极", 
		 "一代宗师" 
	};
	// 属性表
	public static final byte skillHp[][] = {
	{ 30, 30, 40, 40 , 50, 50, 60, 60, 70, 70  }, 
	{ 70, 80, 80, 90 , 90, 100, 100, 110, 110, 120 }
	};
	
	/**
	 * Indexed as skillStats[skill][level], giving three values per level for each of the two
	 * skills in skillNames, just as skillHp gives one value per skill and level. For example,
	 * skillStats[1][4] is {24, 24, 40} and skillHp[1][4] is 90. The third column rises to 127 at
	 * the top level, which is the largest value a Java byte can hold, so these entries cannot grow
	 * further without changing the element type.
	 */
	public static final byte skillStats[][][] = {
	{ 
		{4,2,4},
		{6,4,10},
		{8,6,18},
		{10,8,28},
		{12,10,40},
		{14,12,54},
		{16,14,70},
		{18,16,88}, 
		{20,18,108},
		{22,20,127} 
	},
	{ 
		{14,14,6},
		{16,16,10},
		{18,18,18},
		{20,20,28},
		{24,24,40},
		{26,26,54},
		{28,28,70}, 
		{30,30,88}, 
		{32,34,108}, 
		{36,36,127}
	}
	};
	
}
