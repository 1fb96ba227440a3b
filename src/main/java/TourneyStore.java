/*
 * Holds the player's settings and tournament progress and stores them as one record in the RMS
 * store named by recordName. reset allocates the arrays that loadPrefs fills in place, so reset
 * must run first; savePrefs and loadPrefs walk the fields in the same fixed order. The bracket is
 * a 2 by 4 grid of cells holding 0, 1 or 2: initBracket puts 1 in the first cell, advance opens
 * the cell after the one holding 2, and clearMarks turns 2 back into 1. resetCupTeams fills a
 * 16-slot team table, populateTourneyVector queues its active slots on the game, and
 * setNextTeamStats derives the next opponent's stats from the player's.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

class TourneyStore implements LookupTables
{
  MainCanvas game;
  
  String recordName = "prefs";
  String languageCode;
  
  boolean soundOn;
  boolean vibrateOn;
  boolean tutorialDone;
  boolean miniGamesTutorialDone;
  boolean helpShown;
  boolean cupInProgress;
  boolean newTierUnlocked;
  
  /**
   * One flag per bracket row, set by advance when it opens the next cell in that row.
   */
  boolean[] newCupUnlocked;
  
  int[][] bracket;
  int cupRound;
  int playedCount;
  /**
   * Four slots, with -1 meaning empty.
   */
  int[] playedModes;
  /**
   * One flag per game mode, nine modes.
   */
  boolean[] unlocked;
  
  /**
   * Indexed [mode][rank] and used only when MainCanvas.splitHiScores is false; scoresMulti adds a
   * difficulty index between the two and is used otherwise.
   */
  int[][] scores;
  int[][][] scoresMulti;
  
  /**
   * Sixteen slots, each holding {team id, flag}; a flag of 1 puts the slot in the cup queue.
   */
  int[][] teamTable;
  
  int[] nextOppStats;
  
  TourneyStore(MainCanvas main)
  {
    game = main;
    reset();
  }
  
  void reset()
  {
    // A language code that is already set survives a reset, and soundOn and vibrateOn are left as
    // they are.
    if (languageCode == null) {
      languageCode = "";
    }
    tutorialDone = false;
    miniGamesTutorialDone = false;
    helpShown = false;
    newTierUnlocked = false;
    
    cupRound = 0;
    newCupUnlocked = new boolean[2];
    
    game.playerTeam.setAll(1, 1, 1);
    
    game.playerTeam.backup = game.playerTeam.copyValues();
    
    game.playerTeam.snapshot = game.playerTeam.copyValues();
    
    nextOppStats = new int[] { 1, 1, 1 };
    
    game.opponentTeam = new TripleCounter(game);
    
    initTeams();
    resetTraining();
    initBracket();
    
    // Only the table that matches splitHiScores is allocated, and savePrefs, loadPrefs and
    // insertScore touch only that one.
    if (MainCanvas.splitHiScores) {
      scoresMulti = new int[9][4][MainCanvas.numHiScores];
    } else {
      scores = new int[9][MainCanvas.numHiScores];
    }
  }
  
  /**
   * Zeros every rank of one mode; in split mode that covers all four difficulties.
   */
  void clearScores(int mode)
  {
    if (MainCanvas.splitHiScores)
    {
      for (int j = 0; j < 4; j++) {
        for (int i = 0; i < MainCanvas.numHiScores; i++) {
          scoresMulti[mode][j][i] = 0;
        }
      }
    }
    else {
      for (int i = 0; i < MainCanvas.numHiScores; i++) {
        scores[mode][i] = 0;
      }
    }
  }
  
  void resetTraining()
  {
    playedCount = 0;
    playedModes = new int[4];
    
    for (int i = 0; i < 4; i++) {
      playedModes[i] = -1;
    }
  }
  
  void initTeams()
  {
    teamTable = new int[16][];
    
    for (int i = 0; i < 16; i++) {
      teamTable[i] = new int[2];
    }
  }
  
  void initBracket()
  {
    bracket = new int[2][];
    
    for (int i = 0; i < 2; i++)
    {
      bracket[i] = new int[4];
      
      for (int j = 0; j < 4; j++)
      {
        // Only row 0, column 0 starts at 1, so a fresh bracket has one open cell.
        if ((i == 0) && (j == 0)) {
          bracket[i][j] = 1;
        } else {
          bracket[i][j] = 0;
        }
      }
    }
    unlocked = new boolean[9];
    
    cupInProgress = false;
  }
  
  void clearMarks()
  {
    for (int i = 0; i < 2; i++) {
      for (int j = 0; j < 4; j++) {
        if (bracket[i][j] == 2) {
          bracket[i][j] = 1;
        }
      }
    }
    cupInProgress = false;
  }
  
  /**
   * Checks row 1 before row 0 and returns the highest row whose first cell is 1, or 0 when neither
   * is.
   */
  int findStartRow()
  {
    int val = 0;
    
    for (int i = 1; i >= 0; i--)
    {
      if (bracket[i][0] == 1)
      {
        val = i;
        
        break;
      }
    }
    return val;
  }
  
  /**
   * Returns the highest column in the row holding 1, or 0 when none does.
   */
  int findLastMarked(int row)
  {
    int val = 0;
    
    for (int i = 3; i >= 0; i--)
    {
      if (bracket[row][i] == 1)
      {
        val = i;
        
        break;
      }
    }
    return val;
  }
  
  /**
   * Scans row by row for the first cell holding 2 and returns its row or column. Returns 0 when no
   * cell holds 2, which cannot be told apart from a mark at 0.
   */
  int findMarked(boolean rowFlag)
  {
    int row = 0;
    int column = 0;
    
    loop:
    
      for (int i = 0; i < 2; i++) {
        for (int j = 0; j < 4; j++) {
          if (bracket[i][j] == 2)
          {
            row = i;
            column = j;
            break loop;
          }
        }
      }
    
    if (rowFlag) {
      return row;
    }
    return column;
  }
  
  /**
   * A mode counts as open when its flag is set or the game's cheat check passes.
   */
  boolean isUnlocked(int mode)
  {
    boolean ok = true;
    
    if ((!unlocked[mode]) && (!game.isHatmanCheatOn())) {
      ok = false;
    }
    return ok;
  }
  
  /**
   * Saves, and returns true, only when the flag actually changes.
   */
  boolean unlock(int mode)
  {
    if (!unlocked[mode])
    {
      unlocked[mode] = true;
      
      savePrefs();
      
      return true;
    }
    
    return false;
  }
  
  boolean savePrefs()
  {
    RecordStore store = null;
    try
    {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream outputStream = new DataOutputStream(byteStream);
      
      // Every field written here must be read back in the same order and type by loadPrefs.
      outputStream.writeUTF(languageCode);
      outputStream.writeBoolean(soundOn);
      outputStream.writeBoolean(vibrateOn);
      outputStream.writeBoolean(tutorialDone);
      outputStream.writeBoolean(miniGamesTutorialDone);
      outputStream.writeBoolean(helpShown);
      outputStream.writeInt(cupRound);
      outputStream.writeInt(playedCount);
      outputStream.writeBoolean(cupInProgress);
      outputStream.writeBoolean(newTierUnlocked);
      
      int i;
      
      for (i = 0; i < 2; i++) {
        outputStream.writeBoolean(newCupUnlocked[i]);
      }
      for (i = 0; i < 4; i++) {
        outputStream.writeInt(playedModes[i]);
      }
      for (i = 0; i < 3; i++) {
        outputStream.writeInt(game.playerTeam.values[i]);
      }
      for (i = 0; i < 3; i++) {
        outputStream.writeInt(game.playerTeam.backup[i]);
      }
      for (i = 0; i < 3; i++) {
        outputStream.writeInt(nextOppStats[i]);
      }
      int j;
      // The score block's size depends on splitHiScores and numHiScores, so both must match what
      // they were at save time for loadPrefs to stay aligned.
      if (MainCanvas.splitHiScores)
      {
        for (int k = 0; k < 9; k++) {
          for (i = 0; i < 4; i++) {
            for (j = 0; j < MainCanvas.numHiScores; j++) {
              outputStream.writeInt(scoresMulti[k][i][j]);
            }
          }
        }
      }
      else {
        for (int uu = 0; uu < 9; uu++) {
          for (i = 0; i < MainCanvas.numHiScores; i++) {
            outputStream.writeInt(scores[uu][i]);
          }
        }
      }
      for (i = 0; i < 16; i++) {
        for (j = 0; j < 2; j++) {
          outputStream.writeInt(teamTable[i][j]);
        }
      }
      for (i = 0; i < 2; i++) {
        for (int n = 0; n < 4; n++) {
          outputStream.writeInt(bracket[i][n]);
        }
      }
      for (i = 0; i < 9; i++) {
        outputStream.writeBoolean(unlocked[i]);
      }
      outputStream.writeBoolean(game.dataReset);
      
      byte[] data = byteStream.toByteArray();
      store = RecordStore.openRecordStore(recordName, true);
      
      // A new store gives its first record ID 1, so later saves overwrite that same record.
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
      
      // dataReset is written first and only cleared once the record has been stored.
      if (game.dataReset) {
        game.dataReset = false;
      }
      return true;
    }
    catch (Exception e)
    {
      System.out.println("error in save prefs: " + e.toString());
    }
    finally
    {
      // A failed open leaves store null, and the catch here keeps that from escaping the finally
      // block.
      try { store.closeRecordStore(); } catch (Exception ignore) {}
    }
    return false;
  }
  
  boolean loadPrefs()
  {
    RecordStore store = null;
    try
    {
      // Opening with false throws when no store exists yet, which ends up returning false.
      store = RecordStore.openRecordStore(recordName, false);
      
      if (store.getNumRecords() == 0) {
        return false;
      }
      byte[] data = store.getRecord(1);
      
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream inputStream = new DataInputStream(byteStream);
      
      languageCode = inputStream.readUTF();
      soundOn = inputStream.readBoolean();
      vibrateOn = inputStream.readBoolean();
      tutorialDone = inputStream.readBoolean();
      miniGamesTutorialDone = inputStream.readBoolean();
      helpShown = inputStream.readBoolean();
      cupRound = inputStream.readInt();
      playedCount = inputStream.readInt();
      cupInProgress = inputStream.readBoolean();
      newTierUnlocked = inputStream.readBoolean();
      
      int i;
      
      for (i = 0; i < 2; i++) {
        newCupUnlocked[i] = inputStream.readBoolean();
      }
      for (i = 0; i < 4; i++) {
        playedModes[i] = inputStream.readInt();
      }
      for (i = 0; i < 3; i++) {
        game.playerTeam.values[i] = inputStream.readInt();
      }
      // The snapshot is taken from the loaded values, while backup is overwritten field by field
      // into the existing array.
      game.playerTeam.snapshot = game.playerTeam.copyValues();
      for (i = 0; i < 3; i++) {
        game.playerTeam.backup[i] = inputStream.readInt();
      }
      for (i = 0; i < 3; i++) {
        nextOppStats[i] = inputStream.readInt();
      }
      // The saved opponent stats are also pushed into the current opponent.
      System.arraycopy(nextOppStats, 0, game.opponentTeam.values, 0, nextOppStats.length);
      
      int j;
      if (MainCanvas.splitHiScores)
      {
        for (int k = 0; k < 9; k++) {
          for (i = 0; i < 4; i++) {
            for (j = 0; j < MainCanvas.numHiScores; j++) {
              scoresMulti[k][i][j] = inputStream.readInt();
            }
          }
        }
      }
      else {
        for (int uu = 0; uu < 9; uu++) {
          for (i = 0; i < MainCanvas.numHiScores; i++) {
            scores[uu][i] = inputStream.readInt();
          }
        }
      }
      for (i = 0; i < 16; i++) {
        for (j = 0; j < 2; j++) {
          teamTable[i][j] = inputStream.readInt();
        }
      }
      for (i = 0; i < 2; i++) {
        for (int n = 0; n < 4; n++) {
          bracket[i][n] = inputStream.readInt();
        }
      }
      for (i = 0; i < 9; i++) {
        unlocked[i] = inputStream.readBoolean();
      }
      // A record that ends early throws here or earlier, and the fields read before that point
      // keep their new values.
      game.dataReset = inputStream.readBoolean();
      
      return true;
    }
    catch (Exception e)
    {
      System.out.println("error in load prefs: " + e.toString());
    }
    finally
    {
      try { store.closeRecordStore(); } catch (Exception ignore) {}
    }
    return false;
  }
  
  /**
   * Slot 0 is fixed to team 0. The other 15 slots get distinct random ids, all active, and the
   * opponent is then set up.
   */
  void resetCupTeams()
  {
    System.out.println("resetCupTeams");
    
    cupRound = 0;
    
    initTeams();
    
    // Any return inside try still runs the close in finally.
    game.playerTeam.reset();
    
    game.playerTeam.backup = game.playerTeam.copyValues();
    
    Vector teamIDs = new Vector();
    
    for (int i = 1; i < 32; i++) {
      teamIDs.addElement(new Integer(i));
    }
    teamTable[0][0] = 0;
    teamTable[0][1] = 1;
    for (int i = 1; i < 16; i++)
    {
      // The remainder has a magnitude below the vector's size, so Math.abs gives an index from 0
      // to size - 1.
      int index = Math.abs(game.random.nextInt() % teamIDs.size());
      
      int tempID = ((Integer)teamIDs.elementAt(index)).intValue();
      
      // Removing the chosen id stops it being drawn again, so no two slots share an id.
      teamIDs.removeElementAt(index);
      
      teamTable[i][0] = tempID;
      teamTable[i][1] = 1;
      
      System.out.println("team: " + i + " id is: " + teamTable[i][0]);
    }
    
    populateTourneyVector();
    
    setNextTeamStats();
  }
  
  void populateTourneyVector()
  {
    System.out.println("populateTourneyVector");
    
    game.cupQueue.removeAllElements();
    
    for (int i = 0; i < 16; i++) {
      // Only slots flagged 1 join the queue, in slot order.
      if (teamTable[i][1] == 1) {
        game.cupQueue.addElement(new Integer(i));
      }
    }
    if (game.cupQueue.size() > 0)
    {
      // The opponent is the second queued slot; the first is slot 0 after resetCupTeams.
      int second = ((Integer)game.cupQueue.elementAt(1)).intValue();
      
      game.opponentTeam.teamId = teamTable[second][0];
      
      System.out.println("set nextOpp.id to: " + game.opponentTeam.teamId);
    }
    
    System.out.println("<--populateTourneyVector");
  }
  
  void setNextTeamStats()
  {
    System.out.println("setNextTeamStats");
    
    game.opponentTeam = new TripleCounter(game);
    
    int i = ((Integer)game.cupQueue.elementAt(1)).intValue();
    
    game.opponentTeam.teamId = teamTable[i][0];
    
    System.out.println("nextOpp tourneyid: " + i + " teamId: " + game.opponentTeam.teamId);
    
    boolean randomize = true;
    
    // The sum is the player's stat total, plus the marked cell's column + 1, plus its row. For
    // example, a total of 12 with the mark at row 0, column 2 gives 15, which is spread randomly
    // as 12 points; a sum of 30 or more sets all three stats to 10.
    int belowSum = game.playerTeam.total() + (findMarked(false) + 1);
    belowSum += findMarked(true);
    
    if (belowSum < 30) {
      randomize = true;
    } else {
      randomize = false;
    }
    if (randomize)
    {
      belowSum -= 3;
      
      // spread the remaining points randomly over the three stats, each capped at 10
      while (belowSum > 0)
      {
        int j = Math.abs(game.random.nextInt() % 3);
        
        for (int k = 0; k < 3; k++)
        {
          int room = 10 - game.opponentTeam.values[j];
          
          if (room != 0)
          {
            // points falls below min(room, belowSum + 1) and is then raised to 1. So it never
            // exceeds belowSum, and it fills the last free point when room is 1.
            int points = Math.abs(game.random.nextInt() % Math.min(room, belowSum + 1));
            if (points < 1) {
              points = 1;
            }
            game.opponentTeam.values[j] += points;
            
            belowSum -= points;
            
            if (belowSum == 0) {
              break;
            }
          }
          j = (j + 1) % 3;
        }
      }
    }
    else
    {
      game.opponentTeam.setAll(10, 10, 10);
    }
    // Keeps a copy for savePrefs.
    System.arraycopy(game.opponentTeam.values, 0, nextOppStats, 0, game.opponentTeam.values.length);
    
    System.out.println("<--setNextTeamStats");
  }
  
  /**
   * Acts only on the first cell holding 2, then returns. A 2 at column 3 of row 0 opens row 1,
   * column 0, and a 2 at row 1, column 3 opens nothing.
   */
  void advance()
  {
    for (int i = 0; i < 2; i++) {
      for (int j = 0; j < 4; j++) {
        if (bracket[i][j] == 2)
        {
          if (j < 3)
          {
            if (bracket[i][(j + 1)] == 0)
            {
              bracket[i][(j + 1)] = 1;
              
              newCupUnlocked[i] = true;
            }
          }
          else if (i <= 0)
          {
            // newTierUnlocked is set only when that cell was still 0.
            if (bracket[(i + 1)][0] == 0)
            {
              bracket[(i + 1)][0] = 1;
              
              newTierUnlocked = true;
            }
          }
          return;
        }
      }
    }
  }
  
  /**
   * Inserts score at the first rank it equals or beats, pushing lower ranks down and dropping the
   * last. Returns that rank, or -1 when the score is zero or below, or beats no entry. For
   * example, [500, 300, 100] with 300 becomes [500, 300, 300] and returns 1. Nothing is saved
   * here.
   */
  int insertScore(int score, int gameMode, int difficulty)
  {
    if (score > 0)
    {
      int result;
      int i;
      if (MainCanvas.splitHiScores)
      {
        for (i = 0; i < MainCanvas.numHiScores; i++)
        {
          result = i;
          
          if (score >= scoresMulti[gameMode][difficulty][i])
          {
            for (int j = MainCanvas.numHiScores - 1; j > i; j--) {
              scoresMulti[gameMode][difficulty][j] = scoresMulti[gameMode][difficulty][(j - 1)];
            }
            scoresMulti[gameMode][difficulty][i] = score;
            
            return result;
          }
        }
        
      }
      else
      {
        for (i = 0; i < MainCanvas.numHiScores; i++)
        {
          result = i;
          
          if (score >= scores[gameMode][i])
          {
            for (int j = MainCanvas.numHiScores - 1; j > i; j--) {
              scores[gameMode][j] = scores[gameMode][(j - 1)];
            }
            scores[gameMode][i] = score;
            
            return result;
          }
        }
        return -1;
      }
    }
    return -1;
  }
}
