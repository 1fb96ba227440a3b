import java.util.Vector;

import javax.microedition.lcdui.Graphics;

class PassRoute {
   final Field game;
   Field field;
   // Route node lists, indexed by the field's current path (19 slots).
   Vector[] routes;
   // Ball position along the route (fixed point).
   TweenPoint ballPosition;
   // Set once a NODE_ACTION_RECEIVE_BALL node has been reached.
   boolean receiving;
   // When set, draw always uses look 0.
   boolean noAnimation;
   // Cleared by assignWeights.
   boolean finished;
   // Index of the node last moved to; -1 before the first one.
   int nodeIndex;
   int miniIndex;

   PassRoute(Field game, Field field) {
      this.game = game;
      this.field = field;
      this.ballPosition = new TweenPoint(0, 0);
      // One slot per routeLinks row. advanceNode and assignWeights read routes[field.curPath], so
      // that slot must be filled first.
      this.routes = new Vector[19];
   }

   // Renders the ball at ball.x + scoreboard.x, ball.y + scoreboard.y.
   void draw(Graphics lg) {
       int x = MainCanvas.fromFixed(ballPosition.x) + this.field.scoreboardX;
       int y = MainCanvas.fromFixed(ballPosition.y) + this.field.scoreboardY;

       // Pick the look from the away team's kit.
       int look = 0;
       if (!noAnimation) {
           // Kits 2 to 6 map to looks 3, 5, 2, 4, 1; any other kit keeps look 0.
           switch (LookupTables.teamKits[field.awayTeam.teamId]) {
               case  2: look = 3; break;
               case  3: look = 5; break;
               case 4: look = 2; break;
               case 5: look = 4; break;
               case 6: look = 1; break;
           }
       }

       if (receiving) {
       int gridX = 0;
         int gridY = 0;
           // The draw order swaps with the sign of y, and whatever is drawn last ends up on top.
           if (y < 0) {
           //  spot first, then the effect on top.
             field.drawSpot(lg, x + 0, y + 0);
               this.field.antsEffect.paint(lg, x, y, look, 33);
         } else {
           //  effect first, then the spot on top.
             this.field.antsEffect.paint(lg, x, y, look, 33);
           field.drawSpot(lg, x + 0, y + 0);
          }
         field.ballHolder = new TweenPoint(MainCanvas.fromFixed(ballPosition.x) + 0,
                MainCanvas.fromFixed(ballPosition.y) + 0);
      } else {
         this.field.antsEffect.paint(lg, x, y, look, 33);
      }
   }

   // Steps the ball along its route. Returns true once the final node
   // has been reached. A new node is only taken once the ball has
   // stopped moving.
   boolean advanceNode() {
     boolean done = false;
     if (!ballPosition.moving) {
         int size = routes[field.curPath].size();
       // For an empty route, size - 1 is -1, which equals the initial nodeIndex, so done is
       // reported at once. After the last node, done stays true.
       if (nodeIndex == size - 1) {
            done = true;
         } else {
          nodeIndex++;
           RouteNode node = (RouteNode) routes[field.curPath].elementAt(nodeIndex);
           // Runs before moveTo, so a receive node copies the ball position from before this move.
           runNodeAction(node);
            ballPosition.moveTo(node.position, node.weight);
         }
      }
      // Runs every call, so a move already in progress keeps stepping even when done.
      ballPosition.stepMove();
      return done;
   }

   // Executes the action attached to a node: call-for-pass,
   // receive-ball, or start-with-ball. Called by advanceNode when the
   // ball moves on to the node.
   void runNodeAction(RouteNode node) {
      switch (node.actionType) {
         case 1:
            System.out.println("mini: " + miniIndex + " node: " + nodeIndex + " NODE_ACTION_CALL_FOR_PASS");
            if (!receiving) {
              int i = 0;
               // Assumes field.players holds at least 10 entries.
               while (i < 10) {
                  field.players[i].receiving = false;
                  i++;
              }
               field.ballHolder.moveTo(node.position, node.weight);
            }
            return;
         case 2:
            System.out.println("mini: " + miniIndex + " node: " + nodeIndex + " NODE_ACTION_RECEIVE_BALL");
            receiving     = true;
          field.ballHolder = ballPosition.copy();
            return;
         case 3:
            System.out.println("mini: " + miniIndex + " node: " + nodeIndex + " NODE_ACTION_START_WITH_BALL");
            return;
         default:
            return;
      }
   }

   // Assigns per-node weights (0-72 scale) in proportion to each node's
   // distance from the start point. If preserveCurrent is true the ball
   // is first placed on the route's first node; otherwise the ball's
   // current position is the start point.
   void assignWeights(boolean preserveCurrent) {
     // -1 makes the next advanceNode start at node 0.
     nodeIndex = -1;
      finished    = false;
    int size = routes[field.curPath].size();
      int total = 0;
    int x;
      int y;
      // With true, the ball sits on node 0, so that node's distance and weight are 0.
      if (preserveCurrent) {
       RouteNode first = (RouteNode) routes[field.curPath].firstElement();
         x = ballPosition.x = first.position.x;
          y = ballPosition.y = first.position.y;
        } else {
       x = ballPosition.x;
         y = ballPosition.y;
    }
    for (int n = 0; n < size; n++) {
       RouteNode node = (RouteNode) routes[field.curPath].elementAt(n);
         // Distances are measured from the start point, not between consecutive nodes.
         int dx = MainCanvas.fromFixed(x - node.position.x);
         int dy = MainCanvas.fromFixed(y - node.position.y);
         node.distance = MainCanvas.sqrtFixed(dx * dx + dy * dy);
         total  += node.distance;
      }
    for (int n = 0; n < size; n++) {
       RouteNode node = (RouteNode) routes[field.curPath].elementAt(n);
         // An empty route or all nodes at the start give a total of 0; every weight is then 0,
         // with no division by zero.
         if (total <= 0) {
          node.weight = 0;
         } else {
         // weights add up to about 72 across all nodes.
            node.weight = 72 * node.distance / total;
         }
      }
   }
}
