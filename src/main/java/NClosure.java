import java.util.TimerTask;

class NClosure extends TimerTask {
	private final byte type;
	private final GameData game;

	NClosure(GameData game, byte type) {
		this.game = game;
		this.type = type;
	}

	public void run() {
		switch (this.type) {
			case 0:
				this.game.showMainMenu();
				break;
			case 1:
				this.game.startNewGame();
				this.game.canvas.setState((byte) 2);
				this.game.canvas.setNullCounter(100);
				break;
			case 2:
				this.game.openOptions();
				this.game.canvas.setState(this.game.menuIndex);
				break;
			case 3:
				this.game.openSaveMenu();
				this.game.canvas.setState(this.game.menuIndex);
				break;
			case 4:
				this.game.showBattleResult();
				this.game.canvas.setState((byte) 13);
				break;
			case 5:
				this.game.showInventory();
				this.game.canvas.setState(this.game.menuIndex);
				break;
			case 6:
				this.game.showStats();
				this.game.canvas.setState((byte) 13);
				break;
			case 7:
				this.game.resetMap();
				GameData.lastAction = 0;
				TileMapView.setScroll(0, 0);
				this.game.canvas.setState((byte) 22);
				break;
			case 8:
				this.game.startEnding();
				this.game.restartLevel();
				this.game.canvas.setState((byte) 8);
				break;
			case 9:
				this.game.openShop();
				this.game.canvas.setState(this.game.menuIndex);
				break;
			case 10:
				this.game.closeDialog();
				this.game.canvas.setState(this.game.menuIndex);
				MenuScreen.reset();
				break;
			case 11:
				this.game.openTalents();
				this.game.canvas.setState(this.game.menuIndex);
				break;
			case 12:
				this.game.clearSelection();
				MainCanvas.overlayMode = 0;
		}

		GameData.ready = true;
	}
}
