/*
 * Runs one GameData step on the timer thread, chosen by the type code given at construction, then
 * mostly moves the canvas to its next state and finally sets GameData.loadFinished.
 */
import java.util.TimerTask;

class NClosure extends TimerTask {
	private final byte type;
	private final GameData game;

	NClosure(GameData game, byte type) {
		this.game = game;
		this.type = type;
	}

	/**
	 * loadFinished is set after the switch for every code, including codes with no case; the codes
	 * that read pendingMode need it set before the task runs.
	 */
	public void run() {
		switch (this.type) {
			case 0:
				this.game.onLoadPhase1();
				break;
			case 1:
				this.game.onLoadPhase2();
				this.game.canvas.setState(MainCanvas.STATE_MAIN_MENU);
				this.game.canvas.startMenuIntro(100);
				break;
			case 2:
				this.game.onOpenPromotion();
				this.game.canvas.setState(this.game.pendingMode);
				break;
			case 3:
				this.game.onClosePromotion();
				this.game.canvas.setState(this.game.pendingMode);
				break;
			case 4:
				this.game.onLoad();
				this.game.canvas.setState(MainCanvas.STATE_CURTAIN);
				break;
			case 5:
				this.game.onUnload();
				this.game.canvas.setState(this.game.pendingMode);
				break;
			case 6:
				this.game.onInit();
				this.game.canvas.setState(MainCanvas.STATE_CURTAIN);
				break;
			case 7:
				this.game.onBattleStart();
				GameData.shakeTimer = 0;
				TileMapView.setScroll(0, 0);
				this.game.canvas.setState(MainCanvas.STATE_BATTLE_INTRO);
				break;
			case 8:
				this.game.onBattleEnd();
				this.game.returnToMap();
				this.game.canvas.setState(MainCanvas.STATE_MAP);
				break;
			case 9:
				this.game.onEnter();
				this.game.canvas.setState(this.game.pendingMode);
				break;
			case 10:
				this.game.onExit();
				this.game.canvas.setState(this.game.pendingMode);
				MenuScreen.reset();
				break;
			case 11:
				this.game.onGameOver();
				this.game.canvas.setState(this.game.pendingMode);
				break;
			case 12:
				// Code 12 changes no canvas state; it only clears the overlay mode after the team
				// change.
				this.game.onTeamChange();
				MainCanvas.overlayMode = 0;
		}

		GameData.loadFinished = true;
	}
}
