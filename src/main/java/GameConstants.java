/**
 * Groups fixed tables as interface fields, which are implicitly public static final and filled
 * once when the interface is initialized; three of them come from the static builder methods below
 * instead of inline literals.
 */
interface GameConstants {
  int[] frameCounts = {
    21, 23, 23, 23, 41, 21, 13, 26, 19, 649
  };
  int[] frameDelays = {
     2, 3,3,3, 4,4,4
  };
  /**
   * Built by buildRouteLinks: 19 rows of four ints each, the same count as the entries in
   * routeFileIds.
   */
  int[][] routeLinks = buildRouteLinks();
  int[] routeFileIds = {
    1434,
    1436,
    1437,
    1438,
    1440,
    1435,
    1439,
    1442,
    1441,
    1446,
    1447,
    1448,
    1449,
    1451,
    1444,
    1445,
    1443,
    1450,
    1452
  };
  int[] laneOffsets = buildLaneOffsets();
  int minLift = MainCanvas.toFixed(50);
  int maxLift = MainCanvas.toFixed(95);
  int minAimX = MainCanvas.toFixed(-120);
  int maxAimX = MainCanvas.toFixed(120);
  int minKickSpeed  = MainCanvas.toFixed(200);
  int maxKickSpeed  = MainCanvas.toFixed(280);
  int minBend = MainCanvas.toFixed(-30);
  int maxBend   = MainCanvas.toFixed(30);
  /**
   * Multiplying by 240 and then dividing by 240 gives toFixed(5) back, as long as the product fits
   * in an int.
   */
  int bendStep = MainCanvas.toFixed(5) * 240 / 240;
  int screenOffset = StadiumScene.distanceToLane(282);
  int[] trajectoryOffsets = {
    MainCanvas.toFixed(50), MainCanvas.toFixed(75)
  };
  int[][] trajectoryVectors = {
    new int[] { 0, 0 },
    new int[] { -22, 15 },
    new int[] { 0, 0 },
    new int[] { 22, 15 },
    new int[] { 0, 0 },
    new int[] { 0, 0 },
    new int[] { 0, 0 },
    new int[] { 0, 0 },
  };
  /**
   * Indices are zero-based, so 4 is "boo", 5 is "cheer" and 8 is "end_theme".
   */
  String[] soundNames = {
    "theme",
    "training_theme",
    "victory",
    "kick",
    "boo",
    "cheer",
    "ping",
    "whistle",
    "end_theme"
  };
  int[] hitWindows = buildHitWindows();

  static int[][] buildRouteLinks() {
    int[][] r = new int[19][];
    r[0] = new int[] {
      1, 0, 8, 1
    };
    r[1] = new int[] {
      1, 0, 8, 1
    };
    r[2] = new int[] {
      1, 0, 8, 1
    };
    r[3] = new int[] {
      1, 0, 8, 1
    };
    r[4] = new int[] {
      0, 0, 8, 8
    };
    r[5] = new int[] {
      0, 0, 4, 8
    };
    r[6] = new int[] {
      0, 0, 2, 8
    };
    r[7] = new int[] {
      0, 0, 2, 8
    };
    r[8] = new int[] {
      0, 0, 4, 8
    };
    r[9] = new int[] {
      1, 1, 4, 1
    };
    r[10] = new int[] {
      1, 1, 8, 1
    };
    r[11] = new int[] {
      1, 1, 8, 1
    };
    r[12] = new int[] {
      0, 1, 2, 8
    };
    r[13] = new int[] {
      0, 1, 2, 4
    };
    r[14] = new int[] {
      0, 1, 4, 8
    };
    r[15] = new int[] {
      0, 1, 4, 8
    };
    r[16] = new int[] {
      0, 1, 4, 8
    };
    r[17] = new int[] {
      0, 1, 2, 4
    };
    r[18] = new int[] {
      0, 1, 2, 4
    };
    return r;
  }

  static int[] buildLaneOffsets() {
    // New int arrays start at 0, so only the outer lanes are set and the result is {-100, 0, 100}.
    int[] l = new int[3];
    l[0] = -100;
    // index 1 stays 0 (center)
    l[2] = 100;
    return l;
  }

  static int[] buildHitWindows() {
    // Index 0 keeps its default 0, giving {0, 5, 58}.
    int[] h = new int[3];
    h[1] = 5;
    h[2] = 58;
    return h;
  }
}
