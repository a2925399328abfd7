/*
 * Runs the game's story cutscenes: character profile cards, paged story text with or without a
 * picture, fading chapter captions, and a column poem that lights up one character at a time. A
 * caller starts a scene with startScene and then calls paint once per frame. paint both draws the
 * scene and advances its counters, so timing counts paint calls, not elapsed time. handleKey can
 * cut some scenes short. When a scene ends on its own timer, paint sets finished; update then
 * counts timer down and clears finished again. The profile cards, story text, pictures and
 * captions share headImage, sceneId, subState and duration, so only one scene runs at a time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StoryScene {
    /**
     * Each storyPart string holds '&'-separated segments. It is handed whole to StoryPanel through
     * showStoryText or showPortrait. startScene picks the string by scene id; for example, scene 2
     * shows this one and scene 3 shows storyPart2.
     */
    private String storyPart1 = "起义爆发后，各地反秦武装先后残杀县令。&而沛县县令为了保全自己，也响应起义。&县主吏萧何、狱掾曹参向县令建议，只有召集抗秦逃亡之人，才更具有号召力。&于是县令派刘邦的妹夫樊哙去迎。&最终刘邦带着几百人的队伍和樊哙一起回到沛县……";
    private String storyPart2 = "众人推举刘邦为沛公，在县衙里设坛祭祀，正式宣布起兵反秦。&萧何、曹参等人分头招兵买马，沛县子弟踊跃参加，很快发展到了上千人。&占领沛县城后，刘邦趁势又占领了丰邑并让雍齿据守。&但雍齿很看不起刘邦，趁刘邦率兵在外作战之时将丰邑献给魏国。&刘邦两次回击未能收复丰邑，反而损兵折将。&失去了大本营的刘邦不得已投奔楚国项梁。&项梁拨给刘邦数员猛将，五千士卒。于是，刘邦再一次踏上攻取丰邑之路……";
    /**
     * Shown by scene 20. Like several parts here, it ends with a trailing '&', so the text passed
     * to the panel ends in an empty segment.
     */
    private String storyPart3 = "刘邦灭秦后迅速安定了关中，深得民心。按楚怀王约定“先入定关中者王之”，刘邦理应为关中王。&但另一边项羽四十万大军正向关中移动，兵至函谷关不远……&刘邦听信儒生之言，担心自己关中王不保，于是封堵函谷关阻挡项羽入关。&当项羽来到关下，看到函谷关旌旗飘扬，得知刘邦已先入关。但大门紧闭，一幅不欢迎的架势却惹脑了项羽……&";
    private String storyPart4 = "范增多次暗示项羽，但项羽沉默不应，杀心早已解除。范增无奈，又令项庄在场舞剑助乐，伺机刺杀刘邦。&项伯见事不妙，起身与项庄同舞。&常常是在刘邦身边护卫，项庄无法下手。樊哙手持武器突然闯入营帐……&";
    private String storyPart5 = "项羽一时间被樊哙的言论搞的无话可说，自认惭愧，不断像刘邦示好。&不久，刘邦出帐如厕，未请辞便想离开。临走时留张良收拾局面。&并把自己带来的珍宝托张良献给项羽与范增。自己带樊哙等人离开了……";
    private String storyPart6 = "陈平建议捐金数万斤,离间项羽群臣。&又使用反间计离间项、范君臣，项羽果然中计怀疑范增……&";
    private String storyPart7 = "刺杀秦始皇失败的张良，十年后终于遇到了驻扎在下邳的刘邦。&两人一见如故。在这十年之中张良学习太公兵法，但无人能与他交流。&遇到刘邦后，与刘邦促膝相谈，两人很快变成了知音。&张良也加入并开始辅佐刘邦……";
    /**
     * Shown by scene 26 through showPortrait, with picture 2. The doubled '&&' separators give
     * empty segments between paragraphs.
     */
    private String storyPart8 = "刘邦听取张良之计后大败雍齿，收复了丰邑失地。&与此同时，秦国大将章邯率兵攻灭魏国和齐国。&&七月，楚军经过休整，开始向秦国反攻。&楚军连连胜利，项梁被胜利冲昏了头脑骄傲了起来。&&九月，章邯得到关中的援兵后，趁项梁不备突然夜袭定陶。结果楚军大败，项梁被杀。项羽闻讯自己的叔叔项梁战死，即可撤退以保存实力。&&章邯在击杀项梁后，认为楚国已不再构成威胁，引兵渡河进攻赵国。而赵国向楚国求救。&&楚怀王与众将商讨后决定分道伐秦。一路以宋义为上将军，项羽为次将，范增为末将，北上救赵。&一路以刘邦为将，趁秦后方空虚，西进关中，直捣秦国老巢。&楚怀王与诸将约定：“先入定关中者王之。”&&于是，满怀关中王梦想的刘邦开始了西征之路……";
    private String storyPart9 = "陈留之战后，实力大增的刘邦因此得以继续西进，试图从函谷关进入关中。&&可是这条战线防守十分坚固，刘邦虽取得一些胜利，但这条战线的重点地区仍然无法攻克。于是刘邦南下，决定饶过函谷关。从武关进入。&刘邦击败南阳郡守吕齮，实力受损的吕齮退守郡治宛城。&一心想当关中王的刘邦急功近利，决定不管宛城守军，强行向武关进军。&&正当刘邦一步步向危险靠近的时候，张良急忙劝阻刘邦，并为其献计“功心为上，攻城为下”智取宛城。果然，宛城投降。&&八月，刘邦进兵武关，兵锋直指秦国首都咸阳……";
    private String storyPart10 = "项羽一声令下，几十万士兵便如潮水般向函谷关涌去，几千守军被吓的魂飞魄散。&&项羽不费吹灰之力便拿下了易守难攻的函谷关。";
    private String storyPart11 = "项羽命黥布攻破函谷关，进驻新丰鸿门，项羽听说刘邦要自立为王，大怒。&&意图消灭刘邦。得知项羽已破函谷关，刘邦面容失色，自料力不能敌。&就在十万火急的时候，曾经被张良救过命的项伯在大战前夜来到了刘邦阵营。&&本意只为救张良的项伯，却被张良一顿忽悠，又引见给刘邦。&&于是刘邦听从张良之计，与项伯约婚，竭力拉拢项羽的叔父项伯为两家调解，并亲赴鸿门谢罪，示以诚意……";
    private String storyPart12 = "韩信仗剑投奔项梁军，项梁兵败后归附项羽。他曾多次向项羽献计，始终不被采纳，于是离开项羽投奔了刘邦。&但在刘邦阵营中韩信违反军纪，按规定应当斩首。临刑时遇见刘邦的亲信夏侯婴，夏侯婴以韩信所说不凡、相貌威武而下令释放，并将韩信推荐给刘邦，但未被重用。&后韩信多次与萧何谈论，为萧何所赏识。&但韩信自认为难以受到刘邦的重用，于是中途离去……";
    private String storyPart13 = "萧何追回韩信的同时，刘邦也正在计划收复关中之地。&于是，萧何再一次向刘邦推荐韩信，称韩信是汉王争夺天下不能缺少的大将之材，应重用韩信。&刘邦思考数日后决定采纳萧何建议，七月，择选吉日，斋戒，设坛场，拜韩信为大将。&&汉元年五月，未被项羽封王的齐国贵族田荣不满项羽分封，于齐地起兵反楚。项羽于是发兵击齐。&刘邦乘项羽无暇西顾和三秦王立足未稳之机，决策东向。 于是，刘邦举兵杀回关中，开始了与项羽争夺天下之路……";
    private String storyPart14 = "项羽虽然没有听从范增的计谋在鸿门宴上杀了刘邦，但对楚怀王坚持“先入关中者王之”十分不满。&数日后，项羽引兵西进咸阳，杀了投降的秦王子婴，火烧宫殿，大火三月不灭。&项羽凭藉手中掌握的四十万军队，一方面尊楚怀王为义帝，另一方面则暗中派人刺杀楚怀王。&而后自立为西楚霸王，建都彭城。以霸主的身份将全国分封给十八个诸侯王。建立自己的权威，以便号令天下。&而刘邦被封在秦朝流放罪人的巴蜀，由于项伯替刘邦说了非常多的好话，最终项羽将汉中也分封给了刘邦，封他为汉中王。&又将关中分为三块，封秦降将章邯、司马欣、董翳分别为雍王、塞王、翟王，合称“三秦”。&通过他们控制关中，将刘邦困锁在汉中……&";
    private String storyPart15 = "面对眼前近在咫尺的咸阳，整个西征的义军们压抑不住内心狂喜而炽热的心情，一副磨刀霍霍的样子，大有随时准备拿下这座近在眼前的城池之势……&&随后，劝降信被送到秦王手上，秦王自知气数已到尽头，已非人力所能逆转。&更何况手无缚鸡之力的秦王。于是秦王凄然一笑，闭上眼睛用那只颤抖的手写下一个大大的“降”字……&&刘邦以胜利者的高昂姿态接过了秦王双手呈上的玉玺。&一个小小的玉玺宣告了一个时代的彻底终结。&到此秦王朝画上了一个句号……&&";
    private String storyPart16 = "刘邦趁田荣起兵反楚之机，利用韩信“明修栈道、暗渡陈仓”之计，翻越秦岭，袭击陈仓，重挫率军驰援陈仓的章邯部主力，而后连续作战，分兵略地，章邯兵败自杀。&&汉军还定三秦，取得了关中之地。&&项羽率重兵往齐国平叛不顺，造成国都彭城空虚。刘邦借此率军出关，发使者将项羽杀害楚怀王之事遍告天下诸侯，并亲自为义帝发丧，约各路诸侯在洛阳。&&声势巨大，聚集联军达五十六万之众，分路三路合击彭城……";
    private String storyPart17 = "在项羽突然袭击下，汉军五十六万乌合之众一败涂地，刘邦自己的父亲，母亲，妻子被项羽抓住做了人质。&&刘邦仅得与数十骑突围至下邑，收集散亡的士卒，于汉二年五月驻军荥阳与成皋。&萧何又发关中老弱前往增援，汉军复振。于是，楚汉双方便进入了长达多年的相持局面……&&项羽屡次侵夺甬道，汉军乏食，刘邦向项羽求和，请割荥阳以西为汉地，项羽不同意。&当时为项羽出谋划策的主要是亚父范增，陈平用计离间项、范君臣，果然中计怀疑范增，范增怒而辞归，中道病死，项羽失去臂助。&汉军大胜！&&项羽不得不通过送还刘邦家人，又让出荥阳，终于和刘邦签订了鸿沟协议，赢得了撤退的时间。&然而，项羽的夺路而逃也没能使他摆脱刘邦的追击。很快，刘邦的追兵赶到了。&&汉军追上楚军，在固陵发生了战斗，这次战役项羽军大败。";
    private String storyPart18 = "垓下一战之后，刘邦汉军全歼项羽楚军，获得了最后的胜利。&&项羽在乌江自刎之后，楚国的国土陆续被刘邦一一攻破，最后只有原项羽封鲁地没有投降汉帝，他们坚信项羽一定会来救他们的，刘邦命令士兵拿着项羽的头颅给鲁地看，鲁人才终于相信项羽已经死亡，楚王朝早已不在，最后不得已投降汉王朝，楚国至此全部平定。&&刘邦在定陶正式称帝，建立了西汉王朝。至此，天下归于一统。";
    /**
     * Scene 35 shows this with picture 0. The text repeats the closing segments of storyPart15.
     */
    private String endingText = "一个小小的玉玺宣告了一个时代的彻底终结。&到此秦王朝画上了一个句号……&&";
    /**
     * Profile card phase, read by paintTransition. 3 means the box is growing, 1 means it is shown
     * and scrolling, 2 means it is shrinking, and 0 means it is closing. loadMenuEntry always
     * starts at 3, and only handleKey moves it from 1 to 2.
     */
    private int state = 0;
    /**
     * Half-width of the animated rectangle centred at x 120. It moves between 0 and 100, so the
     * full-size rectangle is 200 wide, the width of the profile box. transitionH does the same for
     * height, between 0 and 80, which gives 160.
     */
    private int transitionW = 0;
    private int transitionH = 0;
    /**
     * Set by loadMenuEntry and cleared only when paintTransition reaches state 0. While it is
     * false, paintTransition draws nothing, and key -7 does not close a profile.
     */
    private boolean profileOpen = false;
    /**
     * Pixel height of the wrapped profile text: line count × (Fonts.lineHeight + 2).
     * paintTransition uses it to decide when the scrolling text has fully left the top and must
     * wrap back.
     */
    private int scrollRange = 0;
    /**
     * Holds either the small profile portrait or the story picture, whichever was loaded last.
     * showStoryText sets it to null so that text-only pages draw no picture.
     */
    private Image headImage;
    /**
     * Name plate drawn under the portrait in the profile box, and only when headImage is non-null.
     */
    private Image rnImage;
    /**
     * Vertical offset added to every profile line. It starts at 100 and drops by one each painted
     * frame, which moves the text upward.
     */
    private int scrollOffset = 0;
    private String[] currentEntry;
    private String[] currentLines;
    /**
     * One row per character profile, indexed by loadMenuEntry. Each row holds a single string, and
     * only element 0 is read. None of the strings contain '&', so splitText receives each one as a
     * single segment.
     */
    private String[][] profileTexts = new String[][]{{"西汉开国元勋，大将军，左丞相，著名军事统帅。为刘邦妹夫，深得汉高祖刘邦和吕后信任。后随刘邦平定臧荼、卢绾、陈豨、韩信等，为大汉开国皇帝汉高祖刘邦第一心腹，楚汉时期仅次于项羽的第二猛将，是一位大汉名将。封舞阳侯，谥武侯。"},
            {"秦朝时曾担任泗水亭长。起兵于沛，称沛公。秦亡后被封为汉王。后于楚汉战争中打败西楚霸王项羽，成为汉朝开国皇帝，庙号为高祖，谥号为高皇帝。史称汉高祖、太祖高皇帝或汉高帝。"},
            {"早年任秦沛县狱吏，秦末辅佐刘邦起义。攻克咸阳后，他接收了秦丞相、御史府所藏的律令、图书，掌握了全国的山川险要、郡县户口，对日后制定政策和取得楚汉战争胜利起了重要作用。楚汉战争时，他留守关中，使关中成为汉军的巩固后方，不断地输送士卒粮饷支援作战，对刘邦战胜项羽，建立汉代起了重要作用。萧何采摭秦六法，重新制定律令制度，喜好“黄老之术”。"},
            {"又称滕公。西汉王朝的开国功臣之一。他与刘邦是少时的朋友，早年跟随刘邦起义，立下战功，后封为汝阴侯。"},
            {"西汉开国功臣，名将，是继萧何后的汉代第二位相国。秦二世元年，跟随刘邦在沛县起兵反秦，身经百战，屡建战功，攻下二国和一百二十二个县。刘邦称帝后，对有功之臣，论功行赏，曹参功居第二，赐爵平阳侯，一遵萧何约束，有“萧规曹随”之称。"},
            {"早年随刘邦起兵反秦，以军功拜为将军。在随刘邦由汉中进取关中时屡建战功。楚汉成皋之战中周勃先留镇关重地，后率军投入成皋主要战场作战，与项羽正面对峙。先后攻取曲逆等地，占领泗水、东海两郡。汉高祖六年受封绛侯。刘邦死前预言“安刘氏天下者必勃也”。"},
            {"字子房，祖先五代相韩。秦灭韩后，刺杀秦始皇失败，逃亡至下邳时遇黄石公，得《太公兵法》，深明韬略，足智多谋。秦末起义时遇刘邦，为其出谋划策。汉王朝的开国元勋之一，汉初三杰之一。以出色的智谋协助刘邦在楚汉之争中夺得天下。楚汉战争中联结黥布，彭越，重用韩信等策略。又主张追击项羽，歼灭楚军，为刘邦完成统一大业奠定坚实基础。刘邦曾赞其“运筹帷幄之中，决胜于千里外，子房功也”。此后世人也尊称他为“谋圣”。"},
            {"少年时嗜好饮酒，常混迹于酒肆中，自称为高阳酒徒。郦食其投奔刘邦时，已经年过六旬，堪称是“书生老去，机会方来”。他献策攻下陈留，使沛公的西征军获得许多粮草和辎重物资，解除了后顾之忧。在楚汉两军相持苦战难解难分情势被动的局面下，他建议汉王夺取荥阳，占据敖仓，获得巩固的据点和粮食补给，为日后逆转形势反败为胜奠定了基础。"},
            {"秦末汉初时刘邦的部将。先从刘邦起兵，为部曲长。在荥阳城被围时假扮做刘邦的模样而让刘邦逃脱，自己也因此被俘，后被项羽处死。"},
            {"随刘邦由汉中进取关中时，参与攻司马欣，围雍王章邯。楚汉时期十分活跃，又跟随韩信攻占齐地，复深入楚地，迭克城邑，参加垓下决战，穷追楚军，攻取楚国数郡，骁勇善战。"},
            {"秦时为泗水卒史。入关破秦后投奔刘邦，活跃在楚汉战争时期。后任中尉，御史大夫。耿直敢言，后为赵王刘如意相国，刘如意为吕后所杀，他托病不朝。"},
            {"曾在钜野湖泽中打鱼，伙同一帮人做强盗。楚汉战争时汉军著名将领，西汉开国功臣，拜魏相国、建成侯，楚汉战争结束后又被封为梁王。与韩信、黥布并称汉初三大名将。"},
            {"吕雉的长兄。吕泽从刘邦起兵，为汉将有功，高祖六年封周吕侯。"},
            {"秦二世元年陈胜、吴广起义后,六国贵族也纷纷起兵，陈平往事魏王咎。不久受谗亡归项羽,随从入关破秦。刘邦还定三秦时，又间行降汉。拜为都尉，使参乘、典护军。后历任亚将、护军中尉。先后参加楚汉战争和平定异姓王侯叛乱诸役，成为汉高祖刘邦的重要谋士。刘邦困守荥阳时,陈平建议捐金数万斤,离间项羽群臣，使项羽的重要谋士范增忧愤病死。陈平因功受封为曲逆侯。"},
            {"秦东阳县人，任县令史，为人诚实而谨慎。为反抗暴秦统治，东阳少年杀县令，打算立陈婴为王。婴母阻止作罢。后率众投奔项梁，共立熊心为楚怀王，陈婴任上柱国，封五县；后投靠刘邦，封堂邑侯。谥号安侯。"},
            {"字良臣，郦蟠十一世孙，郦食其之弟，生于魏国陈留高阳，早年爱好练武，学习用兵之道。陈胜起义后，郦商聚集四千多贫苦农民响应。刘邦攻克陈留后，商率领部下跟随刘邦进攻秦朝，沿路屡立战功。汉王元年，刘邦封商为信成君、陇西都尉。楚汉战争中，转战于中原各地，多次打败楚军，再立功勋。"},
            {"西汉政治家﹑文学家、思想家。其先为楚人。早年随刘邦平定天下，口才极佳，常出使诸侯。刘邦即帝位后，他受命出使南越，说服赵佗接受汉朝赐予的南越王印，称臣奉汉约，被任为太中大夫。刘邦即位之初，重武力，轻诗书，以“居马上得天下”自矜，他乃建议重视儒学，“行仁义，法先圣”，提出“逆取顺守，文武并用”的统治方略，遂受命总结秦朝灭亡及历史上国家成败的经验教训，共著文十二篇，每奏一篇，高祖无不称善。"},
            {"西汉开国名将，汉初三杰之一，留下许多著名战例和策略。为汉朝立下汗马功劳，历任大将军、左丞相、相国，封齐王、楚王等。被后人奉为“谋战”、“兵仙”、“战神”。“国士无双”、“功高无二”是楚汉之时人们对其的评价。此时夏侯婴面向刽子手。"}};
    /**
     * True from startScene until the scene ends. While false, paint returns at once.
     */
    private boolean active = false;
    /**
     * Set when a scene ends by its own timer or by the profile closing. update keeps it true for a
     * short grace period and then clears it.
     */
    private boolean finished = false;
    /**
     * Number of update calls to wait before finished is cleared. startScene sets it to 10.
     */
    private int timer = 0;
    /**
     * Current scene, or -1 for none. startScene, paint and handleKey each switch on this value,
     * and no case matches -1.
     */
    private int sceneId = -1;
    /**
     * Phase within a scene. 0 shows text, 1 plays the poem (scene 12 only), and 1 or 2 is written
     * as a scene ends.
     */
    private int subState = 0;
    /**
     * Frame countdown. Text scenes begin counting only once StoryPanel reports the text complete,
     * and captions only once they reach full brightness. The scene ends when the value drops below
     * zero, so 60 holds the page for 61 more frames.
     */
    private int duration = 0;
    /**
     * Blinking arrow drawn at the bottom right of text scenes.
     */
    private Image arrowImage;
    /**
     * Eight poem lines. The only index the scene-12 branch of paint selects is 2. Characters are
     * drawn top to bottom in columns that run from right to left.
     */
    private String[] poemLines = new String[]{"金狼百远遥谎语吓民逃宋伍沧颐帜长史尽远涛", "帷幄大宋龙湛勿用千夫莫敌治世举忠", "皇城烽火天待破尽时延帝恐无久远龙湛急时现", "英姿初锋芒冷语朦清扬环庆府祸生军令威谨长", "古墓思旧人欲火盘两身谁人明自了情谊何长存", "武墓生桃花落地满春芽强敌两相攻生死在悬涯", "谋存心中定六路皆待命斩敌万千首终言乱心境", "龙城八方火劲敌攻四面南雁与灵别此缘何时见"};
    /**
     * Five (dx, dy) shifts, one per draw pass. The first four move the text one pixel up, down,
     * left and right to build a glow outline. The last, (0, 0), draws the glyph itself on top.
     */
    private int[][] poemOffsets = new int[][]{{0, -1}, {0, 1}, {-1, 0}, {1, 0}, {0, 0}};
    /**
     * Per character [red, green] of the glow passes; blue stays 0. A new zero-filled array is made
     * each time the poem starts, so every character begins black.
     */
    private int[][] poemColors;
    /**
     * Per character RGB of the top glyph pass. It rises by 12 per frame up to 240.
     */
    private int[][] poemGlyphColors;
    /**
     * Becomes true only when the last character's glyph colour has reached 240.
     */
    private boolean poemDone = false;
    private int poemIndex = 0;
    /**
     * Characters per column, equal to line length / 4, which gives four columns. The 20-character
     * line at index 2 gives 5 rows.
     */
    private int poemRows = 0;
    private String[] captionLines;
    /**
     * Grey level of the caption text. It rises from 60 by 5 per frame and stops at 240. A value of
     * 0 makes paintCaption draw nothing.
     */
    private int captionAlpha;
    /**
     * Horizontal centre of the screen. It pairs with the HCENTER anchor used in paintCaption.
     */
    private int captionX;
    /**
     * Top of the caption block, chosen so the block sits vertically centred on the 320-pixel
     * screen.
     */
    private int captionY;
    /**
     * Of everything set up here, only the arrow image is stored for later use. A new object always
     * has a null arrowImage, so the load always runs.
     */
    public StoryScene() {
        String[] gateMessages = {"战况已转至东门", "战况已转至南门",
                "战况已转至西门", "战况已转至北门"};
        String[] captions = {"星君正在解开灵芸的衣服。", "灵芸轻轻的闭上眼睛,双手摸着天枢的脸，向天枢的嘴亲过去,天枢很吃惊。", "激动的满面泪水的灵芸向天枢扑去！仿佛一切不愉快的误会都在一句“平安无恙”之后彻底的消失。停留在这一刻的只有感动!感动!感动…", "中了太师“亡冥爪”的灵芸还在昏迷当中", "两人再次紧紧的抱在了一起  "};
        if (this.arrowImage == null) {
            this.arrowImage = ImageLoader.load("/cg_res/next.png");
        }
    }
    
    /**
     * -1 matches no case in startScene, paint or handleKey, so no content is loaded and nothing is
     * drawn. startScene still sets sceneId to -1, clears subState and finished, sets active to
     * true and sets timer to 10.
     */
    public final void reset() {
        this.startScene(-1);
    }
    
    /**
     * Opens a profile card. It sets the box to grow from nothing (state 3), wraps the chosen text
     * into lines, computes the scroll height, picks the matching portrait and name images, and
     * finally sets profileOpen. An index outside profileTexts returns before any field changes, so
     * the previous state is kept.
     */
    private void loadMenuEntry(final int menuIndex) {
        if (menuIndex < 0 || menuIndex >= this.profileTexts.length) {
            return;
        }
        this.state = 3;
        this.transitionW = 0;
        this.transitionH = 0;
        this.currentEntry = this.profileTexts[menuIndex];
        // Width 130 fits the text column that paintTransition draws. Text starts at boxX + 55 =
        // 75, and the clip ends at 30 + 180 = 210, which leaves 135 pixels.
        this.currentLines = Geometry.splitText(Fonts.font, this.currentEntry[0], '&', 130);
        // For example, 10 wrapped lines with a line height of 12 give 10 × 14 = 140 pixels.
        this.scrollRange = this.currentLines.length * (Fonts.lineHeight + 2);
        // Image file numbers follow their own order, not profileTexts order. Reordering profileTexts
        // requires reordering these cases so portraits stay with their text.
        switch (menuIndex) {
            case 0: {
                this.headImage = ImageLoader.load("/restmenu/head_s_3.png");
                this.rnImage = ImageLoader.load("/restmenu/rn_3.png");
                break;
            }
            case 1: {
                this.headImage = ImageLoader.load("/restmenu/head_s_0.png");
                this.rnImage = ImageLoader.load("/restmenu/rn_0.png");
                break;
            }
            case 2: {
                this.headImage = ImageLoader.load("/restmenu/head_s_14.png");
                this.rnImage = ImageLoader.load("/restmenu/rn_14.png");
                break;
            }
            case 3: {
                this.headImage = ImageLoader.load("/restmenu/head_s_6.png");
                this.rnImage = ImageLoader.load("/restmenu/rn_6.png");
                break;
            }
            case 4: {
                this.headImage = ImageLoader.load("/restmenu/head_s_11.png");
                this.rnImage = ImageLoader.load("/restmenu/rn_11.png");
                break;
            }
            case 5: {
                this.headImage = ImageLoader.load("/restmenu/head_s_4.png");
                this.rnImage = ImageLoader.load("/restmenu/rn_4.png");
                break;
            }
            case 6: {
                this.headImage = ImageLoader.load("/restmenu/head_s_12.png");
                this.rnImage = ImageLoader.load("/restmenu/rn_12.png");
                break;
            }
            case 7: {
                this.headImage = ImageLoader.load("/restmenu/head_s_15.png");
                this.rnImage = ImageLoader.load("/restmenu/rn_15.png");
                break;
            }
            case 8: {
                this.headImage = ImageLoader.load("/restmenu/head_s_10.png");
                this.rnImage = ImageLoader.load("/restmenu/rn_10.png");
                break;
            }
            case 9: {
                this.headImage = ImageLoader.load("/restmenu/head_s_8.png");
                this.rnImage = ImageLoader.load("/restmenu/rn_8.png");
                break;
            }
            case 10: {
                this.headImage = ImageLoader.load("/restmenu/head_s_9.png");
                this.rnImage = ImageLoader.load("/restmenu/rn_9.png");
                break;
            }
            case 11: {
                this.headImage = ImageLoader.load("/restmenu/head_s_2.png");
                this.rnImage = ImageLoader.load("/restmenu/rn_2.png");
                break;
            }
            case 12: {
                this.headImage = ImageLoader.load("/restmenu/head_s_5.png");
                this.rnImage = ImageLoader.load("/restmenu/rn_5.png");
                break;
            }
            case 13: {
                this.headImage = ImageLoader.load("/restmenu/head_s_13.png");
                this.rnImage = ImageLoader.load("/restmenu/rn_13.png");
                break;
            }
            case 14: {
                this.headImage = ImageLoader.load("/restmenu/head_s_17.png");
                this.rnImage = ImageLoader.load("/restmenu/rn_17.png");
                break;
            }
            case 15: {
                this.headImage = ImageLoader.load("/restmenu/head_s_7.png");
                this.rnImage = ImageLoader.load("/restmenu/rn_7.png");
                break;
            }
            case 16: {
                this.headImage = ImageLoader.load("/restmenu/head_s_16.png");
                this.rnImage = ImageLoader.load("/restmenu/rn_16.png");
                break;
            }
            case 17: {
                this.headImage = ImageLoader.load("/restmenu/head_s_1.png");
                this.rnImage = ImageLoader.load("/restmenu/rn_1.png");
                break;
            }
        }
        // The first line is drawn at boxY + 50 + 100 = 230, just inside the clip bottom of boxY +
        // 20 + 132 = 232. The text therefore starts at the bottom and scrolls up into view.
        this.scrollOffset = 100;
        this.profileOpen = true;
    }
    
    /**
     * Loads the story picture whose file name ends in the given index; for example, index 2 loads
     * "/cg_res/chatu2.png". It replaces headImage, so whatever was held there before is dropped.
     */
    private void showPortrait(final int index, final String text) {
        this.headImage = ImageLoader.load(new StringBuffer().append("/cg_res/chatu").append(index).append(".png").toString());
        // Same panel as showStoryText except for the second and fourth arguments (150/120 instead
        // of 32/256). This shares the screen with the picture paintImage draws at the top-left.
        StoryPanel.instance.setText(Fonts.font, text, 32, 150, 176, 120);
    }
    
    /**
     * Switches to a new scene. It records the id, resets subState, loads the scene's content
     * (profile card, text page, picture page or caption), and then marks the scene running. An id
     * with no case only gets the shared reset at the end.
     */
    public final void startScene(final int sceneId) {
        this.sceneId = sceneId;
        this.subState = 0;
        // Profile scene ids do not equal profileTexts indices. For example, scene 4 opens entry 2,
        // scene 18 opens entry 3 and scene 19 opens entry 17. Paint and handleKey decide behaviour
        // by sceneId, not by the entry.
        switch (sceneId) {
            case 0: {
                this.loadMenuEntry(0);
                break;
            }
            case 1: {
                this.loadMenuEntry(1);
                break;
            }
            case 2: {
                // Text pages hold for 60 frames after the panel reports its text complete.
                // Captions use 30, counted only after the fade-in ends.
                this.duration = 60;
                showStoryText(this.storyPart1);
                break;
            }
            case 3: {
                this.duration = 60;
                showStoryText(this.storyPart2);
                break;
            }
            case 4: {
                this.loadMenuEntry(2);
                break;
            }
            case 5: {
                this.loadMenuEntry(4);
                break;
            }
            case 6: {
                this.loadMenuEntry(5);
                break;
            }
            case 7: {
                this.loadMenuEntry(6);
                break;
            }
            case 8: {
                this.loadMenuEntry(7);
                break;
            }
            case 9: {
                this.loadMenuEntry(8);
                break;
            }
            case 10: {
                this.loadMenuEntry(9);
                break;
            }
            case 11: {
                this.loadMenuEntry(10);
                break;
            }
            case 12: {
                this.loadMenuEntry(11);
                break;
            }
            case 13: {
                this.loadMenuEntry(12);
                break;
            }
            case 14: {
                this.loadMenuEntry(13);
                break;
            }
            case 15: {
                this.loadMenuEntry(14);
                break;
            }
            case 16: {
                this.loadMenuEntry(15);
                break;
            }
            case 17: {
                this.loadMenuEntry(16);
                break;
            }
            case 18: {
                this.loadMenuEntry(3);
                break;
            }
            case 19: {
                this.loadMenuEntry(17);
                break;
            }
            case 20: {
                this.duration = 60;
                showStoryText(this.storyPart3);
                break;
            }
            case 21: {
                this.duration = 60;
                showStoryText(this.storyPart4);
                break;
            }
            case 22: {
                this.duration = 60;
                showStoryText(this.storyPart5);
                break;
            }
            case 23: {
                this.duration = 60;
                showStoryText(this.storyPart6);
                break;
            }
            case 24: {
                this.duration = 60;
                showStoryText(this.storyPart7);
                break;
            }
            case 25: {
                this.duration = 30;
                this.showCaption("\u5341\u65e5\u540e\u2026\u2026");
                break;
            }
            case 26: {
                this.duration = 60;
                this.showPortrait(2, this.storyPart8);
                break;
            }
            case 27: {
                this.duration = 60;
                showStoryText(this.storyPart9);
                break;
            }
            case 28: {
                this.duration = 60;
                this.showPortrait(3, this.storyPart10);
                break;
            }
            case 29: {
                this.duration = 60;
                showStoryText(this.storyPart11);
                break;
            }
            case 30: {
                this.duration = 60;
                showStoryText(this.storyPart12);
                break;
            }
            case 31: {
                this.duration = 60;
                showStoryText(this.storyPart13);
                break;
            }
            case 32: {
                this.duration = 60;
                showStoryText(this.storyPart14);
                break;
            }
            case 33: {
                this.duration = 60;
                this.showPortrait(1, this.storyPart15);
                break;
            }
            case 34: {
                this.duration = 30;
                this.showCaption("\u4e00\u4e2a\u65f6\u8fb0\u540e");
                break;
            }
            case 35: {
                this.duration = 60;
                this.showPortrait(0, this.endingText);
                break;
            }
            case 36: {
                this.duration = 60;
                showStoryText(this.storyPart16);
                break;
            }
            case 37: {
                this.duration = 60;
                showStoryText(this.storyPart17);
                break;
            }
            case 38: {
                this.duration = 60;
                showStoryText(this.storyPart18);
                break;
            }
            case 39: {
                this.duration = 30;
                this.showCaption("\u7b2c\u4e8c\u7ae0 \u8fd0\u7b79\u5e37\u5e44");
                break;
            }
            case 40: {
                this.duration = 30;
                this.showCaption("\u7b2c\u4e09\u7ae0 \u91cc\u5e94\u5916\u5408");
                break;
            }
            case 41: {
                this.duration = 30;
                this.showCaption("\u7b2c\u56db\u7ae0 \u5947\u5175\u5236\u80dc");
                break;
            }
            case 42: {
                this.duration = 30;
                this.showCaption("\u7b2c\u4e94\u7ae0 \u9e3f\u95e8\u8131\u9669");
                break;
            }
            case 43: {
                this.duration = 30;
                this.showCaption("\u7b2c\u516d\u7ae0 \u8fd8\u5b9a\u4e09\u79e6");
                break;
            }
            case 44: {
                this.duration = 30;
                this.showCaption("\u7b2c\u4e03\u7ae0 \u8054\u5408\u7a81\u51fb");
                break;
            }
            case 45: {
                this.duration = 30;
                this.showCaption("\u7ec8\u7ae0 \u5793\u4e0b\u4e4b\u6218");
                break;
            }
            case 46: {
                this.duration = 30;
                this.showCaption("\u7ec8");
                break;
            }
        }
        // These three assignments run for every id, including ones that loaded nothing. Setting
        // finished to false means a previous scene's end state never carries into the new scene.
        this.active = true;
        // The grace period that update counts down after this scene ends.
        this.timer = 10;
        this.finished = false;
    }
    
    public final boolean isActive() {
        return this.active;
    }
    
    /**
     * Key handling depends on the kind of scene. On key -7, the text and picture pages listed
     * first end at once. Profile cards only begin shrinking, and only once fully open. Caption
     * scenes, scene 35 and all other keys are ignored.
     */
    public final void handleKey(final int key) {
        switch (this.sceneId) {
            case 2:
            case 3:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 36:
            case 37:
            case 38: {
                switch (key) {
                    case -7: {
                        // This ends the scene without setting finished, so update's countdown does
                        // not run for a skipped page.
                        this.active = false;
                        this.sceneId = -1;
                        break;
                    }
                }
                break;
            }
            case 0:
            case 1:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19: {
                switch (key) {
                    case -7: {
                        // Only a fully grown card (state 1) accepts the close. A key during
                        // growing or shrinking does nothing, so the two animations never overlap.
                        if (this.profileOpen && this.active && this.state == 1) {
                            this.state = 2;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Draws the current scene and also advances its counters. It must therefore be called exactly
     * once per frame, and a scene's length is measured in calls. Scenes that end here set active
     * to false, finished to true and sceneId to -1 in the same frame.
     */
    public final void paint(final Graphics g, final int cameraX, final int cameraY) {
        if (!this.active) return;
        g.setFont(Fonts.font);
        switch (this.sceneId) {
            case 0: {
                this.paintTransition(g);
                return;
            }
            case 1: {
                this.paintTransition(g);
                return;
            }
            case 2: {
                switch (this.subState) {
                    case 0: {
                        StoryPanel.instance.paint(g);
                        if (StoryPanel.instance.isTextComplete()) {
                            --this.duration;
                            if (this.duration < 0) {
                                this.subState = 1;
                                this.active = false;
                                this.finished = true;
                                this.sceneId = -1;
                            }
                        }
                        break;
                    }
                }
                // The arrow is visible for 20 of every 40 frames. Anchor 40 is BOTTOM|RIGHT, so
                // its bottom-right corner sits at (236, 316). It is drawn even on the frame the
                // scene ends.
                if (Fonts.frameCount % 40 < 20) {
                    g.drawImage(this.arrowImage, 236, 316, 40);
                    return;
                }
                return;
            }
            case 3: {
                switch (this.subState) {
                    case 0: {
                        StoryPanel.instance.paint(g);
                        if (StoryPanel.instance.isTextComplete()) {
                            --this.duration;
                            if (this.duration < 0) {
                                this.subState = 1;
                                this.active = false;
                                this.finished = true;
                                this.sceneId = -1;
                            }
                        }
                        break;
                    }
                }
                if (Fonts.frameCount % 40 < 20) {
                    g.drawImage(this.arrowImage, 236, 316, 40);
                    return;
                }
                return;
            }
            case 4: {
                this.paintTransition(g);
                return;
            }
            case 5: {
                this.paintTransition(g);
                return;
            }
            case 6: {
                this.paintTransition(g);
                return;
            }
            case 7: {
                this.paintTransition(g);
                return;
            }
            case 8: {
                this.paintTransition(g);
                return;
            }
            case 9: {
                this.paintTransition(g);
                return;
            }
            case 10: {
                this.paintTransition(g);
                return;
            }
            case 11: {
                this.paintTransition(g);
                return;
            }
            case 12: {
                // startScene and handleKey take scene 12 as a profile, which loadMenuEntry opens.
                if (this.profileOpen) {
                    this.paintTransition(g);
                    return;
                }
                switch (this.subState) {
                    case 0: {
                        StoryPanel.instance.paint(g);
                        if (StoryPanel.instance.isTextComplete()) {
                            --this.duration;
                            if (this.duration < 0) {
                                // After the text finishes, the poem phase reuses duration as a
                                // short hold of 10 frames once every character is lit.
                                this.duration = 10;
                                this.subState = 1;
                                this.poemIndex = 2;
                                this.poemDone = false;
                                this.poemColors = null;
                                this.poemGlyphColors = null;
                                // The arrays are sized by character count and zero-filled, so each
                                // poem run starts dark. The earlier null assignments drop the
                                // previous arrays first.
                                this.poemColors = new int[this.poemLines[this.poemIndex].length()][2];
                                this.poemGlyphColors = new int[this.poemLines[this.poemIndex].length()][3];
                                // For the 20-character line this gives 5 rows per column.
                                this.poemRows = this.poemLines[this.poemIndex].length() / 4;
                            }
                        }
                        return;
                    }
                    case 1: {
                        // The whole 240×320 screen is cleared to black every frame, and the
                        // glowing text is redrawn on top.
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        // four shifted glow layers, then the glyph layer on top; the fade advances on the last layer
                        for (int layer = 0; layer < 5; ++layer) {
                            for (int ch = 0; ch < this.poemLines[this.poemIndex].length(); ++ch) {
                                if (layer < 4) {
                                    // Glow passes use only red and green, which gives a yellow
                                    // tint whose strength is poemColors.
                                    g.setColor(this.poemColors[ch][0], this.poemColors[ch][1], 0);
                                } else {
                                    g.setColor(this.poemGlyphColors[ch][0], this.poemGlyphColors[ch][1], this.poemGlyphColors[ch][2]);
                                    if (ch == 0) {
                                        // Glow cascade: character 0 starts at once. Each later
                                        // character starts once the one before it reaches 20,
                                        // which takes 5 steps of 4. Each stops at 80, after 20
                                        // steps. This update runs only in the last pass, so it
                                        // happens once per frame.
                                        if (this.poemColors[ch][0] < 80) {
                                            this.poemColors[ch][0] += 4;
                                            this.poemColors[ch][1] += 4;
                                        }
                                    } else if (this.poemColors[ch - 1][0] >= 20 && this.poemColors[ch][0] < 80) {
                                        this.poemColors[ch][0] += 4;
                                        this.poemColors[ch][1] += 4;
                                    }
                                    if (ch == 0) {
                                        // Glyph cascade: the same pattern in steps of 12. The next
                                        // character starts when the previous one reaches 60 (5
                                        // frames), and each stops at 240 (20 frames).
                                        if (this.poemGlyphColors[ch][0] < 240) {
                                            this.poemGlyphColors[ch][0] += 12;
                                            this.poemGlyphColors[ch][1] += 12;
                                            this.poemGlyphColors[ch][2] += 12;
                                        }
                                    } else if (this.poemGlyphColors[ch - 1][0] >= 60) {
                                        if (this.poemGlyphColors[ch][0] < 240) {
                                            this.poemGlyphColors[ch][0] += 12;
                                            this.poemGlyphColors[ch][1] += 12;
                                            this.poemGlyphColors[ch][2] += 12;
                                        } else if (ch == this.poemLines[this.poemIndex].length() - 1) {
                                            this.poemDone = true;
                                        }
                                    }
                                }
                                // Column = ch / poemRows and row = ch % poemRows. With 5 rows,
                                // character 7 lands in column 1 at x = 190 − 50 = 140 and in row 2
                                // at y = 80 + 2 × (lineHeight + 10). The layer offset is then
                                // added. Anchor 17 is TOP|HCENTER.
                                g.drawString(this.poemLines[this.poemIndex].substring(ch, ch + 1), 190 - ch / this.poemRows * 50 + this.poemOffsets[layer][0], 80 + ch % this.poemRows * (Fonts.lineHeight + 10) + this.poemOffsets[layer][1], 17);
                            }
                        }
                        // After the last character is lit, the 10-frame hold runs (11 frames until
                        // it drops below zero) and then the scene ends.
                        if (this.poemDone) {
                            --this.duration;
                            if (this.duration < 0) {
                                this.duration = 0;
                                this.subState = 2;
                                this.active = false;
                                this.finished = true;
                                this.sceneId = -1;
                                return;
                            }
                        }
                    }
                }
                return;
            }
            case 13: {
                this.paintTransition(g);
                return;
            }
            case 14: {
                this.paintTransition(g);
                return;
            }
            case 15: {
                this.paintTransition(g);
                return;
            }
            case 16: {
                this.paintTransition(g);
                return;
            }
            case 17: {
                this.paintTransition(g);
                return;
            }
            case 18: {
                this.paintTransition(g);
                return;
            }
            case 19: {
                this.paintTransition(g);
                return;
            }
            case 20: {
                switch (this.subState) {
                    case 0: {
                        StoryPanel.instance.paint(g);
                        if (StoryPanel.instance.isTextComplete()) {
                            --this.duration;
                            if (this.duration < 0) {
                                this.subState = 1;
                                this.active = false;
                                this.finished = true;
                                this.sceneId = -1;
                            }
                        }
                        break;
                    }
                }
                if (Fonts.frameCount % 40 < 20) {
                    g.drawImage(this.arrowImage, 236, 316, 40);
                    return;
                }
                return;
            }
            case 21: {
                switch (this.subState) {
                    case 0: {
                        StoryPanel.instance.paint(g);
                        if (StoryPanel.instance.isTextComplete()) {
                            --this.duration;
                            if (this.duration < 0) {
                                this.subState = 1;
                                this.active = false;
                                this.finished = true;
                                this.sceneId = -1;
                            }
                        }
                        break;
                    }
                }
                if (Fonts.frameCount % 40 < 20) {
                    g.drawImage(this.arrowImage, 236, 316, 40);
                    return;
                }
                return;
            }
            case 22: {
                switch (this.subState) {
                    case 0: {
                        StoryPanel.instance.paint(g);
                        if (StoryPanel.instance.isTextComplete()) {
                            --this.duration;
                            if (this.duration < 0) {
                                this.subState = 1;
                                this.active = false;
                                this.finished = true;
                                this.sceneId = -1;
                            }
                        }
                        break;
                    }
                }
                if (Fonts.frameCount % 40 < 20) {
                    g.drawImage(this.arrowImage, 236, 316, 40);
                    return;
                }
                return;
            }
            case 23: {
                switch (this.subState) {
                    case 0: {
                        StoryPanel.instance.paint(g);
                        if (StoryPanel.instance.isTextComplete()) {
                            --this.duration;
                            if (this.duration < 0) {
                                this.subState = 1;
                                this.active = false;
                                this.finished = true;
                                this.sceneId = -1;
                            }
                        }
                        break;
                    }
                }
                if (Fonts.frameCount % 40 < 20) {
                    g.drawImage(this.arrowImage, 236, 316, 40);
                    return;
                }
                return;
            }
            case 24: {
                switch (this.subState) {
                    case 0: {
                        StoryPanel.instance.paint(g);
                        if (StoryPanel.instance.isTextComplete()) {
                            --this.duration;
                            if (this.duration < 0) {
                                this.subState = 1;
                                this.active = false;
                                this.finished = true;
                                this.sceneId = -1;
                            }
                        }
                        break;
                    }
                }
                if (Fonts.frameCount % 40 < 20) {
                    g.drawImage(this.arrowImage, 236, 316, 40);
                    return;
                }
                return;
            }
            // The caption fades in first. The countdown starts only on frames where captionAlpha
            // has reached its cap of 240.
            case 25: {
                this.paintCaption(g);
                if (this.captionAlpha == 240) {
                    --this.duration;
                    if (this.duration < 0) {
                        this.duration = 0;
                        this.active = false;
                        this.finished = true;
                        this.sceneId = -1;
                        return;
                    }
                }
                return;
            }
            case 26: {
                switch (this.subState) {
                    case 0: {
                        StoryPanel.instance.paint(g);
                        this.paintImage(g);
                        if (StoryPanel.instance.isTextComplete()) {
                            --this.duration;
                            if (this.duration < 0) {
                                this.subState = 1;
                                this.active = false;
                                this.finished = true;
                                this.sceneId = -1;
                            }
                        }
                        break;
                    }
                }
                if (Fonts.frameCount % 40 < 20) {
                    g.drawImage(this.arrowImage, 236, 316, 40);
                    return;
                }
                return;
            }
            case 27: {
                switch (this.subState) {
                    case 0: {
                        StoryPanel.instance.paint(g);
                        if (StoryPanel.instance.isTextComplete()) {
                            --this.duration;
                            if (this.duration < 0) {
                                this.subState = 1;
                                this.active = false;
                                this.finished = true;
                                this.sceneId = -1;
                            }
                        }
                        break;
                    }
                }
                if (Fonts.frameCount % 40 < 20) {
                    g.drawImage(this.arrowImage, 236, 316, 40);
                    return;
                }
                return;
            }
            case 28: {
                switch (this.subState) {
                    case 0: {
                        StoryPanel.instance.paint(g);
                        this.paintImage(g);
                        if (StoryPanel.instance.isTextComplete()) {
                            --this.duration;
                            if (this.duration < 0) {
                                this.subState = 1;
                                this.active = false;
                                this.finished = true;
                                this.sceneId = -1;
                            }
                        }
                        break;
                    }
                }
                if (Fonts.frameCount % 40 < 20) {
                    g.drawImage(this.arrowImage, 236, 316, 40);
                    return;
                }
                return;
            }
            case 29: {
                switch (this.subState) {
                    case 0: {
                        StoryPanel.instance.paint(g);
                        if (StoryPanel.instance.isTextComplete()) {
                            --this.duration;
                            if (this.duration < 0) {
                                this.subState = 1;
                                this.active = false;
                                this.finished = true;
                                this.sceneId = -1;
                            }
                        }
                        break;
                    }
                }
                if (Fonts.frameCount % 40 < 20) {
                    g.drawImage(this.arrowImage, 236, 316, 40);
                    return;
                }
                return;
            }
            case 30: {
                switch (this.subState) {
                    case 0: {
                        StoryPanel.instance.paint(g);
                        if (StoryPanel.instance.isTextComplete()) {
                            --this.duration;
                            if (this.duration < 0) {
                                this.subState = 1;
                                this.active = false;
                                this.finished = true;
                                this.sceneId = -1;
                            }
                        }
                        break;
                    }
                }
                if (Fonts.frameCount % 40 < 20) {
                    g.drawImage(this.arrowImage, 236, 316, 40);
                    return;
                }
                return;
            }
            case 31: {
                // A text page, painted on as scene 32's; showStoryText left no picture to draw.
                this.paintImage(g);
            }
            case 32: {
                switch (this.subState) {
                    case 0: {
                        StoryPanel.instance.paint(g);
                        if (StoryPanel.instance.isTextComplete()) {
                            --this.duration;
                            if (this.duration < 0) {
                                this.subState = 1;
                                this.active = false;
                                this.finished = true;
                                this.sceneId = -1;
                            }
                        }
                        break;
                    }
                }
                if (Fonts.frameCount % 40 < 20) {
                    g.drawImage(this.arrowImage, 236, 316, 40);
                    return;
                }
                return;
            }
            case 33: {
                switch (this.subState) {
                    case 0: {
                        StoryPanel.instance.paint(g);
                        this.paintImage(g);
                        if (StoryPanel.instance.isTextComplete()) {
                            --this.duration;
                            if (this.duration < 0) {
                                this.subState = 1;
                                this.active = false;
                                this.finished = true;
                                this.sceneId = -1;
                            }
                        }
                        break;
                    }
                }
                if (Fonts.frameCount % 40 < 20) {
                    g.drawImage(this.arrowImage, 236, 316, 40);
                    return;
                }
                return;
            }
            // The remaining caption scenes share scene 25's handling: fade in from 60 to 240 in 36
            // frames, then hold for 31 frames before ending.
            case 34:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46: {
                this.paintCaption(g);
                if (this.captionAlpha == 240) {
                    --this.duration;
                    if (this.duration < 0) {
                        this.duration = 0;
                        this.active = false;
                        this.finished = true;
                        this.sceneId = -1;
                        return;
                    }
                }
                return;
            }
            // Scene 35 is a picture page that handleKey does not list, so it can only end on its
            // timer.
            case 35: {
                switch (this.subState) {
                    case 0: {
                        StoryPanel.instance.paint(g);
                        this.paintImage(g);
                        if (StoryPanel.instance.isTextComplete()) {
                            --this.duration;
                            if (this.duration < 0) {
                                this.subState = 1;
                                this.active = false;
                                this.finished = true;
                                this.sceneId = -1;
                            }
                        }
                        break;
                    }
                }
                if (Fonts.frameCount % 40 < 20) {
                    g.drawImage(this.arrowImage, 236, 316, 40);
                    return;
                }
                return;
            }
            case 36: {
                switch (this.subState) {
                    case 0: {
                        StoryPanel.instance.paint(g);
                        // Scenes 36–38 are started with showStoryText, which clears headImage,
                        // so paintImage draws nothing here.
                        this.paintImage(g);
                        if (StoryPanel.instance.isTextComplete()) {
                            --this.duration;
                            if (this.duration < 0) {
                                this.subState = 1;
                                this.active = false;
                                this.finished = true;
                                this.sceneId = -1;
                            }
                        }
                        break;
                    }
                }
                if (Fonts.frameCount % 40 < 20) {
                    g.drawImage(this.arrowImage, 236, 316, 40);
                    return;
                }
                return;
            }
            case 37: {
                switch (this.subState) {
                    case 0: {
                        StoryPanel.instance.paint(g);
                        this.paintImage(g);
                        if (StoryPanel.instance.isTextComplete()) {
                            --this.duration;
                            if (this.duration < 0) {
                                this.subState = 1;
                                this.active = false;
                                this.finished = true;
                                this.sceneId = -1;
                            }
                        }
                        break;
                    }
                }
                if (Fonts.frameCount % 40 < 20) {
                    g.drawImage(this.arrowImage, 236, 316, 40);
                    return;
                }
                return;
            }
            // As the last case, once the arrow is drawn, control simply leaves the method.
            case 38: {
                switch (this.subState) {
                    case 0: {
                        StoryPanel.instance.paint(g);
                        this.paintImage(g);
                        if (StoryPanel.instance.isTextComplete()) {
                            --this.duration;
                            if (this.duration < 0) {
                                this.subState = 1;
                                this.active = false;
                                this.finished = true;
                                this.sceneId = -1;
                            }
                        }
                        break;
                    }
                }
                if (Fonts.frameCount % 40 < 20) {
                    g.drawImage(this.arrowImage, 236, 316, 40);
                    return;
                }
            }
        }
    }
    
    /**
     * Profile card state machine, run one step per paint call. State 3 grows a rectangle centred
     * at (120, 160) until it is 200×160. State 1 draws the card and scrolls its text. State 2
     * shrinks the rectangle back. State 0 closes the card. Nothing is drawn unless loadMenuEntry
     * has opened a card.
     */
    private void paintTransition(final Graphics g) {
        if (!this.profileOpen) {
            return;
        }
        switch (this.state) {
            case 1: {
                final int boxX = 20;
                final int boxY = 80;
                final int boxW = 200;
                final int boxH = 160;
                // The box occupies the same 200×160 area that the grow animation ends on, from
                // (20, 80) to (220, 240).
                GameHud.drawBackgroundFrame(g, boxX, boxY, boxW, boxH);
                g.setColor(7352343);
                // Two-pixel horizontal rule under the box's top strip, and a two-pixel vertical
                // divider between the portrait column and the text column.
                g.drawLine(boxX + 3, boxY + 16, boxX + 3 + 191, boxY + 16);
                g.drawLine(boxX + 3, boxY + 17, boxX + 3 + 191, boxY + 17);
                g.drawLine(boxX + 50, boxY + 16, boxX + 50, boxY + 16 + 140);
                g.drawLine(boxX + 51, boxY + 16, boxX + 51, boxY + 16 + 140);
                if (this.headImage != null) {
                    // Anchor 20 is TOP|LEFT. The name plate uses anchor 17, TOP|HCENTER, at x =
                    // boxX + 28 = 48, the middle of the 40-wide strip that starts at boxX + 8.
                    g.drawImage(this.headImage, boxX + 8, boxY + 20, 20);
                    g.setColor(7160351);
                    g.fillRect(boxX + 8, boxY + 70, 40, 16);
                    g.drawImage(this.rnImage, boxX + 28, boxY + 71, 17);
                }
                g.setFont(Fonts.font);
                // The clip limits the text to y 100 through 232, so lines that scroll above or
                // below the area are cut off rather than drawn over the frame.
                g.setClip(boxX + 10, boxY + 20, boxW - 20, 132);
                g.setColor(-1);
                for (int i = 0; i < this.currentLines.length; i++) {
                    g.drawString(this.currentLines[i], boxX + 55, boxY + i * (Fonts.lineHeight + 2) + 50 + this.scrollOffset, 20);
                }
                // The text moves up one pixel per frame. Once the offset passes −scrollRange − 20,
                // every line has left the top. The offset then restarts at 160, lower than the
                // first-open value of 100, so the text re-enters from below the clip.
                --this.scrollOffset;
                if (this.scrollOffset < -this.scrollRange - 20) {
                    this.scrollOffset = 160;
                }
                // The clip is reset to the full screen so later drawing this frame is not clipped.
                g.setClip(0, 0, 240, 320);
                // Draws the right-key prompt at the bottom of the screen.
                GameHud.drawKeyRight(g, 0);
                break;
            }
            case 0: {
                // Closing sets finished and clears active and profileOpen. sceneId is left as it
                // was.
                this.profileOpen = false;
                this.active = false;
                this.finished = true;
                break;
            }
            case 2: {
                // Shrinking by 30 per frame takes the width from 100 through 70, 40 and 10 to 0 (4
                // frames) and the height from 80 through 50 and 20 to 0 (3 frames). State 0 is
                // reached on the 4th frame.
                this.transitionW -= 30;
                if (this.transitionW <= 0) {
                    this.transitionW = 0;
                }
                this.transitionH -= 30;
                if (this.transitionH <= 0) {
                    this.transitionH = 0;
                }
                g.setColor(16640189);
                g.fillRect(120 - this.transitionW, 160 - this.transitionH, this.transitionW << 1, this.transitionH << 1);
                if (this.transitionW == 0 && this.transitionH == 0) {
                    this.state = 0;
                    break;
                }
                break;
            }
            case 3: {
                // Growing by 30 per frame takes the width through 30, 60 and 90 to its cap of 100
                // (4 frames) and the height through 30 and 60 to its cap of 80 (3 frames). Both
                // caps are hit together on the 4th frame, which switches to state 1.
                this.transitionW += 30;
                if (this.transitionW >= 100) {
                    this.transitionW = 100;
                }
                this.transitionH += 30;
                if (this.transitionH >= 80) {
                    this.transitionH = 80;
                }
                g.setColor(16640189);
                g.fillRect(120 - this.transitionW, 160 - this.transitionH, this.transitionW << 1, this.transitionH << 1);
                if (this.transitionW == 100 && this.transitionH == 80) {
                    this.state = 1;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Draws the current picture TOP|LEFT at the screen origin. When headImage is null it draws
     * nothing, which is why text-only pages can call this method safely.
     */
    private void paintImage(final Graphics g) {
        if (this.headImage == null) {
            return;
        }
        g.drawImage(this.headImage, 0, 0, 20);
    }
    
    /**
     * Prepares a caption: wraps the text at 204 pixels, resets the fade to 60 and centres the
     * block. One line with a line height of 16 gives captionY = (320 − 17) / 2 = 151.
     */
    private void showCaption(final String text) {
        this.captionLines = Geometry.splitText(Fonts.font, text, '&', 204);
        this.captionAlpha = 60;
        this.captionX = 120;
        this.captionY = (320 - this.captionLines.length * (Fonts.lineHeight + 1)) / 2;
    }
    
    /**
     * Draws the caption lines in grey at the current level, then brightens by 5 for the next
     * frame, clamped at 240. Callers compare captionAlpha with 240 to know when the fade-in has
     * ended.
     */
    private void paintCaption(final Graphics g) {
        if (this.captionAlpha == 0) {
            return;
        }
        g.setColor(this.captionAlpha, this.captionAlpha, this.captionAlpha);
        g.setFont(Fonts.font);
        for (int i = 0; i < this.captionLines.length; i++) {
            g.drawString(this.captionLines[i], this.captionX, this.captionY + i * (Fonts.lineHeight + 1), 17);
        }
        this.captionAlpha += 5;
        if (this.captionAlpha >= 240) {
            this.captionAlpha = 240;
        }
    }
    
    private void showStoryText(final String text) {
        // Full-page text panel; scenes using it load no picture of their own and drop the last one.
        this.headImage = null;
        // Unlike showPortrait, this uses 32 and 256 for the second and fourth arguments, which
        // gives the text the full panel.
        StoryPanel.instance.setText(Fonts.font, text, 32, 32, 176, 256);
    }
    
    /**
     * Runs only after a scene ended by its timer or by a profile closing, while no scene is
     * active. The post-decrement tests the old value, so with timer 10, finished clears on the
     * 11th call and timer is left at −1.
     */
    public final void update() {
        if (this.finished && !this.active) {
            if (this.timer-- <= 0) {
                this.finished = false;
            }
        }
    }
}
