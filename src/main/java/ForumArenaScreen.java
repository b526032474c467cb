/*
 * Runs an online arena screen on top of a battle engine. It fetches the player's own record and a
 * ranked player list through a forum client, then shows the list, an opponent detail page and a
 * three-slot team setup. It plays an intro animation, hands control to the battle engine, and
 * finally uploads results. The client answers through notifyInfo with a response type; those
 * callbacks, the timed polling in tickPhase and updateUploadState advance the byte fields phase,
 * listStage, forumMode and uploadState, and render and handleKey dispatch on phase. Teams travel
 * as hex strings built by writePetData and bytesToHex and parsed by hexToBytes and readPetData.
 * The local score lives in a record store and is added to a progress-derived value before it is
 * shown or uploaded.
 */
import PribeNex.InfoListener;
import PribeNex.OppUserInfo;
import PribeNex.PlayerInfo;
import PribeNex.PribeNex;
import PribeNex.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

final public class ForumArenaScreen implements InfoListener {
	// 游戏场景对象
	public BattleScreen engine;
	// 图形上下文
	public Graphics graphics;
	// 上传积分状态
	private byte uploadState = 0;
	/**
	 * Filled from engine.progressPercent after updateSelection(0); it weighs three points per unit
	 * in updateRankScore.
	 */
	private byte baseLevel = 0;
	/**
	 * Filled from engine.progressPercent after updateSelection(1); it weighs two points per unit
	 * in updateRankScore.
	 */
	private byte secondLevel = 0;
	/**
	 * Screen state that render, handleKey and tickPhase switch on: 0 list, 1 list with menu, 2
	 * opponent detail, 3 team setup, 4 bottom bar only, 6 upload dialog, 99 waiting on a network
	 * reply. It starts at -1, which none of them handle.
	 */
	public byte phase = -1;
	// 出战妖兽数组
	public Creature[] teamPets = new Creature[3];
	/**
	 * One row per listed player and three creatures per row, built by buildPetTable; empty slots
	 * hold fresh Creature objects rather than null.
	 */
	public Creature[][] petTable = null;
	/**
	 * Records which beast index went into each of the three team slots; -1 marks an empty slot,
	 * and handleSelectKey checks it to reject a beast that is already chosen.
	 */
	public byte[] slotPetIds = new byte[3];
	public PribeNex forumClient;
	// 个人信息
	public UserInfo selfInfo;
	public OppUserInfo opponentInfo;
	// 玩家列表
	public PlayerInfo[] playerList = null;
	/**
	 * Player level derived from the stored score by loadSavedScore; it sets how many team slots
	 * updateTierThreshold unlocks and feeds computeRatingDelta.
	 */
	public byte rankTier = 0;
	public int battleReward = 0;
	// 保存当前积分
	public int savedScore = 0;
	/**
	 * Extra reward string passed to uploadUserData, in the "id:label|id:label" form built by
	 * showResultDialog and updateUploadState.
	 */
	public String uploadParams = "";
	public int forumAreaId = 58;
	public int forumSubId = 59;
	/**
	 * Start time for the timeouts checked by tickPhase (phase 99) and updateUploadState (state 5).
	 */
	public long lastRequestTime = 0L;
	public boolean playersLoaded = false;
	/**
	 * Phase to return to once the awaited player list has arrived.
	 */
	public byte returnPhase = 0;
	public boolean needsReload = false;
	/**
	 * How long tickPhase waits in phase 99 before giving up; it is set to 15000, 10000 or 3000
	 * depending on which request is pending.
	 */
	public int timeoutMillis = 0;
	public String dialogText = "";
	public boolean dialogOpen = false;
	public byte pendingState = 0;
	/**
	 * Set to 2 just before the player list is requested; notifyInfo ignores list replies unless it
	 * is still 2, so a reply arriving after a timeout reset is dropped.
	 */
	public byte listStage = 0;
	/**
	 * Per listed player: [0] level from score, [1] sex value parsed from the data key, [2] number
	 * of valid creatures in the team.
	 */
	public byte[][] petStats = null;
	public boolean uploadSucceeded = false;
	/**
	 * 0 normal, 1 while the client reports being inside the BBS, 2 after returning from it and
	 * re-querying user info, 3 checked by handleSetupKey to take the pet count from petCount and
	 * to leave on back.
	 */
	public byte forumMode = 0;
	public boolean challengePending = false;
	public String bbsNotice = "";
	private String statusText = "";
	private int textX = 0;
	/**
	 * Cached pixel width of the scrolling status text; -1 forces drawStatusText to measure again,
	 * and each key press resets it.
	 */
	private int textWidth = -1;
	public PlayerInfo challenger = null;
	public String opponentName = "";
	public int opponentScore = 0;
	public String winRecord = "";
	public String lossRecord = "";
	public byte selectedIndex = 0;
	/**
	 * 0 nothing decided, 1 the player chose to leave without uploading (or a score upload came
	 * back as such), 2 the upload finished and rewards were given.
	 */
	public byte uploadResult = 0;
	public short rewardCoins = 0;
	public boolean hasImmortalPill = false;
	public byte animFrame = 0;
	public boolean battleStarted = false;
	public Image yesButton = null;
	public Image noButton = null;
	/**
	 * Level the player must reach to unlock another slot; updateTierThreshold sets it only while
	 * rankTier is below 20.
	 */
	public byte tierThreshold = 0;
	public byte selectedCount = 0;
	/**
	 * Number of team slots the player may fill; it starts at 1 and is raised to 2 or 3 by
	 * updateTierThreshold.
	 */
	public byte maxSelect = 1;
	/**
	 * Snapshot of engine.party taken by backupTeam; non-null means a restore is still owed, and
	 * restoreTeam clears it.
	 */
	public Creature[] backupPets = null;
	public boolean ratingDone = false;
	public int bonusPoints = 0;

	/**
	 * Lowercase hex characters indexed by nibble value for bytesToHex.
	 */
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Number of valid creatures decoded by the last loadTeamFromData call, clamped to 0..3.
	 */
	public byte petCount = 0;

	public int activeCount = 0;

	/**
	 * needsReload starts true so the first refreshPlayerInfo sends a request.
	 */
	public ForumArenaScreen(BattleScreen engine, Graphics g) {
		this.engine = engine;
		this.graphics = g;
		this.needsReload = true;
	}
	// 初始化论坛客户端与用户信息
	public final void ensureForumClient() {
		// 定义字符串
		String str = "";
		// When both objects already exist only the timeout is reset; the shorter 10000 ms is used
		// because no client has to be built.
		if ((null != this.forumClient)
				&& (null != this.selfInfo)) {
			// 超时时间
			this.timeoutMillis = 10000;
			return;
		}
		this.statusText = "初始化数据，请稍候...";
		if (null == this.forumClient) {
			// The 240 and 320 arguments match the screen size used by the drawing code.
			this.forumClient = new PribeNex(this.engine.canvas.midlet,
					Display.getDisplay(this.engine.canvas.midlet),
					engine.canvas, -6, -7, 240, 320, this.forumSubId,
					this.forumAreaId, str);
		}
		if (null == this.selfInfo) {
			this.selfInfo = new UserInfo();
		}
		// 超时时间
		this.timeoutMillis = 15000;
	}

	// 重新获取玩家信息
	public final void refreshPlayerInfo() {
		this.forumMode = 0;
		this.dialogOpen = false;
		// Without needsReload the cached list stays and only the cursor is reset; notifyInfo
		// clears the flag after a list is built and key 48 sets it again.
		if (this.needsReload) {
			this.statusText = "获取玩家信息中，请稍候...";
			this.listStage = 0;
			clearPlayerList();
			// The reply arrives through notifyInfo type 2, which then requests the player list;
			// markRequestTime switches to phase 99 to wait for it.
			this.forumClient.getUserInfoRemote(this);
			this.returnPhase = 0;
			markRequestTime();
		}
		this.engine.cursorCol = 0;
		this.engine.cursorRow = 0;
		this.engine.pageOffset = 0;
	}

	// 显示上传确认对话框
	public final void showResultDialog(byte state) {
		// The client must exist because the dialog's confirm path uploads through it.
		ensureForumClient();
		this.dialogOpen = true;
		this.statusText = "";
		this.engine.phase = -127;
		this.engine.actionKey = -10;
		this.phase = 6;
		// Refreshes canvas.reservedValue so the score shown below is savedScore plus the current
		// progress value.
		updateRankScore();
		// State 1 asks to upload the final achievement; state 2 shows the current title and score.
		// Any other value keeps the previous dialog text and parameters.
		if (state == 1) {
			this.dialogText = "恭喜您获得最终成就“控妖仙师”，是否上传最终成就？";
			this.uploadParams = "1:控妖仙师|4:金币5000";
		} else if (state == 2) {
			this.dialogText = ("您当前称号为"
					+ titleForScore(this.savedScore
							+ this.engine.canvas.reservedValue) + ",积分"
					+ (this.savedScore + this.engine.canvas.reservedValue) + "，是否立刻上传您的积分？(如果没有妖兽将不能成功上传积分！)");
			this.uploadParams = ("4:金币奖励" + this.rewardCoins + "|255:称号" + titleForScore(this.savedScore
							+ this.engine.canvas.reservedValue));
		}
		drawYesButton();
		drawNoButton();
	}

	/**
	 * The reply comes back as notifyInfo type 3; returnPhase keeps the current phase so tickPhase
	 * can come back to it.
	 */
	public final void fetchOppUserInfo() {
		this.forumClient.getOppUserInfoRemote(this);
		this.lastRequestTime = System.currentTimeMillis();
		this.returnPhase = this.phase;
		markRequestTime();
	}

	/**
	 * Entering phase 99 makes render show statusText as a popup and tickPhase start its timeout
	 * check from this moment.
	 */
	public final void markRequestTime() {
		this.lastRequestTime = System.currentTimeMillis();
		this.phase = 99;
	}

	/**
	 * Callback from the forum client. Type 1 answers an upload, type 2 the player's own info, type
	 * 3 the opponent's info and type 4 the player list; result[0] "0" means success in the first
	 * three.
	 */
	public final void notifyInfo(int type) {
		System.out.println("回调成功");
		System.out.println("type = " + type);
		String[] result;
		if (type == 1) {
			result = this.forumClient.getServerRespone();
			System.out.println("result[0] = " + result[0]);
			if (result[0].equals("0")) {
				this.statusText = result[1];
				// While engine.phase is -15 a success only sets the flag that updateUploadState
				// polls, unless uploadState 1 is showing the confirm prompt.
				if ((this.engine.phase == -15) && (uploadState != 1)) {
					this.uploadSucceeded = true;
					System.out.println("上传成功了");
				} else if (this.phase == 6) {
					this.uploadSucceeded = true;
					if (this.uploadState == 4) {
						if (this.rewardCoins > 0) {
							engine.acquireItem(40,
									this.rewardCoins / 10);
						}
						saveScore();
						this.uploadResult = 2;
					} else if (uploadState == 3) {
						this.uploadResult = 1;
					}
				}
			} else if (result[0].equals("-1")) {
				if (engine.phase == -15) {
					this.uploadSucceeded = false;
				}
			} else if ((result[0].equals("-2"))
					|| (result[0].equals("-3"))
					|| (result[0].equals("-4"))) {
			} else if (result[0].equals("")) {
			}
		} else if (type == 2) {
			result = this.forumClient.getServerRespone();
			System.out.println("result[0] = " + result[0]);
			if (result[0].equals("0")) {
				this.selfInfo = this.forumClient.getUserInfo();
				// An open dialog or the upload confirm prompt must not be replaced by the list
				// screen, so the reply only updates selfInfo.
				if (this.dialogOpen)
					return;
				if ((this.engine.phase == -15)
						&& (uploadState == 1)) {
					return;
				}
				// After returning from the BBS (mode 2), a status of 1 with known opponent data
				// marks an unfinished challenge for checkBattleState to offer; if the opponent is
				// not cached yet it is fetched first.
				if (this.forumMode == 2) {
					if (this.selfInfo.status == 1) {
						this.opponentInfo = this.forumClient
								.getOppUserInfo();
						if (opponentInfo == null) {
							fetchOppUserInfo();
							return;
						}
						this.challengePending = true;
						this.phase = 0;
						this.engine.phase = 99;
					} else {
						this.phase = 0;
						this.engine.phase = 99;
					}
					return;
				}
				// A signed-in player asks for the list with 3 as the first argument, while the
				// "-1" branch below uses 0.
				this.statusText = "获取斗兽场列表，请稍候...";
				this.listStage = 2;
				this.forumClient.getPlayersInfoRemote(3, 10, 1,
						this);
				System.out.println("我登陆啦");
			} else {
				// "-1" is handled as having no account data: an empty UserInfo is used and the
				// list is still loaded.
				if (result[0].equals("-1")) {
					this.selfInfo = new UserInfo();
					if (this.dialogOpen)
						return;
					if (this.forumMode == 2) {
						this.phase = 0;
						this.engine.phase = 99;
						return;
					}
					this.statusText = "获取斗兽场列表，请稍候...";
					this.listStage = 2;
					this.forumClient.getPlayersInfoRemote(0, 10,
							1, this);
					System.out.println("我没登陆");
				}
			}
		} else if (type == 3) {
			result = this.forumClient.getServerRespone();
			System.out.println("result[0] = " + result[0]);
			if (result[0].equals("0")) {
				if (this.dialogOpen) {
					return;
				}
				this.opponentInfo = this.forumClient
						.getOppUserInfo();
				System.out.println("resOppUser_Infoult = "
						+ this.opponentInfo.nickName);
				this.challengePending = true;
				this.phase = 0;
				this.engine.phase = 99;
			} else if (result[0].equals("-1")) {
			}
		} else if (type == 4) {
			// Stale list replies are ignored; see listStage.
			if (this.listStage != 2) {
				return;
			}
			this.statusText = "处理榜单数据，请稍候...";
			this.playerList = this.forumClient.getPlayersInfo();
			// An empty list is treated like a timeout: state is cleared, a busy message shown, the
			// battle exited, and the player's team restored if a backup exists.
			if (this.playerList.length == 0) {
				this.listStage = 0;
				this.phase = 0;
				clearPlayerList();
				this.engine.showMessage("网络繁忙，请稍后刷新重试！", 0);
				this.statusText = "";
				this.engine.exitBattle();
				this.engine.actionKey = -10;
				this.engine.bannerFrame = 10;
				this.engine.mapScene.drawn = 0;
				if (null != this.backupPets) {
					restoreTeam();
				}
				return;
			}
			// Only after the tables are built is playersLoaded set, which tickPhase waits for
			// before leaving phase 99.
			buildPetTable();
			this.playersLoaded = true;
			this.statusText = "";
			this.needsReload = false;
		}
	}
	// 初始化宠物数据
	private void buildPetTable() {
		int i = this.playerList.length;
		// 最大宠物数
		this.petTable = new Creature[i][3];
		this.petStats = new byte[this.playerList.length][3];
		for (int j = 0; j < this.playerList.length; j++) {
			// loadTeamFromData does nothing while engine.enemies is non-null, so it is cleared
			// before each player and again afterwards.
			this.engine.enemies = null;
			this.petStats[j][0] = levelForScore(this.playerList[j].score);
			String str;
			// The data key has the form "win&lost&sex", so the text after the second "&" is the
			// sex value; for "12&3&2" this stores 2, and an empty tail leaves the default 0.
			if (!(str = this.playerList[j].dataKey.substring(
					this.playerList[j].dataKey.indexOf("&",
							this.playerList[j].dataKey.indexOf("&") + 1) + 1,
					this.playerList[j].dataKey.length())).equals("")) {
				this.petStats[j][1] = (byte) Integer.parseInt(str);
			}
			loadTeamFromData(this.playerList[j].dataValue);
			this.petStats[j][2] = this.petCount;
			for (int k = 0;; k++) {
				// 最大宠物数
				if (k >= 3) {
					break;
				}
				this.petTable[j][k] = this.engine.enemies[k];
				// Slots that failed to decode are replaced with blank creatures.
				if (this.petTable[j][k].spriteId == -1) {
					this.petTable[j][k] = new Creature();
				}
			}
			this.engine.enemies = null;
		}
	}

	// 清空玩家列表数据
	public final void clearPlayerList() {
		this.playerList = null;
		this.petTable = null;
		this.petStats = null;
		this.playersLoaded = false;
	}

	// 按阶段更新状态
	public final void tickPhase() {
		switch (this.phase) {
		case 0:
			return;
		case 1:
			return;
		case 2:
			return;
		case 4:
			return;
		case 3:
			endBattleAnimation();
			break;
		case 99:
			// Example: with timeoutMillis 10000 and a request sent 10500 ms ago and no list yet,
			// the screen resets with a busy message.
			long elapsed = System.currentTimeMillis() - this.lastRequestTime;
			if ((this.playerList != null) && (this.playersLoaded)) {
				this.listStage = 0;
				this.phase = this.returnPhase;
				return;
			}
			if ((elapsed >= this.timeoutMillis) && (this.playerList == null)) {
				this.listStage = 0;
				this.phase = 0;
				clearPlayerList();
				this.engine.showMessage("网络繁忙，请稍后刷新重试！", 0);
				this.statusText = "";
				this.engine.exitBattle();
				this.engine.bannerFrame = 10;
				this.engine.actionKey = -10;
				this.engine.mapScene.drawn = 0;
				if (null != this.backupPets) {
					restoreTeam();
				}
			}
			break;
		}
	}
	// 检查论坛状态并处理未完成的挑战
	public final void checkBattleState() {
		if ((null == this.forumClient)
				|| (this.engine.phase != 99))
			return;
		if (this.forumClient.isInForumBBS()) {
			this.bbsNotice = "";
			this.forumMode = 1;
		} else {
			// Leaving the BBS triggers a fresh user-info request with a 3000 ms timeout; forumMode
			// 2 tells notifyInfo to check for an unfinished challenge instead of loading the list.
			if ((!this.forumClient.isInForumBBS()) && (this.forumMode == 1)) {
				this.forumClient.getUserInfoRemote(this);
				this.opponentInfo = null;
				this.returnPhase = 99;
				this.phase = 99;
				this.statusText = "更新玩家信息中，请稍候...";
				this.engine.canvas.repaint();
				this.engine.phase = -127;
				markRequestTime();
				this.forumMode = 2;
				this.timeoutMillis = 3000;
				return;
			}
			// challengePending is consumed here so the prompt is raised once.
			if ((this.forumMode == 2) && (this.challengePending)
					&& (null != this.opponentInfo)) {
				this.engine.awaitingInput = true;
				this.bbsNotice = ("您对" + this.opponentInfo.nickName + "发起的挑战还未结束，是否立刻开始？");
				this.challengePending = false;
			} else if (this.forumMode != 0) {
				this.statusText = "";
			}
		}
	}

	// 开始挑战功能
	public final void startChallenge() {
		this.engine.phase = -127;
		this.phase = 3;
		// Sprite set 99 is the one drawn by drawBattleAnimation.
		loadSprites(99);
		this.engine.layoutMode = 1;
		this.engine.cursorCol = 0;
		this.engine.cursorRow = 0;
		PlayerInfo info;
		(info = new PlayerInfo()).uid = this.opponentInfo.uid;
		info.nickName = this.opponentInfo.nickName;
		info.score = this.opponentInfo.score;
		info.dataKey = this.opponentInfo.dataKey;
		info.dataValue = this.opponentInfo.dataValue;
		this.challenger = info;
		for (int i = 0; i < this.slotPetIds.length; i++) {
			this.slotPetIds[i] = -1;
			this.teamPets[i] = null;
		}
		this.selectedCount = 0;
	}

	// 绘制功能
	public final void render() {
		// drawLatch is set to 1 on draw and reset to 0 by handleKey.
		if (MainCanvas.drawLatch == 0) {
			MainCanvas.drawLatch = 1;
		}
		switch (this.phase) {
		case 0:
			if (this.playersLoaded) {
				drawListScreen();
			}

			break;
		case 1:
			drawListScreen();
			drawChallengeMenu();

			break;
		case 2:
			drawDetailScreen();

			break;
		case 3:
			drawSelectScreen();

			break;
		case 4:
			drawBottomBar();

			break;
		case 6:
			if (this.uploadResult != 2) {
				this.engine.drawMultilinePopup(this.dialogText);
			}
			drawUploadResult();

			break;
		case 99:
			this.engine.drawMultilinePopup(this.statusText);

			break;
		}
		// The scrolling status line is skipped in waiting, menu and setup phases, and when
		// engine.phase is -15; phase 2 and phase 0 draw it at different heights from the rest.
		if ((this.statusText.equals(""))
				|| (this.phase == 99) || (this.phase == 1)
				|| (this.phase == 3) || (this.engine.phase == -15))
			return;
		if (this.phase == 2) {
			drawStatusText(this.statusText, 290, 240 - engine.cjkCharWidth
					* 3);
		} else if (this.phase == 0) {
			drawStatusText(this.statusText, 280, 240 - engine.cjkCharWidth
					* 3);
		} else {
			drawStatusText(this.statusText, 5, 240 - engine.cjkCharWidth * 3);
		}
	}

	// 更新上传状态
	public final void updateUploadState() {
		// Upload pipeline for the win screen: 2 sends, 5 waits for the callback, 4 grants rewards,
		// 3 is failure. It must be called repeatedly so the 5 and 4 states are re-checked.
		if (this.uploadState == 2) {
			this.uploadParams = ("4:金币奖励" + this.rewardCoins + "|255:称号"
					+ titleForScore(this.savedScore
							+ this.engine.canvas.reservedValue));
			this.lastRequestTime = System.currentTimeMillis();
			this.uploadState = (byte) (uploadBattleResult(true) ? 5 : 3);
		} else if (this.uploadState == 5) {
			long elapsed;
			// Example: if 3000 ms pass without notifyInfo setting uploadSucceeded, the state
			// becomes 3 and the failure popup shows.
			if (((elapsed = System.currentTimeMillis() - this.lastRequestTime) >= 3000L)
					&& (!this.uploadSucceeded)) {
				this.engine.showMessage("网络繁忙，请稍后刷新重试！", 0);
				this.uploadState = 3;
			} else if (this.uploadSucceeded) {
				this.uploadState = 4;
			}
		} else if ((this.uploadState == 4) && (this.uploadSucceeded)) {
			if (this.hasImmortalPill) {
				this.engine.acquireItem(9, 1);
			}
			// Item 40 is granted at one per ten reward coins, so 250 coins give 25.
			this.engine.acquireItem(40, this.rewardCoins / 10);
			saveScore();
			this.uploadResult = 2;
			this.uploadState = 0;
			resetAfterUpload();
		}
	}

	/**
	 * Starts the real battle when the intro animation reaches frame 60, and does nothing until
	 * then.
	 */
	private void endBattleAnimation() {
		if ((this.animFrame == 60) && (this.battleStarted)) {
			this.engine.enterBattle();
			this.engine.prepareBattle();
			this.animFrame = 0;
			this.battleStarted = false;
		}
	}

	/**
	 * Draws a one-line marquee: textX moves 3 pixels left per call and jumps back to 140 once the
	 * text's right end passes the wrap bound. The first coordinate argument is passed on as the
	 * vertical position.
	 */
	private void drawStatusText(String text, int x, int y) {
		if (textWidth == -1) {
			textWidth = (short) MainCanvas.font.stringWidth(text);
		}
		// The wrap bound is half of what the last argument subtracts from 240; callers pass 240 -
		// cjkCharWidth * 3, so with a width of 12 the bound is 18 and the text wraps when textX +
		// textWidth drops below 38.
		int i = 240 - y >> 1;
		textX -= 3;
		if (textX + textWidth < i + 20)
			textX = 140;
		// A shadow copy is drawn one pixel down and right before the main text.
		this.graphics.setColor(4466451);
		BattleScreen.drawStringAt(graphics, text, textX + 1, x + 1, 20);
		this.graphics.setColor(16777157);
		BattleScreen.drawStringAt(graphics, text, textX, x, 20);
	}

	// 按阶段分发按键
	public final void handleKey(int key) {
		// Any key forces the status width to be measured again and releases the draw latch.
		this.textWidth = -1;
		MainCanvas.drawLatch = 0;
		switch (this.phase) {
		case 0:
			handleListKey(key);
			break;
		case 1:
			handleDetailKey(key);
			break;
		case 2:
			handleOpponentPetKey(key);
			break;
		case 3:
			handleSetupKey(key);
			break;
		case 4:
			handleSelectKey(key);
			break;
		case 6:
			handleResultKey(key);
			break;
		}
	}

	// 处理玩家列表按键
	public final void handleListKey(int key) {
		this.engine.clearInputFlags();
		// 处理确认按键输入
		if (this.engine.isConfirmKey()) {
			this.phase = 1;
			this.engine.selectedIndex = 0;
			for (int i = 0; i < this.slotPetIds.length; i++) {
				this.slotPetIds[i] = -1;
				this.teamPets[i] = null;
			}
			this.challenger = this.playerList[this.engine.cursorRow];
			this.selectedCount = 0;
		} else if (key == -7) {
			if (null != this.engine.mapScene) {
				leaveBattle();
			}
		} else if (key == 48) {
			this.needsReload = true;
			this.timeoutMillis = 10000;
			refreshPlayerInfo();
		} else {
			// Moves the cursor through the list with a five-row window, the same size that
			// drawListScreen shows.
			this.engine.scrollCursor(this.playerList.length, 5);
		}
		// 限制光标位置不越界
		this.engine.clampCursor();
	}

	// 处理详细/挑战/离开菜单按键
	public final void handleDetailKey(int key) {
		this.engine.clearInputFlags();
		// 处理确认按键输入
		if (this.engine.isConfirmKey()) {
			// Menu entry 0 opens the detail page, 1 the team setup, 2 closes the menu.
			if (this.engine.selectedIndex == 0) {
				this.phase = 2;
				this.opponentName = this.playerList[this.engine.cursorRow].nickName;
				this.opponentScore = this.playerList[this.engine.cursorRow].score;
				String dataKey;
				if ((dataKey = this.playerList[this.engine.cursorRow].dataKey)
						.equals("")) {
					this.engine.showMessage("该玩家数据有误，无法查看！", 0);
					this.phase = 1;
					return;
				}
				// For "12&3&2" the win record is "12" and the loss record "3".
				this.winRecord = dataKey.substring(0, dataKey.indexOf("&"));
				this.lossRecord = dataKey.substring(dataKey.indexOf("&") + 1,
						dataKey.indexOf("&", dataKey.indexOf("&") + 1));
				this.engine.saveCursor();
				this.selectedIndex = (byte) this.engine.cursorRow;
				this.engine.cursorRow = 0;
				this.engine.cursorCol = 0;
			} else if (this.engine.selectedIndex == 1) {
				// Teams shorter than 10 hex characters are treated as empty and cannot be
				// challenged.
				if (this.challenger.dataValue.length() < 10) {
					this.engine.showMessage("该玩家妖兽列表为空，无法挑战该玩家！", 0);
					return;
				}
				this.phase = 3;
				loadSprites(99);
				this.engine.layoutMode = 1;
				this.selectedIndex = (byte) this.engine.cursorRow;
				this.engine.saveCursor();
				this.engine.cursorCol = 0;
				this.engine.cursorRow = 0;
			} else if (this.engine.selectedIndex == 2) {
				this.phase = 0;
			}
		} else if (key == -7) {
			this.phase = 0;
			return;
		} else if (key == -1) {
			if (this.engine.selectedIndex > 0) {
				this.engine.selectedIndex--;
			}

			return;
		} else if ((key == -2) && (this.engine.selectedIndex < 2))
			this.engine.selectedIndex += 1;
	}

	// 处理对手妖兽详情按键
	public final void handleOpponentPetKey(int key) {
		this.engine.clearInputFlags();
		if (this.engine.isConfirmKey())
			return;
		if (key == -7) {
			this.engine.restoreCursor();
			// After restoring the cursor the page is scrolled so the row stays in view; row 6
			// gives offset 2.
			if (this.engine.cursorRow >= 4)
				this.engine.pageOffset = (byte) (this.engine.cursorRow - 4);
			this.phase = 1;
			return;
		}
		// Scrolls within the opponent's creature count using the four-row window of
		// drawDetailScreen.
		if (this.petStats[this.selectedIndex][2] > 0)
			this.engine.scrollCursor(this.petStats[this.selectedIndex][2],
					4);
	}

	// 处理出战妖兽配置按键
	public final void handleSetupKey(int key) {
		if (this.battleStarted)
			return;
		this.engine.clearInputFlags();
		// Key 53 (KEY_NUM5, matching the "5键" banner) or -5 opens beast selection for the
		// highlighted slot. Slot index is cursorCol * 2 + cursorRow.
		if ((key == 53) || (key == -5)) {
			if (this.engine.beasts[0] == null) {
				this.engine.showMessage("您没有妖兽，无法挑战！", 0);
				return;
			}
			updateTierThreshold();
			// A new slot may not be filled once maxSelect is reached, but an already-filled slot
			// can still be swapped.
			if ((this.selectedCount >= this.maxSelect)
					&& (this.slotPetIds[(this.engine.cursorCol * 2 + this.engine.cursorRow)] == -1)) {
				this.engine
						.showMessage(
								"您现在的排行榜等级不足"
										+ this.tierThreshold
										+ "级，不能控制更多的妖兽参战。", 0);
				return;
			}
			// actionKey keeps -127 so handleSelectKey can restore engine.phase from it.
			this.engine.actionKey = -127;
			this.engine.saveCursor();
			this.engine.setState((byte) 45);
		} else if (key == -6) {
			if (this.engine.beasts[0] == null) {
				this.engine.showMessage("您没有妖兽，无法挑战！", 0);
				return;
			}
			if (this.selectedCount <= 0) {
				this.engine.showMessage("配置列表不能为空，请选择妖兽！", 0);
				return;
			}
			this.engine.actionKey = -127;
			this.battleStarted = true;
			// The party is backed up before the opponent's team is loaded so leaveBattle can put
			// it back.
			backupTeam();
			loadTeamFromData(this.challenger.dataValue);
			// 最大宠物数
			this.engine.enemyGroup = new byte[3][2];
			// Each opponent creature's stats[23] and stats[17] go into enemyGroup and its sprite
			// is loaded. The count comes from the fresh decode when forumMode is 3, otherwise from
			// the list table.
			for (int i = 0; i < (this.forumMode == 3 ? this.petCount
					: this.petStats[this.selectedIndex][2]); i++) {
				this.engine.enemyGroup[i][0] = (byte) this.engine.enemies[i].stats[23];
				this.engine.enemyGroup[i][1] = (byte) this.engine.enemies[i].stats[17];
				this.engine
						.loadUnitSprite(this.engine.enemies[i].spriteId);
			}
			this.statusText = "";
			this.textX = 120;
		} else if (key == -7) {
			this.engine.restoreCursor();
			if (this.engine.cursorRow >= 4)
				this.engine.pageOffset = (byte) (this.engine.cursorRow - 4);
			if (this.forumMode == 3) {
				leaveBattle();
				this.forumMode = 0;
			} else {
				this.phase = 1;
				this.engine.selectedIndex = 0;
			}
		} else {
			// The grid is two by two, but the cell at column 1 row 1 would be slot 3, which does
			// not exist, so the cursor is pushed back to column 0.
			this.engine.moveCursor(2, 2, 17, 1, 1);
			if ((this.engine.cursorCol == 1)
					&& (this.engine.cursorRow == 1))
				this.engine.cursorCol = 0;
		}
	}

	// 处理选择出战妖兽按键
	public final void handleSelectKey(int event) {
		this.engine.clearInputFlags();
		int keyCode = event;
		if (keyCode == -6) {
			// The target slot comes from the cursor saved when selection was opened, not the
			// current cursor.
			byte i = (byte) (this.engine.savedCol * 2 + this.engine.savedRow);
			for (int j = 0; j < this.slotPetIds.length; j++) {
				if (this.engine.shownIndex == this.slotPetIds[j]) {
					this.engine.showMessage("该妖兽已出战，请选择其他妖兽", 0);
					return;
				}
			}
			// stats[25] is the lifespan shown on the detail page; zero or less blocks the beast.
			if (this.engine.activeBeast.stats[25] <= 0) {
				this.engine.showMessage("寿命为0，不可参战，请补充", 0);
				return;
			}
			if (!this.engine.activeBeast.isAlive()) {
				this.engine.showMessage("妖兽生命为0，不可参战。", 0);
				return;
			}
			this.slotPetIds[i] = this.engine.shownIndex;
			// The slot takes the result of engine.clone on the active beast.
			this.teamPets[i] = this.engine
					.clone(this.engine.activeBeast);
			this.engine.restoreCursor();
			this.phase = 3;
			byte count = 0;
			// The count of filled slots is recomputed rather than incremented, so replacing a
			// filled slot keeps it correct.
			for (int k = 0; k < this.teamPets.length; k++) {
				if (this.teamPets[k] != null) {
					count = (byte) (count + 1);
				}
			}
			this.selectedCount = count;
			this.engine.layoutMode = 1;
			this.engine.phase = this.engine.actionKey;
		} else if (keyCode == -7) {
			this.engine.restoreCursor();
			this.phase = 3;
			this.engine.layoutMode = 1;
		}
	}

	// 上传战绩处理指令
	public final void handleUploadKey(int key) {
		this.textWidth = -1;
		this.engine.clearInputFlags();
		if (this.engine.isConfirmKey()) {
			this.uploadSucceeded = false;
			if (this.engine.enemies != null) {
				this.engine.enemies = null;
			}
			if (this.uploadResult == 1) {
				leaveBattle();
			} else if (this.uploadState == 0) {
				this.uploadState = 1;
			} else if (this.uploadState == 1) {
				// A second send after a successful upload is refused and the prompt closed.
				if (this.uploadResult == 2) {
					this.uploadState = 0;
					this.engine.showMessage("战绩已成功上传，请不要重复上传。", 0);
					return;
				}
				this.uploadState = 2;
			} else {
				this.uploadState = 0;
			}
		} else if (key == -7) {
			if ((this.uploadResult == 0) && (this.uploadState == 0)) {
				this.uploadResult = 1;
			} else if ((this.uploadResult == 1) && (this.uploadState == 0)) {
				this.uploadResult = 0;
			} else if (this.uploadState == 1) {
				this.uploadState = 0;
			}
			if (this.uploadResult == 2)
				resetAfterUpload();
		}
	}

	// 重置上传结果功能
	private void resetAfterUpload() {
		this.uploadResult = 0;
		this.rewardCoins = 0;
		this.phase = 0;
		this.engine.phase = -127;
		refreshPlayerInfo();
		this.engine.mapScene.createBackBuffer();
		this.engine.mapScene.clearState();
		this.ratingDone = false;
	}
	// 处理退出按键
	public final void handleExitKey(int key) {
		this.textWidth = -1;
		this.engine.clearInputFlags();
		if (this.engine.isConfirmKey())
			return;
		if (key == -7) {
			this.phase = 0;
			this.engine.phase = -127;
			if (this.engine.enemies != null)
				this.engine.enemies = null;
			refreshPlayerInfo();
			this.engine.mapScene.createBackBuffer();
			this.engine.mapScene.clearState();
		}
	}

	// 处理积分上传对话框按键
	public final void handleResultKey(int key) {
		this.textWidth = -1;
		this.engine.clearInputFlags();
		if (key == -6) {
			this.uploadSucceeded = false;
			if (this.uploadResult == 1) {
				this.uploadState = 0;
				leaveBattle();
				return;
			}
			if (this.selfInfo == null)
				return;
			if ((this.uploadResult == 2) || (this.uploadState == 3)) {
				this.uploadState = 0;
				leaveBattle();
				this.engine.showMessage("在斗兽场比武能获得更多积分与隐藏的妖兽", 0);
				return;
			}
			this.uploadState = 2;
			// uploadBattleResult(false) replaces party slots, so the party is backed up before and
			// restored right after.
			backupTeam();
			this.uploadState = (byte) (uploadBattleResult(false) ? 4 : 3);
			// pendingState 1 is replaced with the send result; other values are kept.
			if (this.pendingState == 1) {
				this.pendingState = this.uploadState;
			}
			restoreTeam();
		} else if (key == -7) {
			leaveBattle();
			this.uploadState = 0;
		}
	}

	// 绘制斗兽场玩家列表
	private void drawListScreen() {
		this.engine.canvas.drawFrame();
		this.engine.canvas.drawPanel(0, 0, 240, 30);
		this.engine.canvas.drawPanel(0, 27, 240, 272);
		this.engine.canvas.drawPanelAlt(13, 164, 215, 116);
		this.engine.drawSprite(87, 6, 120, 160, 0);
		short[][] ss = { { 15, 173 }, { 120, 173 }, { 15, 239 } };
		// Positions come from ss: slot 0 upper left, slot 1 upper right, slot 2 lower left.
		for (byte b = 0; b < this.petStats[this.engine.cursorRow][2]; b++) {
			this.engine.drawCharacterIcon(
					this.petTable[this.engine.cursorRow][b].spriteId,
					ss[b][0] + 1, ss[b][1] + 5, false);
			this.graphics
					.setColor(this.engine.elementColors[this.petTable[this.engine.cursorRow][b].stats[13]]);
			String name;
			// Names over two characters are split into the first two characters and the rest on a
			// second line.
			if ((name = this.petTable[this.engine.cursorRow][b].name)
					.length() > 2) {
				this.graphics
						.drawString(name.substring(0, 2), ss[b][0] + 45,
								ss[b][1] + 20, 36);
				this.graphics.drawString(name.substring(2, name.length()),
						ss[b][0] + 45, ss[b][1] + 20 + 20, 36);
			} else {
				this.graphics.drawString(name, ss[b][0] + 45, ss[b][1] + 20,
						36);
			}
		}
		for (byte b = 0; b < 5; b = (byte) (b + 1)) {
			this.engine.drawFrameEdge(12, 36 + b * 24, 214, 20);
		}
		this.engine.resetClip();
		this.graphics.setColor(16777157);
		BattleScreen.drawStringAt(this.graphics,
				"斗兽场大厅", 120, 5, 17);
		int i = this.playerList.length;
		if (this.engine.cursorRow >= this.playerList.length) {
			this.engine.cursorRow = ((byte) (this.playerList.length - 1));
		}
		int j = this.engine.pageOffset;
		int k = 0;
		// Row k of the window is drawn at y 36 + 24 * k, matching the frame edges drawn above.
		while ((this.engine.pageOffset >= 0) && (j < i)
				&& (j < this.engine.pageOffset + 5)) {
			int m = 160 + 24 * k;
			if (j == this.engine.cursorRow) {
				this.engine.drawSprite(87, 1, 120, m - 5, 0);
				this.graphics.setColor(16777157);
			} else {
				this.graphics.setColor(11771248);
			}
			BattleScreen.drawStringAt(this.graphics, this.playerList[j].nickName, 136,
					44 + 24 * k - 8, 17);
			BattleScreen.drawStringAt(this.graphics, "等级" + this.petStats[j][0], 20, 44 + 24
					* k - 8, 20);
			String str = "";
			// Sex value 0 shows as unknown, 2 as male, 1 as female.
			if (this.petStats[j][1] == 0)
				str = "未知";
			else if (this.petStats[j][1] == 2)
				str = "男";
			else if (this.petStats[j][1] == 1) {
				str = "女";
			}
			BattleScreen.drawStringAt(this.graphics, str, 224, 44 + 24 * k - 8, 24);
			j++;
			k++;
		}
		this.engine.drawArrowPair(120, 95, 54,
				(this.engine.cursorRow > 0), (this.engine.cursorRow < i - 1));
		drawYesButton();
		drawNoButton();
		this.engine.showCenteredBanner("按0刷新排行榜！");
	}

	// 绘制挑战菜单
	private void drawChallengeMenu() {
		this.engine.menuLabels = new String[] { "详细", "挑战", "离开" };
		this.engine.drawMenu(120, 80, 30);
		drawYesButton();
		drawNoButton();
	}

	// 绘制对手详情
	private void drawDetailScreen() {
		this.graphics.setColor(3352094);
		this.graphics.fillRect(0, 0, 240, 320);
		this.engine.drawSprite(87, 73, 120, 160, 0);
		this.graphics.setColor(colorForScore(this.opponentScore));
		BattleScreen.drawStringAt(this.graphics, titleForScore(this.opponentScore), 60, 60, 17);
		this.graphics.setColor(16777157);
		BattleScreen.drawStringAt(this.graphics, "称号：", 4, 40, 20);
		BattleScreen.drawStringAt(this.graphics, this.opponentName, 62, 5, 17);
		BattleScreen.drawStringAt(this.graphics, "胜：" + this.winRecord, 4, 80, 20);
		BattleScreen.drawStringAt(this.graphics, "负：" + this.lossRecord, 4, 100, 20);
		BattleScreen.drawStringAt(this.graphics, "妖兽列表", 62, 164, 17);
		this.engine.drawArrowPair(62, 241, 46,
				this.engine.cursorRow > 0,
				this.engine.cursorRow < this.petStats[this.selectedIndex][2] - 1);
		byte i = this.engine.pageOffset;
		for (byte b = 0; (i < this.petStats[this.selectedIndex][2]) && (b < 4); b = (byte) (b + 1)) {
			if (i == this.engine.cursorRow) {
				this.engine.drawPanel(true, 6, 191 + b * 24, 108, 22);
			}
			if (this.petTable[this.selectedIndex][i] != null) {
				this.graphics
						.setColor(this.engine.elementColors[this.petTable[this.selectedIndex][i].stats[13]]);
				BattleScreen.drawStringAt(this.graphics, i + 1 + " "
						+ this.petTable[this.selectedIndex][i].name, 62,
						193 + b * 24, 17);
			}
			i = (byte) (i + 1);
		}
		if (this.petStats[this.selectedIndex][2] > 0) {
			this.engine
					.drawCharacterIcon(
							this.petTable[this.selectedIndex][this.engine.cursorRow].spriteId,
							124, 14, false);
			this.graphics.setColor(16777157);
			BattleScreen.drawStringAt(
					this.graphics,
					this.engine
							.elementNameOf(this.petTable[this.selectedIndex][this.engine.cursorRow]),
					199, 15, 17);
			BattleScreen.drawStringAt(this.graphics, ""
					+ this.petTable[this.selectedIndex][this.engine.cursorRow].stats[17]
					+ "级", 199, 35, 17);
			BattleScreen.drawStringAt(this.graphics, "寿命："
					+ this.petTable[this.selectedIndex][this.engine.cursorRow].stats[25], 124,
					60, 20);
			// Each base attribute's value is read from stats at the index given by
			// attributeIndices.
			for (byte b = 0; b < this.engine.baseAttributeNames.length; b = (byte) (b + 1)) {
				BattleScreen.drawStringAt(this.graphics, this.engine.baseAttributeNames[b] + "：",
						124, 60 + (b + 1) * 24, 20);
				BattleScreen.drawStringAt(
						this.graphics,
						String.valueOf(this.petTable[this.selectedIndex][this.engine.cursorRow].stats[this.engine.attributeIndices[b]]),
						124 + engine.cjkCharWidth * 3, 60 + (b + 1) * 24, 20);
			}

		}

		drawNoButton();
	}

	// 绘制出战妖兽选择界面
	private void drawSelectScreen() {
		this.graphics.setColor(3352094);
		this.graphics.fillRect(0, 0, 240, 320);
		this.engine.drawSprite(87, 74, 120, 160, 0);
		for (int i = 0; i < this.teamPets.length; i++) {
			if (null != this.teamPets[i]) {
				this.engine.drawCharacterIcon(this.teamPets[i].spriteId, 14 + i
						/ 2 * 112, 60 + i % 2 * 90, false);
				this.graphics
						.setColor(this.engine.elementColors[this.teamPets[i].stats[13]]);
				this.graphics.drawString(this.teamPets[i].name, 34 + i / 2 * 112,
						104 + i % 2 * 90, 17);
				this.graphics.drawString(
						this.engine.elementNames[this.teamPets[i].stats[16]],
						72 + i / 2 * 112, 60 + i % 2 * 90, 17);
				this.graphics.drawString(this.teamPets[i].stats[17] + "级", 72 + i
						/ 2 * 112, 84 + i % 2 * 90, 17);
			} else if (this.selectedCount == this.maxSelect) {
				this.graphics.setColor(16711680);
				this.graphics.drawLine(13 + i / 2 * 112, 61 + i % 2 * 90,
						53 + i / 2 * 112, 101 + i % 2 * 90);
				this.graphics.drawLine(53 + i / 2 * 112, 61 + i % 2 * 90,
						13 + i / 2 * 112, 101 + i % 2 * 90);
			}
		}
		this.graphics.setColor(16777215);
		if (this.engine.layoutMode == 1) {
			if (this.selectedCount < this.maxSelect) {
				// For example, with one beast chosen and maxSelect 2 this asks for the second
				// beast and shows 1/2.
				this.engine.layoutText(
						"请选择参加挑战的第" + (selectedCount + 1) + "只妖兽，"
								+ "可参战数量【" + this.selectedCount + "/"
								+ this.maxSelect + "】", 204, 0);
			} else {
				this.engine.layoutText("参加挑战妖兽配置完毕！", 204, 0);
			}
		}
		this.engine.drawScrollingText(18, 227, 64, 3);
		this.graphics.translate(0, 3);
		this.engine.showCenteredBanner("5键选择妖兽,左键开始挑战！");
		this.graphics.translate(0, -3);
		this.engine.drawOutlinedText(
				1,
				"您的积分:"
						+ (this.savedScore + this.engine.canvas.reservedValue)
						+ "称号:"
						+ titleForScore(this.savedScore
								+ this.engine.canvas.reservedValue), 120, 5, 17);
		this.engine.drawOutlinedText(1,
				"您的网战等级为："
						+ levelForScore(this.savedScore
								+ this.engine.canvas.reservedValue) + "级", 120,
				28, 17);
		this.engine.drawSelectedItem(2, 12 + this.engine.cursorCol * 112,
				58 + this.engine.cursorRow * 90);
		this.engine.drawBar(1, 300, this.engine.cjkCharWidth * 2, 20);
		this.engine.drawBar(240 - this.engine.cjkCharWidth * 2 - 1, 300,
				this.engine.cjkCharWidth * 2, 20);
		this.engine.drawOutlinedText(1, "挑战", 1, 319, 36);
		this.engine.drawOutlinedText(1, "返回", 239, 319, 40);
		if (this.battleStarted)
			drawBattleAnimation();
	}

	// 绘制对战开场动画
	public final void drawBattleAnimation() {
		this.graphics.setColor(0);
		this.graphics.fillRect(0, 0, 240, 320);
		if (this.animFrame <= 10) {
			this.engine.drawSprite(99, 0, 120, 212, 0);
			this.engine.drawSprite(87, 4, -42 + this.animFrame * 2, 122, 0);
			this.engine.drawSprite(87, 4, 240 - this.animFrame * 2 - 2, 162,
					0);
			this.engine
					.drawCharacterIcon(this.challenger.sex == 2 ? 35 : 36, 240 - this.animFrame * 2,
							165, false);
			if (this.selfInfo.sex != 0) {
				this.engine.drawCharacterIcon(this.selfInfo.sex == 2 ? 35 : 36,
						-40 + this.animFrame * 2 + 2, 125, false);
			}
		} else {
			if ((this.animFrame > 32) && (this.animFrame <= 40)) {
				this.engine.drawSprite(99,
						ResourceTable.getFrameValue(this.animFrame / 2, 99, 0), 120, 212, 0);
			} else if (this.animFrame > 40) {
				this.engine.drawSprite(99, 5, 120, 212, 0);
				this.graphics.setColor(colorForScore(this.challenger.score));
				BattleScreen.drawStringAt(this.graphics,
						titleForScore(this.challenger.score), 200, 207, 17);
				if (this.selfInfo.score != 0) {
					this.graphics.setColor(colorForScore(this.selfInfo.score));
					BattleScreen.drawStringAt(this.graphics,
							titleForScore(this.selfInfo.score), 42, 120, 33);
				}
			} else {
				this.engine.drawSprite(99, 0, 120, 212, 0);
			}
			this.engine.drawSprite(87, 4, 18, 122, 0);
			this.engine.drawSprite(87, 4, 178, 162, 0);
			this.engine
					.drawCharacterIcon(this.challenger.sex == 2 ? 35 : 36, 180, 165,
							false);
			// Names are cut to four characters to fit the label.
			String name = this.challenger.nickName.length() > 4 ? this.challenger.nickName
					.substring(0, 4) : this.challenger.nickName;
			this.engine.drawOutlinedText(1, name, 200, 140, 17);
			name = "未知";
			if (this.selfInfo.sex != 0) {
				this.engine.drawCharacterIcon(this.selfInfo.sex == 2 ? 35 : 36,
						22, 125, false);
				name = this.selfInfo.nickName.length() > 4 ? this.selfInfo.nickName
						.substring(0, 4) : this.selfInfo.nickName;
			}
			this.engine.drawOutlinedText(1, name, 42, 167, 17);
		}
		if (this.animFrame < 60) {
			if (this.animFrame < 10)
				this.animFrame = ((byte) (this.animFrame + 1));
			this.animFrame = ((byte) (this.animFrame + 1));
		} else {
			this.animFrame = 0;
		}
	}

	// 绘制底部按钮
	public final void drawBottomBar() {
		drawYesButton();
		drawNoButton();
	}

	// 绘制确定按钮
	public final void drawYesButton() {
		if (null == this.yesButton) {
			this.yesButton = this.engine.canvas
					.loadImage("/data/ui/yes1.png");
		}
		this.graphics.drawImage(this.yesButton, 1, 319, 36);
	}

	// 绘制返回按钮
	public final void drawNoButton() {
		if (null == this.noButton) {
			this.noButton = this.engine.canvas.loadImage("/data/ui/no1.png");
		}
		this.graphics.drawImage(this.noButton, 239, 319, 40);
	}

	// 绘制挑战成功界面
	public final void drawWinScreen() {
		this.engine.drawPanel(false, 0, 0, 240, 320);
		this.engine.drawBar(3, 22, 233, 100);
		this.engine.drawBar(3, 125, 233, 68);
		this.engine.drawOutlinedText(1, "挑战" + this.challenger.nickName
				+ "成功!", 120, 3, 17);
		this.engine.drawOutlinedText(1, "等级：" + this.rankTier, 6, 25, 20);
		// The level bar is scaled against experienceForLevel(rankTier) with battleReward as the
		// value.
		this.engine.drawStatBar(6, 51, 117, experienceForLevel(this.rankTier),
				this.battleReward, 3);
		this.engine
				.drawOutlinedText(1, "+" + this.battleReward, 64, 45, 17);
		this.engine.drawOutlinedText(1, "胜：" + this.selfInfo.win, 6, 65, 20);
		this.engine
				.drawOutlinedText(1, "负：" + this.selfInfo.lost, 6, 85, 20);
		this.engine.drawOutlinedText(1, "上传战绩后可获得奖励:", 120, 128, 17);
		this.engine.drawOutlinedText(1, "金币+" + this.rewardCoins, 4, 148, 20);
		if (this.hasImmortalPill) {
			this.engine.drawOutlinedText(1, "仙寿丹+1", 4, 168, 20);
		}
		// The wrapped help text is cached on the canvas and reused while non-null.
		if (this.engine.canvas.textLines == null) {
			String text = "上传战绩后您的成绩将长期保存并展示给其他QQ玩家，并可以获得以上所列道具奖励。";
			this.engine.canvas.textLines = this.engine.canvas.wrapText(text, 208);
		}
		if (this.engine.canvas.textLines != null) {
			for (int i = 0; i < this.engine.canvas.textLines.length; i++) {
				String text = this.engine.canvas.textLines[i].toString();
				this.engine.drawOutlinedText(1, text, 16, 200 + 20 * i, 20);
			}
		}
		// With no upload in progress the soft-key labels show only until the player picks leave.
		if (this.uploadState == 0) {
			if (this.uploadResult == 0) {
				BattleScreen.drawStringAt(this.graphics,
						"上传战绩", 1, 319, 36);
				BattleScreen.drawStringAt(this.graphics,
						"返回游戏", 239, 319, 40);
			}
		} else {
			if (this.uploadState == 1) {
				this.engine.drawMultilinePopup("确定上传战绩?");
				drawYesButton();
				drawNoButton();
			} else if ((this.uploadState == 2) || (this.uploadState == 5)) {
				this.engine.drawMultilinePopup("上传战绩中……");
			} else if ((this.uploadState == 4) && (this.uploadSucceeded)) {
				this.engine.drawMultilinePopup("战绩已成功上传！");
				drawYesButton();
			} else if (this.uploadState == 3) {
				this.engine.drawMultilinePopup("战绩上传失败！");
				drawYesButton();
			}
		}
		if (this.uploadResult == 1) {
			this.engine.drawMultilinePopup("未上传战绩，将无法获得道具奖励，是否放弃上传并返回游戏？");
			drawYesButton();
			drawNoButton();
		}
		if (!this.statusText.equals("")) {
			this.textWidth = -1;
			drawStatusText(this.statusText, 282, 240 - this.engine.cjkCharWidth
					* 4);
		}
	}

	// 绘制挑战失败界面
	public final void drawLoseScreen() {
		this.engine.drawPanel(false, 0, 0, 240, 320);
		this.engine.drawBar(3, 2, 233, 22);
		this.engine.drawBar(3, 211, 233, 46);
		this.engine.drawBar(3, 120, 233, 86);
		this.engine.drawOutlinedText(1, "挑战" + this.challenger.nickName
				+ "失败!", 224, 3, 24);
		this.engine.drawOutlinedText(1, "挑战成功并上传战绩后，", 120, 213, 17);
		this.engine.drawOutlinedText(1, "可获得金币和道具奖励。", 120, 233, 17);
		this.engine.loadCharacterSprite(76);
		this.engine.drawSprite(76, 0, 0, 120, 1);
		if (this.engine.canvas.textLines == null) {
			String text = "恒轩，你要牢记，多多融合妖兽可持续提高妖兽属性，护身妖兽需多多修炼方可大成。";
			this.engine.canvas.textLines = this.engine.canvas.wrapText(text, 208);
		}
		if (this.engine.canvas.textLines != null) {
			for (int i = 0; i < this.engine.canvas.textLines.length; i++) {
				String text = this.engine.canvas.textLines[i].toString();
				this.engine.drawOutlinedText(1, text, 16, 124 + i * 20, 20);
			}
		}
		BattleScreen.drawStringAt(this.graphics, "回斗兽场",
				239, 319, 40);
		if (!this.statusText.equals("")) {
			this.textWidth = -1;
			drawStatusText(this.statusText, 275, 240 - this.engine.cjkCharWidth
					* 4);
		}
	}

	// 绘制积分上传结果
	public final void drawUploadResult() {
		if (this.uploadState == 0)
			return;
		if (this.uploadState == 1) {
			this.engine.mapScene.paint(this.graphics);
		} else if (this.uploadState == 2) {
			this.engine.drawMultilinePopup("上传积分中……");
		} else if ((this.uploadState == 4) && (this.uploadSucceeded)) {
			this.engine.mapScene.paint(this.graphics);
			this.engine.drawMultilinePopup("积分已成功上传！");
			drawYesButton();
		} else {
			if (this.uploadState == 3) {
				this.engine.mapScene.paint(this.graphics);
				this.engine.drawMultilinePopup("积分上传失败！");
				drawYesButton();
			}
		}
	}

	/**
	 * Below level 10 one slot is allowed and 10 is shown as the next goal; from 10 to 19 two slots
	 * with goal 20; from 20 on all three.
	 */
	public final void updateTierThreshold() {
		if (this.rankTier < 10) {
			this.tierThreshold = 10;
		} else if (this.rankTier < 20) {
			this.tierThreshold = 20;
			this.maxSelect = 2;
		} else {
			this.maxSelect = 3;
		}
	}

	/**
	 * Copies every non-null party member through engine.clone so battle changes to the party do
	 * not reach the backup.
	 */
	public final void backupTeam() {
		this.backupPets = new Creature[this.engine.party.length];
		for (int i = 0; i < this.backupPets.length; i++) {
			if (null != this.engine.party[i]) {
				this.backupPets[i] = this.engine
						.clone(this.engine.party[i]);
			}
		}
	}

	/**
	 * Requires a backup; it writes clones back into the party, refreshes engine state, and clears
	 * backupPets so it is not applied twice.
	 */
	public final void restoreTeam() {
		for (int i = 0; i < this.backupPets.length; i++) {
			if (this.backupPets[i] != null) {
				this.engine.party[i] = this.engine
						.clone(this.backupPets[i]);
			}
		}
		this.engine.refreshMonster();
		this.engine.initState();
		this.backupPets = null;
	}

	/**
	 * Rating gain from the level gap k between the player and the challenger. A gap of 5 or more
	 * gives 10 / (k / 5 + 1) * 10, e.g. k 7 gives 50 and k 12 gives 30. A smaller gap gives 150 +
	 * 2 * rankTier, e.g. 170 at level 10. Level 60 or above gives 0.
	 */
	public final int computeRatingDelta() {
		int k;
		if ((k = this.rankTier
				- levelForScore(this.challenger.score)) < 0) {
			k *= -1;
		}
		int i;
		int j;
		if (k >= 5) {
			i = k / 5;
			j = 10 / (i + 1) * 10;
		} else {
			i = k / 5;
			j = 10 * (i + 1) * 15 + this.rankTier * 2;
		}
		this.ratingDone = true;
		if (this.rankTier >= 60)
			return 0;
		return j;
	}

	/**
	 * Score needed for a level: level 1 needs 320, level 2 needs 520, level 60 needs 149000.
	 */
	public final int experienceForLevel(byte level) {
		return (level + 1) * (level + 1) * 40 + 160;
	}

	/**
	 * Returns the highest level whose threshold the score reaches, from 1 to 60. Scores under 320
	 * give 1, 400 gives 1, 520 gives 2.
	 */
	public final byte levelForScore(int score) {
		if (score < experienceForLevel((byte) 1))
			return 1;
		for (byte b = 1; b <= 60; b = (byte) (b + 1)) {
			if ((score >= experienceForLevel(b))
					&& (score < experienceForLevel((byte) (b + 1)))) {
				return b;
			}
		}
		return 60;
	}

	/**
	 * Tier 3 gives 5 points; any other tier gives tier + 1, so 0 gives 1.
	 */
	public final void computeBonus(int tier) {
		this.bonusPoints = 0;
		this.bonusPoints += (tier == 3 ? 5 : tier + 1);
	}

	public final void loadSprites(int index) {
		// The sprite set is loaded once and cached in ResourceTable.
		if (ResourceTable.images[index] != null)
			return;
		byte[] buf = this.engine.loadResourceBytes("/data/ui/PK.data");
		// Parsing starts from the beginning of the data, reading modules, frames and animations in
		// that order.
		this.engine.readPos = 0;
		ResourceTable.spriteModules[index] = this.engine
				.readShortMatrixVar(buf);
		ResourceTable.spriteFrames[index] = this.engine.readShortCubeVar(buf);
		ResourceTable.spriteAnims[index] = this.engine.readShortCubeVar(buf);
		ResourceTable.images[index] = this.engine.canvas
				.loadImage("/data/ui/PK.png");
	}

	/**
	 * Maps the score's level to a title band: 1-4, 5-14, 15-24, 25-36, 37-53, 54-59 and 60.
	 */
	public final String titleForScore(int score) {
		byte b;
		if (((b = levelForScore(score)) >= 1) && (b < 5)) {
			return "元道道玄";
		}
		if ((b >= 5) && (b < 15)) {
			return "元道散人";
		}
		if ((b >= 15) && (b < 25)) {
			return "都天真人";
		}
		if ((b >= 25) && (b < 37)) {
			return "都天道宗";
		}
		if ((b >= 37) && (b < 54)) {
			return "罗天道尊";
		}
		if ((b >= 54) && (b < 60)) {
			return "无量天尊";
		}
		if (b == 60) {
			return "玄天妙法天尊";
		}
		return "无";
	}

	/**
	 * Colours come from the engine's element colours in bands of 15 levels, with a separate colour
	 * for level 60.
	 */
	public final int colorForScore(int score) {
		byte b;
		if (((b = levelForScore(score)) >= 1) && (b < 15))
			return this.engine.elementColors[0];
		if ((b >= 15) && (b < 30))
			return this.engine.elementColors[1];
		if ((b >= 30) && (b < 45))
			return this.engine.elementColors[2];
		if ((b >= 45) && (b < 60))
			return this.engine.elementColors[3];
		if (b == 60) {
			return 16359727;
		}
		return this.engine.elementColors[0];
	}

	// 离开战斗功能
	private void leaveBattle() {
		this.engine.finishLeaving();
		this.phase = 0;
		this.uploadResult = 0;
		this.engine.closeBattle();
		if (null != this.backupPets)
			restoreTeam();
	}

	public static final String bytesToHex(byte[] data) {
		int i = data.length;
		StringBuffer sb = new StringBuffer();
		for (int j = 0; j < i; j++) {
			int k;
			// Adding 256 and taking % 256 turns a signed byte into 0..255, so -1 becomes 255 and
			// is written as "ff".
			int m = (k = (data[j] + 256) % 256) >> 4;
			k &= 15;
			sb.append(HEX_DIGITS[m]);
			sb.append(HEX_DIGITS[k]);
		}
		return sb.toString();
	}

	/**
	 * Inverse of bytesToHex: each pair of hex characters becomes one byte, values over 127
	 * wrapping to negative, so "ff" gives -1. A trailing odd character is ignored.
	 */
	public static final byte[] hexToBytes(String hex) {
		int i = hex.length() / 2;
		byte[] bytes = new byte[i];
		for (int j = 0; j < i; j++) {
			int k = Character.digit(hex.charAt(j * 2), 16) << 4 | Character
					.digit(hex.charAt(j * 2 + 1), 16);
			if (k > 127)
				k -= 256;
			bytes[j] = ((byte) k);
		}
		return bytes;
	}

	/**
	 * Fills every party slot with a blank creature and then places the chosen team members,
	 * marking them with inParty 1 so uploadBattleResult writes them.
	 */
	public final void copyTeamToGame() {
		for (int i = 0; i < this.engine.party.length; i++) {
			this.engine.party[i] = null;
			this.engine.party[i] = new Creature();
			if (this.teamPets[i] == null)
				continue;
			this.engine.party[i] = this.teamPets[i];
			this.engine.party[i].inParty = 1;
		}
	}

	// 上传战斗结果功能
	private boolean uploadBattleResult(boolean sender) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte count = 0;
		// The battle path counts filled team slots, matching the members copyTeamToGame marked.
		if (sender) {
			for (int i = 0; i < this.teamPets.length; i++) {
				if (null != this.teamPets[i]) {
					count = (byte) (count + 1);
				}
			}
		} else {
			// The score path clears party slots 0 and 1 and keeps slot 2, falling back to a clone
			// of the first owned beast; with no beast at all nothing is sent.
			this.engine.party[0] = new Creature();
			this.engine.party[1] = new Creature();
			count = 1;
			if ((this.engine.party[2] == null) || (this.engine.party[2].status == -1)) {
				this.engine.party[2] = new Creature();
				count = 0;
				for (int i = 0; i < this.engine.beasts.length; i++) {
					if (this.engine.beasts[i] != null) {
						this.engine.party[2] = this.engine
								.clone(this.engine.beasts[i]);
						this.engine.party[2].inParty = 1;
						count = 1;
						break;
					}
				}
			}
			if (count == 0)
				return false;
			// The score path sends no opponent; an empty PlayerInfo is used below in its place.
			if (this.challenger != null) {
				this.challenger = null;
			}
		}
		bos.write(count);
		for (int i = 0; i < this.engine.party.length; i++) {
			if (this.engine.party[i].inParty != 1)
				continue;
			// revive runs on each member before it is written.
			this.engine.party[i].revive();
			writePetData(bos, this.engine.party[i]);
		}
		byte[] data = bos.toByteArray();
		String petValue = bytesToHex(data);
		// Same "win&lost&sex" layout that buildPetTable and handleDetailKey split.
		String petKey = this.selfInfo.win 
				+ "&" + this.selfInfo.lost
				+ "&" + this.selfInfo.sex;
		if (this.challenger == null) {
			this.challenger = new PlayerInfo();
		}
		try {
			boolean result = this.forumClient.uploadUserData(this.savedScore
					+ this.engine.canvas.reservedValue, ""
					+ this.challenger.uid, this.challenger.score, 1, petKey,
					petValue, this.uploadParams, this);
			return result;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Decodes a hex team into engine.enemies and sets petCount. It does nothing while
	 * engine.enemies is already set, so callers must clear it first.
	 */
	public final void loadTeamFromData(String data) {
		if (this.engine.enemies != null)
			return;
		ByteArrayInputStream bis = new ByteArrayInputStream(hexToBytes(data));
		// An empty string gives no bytes, read returns -1, and the count is clamped to 0; counts
		// over 3 are cut to 3.
		this.petCount = ((byte) bis.read());
		// 最大宠物数
		this.engine.enemies = new Creature[3];
		if (this.petCount < 0) {
			this.petCount = 0;
		} else if (this.petCount > this.engine.enemies.length) {
			this.petCount = (byte) this.engine.enemies.length;
		}
		for (int i = 0; i < this.engine.enemies.length; i++) {
			this.engine.enemies[i] = new Creature();
			if (i >= this.petCount)
				continue;
			readPetData(bis, this.engine.enemies[i]);
			// A creature that decodes with spriteId -1 is blanked and the count reduced, but later
			// slots are not moved forward.
			if (this.engine.enemies[i].spriteId == -1) {
				this.engine.enemies[i] = new Creature();
				this.petCount = ((byte) (this.petCount - 1));
			}
		}
	}
	/**
	 * Prepares the first petCount enemies for battle; the layout row in enemyPositions is chosen
	 * by petCount, so two enemies use layout 2.
	 */
	public final void applyPetStats() {
		for (byte i = 0; i < 3; i++) {
			if (i < this.petCount) {
				this.engine.enemies[i].status = 0;
				this.engine.enemies[i].facing = 1;
				this.engine.enemies[i].stats[23] = -1;
				this.engine.enemies[i].setPosition(this.engine.enemyPositions[this.petCount][i][0],
						this.engine.enemyPositions[this.petCount][i][1]);
				this.engine.enemies[i].slotIndex = i;
				this.engine.enemies[i].recalcStats();
				this.engine.enemies[i].refresh();
			}
		}
	}

	/**
	 * Record layout: two skill entries, tag, kind, inParty, spriteId, status, then the stats
	 * converted by shortsToBytes. readPetData must read in the same order.
	 */
	public final void writePetData(ByteArrayOutputStream bos, Creature cr) {
		try {
			for (int i = 0; i < 2; i++) {
				bos.write(cr.skills[i]);
			}
			bos.write(cr.tag);
			bos.write(cr.kind);
			bos.write(cr.inParty);
			bos.write(cr.spriteId);
			bos.write(cr.status);
			bos.write(this.engine.shortsToBytes(cr.stats));
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads the layout written by writePetData; stats take 86 bytes. recalcStats is skipped for a
	 * creature whose spriteId is -1.
	 */
	public final void readPetData(ByteArrayInputStream bis, Creature creature) {
		try {
			for (int i = 0; i < 2; i++) {
				bis.read(creature.skills[i]);
			}
			bis.read(creature.tag);
			creature.kind = ((byte) bis.read());
			creature.inParty = ((byte) bis.read());
			creature.spriteId = ((byte) bis.read());
			creature.status = ((byte) bis.read());
			byte[] data = new byte[86];
			bis.read(data);
			creature.stats = this.engine.bytesToShorts(data);
			if (creature.spriteId == -1)
				return;
			creature.recalcStats();
		} catch (Exception ex) {
		}
	}

	// 更新排行榜分数
	public final void updateRankScore() {
		this.engine.updateSelection(0);
		this.baseLevel = this.engine.progressPercent;
		this.engine.updateSelection(1);
		this.secondLevel = this.engine.progressPercent;
		this.activeCount = 0;
		for (int i = 0; i < this.engine.catalogOrder.length; i++) {
			if (this.engine.discovered[this.engine.catalogOrder[i]] != 0) {
				this.activeCount += 1;
			}
		}
		this.engine.canvas.reservedValue = (this.baseLevel * 3
				+ this.secondLevel * 2 + this.activeCount * 10 + this.bonusPoints);

		byte count = 0;
		byte value = 0;
		for (int i = 0; i < this.engine.beasts.length; i++) {
			if (null != this.engine.beasts[i]) {
				count++;
				value += this.engine.beasts[i].stats[13] + 1;
			}
		}
		this.engine.canvas.reservedValue += count * value
				+ this.engine.party[1].stats[17];
	}

	/**
	 * Reads the score as a big-endian int from record 1, e.g. bytes 00 00 01 2C give 300, then
	 * refreshes reservedValue and derives rankTier from their sum.
	 */
	public final void loadSavedScore() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("sword_score", true);
			if (store.getNumRecords() > 0) {
				byte[] data = store.getRecord(1);
				this.savedScore = ((data[0] & 0xFF) << 24
						| (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | data[3] & 0xFF);
				updateRankScore();
				this.rankTier = levelForScore(this.savedScore + this.engine.canvas.reservedValue);
			}

		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		} finally {
			// The store is closed even when reading failed.
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (RecordStoreNotOpenException ex) {
				ex.printStackTrace();
			} catch (RecordStoreException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Writes savedScore in the same four-byte big-endian form. With no records it adds one, which
	 * in RMS gets record ID 1; otherwise it overwrites record 1.
	 */
	public final void saveScore() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("sword_score", true);
			byte[] data = new byte[] { (byte) (this.savedScore >> 24 & 0xFF),
					(byte) (this.savedScore >> 16 & 0xFF),
					(byte) (this.savedScore >> 8 & 0xFF),
					(byte) (this.savedScore & 0xFF) };
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (RecordStoreNotOpenException ex) {
				ex.printStackTrace();
			} catch (RecordStoreException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Loads bonusPoints as a big-endian int from record 1 of its own store. Nothing here writes
	 * that store, and the value is 0 if it is empty.
	 */
	public final void loadBonusPoints() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("sword_Catch", true);
			if (store.getNumRecords() > 0) {
				byte[] data = store.getRecord(1);
				this.bonusPoints = ((data[0] & 0xFF) << 24
						| (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | data[3] & 0xFF);
			}
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (RecordStoreNotOpenException ex) {
				ex.printStackTrace();
			} catch (RecordStoreException ex) {
				ex.printStackTrace();
			}
		}
	}
}
