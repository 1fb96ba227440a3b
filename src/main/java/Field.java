/*
 * Replays a football match whose result is already stored on the two TripleCounter teams, and can
 * also run a cup-victory ending (type 1). buildPaths turns the final goal counts into a list of
 * route sets, each paired with a four-value record that chooses a close-up mode, whether it
 * succeeds, which side has the ball and a shot flag. updateLayer is the per-frame entry: it
 * advances timing, the ball and the actors, then drives either the replay stage machine or the
 * ending phases, while paintLayer draws whichever view the same fields select. stage, matchMode,
 * step, phase and subStep hold the position in these state machines, and nextTime, compared with
 * elapsedMs, times every wait.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Field extends StadiumScene implements LookupTables {
	final int frameTrick0 = 0;
	final int frameTrick1 = 1;
	final int frameTrick2 = 2;
	final int frameTrick3 = 3;
	final int frameTrick4 = 4;
	final int frameTrick5 = 5;
	final int frameTrick6 = 6;
	final int sideKind0 = 0;
	final int sideKind1 = 1;
	final int sideKind2 = 2;
	final int zoneKind0 = 0;
	final int zoneKind1 = 1;
	final int zoneKind2 = 2;
	final int zoneKind3 = 3;
	final int zoneKind4 = 4;
	final int pathType0 = 0;
	final int pathType1 = 1;
	final int pathType2 = 2;
	final int shotType0 = 0;
	final int shotType1 = 1;
	final int shotType2 = 2;
	final int shotType3 = 3;
	final int shotType4 = 4;
	final int shotType5 = 5;
	final int noneIndex = -1;
	final int passKind0 = 0;
	final int passKind1 = 1;
	final int passKind2 = 2;
	final int passKind3 = 3;
	final int teamSlots3 = 3;
	final int slotCount4 = 4;
	final int slotCount5 = 5;
	final int maxSlots5 = 5;
	final int kickDir0 = 0;
	final int kickDir1 = 1;
	final int kickDir2 = 2;
	final int kickDir3 = 3;
	final int handTag0 = 0;
	final int handTag1 = 1;
	final int handTag2 = 2;
	final int handTag3 = 3;
	final int stepKind0 = 0;
	final int stepKind1 = 1;
	final int stepKind2 = 2;
	final int stepKind3 = 3;
	final int cameraMode0 = 0;
	final int cameraMode1 = 1;
	final int cameraMode2 = 2;
	final int cameraMode3 = 3;
	final int cameraMode4 = 4;
	final int cameraMode5 = 5;
	final int ballState0 = 0;
	final int ballState1 = 1;
	final int ballState2 = 2;
	final int ballState3 = 3;
	final int stateCode0 = 0;
	final int stateCode1 = 1;
	final int stateCode2 = 2;
	final int stateCode3 = 3;
	final int stateCode4 = 4;
	final int stateCode5 = 5;
	final int flagA0 = 0;
	final int flagA1 = 1;
	final int flagB0 = 0;
	final int flagB1 = 1;
	final int actorKind0 = 0;
	final int actorKind1 = 1;
	final int actorKind2 = 2;
	final int actorKind3 = 3;
	final int actorKind4 = 4;
	final int actorRole0 = 0;
	final int actorRole1 = 1;
	final int actorRole2 = 2;
	final int actorRole3 = 3;
	final int unitOne = 1;
	final int playerCount = 10;
	final int twoCount = 2;
	final int paceFrames120 = 120;
	final int tenSeconds = 10;
	final int sixtySeconds = 60;
	/**
	 * 5,400,000 ms is 90 minutes; the skip key pushes the scoreboard clock past this, and
	 * buildPaths splits it evenly over the generated route sets.
	 */
	final int matchLengthMs = 5400000;
	final int dozen = 12;
	final int threeCount = 3;
	final int fortyPixels = 40;
	final int sixCount = 6;
	final int twoLevels = 2;
	/**
	 * Replay state (type 0): 0 and 1 prepare the HUD, 2 plays the TV switch-on overlay, 3 runs
	 * play, 4 shows the referee, 5 fades out, 6 shows the result panels; see updateStage.
	 */
	int stage;
	/**
	 * Position in the cup-ending sequence of updatePlay (type 1), 0 to 4; 4 is the looping
	 * credits.
	 */
	int phase;
	/**
	 * Step inside the current close-up (updateTrickA to D, updateIntro); advanceSequence and
	 * endMatchPlay reset it to 0.
	 */
	int step;
	/**
	 * Sub-step of the sliding panel sequences in updateWipe and phase 3 of updatePlay: 0 slides
	 * in, 1 waits for a key, 2 slides out.
	 */
	int subStep;
	/**
	 * Deadline on the elapsedMs clock; a wait ends on the first tick whose elapsed value passes
	 * it.
	 */
	long nextTime;
	/**
	 * 0 replays the match, 1 runs the cup ending; finishMatch can switch a running scene from 0 to
	 * 1.
	 */
	int type;
	/**
	 * matchLengthMs divided by the number of route sets, set in buildPaths; 9 sets give 600,000 ms
	 * each.
	 */
	int timePerPathSet;
	/**
	 * Index in currentPathSet of nextPath, not of curPath; startPathSet leaves it at 1 when the
	 * set has two or more routes.
	 */
	int pathIndex;
	/**
	 * Index of the next route set; updatePossessionPath increments it when a set's routes are used
	 * up, before its close-up plays.
	 */
	int pathSetCounter;
	/**
	 * curPath is the route the ten board players now follow; nextPath is the one after it in the
	 * set, or noneIndex when curPath ends the set.
	 */
	int curPath;
	int nextPath;
	/**
	 * Set when a kicking actor reaches animation frame 4, so the ball is launched once per kick
	 * rather than on every tick that frame lasts; cleared by resetAnimation and before the rebound
	 * in updateTrickC.
	 */
	boolean ballKicked;
	/**
	 * Two-entry tallies indexed by side, built up by the close-ups; endMatchPlay overwrites
	 * goalsScored with the teams' final goals.
	 */
	int[] goalsScored;
	int[] shotsTaken;
	/**
	 * One Vector of Integer route indices per possession, built by buildPaths; each chain holds
	 * one to three routes.
	 */
	Vector pathSets = new Vector();
	Vector currentPathSet = new Vector();
	TweenPoint ballHolder;
	PassRoute[] players = new PassRoute[playerCount];
	int matchMode;
	/**
	 * The current set's record unboxed from pathSetList: [0] close-up matchMode, [1] 0 when the
	 * goal or move succeeds and 1 otherwise, [2] side in possession, [3] the flag that triggers
	 * the tackle in updateTrickB and that commentary reads as a shot.
	 */
	int[] pathSetData;
	/**
	 * Boxed Integer[4] records, one per route set, at the same index as pathSets.
	 */
	Vector pathSetList = new Vector();
	String cupName;
	/**
	 * MainCanvas.strings index of the credits line shown in phase 4; cycles 167 to 173 and wraps.
	 */
	int creditLine = 167;
	/**
	 * overlayMode 0 to 5 is the switch-on effect: 1 dot, 2 line, 3 band of height wipeHeight, 4
	 * full white, 5 picture on; overlayDir +1 runs it forward and -1 backward, overlayTime paces
	 * the steps.
	 */
	int overlayMode;
	int overlayDir;
	int wipeHeight;
	/**
	 * Top-left of the pitch picture inside the TV frame, taken in loadAssets from the left and top
	 * frame image sizes.
	 */
	int scoreboardX;
	int scoreboardY;
	/**
	 * Height of the grass image; the cup ending pans the camera up by this many pixels.
	 */
	int grassHeight;
	long overlayTime;
	boolean paused;
	/**
	 * From game.isChampionRound(); lets endPlay go to the credits instead of straight back to the
	 * menus.
	 */
	boolean hasVictory;
	/**
	 * Set once in updateWipe when the home side did not win, so the stats panel is followed by the
	 * renderTitleBanner panel before finishMatch.
	 */
	boolean endFlag;
	Image tvOverlayTop;
	Image tvOverlayLeft;
	Image tvOverlayRight;
	Image tvOverlay;
	Image referee;
	Image stadium;
	Image skyBackground;
	Image ceiling;
	Sprite victoryLow;
	Sprite victoryHands;
	TiledSprite antsEffect;
	Sprite cameraFlash;
	Ball ball;
	Body3D goalPosition;
	TripleCounter homeTeam;
	TripleCounter awayTeam;
	/**
	 * Workers on screen, kept in descending body.z order by insertActor and sortActors so
	 * renderActors draws deeper ones first.
	 */
	Vector actors = new Vector();
	/**
	 * Camera-flash sprites of the cup ending; updatePlay drops each once its loopMode reaches 0.
	 */
	Vector bubbles = new Vector();
	/**
	 * Position of the victory sprites in the cup ending; null until phase 2 begins.
	 */
	TweenPoint trickCamera;
	/**
	 * The camera x is cameraBase.x plus cameraOffset.x (see updateCamera); cameraFollow is the
	 * body tracked, or null.
	 */
	TweenPoint cameraBase;
	TweenPoint cameraOffset;
	Body3D cameraFollow;

	/**
	 * type selects the replay (0) or the cup ending (1); assets are loaded afterwards through
	 * loadAssets.
	 */
	Field(MainCanvas game, TripleCounter home, TripleCounter away, int type) {
		super(game, false);

		this.type = type;
		initTeams(home, away);
	}

	/**
	 * Registers both teams with the game, creates the two-side tallies and sets matchMode -1, the
	 * route board, before any route set exists.
	 */
	void initTeams(TripleCounter home, TripleCounter away) {
		homeTeam = home;
		awayTeam = away;
		game.assignPossession(homeTeam, awayTeam);
		game.setupMatchStats(homeTeam, awayTeam);

		goalsScored = new int[twoCount];

		shotsTaken = new int[twoCount];
		matchMode = -1;
		setSoftKeys((byte) 1, (byte) 7);
	}

	/**
	 * Acts only when isReady allows it. Stops the sound, remembers game.state for resumeScene, and
	 * if the HUD is visible saves its text and state and hides it so the pause panel is not
	 * covered.
	 */
	void pauseScene() {
		System.out.println("SIMULATION PAUSE");

		if (isReady()) {
			game.scenePaused = true;
			paused = true;
			game.previousState = game.state;

			if (game.prefs.soundOn) {
				game.stop();
			}

			if (game.hud.visible) {

				savedState = true;
				savedScreen = game.hud.wrappedText;
				savedMode = game.hud.state;
				game.hud.hide();
			}

			setSoftKeys((byte) 1, (byte) 7);
		}
	}

	/**
	 * Undoes pauseScene. Setting lastTickMs to -1 makes the next updateLayer only record the time,
	 * so the paused period is never added to elapsedMs or the match clock.
	 */
	void resumeScene() {
		game.scenePaused = false;
		paused = false;
		lastTickMs = -1L;
		game.state = game.previousState;
		game.previousState = -1;

		// The cup ending has looping music, so it is restarted here.
		if (type == 1) {
			System.out.println("to activate sound");
			game.playSoundIfOn(8, true);
			game.pausedSound = -1;
		}

		if (savedState) {
			game.hud.show();
			game.hud.wrappedText = savedScreen;
			game.hud.state = savedMode;
			savedState = false;
		}

		setSoftKeys((byte) 2, (byte) 1);
	}

	/**
	 * Draws the view chosen by type, then the pause panel centred on the 240x302 screen.
	 */
	void paintLayer(Graphics g) {
		if (type == 0) {
			renderMatchView(g);
		} else if (type == 1) {
			renderCupView(g);
		}

		if (paused) {

			String pauseString = MainCanvas.strings[42];
			int textLength = game.fontDefault.getTextWidth(pauseString) + 14;
			int textPanelHeight = game.fontDefault.lineSpacing + 14;
			// Shift binds looser than minus, so this is (240 - width) / 2; a 60-pixel text gives a
			// 74-pixel panel at x 83.
			game.fillRoundPanel(g, 240 - textLength >> 1, 302 - textPanelHeight >> 1, textLength, textPanelHeight);

			game.fontDefault.drawString(g, pauseString, 120, 151, Graphics.HCENTER | Graphics.VCENTER);
		}

	}

	/**
	 * Close-up pitch: lines, then the goal shifted by the camera's x in whole pixels.
	 */
	void renderCamera(Graphics g) {

		paintPitchLines(g);
		paintGoal(g, MainCanvas.fromFixed(goalPosition.x) - MainCanvas.fromFixed(cameraPos.x));
	}

	void drawSpot(Graphics g, int x, int y) {

		g.setColor(0xFFFFFF);
		g.fillRect(x, y, 2, 2);
	}

	void renderMatchView(Graphics g) {

		// During play with matchMode -1 the top-down board is drawn: the stadium image inside the
		// TV frame, the ten route players, and a white dot for the ball while it travels between
		// them.
		if (stage == 3 && matchMode == -1) {

			g.drawImage(stadium, scoreboardX, scoreboardY, Graphics.LEFT | Graphics.TOP);

			for (int i = 0; i < playerCount; i++) {
				players[i].draw(g);
			}

			if (ballHolder.moving) {
				drawSpot(g, MainCanvas.fromFixed(ballHolder.x) + scoreboardX,
						MainCanvas.fromFixed(ballHolder.y) + scoreboardY);
			}

		} else {
			paintStadium(g);

			// Pitch and goal appear only for close-ups 0 to 2, which shoot at goal; modes 3 and 4
			// show stadium and actors only.
			if (stage == 3 && (matchMode == 1 || matchMode == 0 || matchMode == 2)) {
				renderCamera(g);
			}

			// Stage 4 replaces the actors with the referee, anchored bottom-right at the screen
			// centre on the stadium image's bottom edge.
			if (stage == 4) {
				int bottomY = scoreboardY + stadium.getHeight();
				g.drawImage(referee, 120, bottomY, Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				renderActors(g);
			}
		}

		// Stages 0 to 5 draw the TV frame and score bar over everything; stage 6 draws the sliding
		// result panel instead, stats first and the title banner once endFlag is set.
		if (stage < 6) {
			renderScoreboard(g);
		} else if (stage == 6) {
			if (endFlag) {
				renderTitleBanner(g);
			} else {
				renderStats(g);
			}
		}
	}

	/**
	 * Cup ending: scene and actors, flashes offset by camera y, the stats panel still sliding away
	 * in phase 0, then sky, victory sprites, and the phase 3 or 4 text.
	 */
	void renderCupView(Graphics g) {
		paintStadium(g);
		renderActors(g);

		for (int i = bubbles.size() - 1; i >= 0; i--) {
			Sprite bubble = (Sprite) bubbles.elementAt(i);
			bubble.paint(g, (MainCanvas.fromFixed(bubble.layer.x)),
					(MainCanvas.fromFixed(bubble.layer.y)) - MainCanvas.fromFixed(cameraPos.y), Graphics.VCENTER | Graphics.HCENTER);

		}

		if (phase == 0) {
			renderStats(g);
		}

		renderSky(g);

		if (trickCamera != null) {
			victoryLow.paint(g, (MainCanvas.fromFixed(trickCamera.x)),
					(MainCanvas.fromFixed(trickCamera.y)) - MainCanvas.fromFixed(cameraPos.y), Graphics.BOTTOM | Graphics.HCENTER);

			victoryHands.paint(g, (MainCanvas.fromFixed(trickCamera.x)),
					(MainCanvas.fromFixed(trickCamera.y)) - MainCanvas.fromFixed(cameraPos.y), Graphics.BOTTOM | Graphics.HCENTER);
		}

		if (phase == 3) {
			int panelY = threeCount;
			char[] cupHeader = game.fontDefault.wrapText(cupName, 224);
			int panelH = (game.fontDefault.getTextHeight(cupHeader) + twoCount * 7);
			// Clipping to the span between panelWidth and panelTarget makes a growing panelTarget
			// reveal the panel from the left and a growing panelWidth hide it from the left.
			g.setClip(panelWidth, 0, panelTarget - panelWidth, 302);
			game.fillRoundPanel(g, panelWidth, panelY, panelTarget - panelWidth, panelH);
			game.fontDefault.drawChars(g, cupHeader, 120, panelY + (panelH >> 1), Graphics.HCENTER | Graphics.VCENTER);
			g.setClip(0, 0, 240, 302);
		} else if (phase == 4) {
			System.out.println("Draw endgame credits here");

			game.drawBanner(g, MainCanvas.strings[creditLine]);
		}
	}

	/**
	 * Places the ceiling strip and the sky above it relative to camera y; with the camera at
	 * -grassHeight pixels, skyY is grassHeight minus the ceiling height.
	 */
	void renderSky(Graphics g) {
		int skyY = -MainCanvas.fromFixed(cameraPos.y) - ceiling.getHeight();
		paintTiledImage(g, ceiling, skyY);
		g.drawImage(skyBackground, 0, skyY, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * While paused only keys 131072, 4096 and 32 are read, to resume. Otherwise elapsedMs grows by
	 * the real time since the last call, and during stage 3 of the replay so does the match clock
	 * startMs.
	 */
	void updateLayer(int nextKey, int pressed, long now) {
		if (paused) {
			if (nextKey == 131072 || nextKey == 4096 || nextKey == 32) {
				game.resumeSceneIfPaused();
			}

			return;
		}

		if (nextKey == 131072) {
			game.pauseSceneIfPlaying();
		}

		// lastTickMs is -1 on the first call after resumeScene, so that call adds no time and only
		// records now.
		if (lastTickMs > 0) {
			elapsedMs += now - lastTickMs;

			if (type == 0) {

				if (stage == 3) {
					startMs += now - lastTickMs;
				}
			}

			lastTickMs = now;

			// On the top-down board (type 0, matchMode -1) ball and actors are frozen; only the
			// route players move, inside updatePossessionPath.
			if (type != 0 || matchMode != -1) {

				ball.advance(elapsedMs);
				keepActorOnScreen(ball);
				updateActors(elapsedMs);
				updateCrowd();
			}

			if (type == 0) {
				updateStage(nextKey, elapsedMs);
			} else {
				updatePlay(nextKey, elapsedMs);
			}
		} else {
			lastTickMs = now;
		}
	}

	/**
	 * Advances every actor and reacts to its state number: 0 holds still, 1 shows the ball when
	 * busy, 2 launches the kick, 4 and 17 slow down and finish their animation, 6 walks back to
	 * target. Depth order is restored at the end.
	 */
	void updateActors(long elapsed) {

		Worker actor;
		int count = actors.size();

		for (int i = 0; i < count; i++) {
			actor = (Worker) actors.elementAt(i);
			actor.advanceTime(elapsed);
			actor.updateCarried(ball);

			switch (actor.state) {
			case 0:
				actor.body.setVelocity(0, 0, 0);

				// Only the keeper (type 2) in the replay reacts to an incoming ball.
				if (type == 0 && actor.type == 2) {
					checkLameDuck(actor);
				}

				break;
			case 1:
				if (actor.busy) {
					ball.visible = true;
				}

				break;
			case 2:

				// The ball is aimed a quarter of the goal image's width either side of the goal's
				// centre: with centre 120 and an 80-pixel image, destX is 140 or 100. Mode 2 picks
				// the side from the kicker's direction instead of a coin toss.
				if (actor.animation.frame == 4 && !ballKicked) {
					ballKicked = true;

					int midX = MainCanvas.fromFixed(goalPosition.x);
					int quarterWidth = goalImage.getWidth() >> 2;
					int destX;
					int dir = Math.abs(game.random.nextInt() % 2);

					if (matchMode == 2) {
						dir = (actor.direction == 1 ? 0 : 1);
					}

					if (dir == 0) {
						destX = midX + quarterWidth;
					} else {
						destX = midX - quarterWidth;
					}

					// Mode 2 kicks start with the lower vertical speed, 56 against 70.
					int initialSpeedY = matchMode == 2 ? 56 : 70;

					ball.body.steerToward(destX, 0, horizonY, 300);
					ball.body.setVy(initialSpeedY);
					System.out
							.println(("kicking ball!!!!!!!!!!!!!! dx: " + MainCanvas.fromFixed(ball.body.vx) + " dy: " +
									MainCanvas.fromFixed(ball.body.vy) + " dz: " + MainCanvas.fromFixed(ball.body.vz)));

					game.playSoundIfChanged(3);
				}

				break;
			case 4:
				actor.body.applyDamping(Body3D.drag);

				// When the animation ends, a type 1 actor returns to state 0, facing 1 if it faced
				// 0 and 3 otherwise.
				if (actor.animation.frame == actor.animation.frameEnd) {
					if (actor.type == unitOne) {
						actor.setStateAndDirection(0, (actor.direction == kickDir0 ? unitOne : 3));
					}

					actor.body.stop();
				}

				break;
			case 6:
				if (actor.type == 2) {
					checkLameDuck(actor);
				}

				// Walks to target at speed 30; once near, the body becomes a copy of the target so
				// it lands exactly there, then idles facing 6.
				if (!actor.body.isMoving()) {
					actor.body.steerToward(actor.target, 30);
				} else {
					if (actor.isNearTarget()) {
						actor.body = actor.target.copy();
						actor.setStateAndDirection(0, 6);
					}
				}

				break;
			case 17:
				actor.body.applyDamping(Body3D.drag);

				// After the animation, pending action 1 sends the actor sideways at 120, right for
				// parameter 0 and left otherwise.
				if (actor.animation.frame == actor.animation.frameEnd && actor.pendingAction == unitOne) {

					int dir = (actor.pendingParam == 0 ? 120 : -120);

					actor.body.setVelocity(dir, 0, 0);

				}

				break;
			}
		}

		sortActors(); // to handle z order
	}

	/**
	 * Restores descending z order after movement: at the first pair out of order the later actor
	 * moves one place forward and the scan restarts from the front, so each restart makes a single
	 * swap.
	 */
	void sortActors() {

		int count = actors.size();

		if (count > 0) {

			int prev = ((Worker) actors.firstElement()).body.z;
			int i = unitOne;

			while (i < count) {
				Worker actor = (Worker) actors.elementAt(i);

				if (actor.body.z > prev) {
					actors.removeElementAt(i);
					actors.insertElementAt(actor, i - unitOne);

					i = unitOne;
					prev = ((Worker) actors.firstElement()).body.z;
					continue;
				}

				prev = actor.body.z;
				i++;
			}
		}
	}

	/**
	 * Overlay, speech and camera advance on every tick whatever the stage.
	 */
	void updateStage(int key, long elapsed) {
		updateOverlay(elapsed);
		updateSpeech(elapsed);
		updateCamera();

		switch (stage) {
		case 0:
			game.hud.centered = true;
			stage = 1;
			break;
		case 1:
			stage = 2;
			startOverlay(elapsed);
			game.hud.show();
			setSoftKeys((byte) 2, (byte) 1);
			break;
		case 2:
			// Key 131072 skips the switch-on overlay by forcing it straight to mode 5.
			if (key == 131072 || overlayMode == 5) {
				overlayMode = 5;
				stage = 3;
				game.hud.showMessage(MainCanvas.strings[337 + Math.abs(game.random.nextInt() % 2)]);
			}

			break;
		case 3:
			// Keys 262144 or 64 skip the rest of play: endMatchPlay puts the final score on the
			// board and the clock jumps to at least 90:00 plus up to 59 seconds.
			if (key == 262144 || key == 64) {
				endMatchPlay();
				startMs = Math.max(startMs, matchLengthMs + Math.abs(game.random.nextInt() % 60000));
			} else {
				// -1 follows routes on the board; 0 to 3 are the close-ups named by
				// pathSetData[0]; 4 is the extra scene advanceSequence inserts after some goals.
				switch (matchMode) {
				case -1:
					updatePossessionPath(elapsed);
					break;
				case 0:
					updateTrickA(elapsed);
					break;
				case 1:
					updateTrickB(elapsed);
					break;
				case 2:
					updateTrickC(elapsed);
					break;
				case 3:
					updateTrickD(elapsed);
					break;
				case 4:
					updateIntro(elapsed);
					break;
				}
			}

			break;
		case 4:
			// In stage 4 the same keys start the fade-out: result text, overlay running backward,
			// new soft keys.
			if (key == 262144 || key == 64) {
				stage = 5;
				setStartText();
				startFadeOut(elapsedMs);
				setSoftKeys((byte) 1, (byte) 7);
			}

			break;
		case 5:
			// 0x1020 combines the 4096 and 32 bits, the same keys that resume from pause; the
			// stage also moves on by itself when the fade-out reaches overlay mode 0.
			if ((key & 0x1020) != 0 || key == 131072 || overlayMode == 0) {
				stage = 6;
			}

			break;
		case 6:
			updateWipe(key, elapsed);
			break;
		}
	}

	/**
	 * Key 262144 ends the sequence through endPlay; otherwise flashes are aged, removed and
	 * spawned, then the current phase runs.
	 */
	void updatePlay(int key, long elapsed) {
		if (key == 262144) {
			endPlay();
			return;
		}

		for (int i = bubbles.size() - unitOne; i >= 0; i--) {
			Sprite bubble = (Sprite) bubbles.elementAt(i);
			bubble.updateFrame(elapsedMs);

			if (bubble.loopMode == 0) {
				bubbles.removeElementAt(i);
			}
		}

		// nextInt() % 2 is -1, 0 or 1, so a new flash appears on about half the ticks; likewise x
		// spans -249 to 229 because the remainder keeps nextInt's sign.
		if (game.random.nextInt() % twoCount == 0) {
			int x = game.random.nextInt() % 240 - 20 + 10;
			int y = stadiumLayer.getHeight();
			y = stadiumTopImage.getHeight() + (game.random.nextInt() % y);
			Sprite bubble = cameraFlash.self();
			bubble.layer = new TweenPoint(x, y);
			bubbles.addElement(bubble);
		}

		switch (phase) {
		// Phase 0: the leftover stats panel slides off to the left while up to ten workers walk in
		// from random off-screen sides; the camera moves 1500 ms after the tenth.
		case 0:
			if (panelWidth < 239) {
				panelWidth += 30;
				panelWidth = Math.min(panelWidth, 239);
			}

			int count = actors.size();

			if (count < 10) {
				if (nextTime < elapsed) {
					boolean left = (game.random.nextInt() & unitOne) == 0;
					int x = left ? -23 : 263;
					int y = 0;

					Worker actor = new Worker(game,
							new Body3D(x, y, (StadiumScene.laneZero >> 2) + game.random.nextInt() % 10), true, unitOne,
							16, left ? 0 : 4, actorKind0);

					int speed = 30;
					actor.body.setVelocity(left ? speed : -speed, 0, 0);
					// Each newcomer aims at x 120 shifted 8 pixels per actor already present,
					// right of centre for those from the left and left of it for the others; the
					// fourth from the left stops at 144.
					actor.target = new Body3D(120 + (count * 8 * (left ? unitOne : -unitOne)), 0,
							MainCanvas.fromFixed(actor.body.z));
					insertActor(actor);

					if (actors.size() == 10) {
						nextTime = elapsed + 1500;
					} else {
						nextTime = elapsed + 300;
					}
				}
			} else {
				if (nextTime < elapsed) {
					phase = 1;
					// Pans the camera up by grassHeight pixels to bring sky and ceiling into view.
					cameraPos.startMove(0, -grassHeight, 100);
				}
			}

			break;
		case 1:
			cameraPos.stepMove();

			if (!cameraPos.moving) {
				phase = 2;
				// The victory sprites rise from y 285 by their own height.
				trickCamera = new TweenPoint(120, 285);
				trickCamera.startMove(MainCanvas.fromFixed(trickCamera.x),
						MainCanvas.fromFixed(trickCamera.y) - victoryLow.height, 130);
			}

			break;
		case 2:
			trickCamera.stepMove();

			if (!trickCamera.moving) {
				nextTime = elapsed + 2000L;
				phase = 3;
				resetPanelPosition();
				subStep = 0;
			}

			break;
		// Phase 3 waits 2 s, then slides the cup-name panel in (subStep 0), waits for a select key
		// (1) and slides it out (2), after which endPlay runs.
		case 3:
			if (nextTime < elapsed) {
				switch (subStep) {
				case 0:
					if (panelTarget < 239) {
						panelTarget += 30;

						if (panelTarget >= 239) {
							panelTarget = 239;
							subStep = 1;
						}
					}

					break;
				case 1:
					if ((key & 0x1020) != 0 || key == 131072) {
						subStep = 2;
					}

					break;
				case 2:
					if (panelWidth < 239) {
						panelWidth += 30;

						if (panelWidth >= 239) {
							endPlay();
						}
					}

					break;
				}
			}

			break;
		case 4:
			// Each time the banner has scrolled away the next credits line is loaded.
			if (game.isBannerGone()) {
				game.initBanner();

				if (creditLine < 173) {
					creditLine++;
				} else {
					creditLine = 167;
				}
			}

			game.updateBanner(elapsed, 10);
			break;
		}
	}

	/**
	 * With hasVictory, the first call before the credits jumps to phase 4 with camera and victory
	 * sprites in their final places; any later call, or no victory, returns to the menus.
	 */
	void endPlay() {
		resetPanelPosition();

		if (hasVictory && phase <= 3) {
			phase = 4;
			game.initBanner();

			cameraPos.y = -MainCanvas.toFixed(grassHeight);
			trickCamera = new TweenPoint(120, 285 - victoryLow.height);
		} else {
			offerRetry();
		}
	}

	/**
	 * Once every player reports its route node finished, the set either moves to its next route,
	 * reassigning weights and commenting, or at its end unpacks the set's record and switches to
	 * the close-up it names.
	 */
	void updatePossessionPath(long elapsed) {

		ballHolder.stepMove();
		boolean isFinished = true;

		for (int i = 0; i < playerCount; i++) {

			if (!players[i].advanceNode()) {
				isFinished = false;
			}
		}

		if (isFinished) {
			int nextHitBox = GameConstants.routeLinks[curPath][1];

			if (nextPath == noneIndex) {
				Integer[] ptData;
				ptData = (Integer[]) pathSetList.elementAt(pathSetCounter);
				pathSetData = new int[ptData.length];

				for (int i = 0; i < ptData.length; i++) {
					pathSetData[i] = ptData[i].intValue();

				}

				// resetAnimation gets the close-up mode and the side in possession; the counter
				// moves on here, so advanceSequence later starts the following set.
				matchMode = pathSetData[0];
				resetAnimation(matchMode, pathSetData[2]);
				pathSetCounter++;

				// After the last set currentPathSet is kept; advanceSequence then sees
				// pathSetCounter past the end and ends play.
				if (pathSetCounter <= pathSets.size() - unitOne) {
					currentPathSet = (Vector) pathSets.elementAt(pathSetCounter);
				}
			} else {

				curPath = nextPath;
				pathIndex++;

				if (pathIndex <= currentPathSet.size() - unitOne) {
					nextPath = ((Integer) currentPathSet.elementAt(pathIndex)).intValue();
				} else {
					nextPath = noneIndex;
				}

				for (int i = 0; i < playerCount; i++) {
					players[i].assignWeights(false);
				}

				updatePathText();
			}
		}
	}

	/**
	 * Close-up 0. The attacker runs until near its target or the ball reaches the other actor;
	 * then it turns back at half speed and that actor pauses. Once that actor is in state 4, after
	 * 300 ms the attacker turns toward goal and departs, and the camera heads for the goal. Step 2
	 * settles the shot, step 3 waits 1.6 s.
	 */
	void updateTrickA(long elapsed) {
		Worker attacker;
		Worker thief;

		switch (step) {
		case 0:
			updatePreGoalText();
			step = 1;
			break;
		case 1:
			attacker = findActor(0);// attacker player
			thief = findActor(unitOne);// waiting player

			if (thief.state == 4) {

				if (nextTime < elapsed) {
					attacker.direction = (attacker.direction == kickDir0 ? unitOne : 3);
					attacker.beginDeparture(ball, noneIndex, noneIndex);
					setCameraTarget(new Body3D(120, 0, 0));
					step = 2;
				}
			} else if (attacker.isNearTarget() || ball.tryMove(thief.body, thief.spacing)) {

				int newDir = (attacker.direction == kickDir0 ? 4 : kickDir0);
				attacker.body.setVelocity(-MainCanvas.fromFixed(attacker.body.vx >> unitOne), 0, 0);
				attacker.setDirection(newDir);
				thief.beginPause(newDir);
				nextTime = elapsed + 300;
			}

			break;
		case 2: {
			Worker keeper = findActor(2);

			// A shot counts once the ball's depth passes the keeper's. Both tallies are indexed by
			// the keeper's useAltSprite flag, and pathSetData[1] decides parry or goal, so the
			// outcome follows the plan from buildPaths.
			if (MainCanvas.fromFixed(ball.body.z) > MainCanvas.fromFixed(keeper.body.z)) {
				shotsTaken[keeper.useAltSprite ? 1 : 0] = shotsTaken[keeper.useAltSprite ? 1 : 0] +
						unitOne;

				if (pathSetData[1] == 1) {// if it was blocked by the goalie

					ball.reflect(twoCount, Ball.parryBounce);

				} else {
					goalsScored[keeper.useAltSprite ? 1 : 0] = goalsScored[keeper.useAltSprite ? 1 : 0] +
							unitOne;
					playCrowdCheer();
					game.playSoundIfChanged(keeper.useAltSprite ? 4 : 5);
				}

				nextTime = elapsed + 1600;
				step = 3;
			}

			break;
		}
		case 3:
			if (nextTime < elapsed) {
				advanceSequence();
			}

			break;
		}
	}

	/**
	 * Close-up 1, a dribble against the type 1 actor. When pathSetData[3] is 1 that actor lunges
	 * (state 17, double speed) within 100 pixels of the ball and takes it on contact; otherwise
	 * the attacker plays a move with pending state 2, and reaching state 2 starts the shot.
	 */
	void updateTrickB(long elapsed) {
		Worker attacker;
		Worker goalie;

		switch (step) {
		case 0:
			step = 1;
			updatePreGoalText();
			break;
		case 1:
			attacker = findActor(0);// attacker player
			goalie = findActor(unitOne);// guy to dribble against

			// Checked first, so a kick reached this tick is handled before any contact test.
			if (attacker.state == 2) {
				attacker.body.stop();
				attacker.beginDeparture(ball, noneIndex, noneIndex);
				setCameraTarget(new Body3D(120, 0, 0));
				step = 2;
			}

			if (goalie.state != 17 && Math.abs(MainCanvas.fromFixed(goalie.body.x) - MainCanvas.fromFixed(ball.body.x)) < 100
					&& pathSetData[3] == unitOne) {
				goalie.setState(17);
				goalie.setPending(handTag1, goalie.direction);
				goalie.body.vx = goalie.body.vx << unitOne;
			}

			if (!attacker.isEngaged() && ball.tryMove(goalie.body, goalie.spacing)) {

				if (goalie.state == 17) {
					attacker.endWork(ball);
					attacker.beginPause(attacker.direction);
					goalie.beginWork(ball);
					setCameraTarget(goalie.body);
					nextTime = elapsed + 1600;
					step = 3;
				} else {
					attacker.dismiss(ball, 8, attacker.direction);
					attacker.setPending(stateCode2, attacker.direction == kickDir0 ? unitOne : 3);
					attacker.animation.speedOffset = -60;
				}
			} else if (goalie.state == 1) {
				// A defender facing 4 with the attacker to its right, or facing 0 with the
				// attacker to its left, has been passed; it turns around and stops.
				if (goalie.direction == 4 && (MainCanvas.fromFixed(attacker.body.x) > MainCanvas.fromFixed(goalie.body.x))
						|| (goalie.direction == kickDir0 && (MainCanvas.fromFixed(attacker.body.x) < MainCanvas.fromFixed(goalie.body.x)))) {

					goalie.setTask(goalie.direction, kickDir0, (goalie.direction == 4 ? unitOne : 3));
					goalie.body.stop();
				}
			}

			break;
		case 2: {
			Worker keeper = findActor(2);

			if (MainCanvas.fromFixed(ball.body.z) > MainCanvas.fromFixed(keeper.body.z)) {
				shotsTaken[keeper.useAltSprite ? 1 : 0] = shotsTaken[keeper.useAltSprite ? 1 : 0] +
						unitOne;

				if (pathSetData[1] == unitOne) {// if it was blocked by the goalie

					ball.reflect(twoCount, Ball.parryBounce);
				} else {
					goalsScored[keeper.useAltSprite ? 1 : 0] = goalsScored[keeper.useAltSprite ? 1 : 0] +
							unitOne;
					playCrowdCheer();
					game.playSoundIfChanged(keeper.useAltSprite ? 4 : 5);
				}

				nextTime = elapsed + 1600;
				step = 3;
			}

			break;
		}
		case 3:
			if (nextTime < elapsed) {
				advanceSequence();
			}

			break;
		}
	}

	/**
	 * Close-up 2, a shot with possible rebound. With a goal planned, a coin toss decides whether
	 * the first shot scores; otherwise the ball is parried, the attacker chases it at speed 180
	 * and shoots again, and pathSetData[1] gives the result. Two shots are counted then.
	 */
	void updateTrickC(long elapsed) {
		Worker attacker = findActor(0);// attacker
		Worker keeper = findActor(2);

		switch (step) {
		case 0:
			step = 1;
			updatePreGoalText();
			break;
		case 1:
			if (attacker.isNearTarget()) {
				attacker.body.stop();
				attacker.beginDeparture(ball, 0, attacker.direction);
				// Skips two animation frames so the kick frame comes sooner.
				attacker.animation.frame = attacker.animation.frame + twoCount;
				step = 2;
			}

			break;
		case 2:
			// Uses the ball's front edge (halfWidth added), unlike step 4, which uses its centre.
			if (MainCanvas.fromFixed(ball.body.z) + ball.halfWidth > MainCanvas.fromFixed(keeper.body.z)) {
				// Cleared so the rebound shot can launch the ball again.
				ballKicked = false;
				shotsTaken[keeper.useAltSprite ? 1 : 0] = shotsTaken[keeper.useAltSprite ? 1 : 0] +
						unitOne;

				if (pathSetData[1] == 0 && Math.abs(game.random.nextInt() % twoCount) == 0) {
					goalsScored[keeper.useAltSprite ? 1 : 0] = goalsScored[keeper.useAltSprite ? 1 : 0] +
							unitOne;
					game.playSoundIfChanged(keeper.useAltSprite ? 4 : 5);
					playCrowdCheer();
					nextTime = elapsed + 1600;
					step = 5;
				} else {
					ball.reflect(twoCount, Ball.parryBounce);
					nextTime = elapsed + 300;
					step = 3;
				}
			}

			break;
		case 3:
			if (nextTime < elapsed) {
				// nextBody, when set, replaces the attacker's body before the chase.
				if (attacker.nextBody != null) {
					attacker.body = attacker.nextBody.copy();
					attacker.nextBody = null;
				}

				attacker.setState(1);
				attacker.target = ball.body.copy();
				attacker.body.steerToward(attacker.target, 180);

				if (ball.tryMove(attacker.body, attacker.spacing)) {
					attacker.body.stop();
					attacker.beginDeparture(ball, noneIndex, noneIndex);
					step = 4;
				}
			}

			break;
		case 4:
			if (MainCanvas.fromFixed(ball.body.z) > MainCanvas.fromFixed(keeper.body.z)) {

				if (pathSetData[1] == 1) {// if it was blocked by the goalie
					ball.reflect(twoCount, Ball.parryBounce);
				} else {
					goalsScored[keeper.useAltSprite ? 1 : 0] = goalsScored[keeper.useAltSprite ? 1 : 0] +
							unitOne;
					game.playSoundIfChanged(keeper.useAltSprite ? 4 : 5);
					playCrowdCheer();
				}

				ballKicked = false;

				shotsTaken[keeper.useAltSprite ? 1 : 0] = shotsTaken[keeper.useAltSprite ? 1 : 0] +
						unitOne;
				nextTime = elapsed + 1600;
				step = 5;
			}

			break;
		case 5:
			if (nextTime < elapsed) {
				advanceSequence();
			}

			break;
		}
	}

	/**
	 * Close-up 3, a take-on. When the defender comes within 100 pixels it lunges at double speed;
	 * with pathSetData[1] 0 the attacker plays a move and keeps the ball, otherwise the camera
	 * follows the defender, who takes the ball on contact. Either way step 3 waits, then
	 * advanceSequence runs.
	 */
	void updateTrickD(long elapsed) {
		Worker attacker;
		Worker defender;

		switch (step) {
		case 0:
			game.hud.hide();
			step = 1;
			break;
		case 1:
			attacker = findActor(0);// attacker
			defender = findActor(unitOne);// defender

			if (Math.abs(MainCanvas.fromFixed(defender.body.x) - MainCanvas.fromFixed(ball.body.x)) < 100) {
				defender.setState(17);
				defender.setPending(handTag1, defender.direction);
				defender.body.vx = defender.body.vx << unitOne;

				if (pathSetData[1] == 0) {
					attacker.dismiss(ball, 8, attacker.direction);
					attacker.setPending(handTag1, attacker.direction);
				} else {
					setCameraTarget(defender.body);
				}

				step = 2;
			}

			break;
		case 2:
			attacker = findActor(0);// attacker
			defender = findActor(unitOne);// defender

			if (ball.tryMove(defender.body, defender.spacing)) {

				// Contact with pathSetData[1] 0 does nothing here; the attacker's finished
				// animation ends the scene instead.
				if (pathSetData[1] == unitOne) {
					System.out.println("steal that ball!");
					attacker.endWork(ball);
					attacker.beginPause(attacker.direction);
					defender.beginWork(ball);
					step = 3;
					nextTime = elapsed + 1400;
				}
			}

			else if (attacker.isEngaged() && attacker.animation.frame == attacker.animation.frameEnd) {
				System.out.println("attacker is done with trick");
				step = 3;
				nextTime = elapsed + 800;
			}

			break;
		case 3:
			if (nextTime < elapsed) {
				advanceSequence();
			}

			break;
		}
	}

	void updateIntro(long elapsed) {

		if (step == 0) {
			if (nextTime < elapsed) {
				showSpeechAt(MainCanvas.strings[316], elapsed, (MainCanvas.fromFixed(cameraFollow.x) + 240));

				step = 1;
				nextTime = elapsed + 2000L;
			}
		} else if (step == 1) {
			if (nextTime < elapsed) {
				step = 3;
			}
		} else if (step == 3) {
			advanceSequence();
		}
	}

	/**
	 * Modes 1, 2 and 4 last 200 ms each; mode 3 changes wipeHeight by 40 pixels a tick and, going
	 * forward, holds 600 ms at full height before mode 4. From startOverlay the order is
	 * 1,2,3,4,5; from startFadeOut it is 4,3,2,1,0.
	 */
	void updateOverlay(long elapsed) {
		switch (overlayMode) {
		case 0:
		case 5:
			break;
		case 1:
		case 2:
		case 4:
			if (overlayTime < elapsed) {
				overlayMode = overlayMode + overlayDir;
				overlayTime = elapsed + 200;
			}

			break;
		case 3:
			wipeHeight += (fortyPixels * overlayDir);

			if (overlayDir > 0) {
				if (wipeHeight > stadium.getHeight()) {
					wipeHeight = stadium.getHeight();
					overlayMode = overlayMode + overlayDir;
					overlayTime = elapsed + 600;
				}
			} else if (wipeHeight < 0) {
				wipeHeight = 0;
				overlayMode = overlayMode + overlayDir;
				overlayTime = elapsed + 200;
			}

			break;
		}
	}

	/**
	 * Modes 0 to 2 with a planned goal and the keeper's useAltSprite false get the mode 4 scene
	 * first; otherwise play ends once every set is used, or the clock moves on and the next set
	 * starts on the board.
	 */
	void advanceSequence() {
		step = 0;

		if ((matchMode == 0 || matchMode == 1 || matchMode == 2) && !findActor(2).useAltSprite &&
				pathSetData[1] == 0) {
			resetAnimation(4, 0);
			matchMode = 4;
		} else if (pathSetCounter > pathSets.size() - unitOne) {
			endMatchPlay();
		} else {
			// The clock never goes back: with 6 sets (900,000 ms each) and pathSetCounter 2 it
			// moves to at least 2,700,000 ms, 45:00, plus up to 59 seconds.
			startMs = Math.max(startMs,
					(pathSetCounter + unitOne) * timePerPathSet + Math.abs(game.random.nextInt()) % 60000);
			System.out.println(("we arent done yet! pathSetCounter: " + pathSetCounter));
			updatePostCloseUpText();
			// Mode 5 clears the actors and hides the ball before the board takes over.
			resetAnimation(5, 0);
			matchMode = -1;
			startPathSet();
		}
	}

	/**
	 * Referee stage 4 with a four-second nextTime, whistle sound and message; the board then shows
	 * the teams' real final goals.
	 */
	void endMatchPlay() {
		System.out.println("endMatchPlay()");
		step = 0;
		resetAnimation(5, 0);
		stage = 4;
		nextTime = elapsedMs + 4000;
		game.playSoundIfChanged(7);
		game.hud.showMessage(MainCanvas.strings[339]);

		goalsScored[0] = homeTeam.goals;
		goalsScored[unitOne] = awayTeam.goals;
	}

	/**
	 * When the ball is between distances 100 and 167 and moving deeper, a copy is stepped forward
	 * until its front reaches the keeper's depth or it stops, and the keeper sidesteps toward that
	 * x: 4 when it is left of the keeper, 0 otherwise. The keeper's present body becomes its
	 * target.
	 */
	void checkLameDuck(Worker actor) {

		int rawDist = StadiumScene.laneToDistance(ball.body.z);

		if (rawDist < 167 && rawDist > 100 && ball.body.vz > 0) {
			actor.target = actor.body.copy();

			Ball miniBall = ball.copy();
			int actorZ = MainCanvas.fromFixed(actor.body.z);

			// simulate a copy of the ball until it reaches the actor's depth
			while (MainCanvas.fromFixed(miniBall.body.z) + miniBall.halfWidth < actorZ) {
				miniBall.update();

				if (!miniBall.body.isMoving()) {
					System.out.println("LAME DUCK!!!!!");
					break;
				}
			}

			if (MainCanvas.fromFixed(miniBall.body.x) < MainCanvas.fromFixed(actor.body.x)) {
				actor.beginSidestep(4);
			} else {
				actor.beginSidestep(0);
			}

			if (matchMode == 2) {
				actor.animation.speedOffset = -60;
			}
		}
	}

	/**
	 * A roll of 0 to 99 gains 25 when the attacker's values[0] is at least the defender's
	 * values[1], and 20 when the attacker's team won; above 55 succeeds. A winning side that meets
	 * both needs a base roll of 11 or more.
	 */
	boolean rollShot(int attack) {
		int strength = Math.abs(game.random.nextInt() % 100);

		if ((attack == 0 && homeTeam.values[0] >= awayTeam.values[unitOne]) ||
				(attack == unitOne && awayTeam.values[0] >= homeTeam.values[unitOne])) {
			strength += 25;
		}

		if ((attack == 0 && homeTeam.won) || (attack == unitOne && awayTeam.won)) {

			strength += 20;
		}

		if (strength > 55) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Rolls only while the side still has goals to place (tempGoals below its final goals), so no
	 * side is given more goals than its result.
	 */
	boolean rollGoalChance(int attack, int tempGoals, int difficulty) {
		boolean passGoal = false;

		if (tempGoals < (attack == 0 ? homeTeam.goals : awayTeam.goals)) {
			passGoal = rollOdds(attack, difficulty);
		}

		return passGoal;
	}

	/**
	 * Rolls 0 to 99 against threshold plus a bonus from the attacker's values[0] minus the
	 * defender's values[1]: 40 above 2, 20 for 1 or 2, 10 otherwise. At difficulty 40 with a
	 * difference of 3, rolls below 80 succeed.
	 */
	boolean rollOdds(int attack, int threshold) {
		int chance = Math.abs(game.random.nextInt()) % 100;
		int diff = 0;

		if (attack == 0) {
			diff = homeTeam.values[0] - awayTeam.values[unitOne];
		} else {
			diff = awayTeam.values[0] - homeTeam.values[unitOne];
		}

		if (diff > 0) {
			if (diff > twoCount) {
				threshold += 40;
			} else {
				threshold += 20;
			}
		} else {
			threshold += 10;
		}

		if (threshold > chance) {
			return true;
		} else {
			return false;
		}
	}

	void setCameraTarget(Body3D body) {

		this.cameraFollow = body;
	}

	/**
	 * cameraBase.x closes a quarter of the gap between screen centre and the followed body each
	 * tick. cameraOffset leads up to 60 pixels in the direction of motion, going 0, 15, 26, 34
	 * pixels on successive ticks, and decays by a quarter per tick once the body stops or no body
	 * is followed.
	 */
	void updateCamera() {

		int destX = 0;

		if (cameraFollow != null && cameraFollow.isMoving()) {

			if (cameraFollow.vx > 0) {// right
				destX = 60;

				if (MainCanvas.fromFixed(cameraOffset.x) < destX) {
					cameraOffset.x = cameraOffset.x + ((MainCanvas.toFixed(destX) - cameraOffset.x) / 4);
				}

			} else if (cameraFollow.vx < 0) {// left

				if (MainCanvas.fromFixed(cameraOffset.x) > -60) {
					cameraOffset.x = cameraOffset.x - ((MainCanvas.toFixed(60) + cameraOffset.x) / 4);
				}
			}
		} else if (cameraOffset.x != 0) {
			cameraOffset.x = cameraOffset.x - (cameraOffset.x / 4);
		}

		// destY holds the base's centre x in fixed point, not a y value.
		int destY = cameraBase.x + MainCanvas.toFixed(120);

		if (cameraFollow != null && destY != cameraFollow.x) {
			cameraBase.x = cameraBase.x + ((cameraFollow.x - destY) / 4);
		}

		cameraPos.x = cameraBase.x + cameraOffset.x;
	}

	/**
	 * Line after a close-up, chosen from whether pathSetData[3] marks a shot, a coin toss, the
	 * planned result in pathSetData[1], the side in pathSetData[2] and the running score; some
	 * lines name the other side. replaceFormat puts the chosen side's name into the string.
	 */
	void updatePostCloseUpText() {
		int matchFace = pathSetData[2];
		boolean shot = pathSetData[3] == unitOne;
		int chance;

		int response = 325 + Math.abs(game.random.nextInt() % twoCount);
		int player = matchFace;
		chance = Math.abs(game.random.nextInt() % twoCount);

		if (shot) {
			if (chance == 0) {
				if (pathSetData[unitOne] == 0 && matchFace == 0) {
					response = 322;
				} else if (pathSetData[unitOne] == unitOne) {
					response = (matchFace == unitOne ? 323 : 324);
				} else {
					if (Math.abs(game.random.nextInt() % twoCount) == 0 && goalsScored[matchFace] == 0 &&
							pathSetData[unitOne] == unitOne) {
						player = opposite(matchFace);
						response = 333;
					}
				}
			} else {
				if (Math.abs(game.random.nextInt() % twoCount) == 0 && goalsScored[matchFace] == 0 &&
						pathSetData[unitOne] == unitOne) {
					player = opposite(matchFace);
					response = 333;
				}
			}
		} else {
			if (chance == 0) {
				if (matchFace == 0 && pathSetData[unitOne] == 0) {
					response = 318;
				} else if (matchFace == unitOne && pathSetData[unitOne] == unitOne) {
					response = 321;
				} else {
					if (pathSetData[unitOne] == 0) {

						if (goalsScored[matchFace] == goalsScored[opposite(matchFace)] + unitOne) {
							response = 304 + Math.abs(game.random.nextInt() % threeCount);
						} else if (goalsScored[matchFace] > goalsScored[opposite(matchFace)] + unitOne) {
							player = opposite(matchFace);
							response = 307;
						}
					} else {
						if (goalsScored[unitOne] == 0 && goalsScored[0] == 0) {

							response = 327 + Math.abs(game.random.nextInt() % twoCount);
						} else {
							response = 319;

						}
					}
				}
			} else {

				if (pathSetData[unitOne] == 0) {

					if (goalsScored[matchFace] == goalsScored[opposite(matchFace)] + unitOne) {
						response = 304 + Math.abs(game.random.nextInt() % threeCount);
					} else if (goalsScored[matchFace] > goalsScored[opposite(matchFace)] + unitOne) {
						player = opposite(matchFace);
						response = 307;
					}
				} else {
					if (goalsScored[unitOne] == 0 && goalsScored[0] == 0) {

						response = 327 + Math.abs(game.random.nextInt() % twoCount);
					} else {
						response = 319;

					}
				}
			}
		}

		String playerName;

		// Side 0 uses string 129; side 1 uses the team-name string at 97 plus the away team's id.
		if (player == 0) {
			playerName = MainCanvas.strings[129];

		} else {
			playerName = MainCanvas.strings[97 + awayTeam.teamId];
		}

		String msg = MainCanvas.replaceFormat(MainCanvas.strings[response], playerName);
		System.out.println(("updatePostCloseUp - " + msg));
		game.hud.showMessage(msg);
	}

	/**
	 * Line for the board's next route: half the time about the score from the side's view (ahead
	 * by more than one, by one, nil-nil, level, or behind, which names the other side), otherwise
	 * about the route's routeLinks[..][2] value or a general line.
	 */
	void updatePathText() {

		int player;
		int response;

		response = 329 + Math.abs(game.random.nextInt() % twoCount);
		int matchFace = GameConstants.routeLinks[curPath][1];
		int pathType = GameConstants.routeLinks[curPath][2];
		int goalDiff = goalsScored[matchFace] - goalsScored[opposite(matchFace)];
		player = matchFace;

		if (Math.abs(game.random.nextInt() % twoCount) == 0) {

			if (goalDiff > 0) {
				if (goalDiff > unitOne) {
					// they're in the lead.
					response = 303;
				} else {
					response = 301 + Math.abs(game.random.nextInt() % twoCount);
				}
			} else if (goalsScored[matchFace] == 0 && goalsScored[opposite(matchFace)] == 0) {
				// no scores yet
				response = 327 + Math.abs(game.random.nextInt() % twoCount);
			} else if (goalDiff == 0) {
				// tied.
				response = 332;
			} else {
				player = (goalDiff > 0 ? matchFace : opposite(matchFace));
				response = 331;
			}
		} else {

			if (Math.abs(game.random.nextInt() % twoCount) == 0) {
				if (pathType == zoneKind2) {
					response = 336;
				} else if (pathType == zoneKind4) {
					response = 334;
				} else {
					response = 335;
				}
			} else {
				response = 329 + Math.abs(game.random.nextInt() % twoCount);
			}
		}

		String playerName;

		if (player == 0) {
			playerName = MainCanvas.strings[129];
		} else {
			playerName = MainCanvas.strings[97 + awayTeam.teamId];
		}

		String msg = MainCanvas.replaceFormat(MainCanvas.strings[response], playerName);
		System.out.println(("updatePathText - " + msg));
		game.hud.showMessage(msg);
	}

	/**
	 * Stage 5 result line: a special line for a won final; otherwise a pair picked by a win by two
	 * or more, a narrower win or a loss, with string 161 or 162 inserted as the name.
	 */
	void setStartText() {
		int index;
		game.hud.centered = false;

		if (game.isFinalRound() && homeTeam.won) {
			game.hud.showMessage(MainCanvas.strings[300]);
		} else {

			if (homeTeam.won) {

				if ((homeTeam.goals - awayTeam.goals) >= twoCount) {
					index = 293;
				} else {
					index = 295;
				}
			} else {
				index = 297;
			}

			String playerName = MainCanvas.strings[161 + Math.abs(game.random.nextInt() % 2)];
			String msg = MainCanvas.replaceFormat(MainCanvas.strings[(short) (index + Math.abs(game.random.nextInt() % 2))],
					playerName);
			game.hud.showMessage(msg);
		}

		// A home win sets the HUD strip frame to 1; offerRetry sets it back to 0.
		if (homeTeam.won) {
			game.hud.stripFrame = unitOne;
		}
	}

	void updatePreGoalText() {
		int index;

		int player;
		int chance = Math.abs(game.random.nextInt() % 2);
		int matchFace = pathSetData[2];
		player = matchFace;

		if (matchFace == 0) {

			if (chance == 0) {

				index = 309 + Math.abs(game.random.nextInt() % threeCount);

			} else {

				if (goalsScored[matchFace] < goalsScored[opposite(matchFace)]) {
					index = 315;
				} else if (matchMode == 2) {
					index = 308;
				} else {
					int pick = Math.abs(game.random.nextInt() % threeCount);
					index = 312 + pick;

					if (pick == 2) {
						player = opposite(matchFace);
					}
				}
			}

		} else {
			if (goalsScored[matchFace] < goalsScored[opposite(matchFace)]) {
				index = 315;
			} else if (matchMode == 2) {
				index = 308;
			} else {
				int pick = Math.abs(game.random.nextInt() % threeCount);
				index = 312 + pick;

				if (pick == 2) {
					player = opposite(matchFace);
				}
			}
		}

		String playerName;

		if (player == 0) {
			playerName = MainCanvas.strings[129];
		} else {
			playerName = MainCanvas.strings[97 + awayTeam.teamId];
		}

		String msg = MainCanvas.replaceFormat(MainCanvas.strings[index], playerName);
		System.out.println(("updatePreGoal - " + msg));
		game.hud.showMessage(msg);

	}

	void playCrowdCheer() {
		int crowdIndex = Math.abs(game.random.nextInt() % twoCount);

		game.hud.showMessage(MainCanvas.strings[316 + crowdIndex]);
	}

	/**
	 * Maps side 0 to 1 and 1 to 0.
	 */
	int opposite(int matchFace) {
		return (matchFace + unitOne) % twoCount;
	}

	void startOverlay(long elapsed) {
		overlayMode = 1;
		overlayTime = elapsed + 200;
		overlayDir = 1;
	}

	/**
	 * Runs the switch-on effect backward from full white after 600 ms and stops the sound.
	 */
	void startFadeOut(long elapsed) {
		overlayMode = 4;
		overlayTime = elapsed + 600;
		overlayDir = -unitOne;
		game.stop();
	}

	/**
	 * Inserts before the first actor whose whole-pixel z is not greater, keeping descending z; a
	 * newcomer goes ahead of actors with the same z.
	 */
	void insertActor(Worker actor) {
		int count = actors.size();
		int z = MainCanvas.fromFixed(actor.body.z);
		int i = 0;

		while (i < count && z < MainCanvas.fromFixed(((Worker) actors.elementAt(i)).body.z)) {
			i++;
		}

		actors.insertElementAt(actor, i);
	}

	/**
	 * Searches from the end and returns the last actor of that type, or null; the close-ups rely
	 * on the actors resetAnimation created.
	 */
	Worker findActor(int type) {

		for (int i = actors.size() - unitOne; i >= 0; i--) {
			Worker actor = (Worker) actors.elementAt(i);

			if (actor.type == type) {
				return actor;
			}
		}

		return null;
	}

	/**
	 * The result speech (94 for a home win, 95 otherwise) is shown whenever none is on screen
	 * before slide-out. subStep 0 slides the panel in 30 pixels a tick, 1 waits, 2 slides it out;
	 * select keys finish a slide at once. A non-winning home side gets a second pass with endFlag,
	 * then finishMatch.
	 */
	void updateWipe(int key, long elapsed) {
		if (subStep < 2 && speechBubbles.isEmpty()) {
			showSpeech(MainCanvas.strings[homeTeam.won ? 94 : 95], elapsedMs);
			dismissSpeech();
		}

		switch (subStep) {
		case 0:
			if (panelTarget < 239) {
				panelTarget += 30;

				if ((panelTarget >= 239) || (key & 0x1020) != 0 || key == 131072) {
					panelTarget = 239;
					subStep = 1;
				}
			}

			break;
		case 1:
			if ((key & 0x1020) != 0 || key == 131072) {
				subStep = 2;
			}

			break;
		case 2:
			if (panelWidth < 239) {
				panelWidth += 30;

				if ((panelWidth >= 239) || (key & 0x1020) != 0 || key == 131072) {
					panelWidth = 239;
					resetPanelPosition();

					if (!homeTeam.won && !endFlag) {
						endFlag = true;
						subStep = 0;
					} else {
						finishMatch();
					}

					break;
				}
			}

			break;
		}
	}

	/**
	 * Winning the final turns this scene into the cup ending (type 1, mode 5, looping music)
	 * instead of returning to the menus; game.endMatch runs in both cases.
	 */
	void finishMatch() {
		System.out.println(("endMatch() match: " + game.prefs.cupRound));

		if (homeTeam.won && game.isFinalRound()) {
			cupName = game.buildStatusText();
			type = 1;
			matchMode = 5;
			resetAnimation(5, 0);
			System.out.println("done with this cup! start ending");
			game.playSoundIfOn(8, true);
			game.hud.show();
			setSoftKeys((byte) 2, (byte) 1);
		}

		game.endMatch();

		if (type != 1) {
			offerRetry();
		}
	}

	/**
	 * From the cup ending, opens a fixed chain of menus, adding menu 16 when a new cup is unlocked
	 * for the start row; from a match, goes back one screen and into menu 14.
	 */
	void offerRetry() {
		super.offerRetry();
		game.clearSprites();
		System.out.println("endMiniGame()");

		if (type == 1) {
			game.menuScreen.resetToMenu(2);
			game.menuScreen.openMenu(3);
			game.menuScreen.openMenu(15);
			int round = game.prefs.findStartRow();

			if (game.prefs.newCupUnlocked[round]) {
				game.menuScreen.menus[16].cupIndex = round;
				game.menuScreen.openMenu(16);
			}
		} else {
			game.menuScreen.back();
			game.menuScreen.openMenu(14);
		}

		game.hud.stripFrame = 0;
	}

	/**
	 * Loading in three calls, step 0 to 2, with pumpLoadingFrame between heavy loads. Victory
	 * assets load only when isFinalRound and the home side won, the test finishMatch uses to
	 * switch to the ending. createPlayers, which reads the routes, must precede buildPaths, since
	 * startPathSet reads each player's routes.
	 */
	void loadAssets(int step) {
		switch (step) {
		case 0:
			loadStadiumAssets(true, 8);

			stadium = MainCanvas.createImage("simulation_stadium");
			game.pumpLoadingFrame();

			referee = MainCanvas.createImage("referee");
			game.pumpLoadingFrame();

			tvOverlay = MainCanvas.createImage("tv_overlay");
			tvOverlayTop = MainCanvas.createImage("tv_overlay_top");
			game.pumpLoadingFrame();

			tvOverlayLeft = MainCanvas.createImage("tv_overlay_left");
			tvOverlayRight = MainCanvas.createImage("tv_overlay_right");
			game.pumpLoadingFrame();

			// The frame's left width and top height give the picture origin.
			scoreboardX = tvOverlayLeft.getWidth();
			scoreboardY = tvOverlayTop.getHeight();
			grassHeight = grassLayer.image.getHeight();
			goalPosition = new Body3D(120, 0, horizonY);

			if (game.isFinalRound() && homeTeam.won) {

				victoryLow = new PackedImage("victory_low", game.loadPalette(12 + game.prefs.findMarked(false)));

				victoryHands = new PackedImage("victorylow_hands");
				game.pumpLoadingFrame();

				cameraFlash = new TiledSprite("camera_flash", 3, 1);
				cameraFlash.frameDelay = 60;
				cameraFlash.loopMode = unitOne;
				cameraFlash.repeatsLeft = unitOne;
				loadSkyAndCeiling();
			}

			hasVictory = game.isChampionRound();

			game.pumpLoadingFrame();
			break;
		case 1:
			loadSpriteSets();
			// Creates the ball and camera points before the first route set is placed.
			resetAnimation(5, 0);
			createPlayers();
			buildPaths();
			antsEffect = new TiledSprite("simulation_ants", 6, 1);

			game.pumpLoadingFrame();
			break;

		case 2:
			System.out.println("done loading");
			game.finishLoading();
			break;
		}
	}

	void loadSkyAndCeiling() {
		skyBackground = MainCanvas.createImage("sky_background");
		game.pumpLoadingFrame();

		ceiling = MainCanvas.createImage("ceiling");
		game.pumpLoadingFrame();
	}

	void createPlayers() {

		for (int i = 0; i < playerCount; i++) {
			players[i] = new PassRoute(this, this);
			players[i].miniIndex = i;
		}

		loadPaths();
	}

	/**
	 * Route sets are added until there are at least six and both sides have their final goals. The
	 * last route of each set gives the side and node mask for the next. Routes 1 to 3 count toward
	 * goodGoals (home) and 9 to 11 toward badGoals; every other ending becomes a mode 3 take-on.
	 */
	void buildPaths() {

		System.out.println("setInitialPaths");

		Vector path;
		int newPath;
		int player;

		int goodGoals = 0;
		int badGoals = 0;
		int startPlayer;
		// Side 1 starts only when the home values[2] is higher; a tie or lower gives side 0.
		startPlayer = (homeTeam.values[twoCount] - awayTeam.values[twoCount]) <= 0 ? 0 : unitOne;
		int lastPass = 6;

		player = startPlayer;

		// Ends because difficulty climbs: from the twelfth set the threshold is at least 110,
		// above any roll from 0 to 99, so each later goal route for a side still owed goals
		// scores.
		while (pathSets.size() < 6 || (goodGoals < homeTeam.goals || badGoals < awayTeam.goals)) {
			System.out.println("tempGoodGoals: " + goodGoals + " tempBadGoals: " + badGoals);

			path = choosePathSet(player, lastPass);
			pathSets.addElement(path);
			newPath = ((Integer) path.lastElement()).intValue();

			player = GameConstants.routeLinks[newPath][1];
			lastPass = GameConstants.routeLinks[newPath][2];
			int[] pathData = new int[4];
			pathData[2] = player;

			switch (newPath) {
			case 1:
			case twoCount:
			case threeCount: {
				// Difficulty is 40 for the first six sets, then 10 more per set: the eighth set
				// uses 60.
				int diffLevel = 40 + (Math.max(0, (pathSets.size() - 6) * 10));

				pathData[0] = 0 + Math.abs(game.random.nextInt() % threeCount);
				pathData[1] = rollGoalChance(player, goodGoals, diffLevel) ? 0 : 1;// 1 means it's not
				pathData[3] = 0;// aka no shot

				// Only mode 1 can turn a missed goal chance into a shot flag, one time in three.
				if (pathData[0] == 1 && pathData[1] == 1 &&
						Math.abs(game.random.nextInt()) % 3 == 0) {

					pathData[3] = unitOne;// a failed shot
				}

				// After a goal route play restarts with side 1 and node mask 2.
				lastPass = 2;
				player = unitOne;

				if (pathData[1] == 0) {// it was a goal
					goodGoals++;
				}

				break;
			}
			case 9:
			case 10:
			case 11: {
				int diffLevel = 40 + (Math.max(0, (pathSets.size() - 6) * 10));

				pathData[0] = 0 + Math.abs(game.random.nextInt() % threeCount);
				pathData[1] = rollGoalChance(player, badGoals, diffLevel) ? 0 : 1;// 1 means it's not
				pathData[3] = 0;// aka no shot

				if (pathData[0] == 1 && pathData[1] == 1 &&
						Math.abs(game.random.nextInt()) % 3 == 0) {

					pathData[3] = unitOne;// a failed shot
				}

				lastPass = 2;
				player = 0;

				if (pathData[1] == 0) {// it was a goal
					badGoals++;
				}

				break;
			}
			default: {
				boolean hitWorld = rollShot(player);
				pathData[0] = 3;
				pathData[1] = hitWorld ? 0 : 1;
				pathData[3] = unitOne;

				// A failed take-on swaps node mask 2 and 8 and passes possession to the other
				// side.
				if (pathData[1] == 1) {
					if (lastPass == 2) {
						lastPass = 8;
					} else if (lastPass == 8) {
						lastPass = 2;
					}
				}

				if (!hitWorld) {
					player = opposite(player);
				}

				break;
			}
			}

			Integer[] tempPlayer = new Integer[pathData.length];

			for (int i = 0; i < pathData.length; i++) {
				tempPlayer[i] = new Integer(pathData[i]);
			}

			pathSetList.addElement(tempPlayer);
			System.out.println("end of loop goodgoals: " + goodGoals + " badGoals: " + badGoals);
		}

		timePerPathSet = matchLengthMs / pathSets.size();
		System.out.println("timePerPathSet: " + timePerPathSet);

		pathSetCounter = 0;
		startPathSet();
	}

	/**
	 * curPath is the set's first route and nextPath its second, or noneIndex for a one-route set;
	 * names are logged, then players and ball are placed.
	 */
	void startPathSet() {
		String pathName;
		int pathNum;
		pathIndex = 0;

		currentPathSet = (Vector) pathSets.elementAt(pathSetCounter);
		curPath = ((Integer) currentPathSet.firstElement()).intValue();

		if (pathIndex >= currentPathSet.size() - unitOne) {
			nextPath = noneIndex;
		} else {
			nextPath = (((Integer) currentPathSet.elementAt(++pathIndex))).intValue();
		}

		for (int i = 0; i < currentPathSet.size(); i++) {
			pathNum = ((Integer) currentPathSet.elementAt(i)).intValue();
			pathName = pathName(pathNum);
			System.out.println("path: " + i + " is: " + pathName);
		}

		placeBallAndPlayers();
	}

	/**
	 * Chains up to three routes for the side. The first is any route of that side whose
	 * routeLinks[..][2] shares a bit with nodeIndex. A route whose [0] is 1 ends the chain, as
	 * does a 1-in-12 roll; each next route must start where the last ends ([2] equals the previous
	 * [3]), and a third must have [0] equal to 1.
	 */
	Vector choosePathSet(int player, int nodeIndex) {
		Vector pathSet = new Vector();
		Vector candidates = new Vector();

		for (int i = 0; i < 19; i++) {
			if (GameConstants.routeLinks[i][1] == player && (GameConstants.routeLinks[i][2] & nodeIndex) != 0) {
				candidates.addElement(new Integer(i));
			}
		}

		// chain randomly chosen paths whose start area matches the previous end area
		do {
			Integer chosen = (Integer) candidates.elementAt(Math.abs(game.random.nextInt() % candidates.size()));
			pathSet.addElement(chosen);
			candidates.removeAllElements();
			boolean continues = GameConstants.routeLinks[chosen.intValue()][0] != 1;
			boolean chained = pathSet.size() > 1;

			if (Math.abs(game.random.nextInt() % 12) == 0) {
				continues = false;
			}

			if (!continues) {
				return pathSet;
			}

			for (int i = 0; i < 19; i++) {
				if (i != chosen.intValue() && GameConstants.routeLinks[i][1] == player
						&& GameConstants.routeLinks[i][2] == GameConstants.routeLinks[chosen.intValue()][3]
						&& (!chained || GameConstants.routeLinks[i][0] == 1)) {
					candidates.addElement(new Integer(i));
				}
			}
		} while (candidates.size() != 0);

		System.out.println("couldn't find an applicable path");
		return pathSet;
	}

	/**
	 * Each player's first node for curPath marks, with action 3, who starts with the ball. Node
	 * actions run in a second loop, after ballHolder and every receiving flag are set.
	 */
	void placeBallAndPlayers() {
		ballHolder = new TweenPoint(0, 0);

		for (int i = 0; i < playerCount; i++) {

			players[i].receiving = false;
			players[i].assignWeights(true);

			RouteNode node = (RouteNode) players[i].routes[curPath].firstElement();

			if (node.actionType == 3) {
				System.out.println("mini: " + i + " starts with ball");
				ballHolder = node.position.copy();
				players[i].receiving = true;
			}
		}

		for (int i = 0; i < playerCount; i++) {
			RouteNode node = (RouteNode) players[i].routes[curPath].firstElement();
			players[i].runNodeAction(node);
		}
	}

	/**
	 * Set 1 always loads; set 0 only for the victory ending. File index 0 means the away team's
	 * kit. The cache slot is direction * 8 + cell, so direction 2, cell 3 uses slot 19, and a
	 * filled slot is not loaded again.
	 */
	void loadSpriteSets() {
		Vector setIndices = new Vector();
		setIndices.addElement(new Integer(1));

		if (game.isFinalRound() && homeTeam.won) {
			setIndices.addElement(new Integer(0));
		}

		int index;

		for (int i = setIndices.size() - 1; i >= 0; i--) {

			index = ((Integer) setIndices.elementAt(i)).intValue();
			int m = LookupTables.matchSpriteSets[index].length;

			for (int j = 0; j < m; j++) {
				int side = LookupTables.matchSpriteSets[index][j][0];
				int actionIndex = LookupTables.matchSpriteSets[index][j][1];
				int direction = LookupTables.matchSpriteSets[index][j][2];
				int cellIndex = LookupTables.matchSpriteSets[index][j][3];
				int fileIndex = LookupTables.matchSpriteSets[index][j][4];
				int poseIndex = LookupTables.matchSpriteSets[index][j][5];

				if (fileIndex == 0) {
					fileIndex = LookupTables.teamKits[awayTeam.teamId];
				}

				if (game.playerSprites[side][direction * 8 + cellIndex][fileIndex] == null) {
					game.loadPlayerSprite(side, actionIndex, direction, cellIndex, poseIndex, fileIndex);
					game.pumpLoadingFrame();
				}
			}
		}
	}

	/**
	 * Each of the 19 route files holds a set count; each set a layer count of routes; each route a
	 * node count and nodes of x, y shorts and an action byte. Set h, layer j fills player (h - 1)
	 * * 5 + j, so set 2, layer 3 fills player 8; set 1 players get noAnimation.
	 */
	void loadPaths() {
		int fileId;
		DataInputStream in;
		byte setCount;
		Vector routes;
		byte length;
		int x;
		int y;
		int mix = 0;

		for (int i = 0; i < 19; i++) {
			fileId = GameConstants.routeFileIds[i];

			try {
				System.out.println("load path: " + fileId);
				game.pumpLoadingFrame();

				in = SpriteLoader.openStream(fileId);
				setCount = in.readByte();

				for (int h = 0; h < setCount; h++) {

					short layerCount = in.readByte();
					// Bytes are signed in Java; adding 256 reads 128 to 255, so -56 becomes 200.
					if (layerCount < 0) {
						layerCount = (short) (256 + layerCount);
					}

					for (int j = 0; j < layerCount; j++) {
						length = in.readByte();
						routes = new Vector();

						for (int k = 0; k < length; k++) {
							game.pumpLoadingFrame();
							short rawX = in.readShort();
							short rawY = in.readShort();
							byte actionByte = in.readByte();
							short action2 = actionByte < 0 ? (short) (256 + actionByte) : (short) actionByte;

							x = rawX * 240 / 240;
							y = rawY * 302 / 302;

							routes.addElement(new RouteNode(this, new TweenPoint(x, y), action2));
						}

						mix = j + (h - 1) * 5;

						players[mix].routes[i] = routes;
						players[mix].noAnimation = (h == 1);
					}
				}
			} catch (Exception e) {
				// A failing file is logged and the rest of it skipped; the other files still load.
				System.out.println("loadpath: " + fileId + " " + e);
			}
		}
	}

	/**
	 * Debug names for the 19 route indices, printed by startPathSet.
	 */
	String pathName(int path) {

		String name;

		switch (path) {
		case 0:
			name = new String("SIM_PATH_MU_BALL_STOLEN_END");
			break;
		case 1:
			name = new String("SIM_PATH_MU_DRIVE_GOAL1_END");
			break;
		case 2:
			name = new String("SIM_PATH_MU_DRIVE_GOAL2_END");
			break;
		case 3:
			name = new String("SIM_PATH_MU_DRIVE_GOAL3_END");
			break;
		case 4:
			name = new String("SIM_PATH_MU_OFFENSIVE_PASSING");
			break;
		case 5:
			name = new String("SIM_PATH_MU_DRIVE_FROM_MID");
			break;
		case 6:
			name = new String("SIM_PATH_MU_DRIVE_TO_MID");
			break;
		case 7:
			name = new String("SIM_PATH_MU_PASS_TO_MIDFIELD");
			break;
		case 8:
			name = new String("SIM_PATH_MU_PASS_MIDFIELD");
			break;
		case 9:
			name = new String("SIM_PATH_OPP_DRIVE_GOAL1_END");
			break;
		case 10:
			name = new String("SIM_PATH_OPP_DRIVE_GOAL2_END");
			break;
		case 11:
			name = new String("SIM_PATH_OPP_DRIVE_GOAL3_END");
			break;
		case 12:
			name = new String("SIM_PATH_OPP_DRIVE_MIDFIELD");
			break;
		case 13:
			name = new String("SIM_PATH_OPP_PASS_BACKFIELD");
			break;
		case 14:
			name = new String("SIM_PATH_OPP_DRIVE_FROM_MID");
			break;
		case 15:
			name = new String("SIM_PATH_OPP_DRIVE_FROM_MID_2");
			break;
		case 16:
			name = new String("SIM_PATH_OPP_DRIVE_FROM_MID_3");
			break;
		case 17:
			name = new String("SIM_PATH_OPP_DRIVE_TO_MID");
			break;
		case 18:
			name = new String("SIM_PATH_OPP_PASS_TO_MID");
			break;
		default:
			name = new String("could not find path");
			break;
		}

		return name;
	}

	/**
	 * Eight grass rows stacked downward from floor, each with its own frame and parallax x,
	 * reusing the last parallax point when the array has fewer than eight.
	 */
	void paintGrass(Graphics g, int floor) {
		int x;

		for (int i = 0; i < 8; i++) {
			grassLayer.seqFrame = i;
			x = (i >= parallaxPoints.length ? parallaxPoints[parallaxPoints.length - 1].x : parallaxPoints[i].x);
			paintTiledSprite(g, grassLayer, (x - cameraPos.x), floor);
			floor += grassLayer.height;
		}
	}

	/**
	 * Clipped to the panel span: names, goals, shots (the larger of the close-up count and the
	 * team stat), corners, fouls, possession. With 12-pixel line spacing the box is 6*12 + 5*4 +
	 * 14 = 106 pixels, its top no lower than 97 and kept above the HUD panel.
	 */
	void renderStats(Graphics g) {
		int panelX = panelWidth;
		int panelW = panelTarget - panelWidth;

		if (panelW > 0) {
			g.setClip(panelX, 0, panelW, 302);
			TextRenderer stats = game.fontDefault;

			int rowPadding = 4;
			int boxOffset = 14;
			int lineHeight = stats.lineSpacing;
			int totalHeight = lineHeight * 6;
			int contentHeight = totalHeight + rowPadding * 5;
			int boxHeight = contentHeight + boxOffset;
			int top = Math.min(97, 285 - game.hud.panelHeight - boxHeight);
			game.fillRoundPanel(g, panelX, top - 4, panelW, boxHeight);
			int rowGap = rowPadding + lineHeight;
			int col1 = 7;
			int col2 = 120;
			int col3 = 233;
			int textFlag = Graphics.TOP | Graphics.LEFT;
			int numberFlag = Graphics.TOP | Graphics.HCENTER;
			int rightFlag = Graphics.TOP | Graphics.RIGHT;
			int textY = top;
			stats.drawString(g, MainCanvas.strings[97], col1, textY, textFlag);
			stats.drawString(g, MainCanvas.strings[97 + awayTeam.teamId], col3, textY, rightFlag);
			textY += rowGap;
			stats.drawString(g, MainCanvas.strings[85], col2, textY, numberFlag);
			stats.drawString(g, Integer.toString(homeTeam.goals), col1, textY, textFlag);
			stats.drawString(g, Integer.toString(awayTeam.goals), col3, textY, rightFlag);
			textY += rowGap;
			stats.drawString(g, MainCanvas.strings[87], col2, textY, numberFlag);
			stats.drawString(g, Integer.toString(Math.max(shotsTaken[0], homeTeam.shots)), col1, textY, textFlag);
			stats.drawString(g, Integer.toString(Math.max(shotsTaken[unitOne], awayTeam.shots)), col3, textY,
					rightFlag);
			textY += rowGap;
			stats.drawString(g, MainCanvas.strings[88], col2, textY, numberFlag);
			stats.drawString(g, Integer.toString(homeTeam.corners), col1, textY, textFlag);
			stats.drawString(g, Integer.toString(awayTeam.corners), col3, textY, rightFlag);
			textY += rowGap;
			stats.drawString(g, MainCanvas.strings[89], col2, textY, numberFlag);
			stats.drawString(g, Integer.toString(homeTeam.fouls), col1, textY, textFlag);
			stats.drawString(g, Integer.toString(awayTeam.fouls), col3, textY, rightFlag);
			textY += rowGap;
			stats.drawString(g, MainCanvas.strings[90], col2, textY, numberFlag);
			stats.drawString(g, Integer.toString(homeTeam.possession), col1, textY, textFlag);
			stats.drawString(g, Integer.toString(awayTeam.possession), col3, textY, rightFlag);
			g.setClip(0, 0, 240, 302);
		}
	}

	/**
	 * Centres the wrapped string 96 on y 111 inside the same sliding clip.
	 */
	void renderTitleBanner(Graphics g) {
		int panelX = panelWidth;
		int panelW = panelTarget - panelWidth;

		if (panelW > 0) {
			g.setClip(panelX, 0, panelW, 302);

			char[] largeTxt = game.fontSmall.wrapText(MainCanvas.strings[96], 224);
			int row2Text = 111;
			int boxHeight = game.fontSmall.getTextHeight(largeTxt) + 6 + 8;
			game.fillRoundPanel(g, panelX, row2Text - (boxHeight >> 1), panelW, boxHeight);
			game.fontSmall.drawChars(g, largeTxt, 120, row2Text - (boxHeight >> 1) + 4 + 3,
					Graphics.HCENTER | Graphics.TOP);

			g.setClip(0, 0, 240, 302);
		}
	}

	/**
	 * Pause is allowed at any time in the cup ending, but in the replay only in stages 2 to 4.
	 */
	boolean isReady() {
		boolean ready = false;

		switch (type) {
		case 1: // cup
			ready = true;
			break;
		default: // sim
			if (stage > 1 && stage < 5) {
				ready = true;
			}
			break;
		}

		return ready;
	}

	/**
	 * Until the overlay reaches 5 the screen is black with the white switch-on shape on top; at 5
	 * the score bar runs along the top of the picture. The frame images are drawn last in every
	 * case.
	 */
	void renderScoreboard(Graphics g) {
		if (overlayMode < 5) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 302);
		} else {
			int teamFlagWidth = game.fontSmall.getTextWidth("TTT");
			int homeScoreWidth = game.fontSmall.getTextWidth("0") + 2;

			int x = scoreboardX;
			int textY = scoreboardY + 1;
			int flagColor = 0xAA1120;

			int scoreColor = 0x999999;

			g.setColor(flagColor);
			g.fillRect(x, scoreboardY, teamFlagWidth + 6, 2);
			game.fontSmall.drawString(g, MainCanvas.strings[129], x + 3, textY, Graphics.TOP | Graphics.LEFT);

			x += teamFlagWidth + 6;
			g.setColor(scoreColor);
			g.fillRect(x, scoreboardY, homeScoreWidth, 2);
			game.fontSmall.drawString(g, Integer.toString(goalsScored[0]), x + homeScoreWidth - 1, textY,
					Graphics.TOP | Graphics.RIGHT);

			x += homeScoreWidth;
			g.setColor(0);
			g.fillRect(x, scoreboardY, 2, 2);

			x += 2;
			g.setColor(scoreColor);
			g.fillRect(x, scoreboardY, homeScoreWidth, 2);

			game.fontSmall.drawString(g, Integer.toString(goalsScored[unitOne]), x + 1, textY,
					Graphics.TOP | Graphics.LEFT);

			x += homeScoreWidth;

			g.setColor(flagColor);
			g.fillRect(x, scoreboardY, teamFlagWidth + 6, 2);
			game.fontSmall.drawString(g, MainCanvas.strings[129 + awayTeam.teamId], x + 3, textY,
					Graphics.TOP | Graphics.LEFT);

			x += teamFlagWidth + 6 + 3;
			g.setColor(0);

			int timeWidth = game.fontSmall.getTextWidth("00:00") + 6;
			g.fillRect(x, scoreboardY, timeWidth, 2);

			x += 3;

			// startMs of 125,000 ms shows as 02:05.
			long mins = startMs / 1000 / 60;
			String minsText = Long.toString(mins);

			if (mins < 10) {
				minsText = "0" + minsText;
			}

			long seconds = startMs / 1000 % 60;
			String secondsText = Long.toString(seconds);

			if (seconds < 10) {
				secondsText = "0" + secondsText;
			}

			game.fontSmall.drawString(g, minsText + ":" + secondsText, x, textY, Graphics.TOP | Graphics.LEFT);

			game.fontSmall.drawString(g, MainCanvas.strings[292], 240 - scoreboardX - 3, textY,
					Graphics.TOP | Graphics.RIGHT);
		}

		g.setColor(0xffffff);
		int midY = scoreboardY + (stadium.getHeight() >> 1);

		switch (overlayMode) {
		case 1: {
			MainCanvas.fillCircle(g, 120, midY, 2);
			break;
		}
		case 2:
			g.fillRect(0, midY - 1, 240, 2);
			break;
		case 3:
			g.fillRect(0, midY - (wipeHeight >> 1), 240, wipeHeight);
			break;
		case 4:
			g.fillRect(0, 0, 240, 302);
			break;
		}

		int tt = 0;
		g.drawImage(tvOverlayTop, 0, tt, Graphics.LEFT | Graphics.TOP);

		tt += tvOverlayTop.getHeight();
		g.drawImage(tvOverlayLeft, 0, tt, Graphics.LEFT | Graphics.TOP);
		g.drawImage(tvOverlayRight, 240, tt, Graphics.RIGHT | Graphics.TOP);

		tt += tvOverlayLeft.getHeight();
		g.drawImage(tvOverlay, 0, tt, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Actors at or beyond the ball's depth are drawn first, then the ball, then the nearer ones,
	 * each group keeping the list's deep-to-near order.
	 */
	void renderActors(Graphics g) {
		int count = actors.size();
		Worker actor;
		Vector players = new Vector();

		for (int i = 0; i < count; i++) {
			actor = (Worker) actors.elementAt(i);

			if (actor.body.z >= ball.body.z) {
				actor.render(g, cameraPos);
			} else {
				players.addElement(actor);
			}
		}

		ball.draw(g, cameraPos);
		count = players.size();

		for (int i = 0; i < count; i++) {
			((Worker) players.elementAt(i)).render(g, cameraPos);
		}
	}

	/**
	 * Clears actors, camera and ball and stages the scene for mode with side curPossession (0
	 * means home in possession). Modes 0 to 4 centre cameraBase on the attacker and follow it; the
	 * default leaves an empty scene with a hidden ball.
	 */
	void resetAnimation(int mode, int curPossession) {
		System.out.println("resetAnimation match mode: " + mode + " curPossession: " + curPossession);

		boolean startLeft;
		int restartY;
		int restartX;

		actors.removeAllElements();
		resetCamera();
		cameraOffset = new TweenPoint(0, 0);
		cameraBase = new TweenPoint(0, 0);
		ball = new Ball(game, 0, 0, 0, Ball.heavyDamping);
		ballKicked = false;
		int initialX;

		boolean homePossession = curPossession == 0;
		Worker actor;
		Worker opponent;

		switch (mode) {
		// Keeper near goal depth; attacker and opponent start 240 pixels off either side at the
		// depth for distance 201, both heading for x 120.
		case 0: {// KICK OFF
			startLeft = Math.abs(game.random.nextInt() % 2) == 0;
			int z = MainCanvas.fromFixed(StadiumScene.distanceToLane(201));

			insertActor(new Worker(game, new Body3D(120, 0, horizonY - 20), !homePossession, 0, 0, 6, actorKind2));

			initialX = 120 + (startLeft ? -240 : 240);
			actor = new Worker(game, new Body3D(initialX, 0, z), homePossession, unitOne, unitOne, startLeft ? 0 : 4,
					actorKind0);
			actor.target = new Body3D(120, 0, MainCanvas.fromFixed(actor.body.z));

			actor.body.steerToward(actor.target, 120);
			actor.beginWork(ball);
			actor.updateCarried(ball);
			insertActor(actor);

			initialX = 120 + (startLeft ? 240 : -240);
			opponent = new Worker(game, new Body3D(initialX, 0, z), !homePossession, unitOne, unitOne, startLeft ? 4 : 0,
					unitOne);

			opponent.body.steerToward(actor.target, 120);
			insertActor(opponent);

			cameraBase = new TweenPoint((MainCanvas.fromFixed(actor.body.x) - (120)), 0);
			setCameraTarget(actor.body);
			updateCamera();
			break;
		}
		case 1:// Attack to Goal
			startLeft = Math.abs(game.random.nextInt() % 2) == 0;
			restartX = MainCanvas.fromFixed(StadiumScene.distanceToLane(201));

			initialX = 120 + (startLeft ? -240 : 240);
			actor = new Worker(game, new Body3D(initialX, 0, restartX), homePossession, unitOne, unitOne,
					startLeft ? 0 : 4, actorKind0);

			actor.target = new Body3D(120, 0, MainCanvas.fromFixed(actor.body.z));
			actor.body.steerToward(actor.target, 120);
			actor.beginWork(ball);
			actor.updateCarried(ball);
			insertActor(actor);

			initialX = 120 + (startLeft ? 240 : -240);
			opponent = new Worker(game, new Body3D(initialX, 0, restartX), !homePossession, unitOne, unitOne,
					startLeft ? 4 : 0, unitOne);
			opponent.body.steerToward(actor.target, 120);
			insertActor(opponent);

			insertActor(new Worker(game, new Body3D(120, 0, horizonY - 20), !homePossession, 0, 0, 6, actorKind2));

			cameraBase = new TweenPoint(MainCanvas.fromFixed(actor.body.x) - (120), 0);
			setCameraTarget(actor.body);
			updateCamera();
			break;
		// The attacker starts at a screen edge at depth laneZero / 4 and runs to the goal's x a
		// quarter of the way from there to horizonY: with depth 40 and horizonY 200 the target
		// depth is 80.
		case 2:
			startLeft = Math.abs(game.random.nextInt() % 2) == 0;
			MainCanvas.fromFixed(StadiumScene.laneToRawDistance(70));
			restartX = StadiumScene.laneZero >> 2;

			actor = new Worker(game, new Body3D(startLeft ? 0 : 240, 0, restartX),
					homePossession, unitOne, unitOne, (startLeft ? 1 : 3), actorKind0);

			actor.target = new Body3D(MainCanvas.fromFixed(goalPosition.x), 0, restartX + (horizonY - restartX >> 2));

			actor.body.steerToward(actor.target, 120);
			actor.beginWork(ball);
			actor.updateCarried(ball);
			insertActor(actor);

			insertActor(new Worker(game, new Body3D(120, 0, horizonY - 20), !homePossession, 0, 0, 6, 2));

			cameraBase = new TweenPoint((MainCanvas.fromFixed(actor.body.x) - (120)), 0);
			setCameraTarget(actor.body);
			updateCamera();
			break;
		// The attacker starts at x 0 moving at 120 one way; the defender starts 360 pixels out on
		// that side, coming back at 60.
		case 3:
			startLeft = Math.abs(game.random.nextInt() % 2) == 0;
			restartX = MainCanvas.fromFixed(StadiumScene.distanceToLane(201));

			actor = new Worker(game, new Body3D(0, 0, restartX), homePossession, unitOne, unitOne, (startLeft ? 0 : 4),
					actorKind0);
			actor.body.setVelocity((startLeft ? 120 : -120), 0, 0);
			actor.beginWork(ball);
			actor.updateCarried(ball);
			insertActor(actor);

			cameraBase = new TweenPoint((MainCanvas.fromFixed(actor.body.x) - (120)), 0);
			setCameraTarget(actor.body);
			updateCamera();

			actor = new Worker(game, new Body3D((startLeft ? 360 : -360), 0, restartX), !homePossession, unitOne, unitOne,
					(startLeft ? 4 : 0), unitOne);
			actor.body.setVelocity((startLeft ? -60 : 60), 0, 0);

			insertActor(actor);
			break;

		// A lone actor walks right at 120 with no ball; updateIntro waits for nextTime, two
		// seconds ahead.
		case 4:
			ball.visible = false;
			restartY = StadiumScene.distanceToLane(201);
			restartX = MainCanvas.fromFixed(restartY);

			actor = new Worker(game, new Body3D(0, 0, restartX), true, unitOne, 16, 0, actorKind0);
			actor.body.setVelocity(120, 0, 0);

			insertActor(actor);
			cameraBase = new TweenPoint((MainCanvas.fromFixed(actor.body.x) - 120), 0);
			setCameraTarget(actor.body);
			nextTime = elapsedMs + 2000L;
			break;
		default:
			System.out.println("do the match default");
			ball.visible = false;
			cameraFollow = null;
			break;
		}

		System.out.println("<--resetAnimations");
	}

}
