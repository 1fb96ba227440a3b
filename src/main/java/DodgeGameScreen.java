import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Dodge mini-game: opponents run at the player and each one shows an
// arrow key that has to be pressed before it arrives. Correct keys
// build a combo; an opponent whose key was not answered catches the
// player. The state machine in updateLayer drives the instructions,
// the wait for the start key, play, the run-out and the ending.
class DodgeGameScreen extends StadiumScene implements LookupTables {
   /**
    * Lane derived from screen distance 200 and kept in whole units; ballLane reuses it so the
    * balls share the player's lane.
    */
   public static final int runLane         = MainCanvas.fromFixed(StadiumScene.distanceToLane(200));
   public static final int ballLane     = runLane;
   /**
    * Converts runLane back to a distance, then takes off 70 and 3 more.
    */
   public static final int rightMargin     = StadiumScene.laneToDistance(MainCanvas.toFixed(runLane)) - 70 - 3;

   /** Key currently expected from the player, or -1. */
   int       expectedKey;
   /** Random amount by which the gap before the next opponent is shortened. */
   int       opponentGap;
   /** Base scroll speed for the current reward level. */
   int       approachOffset;
   /** Dodge animation picked from the last correct key. */
   int       hitType;

   /** Offset used to animate the arrow prompts. */
   int       arrowFrame;
   /** Correct keys in a row. */
   int        comboCount;
   /** Combo bonus indexed by comboCount / 5. */
   final int[] comboBonuses = {
      0, 10, 20, 30, 40
   };
   /** The player. */
   Worker    player;
   /** Opponents, oldest first. */
   Vector opponents; // contains Worker objects
   /** Expected key per opponent, parallel to opponents; -1 when none. */
   Vector promptKeys;
   /** Ball at the player's feet. */
   Ball    playerBall;
   /** Ball an opponent who catches the player runs off with. */
   Ball       stolenBall;
   /** Arrow prompt sprite. */
   PackedImage      arrowPrompt;

   DodgeGameScreen(MainCanvas lg, boolean host) {
      super(lg, host);
      // init runs before any loading, so state is already decided when loadAssets step 2 reads it
      // for the prompt's visibility.
      init();
   }

   void init() {
      // Show the instructions unless a stored value is set and this is the host.
        if ((game.prefs.findMarked(true) != 0 || game.prefs.findMarked(false) != 0) && isHost) {
           state = 1;
      }
      else {
         state = 0;
      }
      // -1 means no key is expected; paintArrowPrompt then draws nothing and the key check ignores
      // the press.
      expectedKey  = -1;
      timeText     = "";
      totalScore        = 0;
      comboCount        = 0;
      arrowFrame        = 0;
      opponentGap = 0;
   }

   // Loads the scene step by step, advancing the loading bar after
   // each part.
   void loadAssets(int step) {
      switch(step) {
         case 0:
             // Stadium textures + HUD before anything else.
             loadStadiumAssets(false, 8);
            initHud(false);
             // For example, rewardLevel 2 gives 45. This must be set before step 2, because the
             // first opponent's speed is taken from scrollTarget.
             approachOffset = 35 + 5 * rewardLevel;
            scrollTarget = approachOffset;
            applyScroll();
            game.pumpLoadingFrame();
            // Created here because assignPromptKeys in step 3 and updateOpponents index it in
            // parallel with opponents.
            promptKeys   = new Vector();
            game.pumpLoadingFrame();
            return;

         case 1:
            // Balls.
            createBalls();
            game.pumpLoadingFrame();
            return;

         case 2:
            // Player + opponent sprites + the prompt arrow overlay.
             loadSpriteSets();
            createPlayerAndOpponents();
            game.pumpLoadingFrame();
            arrowPrompt = new PackedImage("dodge_prompt_arrows");
            // The arrows are only shown during the instructions; play turns them on per frame in
            // updateOpponents.
            if (state == 0) {
               arrowPrompt.visible = true;
            } else {
               arrowPrompt.visible = false;
            }
            game.pumpLoadingFrame();
            return;

         case 3:
            // Finish loading and seed the prompt-key queue.
            game.pumpLoadingFrame();
            // Runs after step 2 because it walks opponents to give the first one its entry.
            assignPromptKeys();
            game.finishLoading();
         default:
            return;
      }
   }

   // Builds the player's ball and the one an opponent who catches
   // him runs off with.
   void createBalls() {
      playerBall  = new Ball(game, 90, 0,  ballLane,  Ball.lightDamping);
      // The mirror of the player's ball, with x and lane negated.
      stolenBall = new Ball(game, -90, 0, -ballLane, Ball.lightDamping);
   }

   void createPlayerAndOpponents() {
      player = new Worker(game, new Body3D(60, 0, runLane),
                     true,    1, 1, 0, 0);
      player.beginWork(playerBall);

      opponents = new Vector();
      Worker opp = new Worker(game, new Body3D(300, 0, runLane),
                      false, 1, 1, 4, 1);
      // Runs toward the player at twice the scroll speed, for example -70 when scrollTarget is 35.
      opp.body.setVelocity(-(scrollTarget << 1), 0, 0);
      opponents.addElement(opp);
   }

   void paintLayer(Graphics graphics) {
      paintStadium(graphics);
      paintBalls(graphics);

      // Z-order flips depending on the player state.
    if (player.state == 1 || player.state == 11 || player.state == 16) {
         // In player states 1, 11 and 16 the opponents are painted over the player; otherwise the
         // player is on top.
         player.render(graphics, cameraPos);
         for (int i = 0; i < opponents.size(); i++) {
            ((Worker)opponents.elementAt(i)).render(graphics, cameraPos);
         }
      } else {
         for (int i = 0; i < opponents.size(); i++) {
            ((Worker)opponents.elementAt(i)).render(graphics, cameraPos);
         }
         player.render(graphics, cameraPos);
      }

      // Instructions in state 0, the state-1 panel, the HUD afterwards.
      if (state == 0) {
         paintStartPrompt(graphics);
      } else if (state == 1) {
         paintResultPanel(graphics);
      } else if (state > 1) {
         paintHud(graphics);
      }

      // Arrow prompt in state 2, score banner from state 4 onwards.
      if (state == 2) {
         paintArrowPrompt(graphics);
      } else if (state >= 4) {
         paintScoreBanner(graphics);
      }
   }

   void paintBalls(Graphics graphics) {
      playerBall.draw(graphics, cameraPos);
      stolenBall.draw(graphics, cameraPos);
   }

   void paintGrass(Graphics graphics, int projY) {
      // Always eight rows. When there are fewer parallax points than rows, the last point's x is
      // reused for the rest.
      for (int i = 0; i < 8; i++) {
         grassLayer.seqFrame = i;
         int h;
            if (i < parallaxPoints.length) {
            h = parallaxPoints[i].x;
         } else {
            h = parallaxPoints[parallaxPoints.length - 1].x;
         }
         paintTiledSprite(graphics, grassLayer, h, projY);
         projY += grassLayer.height;
      }
   }

   // Renders the instruction text in a panel centered at (180, 151)
   // and the four animated arrows around the player.
   void paintStartPrompt(Graphics graphics) {
      TextRenderer font = game.fontSmall;
      int x = 120;
      char[] chars = font.wrapText(MainCanvas.strings[27], 90);
      int h = font.getTextHeight(chars);
      // A panel 120 wide from x 120 is centered on 180. Text wrapped at 90 leaves 15 on each side,
      // and the height h + 30 is centered on 151.
      game.fillRoundPanel(graphics, 120, 151 - (h >> 1) - 15,
                       120, h + 30);
      font.drawChars(graphics, chars, 180, 151, 3);

      // Draw all four arrows.
      arrowPrompt.frame = 0;
      // frame serves as both loop counter and sprite frame and ends at 4; paintArrowPrompt sets
      // its own frame before painting.
      while (arrowPrompt.frame < 4) {
         int sxPos = 60;
         int syPos = StadiumScene.laneToDistance(MainCanvas.toFixed(runLane));
         int info  = 0;
         switch (arrowPrompt.frame) {
            case 0: // UP
               // arrowFrame (0..3) pushes each arrow outward from the player, giving the pulse.
               syPos -= 73 + arrowFrame;
               info = 33;
               break;
            case 1: // DOWN
               syPos += 3  + arrowFrame;
               info = 17;
               break;
            case 2: // RIGHT
               sxPos = 60 + (33 + arrowFrame);
               syPos -= 35;
               info = 6;
               break;
            case 3: // LEFT
               sxPos = 60 - (33 + arrowFrame);
               syPos -= 35;
               info = 10;
               break;
         }
         arrowPrompt.paint(graphics, sxPos, syPos, info);
         arrowPrompt.frame++;
      }
      // arrowFrame cycles 0, 1, 2, 3, 0 with one step per paint, so the pulse speed follows the
      // paint rate.
      if (arrowFrame < 3) {
         arrowFrame++;
      } else {
         arrowFrame = 0;
      }
   }

   // Paints whichever single arrow is currently expected. Used in
   // state 2.
   void paintArrowPrompt(Graphics graphics) {
      int sxPos = 60;
      int syPos = StadiumScene.laneToDistance(MainCanvas.toFixed(runLane));
      int info  = 0;
      // These four masks must match those in passKeyHeld, assignPromptKeys and setHitType: 514 =
      // 0x202, 32772 = 0x8004, 8208 = 0x2010, 2056 = 0x808.
      switch (expectedKey) {
         case 514:
            arrowPrompt.frame = 0;
            syPos -= 73 + arrowFrame;
            info = 33;
            break;
         case 32772:
            arrowPrompt.frame = 1;
            syPos += 3  + arrowFrame;
            info = 17;
            break;
         case 8208:
            arrowPrompt.frame = 2;
            sxPos = 60 + (33 + arrowFrame);
            syPos -= 35;
            info = 6;
            break;
         case 2056:
            arrowPrompt.frame = 3;
            sxPos = 60 - (33 + arrowFrame);
            syPos -= 35;
            info = 10;
            break;
      }
      // The pulse only advances while a key is expected.
      if (expectedKey != -1) {
         if (arrowFrame < 3) {
            arrowFrame++;
         } else {
            arrowFrame = 0;
         }
         arrowPrompt.paint(graphics, sxPos, syPos, info);
      }
   }

   /**
    * One frame: pause and cheat first, then the clocks, then the per-state step. Only states 2 and
    * 3 go on past the switch.
    */
   void updateLayer(int joystat, int ui, long lgTime) {
      // Compared with ==, so this only triggers when no other bit is set.
      if (joystat == 131072) {
        game.pauseSceneIfPlaying();
         return;
      }

      // Cheat path: fixed score of 1000 and a jump straight to the result, but only before state
      // 4.
      if (joystat == 1048576 && MenuScreen.cheatActivated
          && state < 4) {
         totalScore = 1000;
         showCrowdReaction();
         state = 4;
         return;
      }

      // Advance the clocks; the countdown only runs while playing
      // (states 2..3) and the play time only in state 2.
    if (lastTickMs > 0L) {
       // lastTickMs is 0 on the first tick, so no delta is added then; the clocks start from the
       // second frame.
       elapsedMs += lgTime - lastTickMs;
         if (state > 1 && state < 4) {
              if (state == 2) {
               // Play time only grows in state 2, so the countdown freezes during the run-out.
               startMs += lgTime - lastTickMs;
            }
            // For example, startMs 12500 shows "32". Java division truncates toward zero, so an
            // overrun such as 45400 still shows "0" before checkTimeout ends play.
            timeText = Long.toString((45000L - startMs) / 1000L);
            checkTimeout();
         }
      }
    lastTickMs = lgTime;
      if (state > 1 && state < 4) {
         updateCrowd();
         advanceAdvert();
      }

      switch (state) {
         case 0: // INSTRUCTIONS — wait for a start key.
          if ((joystat & 0x1020) != 0) {
               state = 1;
                    arrowPrompt.visible = false;
            }
            return;

         case 1: // Wait for the player to press the start key.
        if (checkCrowdTrigger(joystat)) {
               state = 2;
            game.hud.reset();
            }
            return;

         case 2: // PLAY
            break;

         case 3: // Target reached — run everyone off the field.
          // The run-out ends once the player's x passes 240 plus his spacing.
          if (MainCanvas.fromFixed(player.body.x)    > 240 + player.spacing) {
               state = 4;
               showCrowdReaction();
               return;
            }
            // The field slows by 5 per frame down to 0. Player speed is approachOffset -
            // scrollTarget, so he speeds up as the field slows: 35 - 20 = 15.
            scrollTarget = Math.max(0, scrollTarget - 5);
            applyScroll();
            player.body.setVelocity(approachOffset - scrollTarget, 0, 0);
          for (int i = 0; i < opponents.size(); i++) {
               Worker opp = (Worker) opponents.elementAt(i);
                    // Direction 5 marks an opponent already sent off, so each one is set up only
                    // once.
                    if (opp.direction != 5) {
                       opp.setStateAndDirection(1, 5);
                       opp.active = true;
                   opp.body.setVelocity(-approachOffset      - scrollTarget, 0,
                                -approachOffset      - scrollTarget);
                }
            }
            // Leaves the switch for the shared update below. The key check there only acts in
            // state 2.
            break;  // fall through to worker advance

         case 4: // Wait for a key to go on to the ending.
          if ((joystat & 0x1020) != 0) {
               state = 5;
            }
            return;

         case 5: // ENDING — slide the result panel in.
       // Grows by 30 per frame. From 239 on, offerRetry is called on every frame spent in state 5.
       if (panelWidth < 239) {
             panelWidth += 30;
            } else {
               offerRetry();
            }
            return;

         default:
            return;
      }

      // ── Active play (state 2) ─────────────────────────────────
      // Only react when one of the four direction keys is held.
      boolean passKeyHeld = (joystat & 0x808) != 0
              || (joystat & 0x2010) != 0
              || (joystat & 0x202) != 0
              || (joystat & 0x8004) != 0;
      // arrowPrompt.visible still holds last frame's range check, because updateOpponents runs
      // later in this frame.
      if (passKeyHeld && state == 2) {
         if ((joystat & expectedKey) != 0 && expectedKey != -1
             && arrowPrompt.visible) {
            setHitType(joystat);
            expectedKey = -1;
            totalScore       += 25;
            int idx = 0;
                   // expectedKey != -1 means the queue is non-empty, so elementAt(0) is in range.
                   // The loop stops at the last entry.
                   while (((Integer)promptKeys.elementAt(idx)).intValue() == -1
                   && idx < promptKeys.size() - 1) {
               idx++;
            }
            promptKeys.setElementAt(new Integer(-1), idx);

                   // Count the combo, clamped so we never index past the
                // bonus table.
                if (comboCount / 5 < comboBonuses.length - 1) {
               // The cap is 20 (20 / 5 = 4, the last bonus index). Every fifth hit plays a sound
               // and shows bonus + 25, e.g. "COMBO +45" at 10.
               comboCount++;
               if (comboCount % 5 == 0) {
                  game.playSoundIfChanged(5);
                  showSpeechAt("COMBO +"
                     + (comboBonuses[comboCount / 5] + 25),
                     elapsedMs, 60);
                  spawnFlagPair();
               }
            }
            // The overlay only appears from the 11th hit in a row.
            if (comboCount > 10) {
                      player.attachFxOverlay();
            }
                // The bonus uses the already increased count. For example, the 7th hit scores 25 +
                // 10 = 35, and the 5th already gets 10.
                totalScore += comboBonuses[comboCount / 5];
            startBlink();
                   System.out.println("COMBO +" + comboBonuses[comboCount / 5]);
                player.attachAuxOverlay();
                // Moves expectedKey on to the next open entry.
                assignPromptKeys();
         } else if ((joystat & expectedKey) == 0) {
                // Wrong key — break the combo.
            game.playSoundIfChanged(4);
               game.vibrateIfOn(150);
               // No points are taken off. The open entry is kept, so the same key is still
               // expected.
               comboCount         = 0;
               showBanner = false;
                player.attachTopOverlay();
                System.out.println("COMBO BROKEN");
                assignPromptKeys();
         }
      }

      // Order matters: camera, player, balls, then opponents. The opponent pass reads the ball
      // positions updated just before.
      updateCameraPoints();

      // Advance the player and the ball at his feet.
      updateBall();

      // Advance the balls themselves and reveal the player's ball
      // when it comes back on screen.
    updateBalls();

      // Spawn and retire opponents and resolve collisions with the
      // player.
    updateOpponents();
      updateSpeech(elapsedMs);

      // The ball at the player's feet is hidden while he is engaged.
      if (player.isEngaged()) {
      playerBall.visible      = false;
      } else {
      playerBall.visible   = true;
      }
   }

   // 45-second cap on play time; once the host reaches the target
   // score the run-out state starts.
   void checkTimeout() {
    if (state != 2) {
         return;
      }
    // The 45 s cap goes straight to state 4 and skips the run-out.
    if (startMs > 45000L) {
         state = 4;
         showCrowdReaction();
         return;
      }
    // Only the host can reach the target score and the run-out. Others play until time runs out.
    if (isHost && totalScore >= LookupTables.limitPairs[game.mode][1]) {
         state = 3;
     player.setState(16);
      }
   }

   void updateBall() {
      player.advanceTime(elapsedMs);
      player.updateCarried(playerBall);
   }

   void updateBalls() {
      playerBall.advance(elapsedMs);
      stolenBall.advance(elapsedMs);
      // Once the stolen ball passes x = 60, send the player's ball off
      // again and show it.
    if (MainCanvas.fromFixed(stolenBall.body.x) < 60) {
         // Fires once the stolen ball drops below x 60, the player's start x, and relaunches the
         // player's ball at twice approachOffset.
         playerBall.body.setVelocity(approachOffset << 1, 0, 0);
      playerBall.visible   = true;
      }
   }

   // Spawns/retires opponents, shows the prompt when one is in range,
   // and resolves whether the player dodges an opponent or is caught.
   void updateOpponents() {
    // Recomputed every frame. It is true only if some opponent in range still has an open key.
    arrowPrompt.visible = false;
    if (opponents.isEmpty()) {
         spawnOpponent();
    } else {
         Worker first = (Worker) opponents.elementAt(0);
                // The oldest opponent leaves once fully past the left edge. Its prompt entry is
                // removed with it so both vectors stay parallel.
                if (MainCanvas.fromFixed(first.body.x) < -(first.animation.width >> 1)) {
          player.beginWork(playerBall);
          opponents.removeElementAt(0);
          promptKeys.removeElementAt(0);
         }
         // Spawn once the last opponent has left enough room behind it.
            if (240 - MainCanvas.fromFixed(((Worker)opponents.elementAt(opponents.size()-1)).body.x) + 60
             > 180 - opponentGap) {
            // Reached when the last opponent's x is below 120 + opponentGap, e.g. below 120 with a
            // gap of 0.
            spawnOpponent();
            }
    }

    // Tick every opponent and look for collisions.
    for (int i = 0; i < opponents.size(); i++) {
         Worker opp = (Worker) opponents.elementAt(i);

         // Once the player has passed the opponent, play its reaction.
        if (MainCanvas.fromFixed(player.body.x) > MainCanvas.fromFixed(opp.body.x)
                && opp.state == 1
                && !opp.active) {
                System.out.println("react");
                // active makes the reaction play only once per opponent.
                opp.setTask(4, 0, 0);
                opp.animation.speedOffset = -30 - rewardLevel * 12;
                opp.active = true;
               }

         // Show the prompt once an opponent with an open key is in range.
            if (MainCanvas.fromFixed(opp.body.x) < 270 - opponentGap
                && ((Integer) promptKeys.elementAt(i)).intValue()
                != -1) {
            // Shown once the opponent's x is below 270 - opponentGap and its entry is still open.
            arrowPrompt.visible = true;
            }

         // Scroll the opponent with the field unless it is in state 1 or 17.
            if (opp.state != 1 && opp.state != 17) {
            // Opponents in states 1 and 17 keep the velocity set elsewhere.
            opp.body.setVelocity(-scrollTarget, 0, 0);
            }

         // Collision check: an opponent whose key was not answered
         // catches the player; otherwise the player dodges it.
            if (!opp.paused && !opp.busy && !opp.active
                   && !player.isEngaged()
                   && state == 2
                   && playerBall.tryMove(opp.body, opp.spacing << 1, false)) {
            // The capture test uses twice the opponent's spacing. An answered key dodges only
            // within the spacing itself.
            if (((Integer) promptKeys.elementAt(i)).intValue()
                != -1) {
           // Caught — swap the balls, send every opponent into its
           // reaction and clear the prompt queue.
              System.out.println("bad");
              player.endWork(playerBall);
              player.attachTopOverlay();
              // The stolen ball takes over the player's ball position. The player's ball waits at
              // -halfWidth until updateBalls relaunches it.
              stolenBall.body = new Body3D(playerBall.body);
              playerBall.body       = new Body3D(-playerBall.halfWidth, 0, runLane);
              opp.beginWork(stolenBall);
              System.out.println("opp.size = " + opponents.size());
              // Only opponents in state 1 react: busy ones get state 17 with a pending task, and
              // the rest are sent off with direction 5.
              for (int k = 0; k < opponents.size(); k++) {
                 Worker o = (Worker) opponents.elementAt(k);
                  if (o.state == 1) {
                    if (o.busy) {
                    o.setState(17);
                    o.setPending(1, 4);
                    o.active = true;
                    } else {
                    o.setStateAndDirection(1, 5);
                    o.body.setVelocity(MainCanvas.fromFixed(o.body.vx), 0, -(scrollTarget << 1));
                    o.active = true;
                  }
                 }
              }
              // Reset prompts.
              if (promptKeys != null) {
               // Entries are set to -1 rather than removed, so the queue stays parallel to
               // opponents and nothing prompts again.
               for (int k = 0; k < promptKeys.size(); k++) {
                  promptKeys.setElementAt(new Integer(-1), k);
                }
              }
              expectedKey = -1;
              comboCount         = 0;
              showBanner = false;
              System.out.println("COMBO BROKEN");
              game.vibrateIfOn(150);
                } else if (playerBall.tryMove(opp.body, opp.spacing, false)) {
                System.out.println("good");
                // paused keeps the collision block from handling this opponent again. hitType
                // comes from the last correct key.
                opp.paused = true;
                player.dismiss(playerBall, hitType, 0);
                player.animation.speedOffset = -30 - rewardLevel * 12;
                player.setPending(1, 0);
                }
            }

            // Every opponent advances, handled or not.
            opp.advanceTime(elapsedMs);
            opp.updateCarried(stolenBall);
    }
   }

   // Spawns a new opponent behind the most recent one. A higher
   // rewardLevel shortens the gap randomly and varies the depth.
   void spawnOpponent() {
    Worker last = (Worker) opponents.elementAt(opponents.size() - 1);
      if (rewardLevel > 0) {
              // Ranges: level 1 gives 0..11, level 2 gives 0..17, level 3 gives 0..35.
              opponentGap = Math.abs(game.random.nextInt()) % 36 / (4 -rewardLevel);
          } else {
              opponentGap = 0;
          }
      // Placed 180 - opponentGap behind the last opponent, e.g. last at x 119 with gap 0 puts the
      // new one at 299.
      int spawnX = 180 - opponentGap
            + MainCanvas.fromFixed(last.body.x);
      int spawnZ = 0;
      if (rewardLevel > 1) {
         // From reward level 2, the depth is pulled in by 0 to runLane/4 - 1.
         spawnZ = Math.abs(game.random.nextInt()
                % (runLane >> 2));
      }
      spawnZ = runLane - spawnZ;

      Worker opp = new Worker(game, new Body3D(spawnX, 0, spawnZ),
                   false, 1, 1, 4, 1);
      opp.visible    = true;
      // Aims at the player's start point at twice the scroll speed.
      opp.body.steerToward(60, 0, runLane,
                   scrollTarget << 1);
      opp.animation.speedOffset = -30 - rewardLevel * 12;
      // Cleared so the pass-by reaction in updateOpponents can fire once.
      opp.active        = false;
      opponents.addElement(opp);
      assignPromptKeys();
   }

   // Rolls a new prompt key for every opponent that does not have one
   // and sets expectedKey to the head of the queue.
   void assignPromptKeys() {
    for (int i = 0; i < opponents.size(); i++) {
         // Only opponents without an entry get one. Existing entries, including -1, are never
         // rerolled.
         if (i < promptKeys.size()) {
            continue;
         }
            // An invisible opponent gets -1 and never prompts.
            if (!((Worker) opponents.elementAt(i)).visible) {
            promptKeys.addElement(new Integer(-1));
         } else {
            // nextInt() % 4 lies in -3..3, so abs gives 0..3.
            int r = Math.abs(game.random.nextInt() % 4);
            // At reward level 0 only two of the four keys are rolled.
            if (rewardLevel == 0) {
            // Even r gives 1 and odd r gives 3, so only 32772 and 2056 are rolled.
            r = (r % 2 << 1) + 1;
            }
            switch (r) {
               case 0: promptKeys.addElement(new Integer(514));    break;
               case 1: promptKeys.addElement(new Integer(32772));    break;
               case 2: promptKeys.addElement(new Integer(8208));break;
               case 3: promptKeys.addElement(new Integer(2056)); break;
            }
         }
      }
      // The first key still open is the expected one.
      if (!promptKeys.isEmpty()) {
      int j = 0;
         while (j < promptKeys.size() - 1
                && ((Integer) promptKeys.elementAt(j)).intValue()
                    == -1) {
            j++;
      }
      // For example, [-1, 514, -1] gives 514. When every entry is -1, the last one is taken and
      // expectedKey becomes -1.
      expectedKey = ((Integer) promptKeys.elementAt(j)).intValue();
      }
   }

   // Latch the dodge animation from the raw key.
   void setHitType(int joystat) {
    // Same masks as passKeyHeld. When several are held, the first match wins: 8 to 11 in this
    // order.
    if ((joystat & 0x808) != 0) {
         hitType = 8;
    } else if ((joystat & 0x2010)    != 0) {
         hitType = 9;
    } else if ((joystat & 0x202) != 0) {
         hitType = 10;
    } else if ((joystat & 0x8004)     != 0) {
         hitType = 11;
    }
   }

   boolean isReady() {
      // The game counts as running only before the result, state 4.
      if (state >= 4) {
         return false;
      }
      return true;
   }
}
