class RouteNode {
   final Field game;
   // Waypoint position.
   TweenPoint position;
   // Action run when the ball reaches this node (1 call for pass,
   // 2 receive ball, 3 start with ball).
   int actionType;
   // Runtime: distance from the route's start point (used to assign
   // weights).
   int distance;
   // Runtime: per-node weight (0..72 scale), passed to the ball's move.
   int weight;

   RouteNode(Field game, TweenPoint inPos, int inActionType) {
      this.game = game;
      // Stores inPos itself, not a copy; later changes to that TweenPoint show up in this node.
      this.position = inPos;
      this.actionType = inActionType;
   }
}
