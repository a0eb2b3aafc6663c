import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

// Members used below but declared in other parts of this class:
//   static int findEdgeIndex(int col, int row)
//   static byte findNearestUnit(int goal, int start, int col, int row, int prev)
//   static void rotatePoint(int[] point, int unit, boolean flag)
//   static boolean isBusy(int unit)
//   static int resolveIndex(int cell)
public class GameCanvas
  extends Canvas
  implements Runnable
{
  static boolean running = true;
  
  static Font[] fonts;
  
  static int currentIndex = 0;
  
  static boolean moved = false;
  
  static boolean moving = false;
  
  static byte[] layerBack = new byte[0];
  
  static byte[] terrain = new byte[0];
  
  static byte[] cellData = new byte[0];
  
  static byte[][] commandBuffers = null;
  
  static int mapWidth = -1;
  
  static int mapHeight = -1;
  
  static int cellWidth = 384;
  
  static int cellHeight = 384;
  
  static int[][] unitStats = new int[30][30];
  
  static int[] unitPositions = null;
  
  static int[][] entityPaths = new int[30][];
  
  static int slotCount = 5;
  
  static int blobCount = 0;
  
  static int[] inputState = null;
  
  static int[] hp = null;
  
  static int[] branchFlags = null;
  
  static int[] attack = null;
  
  static int[] defense = null;
  
  static int[][] leftLinks = null;
  
  static int[][] reverseSlots = null;
  
  static int[] leftLinkCounts = null;
  
  static int[] reverseLinkedCount = null;
  
  static byte[][] entityFlags = new byte[30][10];
  
  static byte[][] extraSlots = new byte[30][3];
  
  public static void removeObject(int unitIndex)
  {
    if (unitIndex < slotCount - 1) {
      int sourceIndex = unitIndex + 1;
      int copyCount = slotCount - sourceIndex;
      System.arraycopy(hp, sourceIndex, hp, unitIndex, copyCount);
      System.arraycopy(branchFlags, sourceIndex, branchFlags, unitIndex, copyCount);
      System.arraycopy(attack, sourceIndex, attack, unitIndex, copyCount);
      System.arraycopy(defense, sourceIndex, defense, unitIndex, copyCount);
      for (int i = 0; i < slotCount; i++)
      {
        int size = leftLinkCounts[i];
        for (int j = 0; j < size; j++) {
          if (leftLinks[unitIndex][j] > unitIndex) {
            leftLinks[unitIndex][j] -= 1;
          }
        }
        size = reverseLinkedCount[i];
        for (int j = 0; j < size; j++) {
          if (reverseSlots[unitIndex][j] > unitIndex) {
            reverseSlots[unitIndex][j] -= 1;
          }
        }
      }
      System.arraycopy(leftLinkCounts, sourceIndex, leftLinkCounts, unitIndex, copyCount);
      
      System.arraycopy(reverseLinkedCount, sourceIndex, reverseLinkedCount, unitIndex, copyCount);
      
      System.arraycopy(perceptionRange, sourceIndex, perceptionRange, unitIndex, copyCount);
      
      int snrSourceIndex = (unitIndex + 1) * 6;
      int dstIndex = unitIndex * 6;
      int snrCount = (slotCount - (unitIndex + 1)) * 6;
      System.arraycopy(inputState, snrSourceIndex, inputState, dstIndex, snrCount);
      
      int snrThreshold = (slotCount - slotCount) + blobCount + unitIndex;
      for (int i = 0; i < slotCount; i++)
      {
        int idx = i * 6;
        if (inputState[(idx + 1)] > snrThreshold)
          inputState[(idx + 1)] -= 1;
      }
      int physicsSourceIndex = (unitIndex + 1) * 29;
      dstIndex = unitIndex * 29;
      int physicsCount = (slotCount - (unitIndex + 1)) * 29;
      System.arraycopy(unitPositions, physicsSourceIndex, unitPositions, dstIndex, physicsCount);
      
      int previewCount = unitIndex + 1;
      for (int i = 0; i < previewCount; i++)
      {
        int previewTeam = unitStats[i][22];
        if (unitStats[i][19] == unitIndex) {
          unitStats[i][19] = -1;
        }
        if (previewTeam > unitIndex)
        {
          unitStats[i][22] -= 1;
        } else if (previewTeam == unitIndex) {
          unitStats[i][22] = -1;
        }
      }
      for (int i = previewCount; i < slotCount; i++)
      {
        int previewTeam = unitStats[i][22];
        int previewTarget = unitStats[i][19];
        if (previewTarget > unitIndex) {
          unitStats[i][19] -= 1;
        } else if (previewTarget == unitIndex) {
          unitStats[i][19] = -1;
        }
        if (previewTeam > unitIndex)
        {
          unitStats[i][22] -= 1;
        } else if (previewTeam == unitIndex) {
          unitStats[i][22] = -1;
        }
        entityFlags[(i - 1)] = entityFlags[i];
        extraSlots[(i - 1)] = extraSlots[i];
        unitStats[(i - 1)] = unitStats[i];
        animState[(i - 1)] = animState[i];
        entityPaths[(i - 1)] = entityPaths[i];
        leftLinks[(i - 1)] = leftLinks[i];
        reverseSlots[(i - 1)] = reverseSlots[i];
        commandBuffers[((slotCount - slotCount) + blobCount + (i - 1))] = commandBuffers[((slotCount - slotCount) + blobCount + i)];
      }
    }
    if ((isGameKey(GameData.gameMode)) && 
      (currentIndex == unitIndex)) {
      GameData.unitSelected = false;
    }
    slotCount -= 1;
  }
  
  public static boolean isActive(int unitIndex)
  {
    return ((unitStats[unitIndex][20] == 1) || (unitStats[unitIndex][20] == 5)) && (
      ((unitStats[unitIndex][13] >> 8 & 0x1) != 1) && ((unitStats[unitIndex][13] >> 1 & 0x1) != 1) && ((unitStats[unitIndex][13] >> 9 & 0x1) != 1) && ((unitStats[unitIndex][13] >> 0 & 0x1) != 1));
  }
  
  public static boolean isGameKey(int mode)
  {
    return (mode == 12) || (mode == 7) || (mode == 8) || (mode == 34) || (mode == 35);
  }
  
  public static void resetPhysics()
  {
    if (unitPositions == null) {
      unitPositions = new int[870];
    }
    int i = unitPositions.length;
    while (i > 0) {
      unitPositions[(--i)] = 0;
    }
    i = unitPositions.length;
    for (int k = 0; k < i; k += 29)
    {
      unitPositions[(k + 9)] = 16;
      unitPositions[(k + 10)] = 0;
      
      unitPositions[(k + 13)] = 64;
      unitPositions[(k + 14)] = 0;
      GameData.randomRange(0, 1500);
      GameData.randomRange(0, 1500);
      
      unitPositions[(k + 11)] = 64;
      unitPositions[(k + 12)] = 0;
      unitPositions[(k + 26)] = 0;
      unitPositions[(k + 27)] = 0;
    }
  }
  
  public static int[][] animState = new int[30][4];
  
  public static void setGoal(int unitIndex, int goalX, int goalY)
  {
    int u = unitIndex * 29;
    unitPositions[(u + 6)] = goalX;
    unitPositions[(u + 7)] = goalY;
  }
  
  public static void setShape(int unitIndex, int[] shape)
  {
    entityPaths[unitIndex] = shape;
  }
  
  public static int[] getShape(int unitIndex)
  {
    return entityPaths[unitIndex];
  }
  
  public static int findFirstValidIndex(int shapeOffset)
  {
    int result = -1;
    int[] poly = entityPaths[shapeOffset];
    if (poly != null)
    {
      int vertCount = poly.length / 3;
      int k = 0;
      for (int i = 0; i < vertCount; i++)
      {
        int x = poly[(k + 0)];
        int y = poly[(k + 1)];
        if ((x >= 0) && (y >= 0))
        {
          result = i;
          return result;
        }
        k += 3;
      }
    }
    return result;
  }
  
  static int[] neighborCells = new int[6];
  

  public static int[] getNeighborCells(int cellIndex, int targetRegion)
  {
    int offset = 0;
    neighborCells[0] = -1;
    neighborCells[1] = -1;
    offset += 3;
    neighborCells[3] = -1;

    neighborCells[4] = -1;
    int base = cellIndex * 6;
    byte col = cellData[(base + 2)];
    byte row = cellData[(base + 3)];
    
    byte up = -1;
    byte down = -1;
    byte left = -1;
    byte right = -1;
    if (row - 1 >= 0)
    {
      offset = (row - 1) * mapWidth;
      up = terrain[(col + offset)];
    }
    if (row + 1 < mapHeight)
    {
      offset = (row + 1) * mapWidth;
      down = terrain[(col + offset)];
    }
    if (col + 1 < mapWidth)
    {
      offset = row * mapWidth;
      right = terrain[(col + 1 + offset)];
    }
    if (col - 1 >= 0)
    {
      offset = row * mapWidth;
      left = terrain[(col - 1 + offset)];
    }
    int towardX = -1;
    int towardY = -1;
    int otherX = -1;
    int otherY = -1;
    if ((up >= 0) && (up != down))
    {
      if (up == targetRegion)
      {
        towardX = col;
        towardY = row - 1;
      }
      else
      {
        otherX = col;
        otherY = row - 1;
      }
    }
    if ((down >= 0) && (up != down))
    {
      if (down == targetRegion)
      {
        towardX = col;
        towardY = row + 1;
      }
      else
      {
        otherX = col;
        otherY = row + 1;
      }
    }
    if ((left >= 0) && (left != right))
    {
      if (left == targetRegion)
      {
        towardX = col - 1;
        towardY = row;
      }
      else
      {
        otherX = col - 1;
        otherY = row;
      }
    }
    if ((right >= 0) && (left != right))
    {
      if (right == targetRegion)
      {
        towardX = col + 1;
        towardY = row;
      }
      else
      {
        otherX = col + 1;
        otherY = row;
      }
    }
    offset = 0;
    neighborCells[0] = towardX;
    neighborCells[1] = towardY;
    offset += 3;
    neighborCells[3] = otherX;
    neighborCells[4] = otherY;
    
    return neighborCells;
  }
  
  public static void planRoute(int unitIndex, int fromCell, int toCell)
  {
    int u = unitIndex * 29;
    int col = unitPositions[(u + 2)];
    int row = unitPositions[(u + 3)];
    int goal = resolveIndex(toCell);
    int start = resolveIndex(fromCell);
    if ((col >= 0) && (row >= 0) && (goal >= 0))
    {
      byte next = findNearestUnit(goal, start, col, row, unitStats[unitIndex][21]);
      if (next < 0)
      {
        unitStats[unitIndex][21] = -1;
        findNearestUnit(goal, start, col, row, -1);
      }
      if (next >= 0)
      {
        unitStats[unitIndex][21] = next;
        int cellBase = next * 6;
        byte cellCol = cellData[(cellBase + 2)];
        byte cellRow = cellData[(cellBase + 3)];
        
        int[] neighbors = getNeighborCells(next, goal);
        int k = 0;
        int fromX = neighbors[k];
        int fromY = neighbors[(k + 1)];
        k += 3;
        int toX = neighbors[k];
        int toY = neighbors[(k + 1)];
        int halfWidth = cellWidth >> 1;
        int halfHeight = cellHeight >> 1;
        int n = 0;
        int[] shape = new int[9];
        shape[0] = (fromX * cellWidth + halfWidth);
        shape[1] = (fromY * cellHeight + halfHeight);
        shape[2] |= 0x1;
        shape[2] |= 0x2;
        n += 3;
        shape[3] = (cellCol * cellWidth + halfWidth);
        shape[4] = ((cellRow + 1) * cellHeight - (cellWidth >> 3));
        shape[5] &= 0xFFFFFFFE;
        shape[5] &= 0xFFFFFFFD;
        n += 3;
        shape[6] = (toX * cellWidth + halfWidth);
        shape[7] = (toY * cellHeight + halfHeight);
        shape[8] &= 0xFFFFFFFE;
        shape[8] &= 0xFFFFFFFD;
        setShape(unitIndex, shape);
      }
    }
  }
  
  static int[] nudgeVector = new int[2];
  static int[] repulseVector = new int[2];
  static int[] perceptionRange = new int[30];
  static int[] neighborIds = new int[30];
  static int neighborCount = 0;
  static int[] probeBuffer = new int[2];
  
  public static void updateMotion(int unitIndex)
  {
    totalForce[0] = 0;
    totalForce[1] = 0;
    int u = unitIndex * 29;
    int goalX = unitPositions[(u + 6)];
    int goalY = unitPositions[(u + 7)];
    findFirstValidIndex(unitIndex);
    int state = unitStats[unitIndex][20];
    boolean detached = (state == 0) && (unitStats[unitIndex][22] < 0);
    if ((goalX >= 0) && (goalY >= 0))
    {
      int[] step = computeStep(unitIndex, goalX, goalY, true);
      totalForce[0] += step[0];
      totalForce[1] += step[1];
      if (((unitPositions[(u + 24)] >> 0 & 0x1) != 1) && ((unitPositions[(u + 24)] >> 1 & 0x1) != 1) && (!detached)) {}
      boolean wander = ((unitPositions[(u + 24)] >> 1 & 0x1) != 1) && (!detached);
      

      boolean separate = (!detached) && (unitStats[unitIndex][19] < 0) && (state != 7);
      if (wander)
      {
        int[] nudge = randomNudge(unitIndex);
        totalForce[0] += nudge[0] >> 2;
        totalForce[1] += nudge[1] >> 2;
      }
      if (separate)
      {
        int[] repulse = avoidObstacles(unitIndex);
        totalForce[0] += (repulse[0] << 1);
        totalForce[1] += (repulse[1] << 1);
      }
      moveBy(unitIndex, totalForce);
      unitPositions[(u + 2)] = (unitPositions[(u + 0)] / cellWidth);
      unitPositions[(u + 3)] = (unitPositions[(u + 1)] / cellHeight);
      int col = unitPositions[(u + 2)];
      int row = unitPositions[(u + 3)];
      int cell = row * mapWidth + col;
      byte tile = terrain[cell];
      if ((tile < 0) && (state != 7))
      {
        // Step back to the last position when entering a blocked tile
        if ((findEdgeIndex(col, row) < 0) && (((state == 0) && (!isBusy(unitIndex))) || (unitPositions[(u + 25)] < 20)))
        {
          unitPositions[(u + 0)] = unitPositions[(u + 15)];
          unitPositions[(u + 1)] = unitPositions[(u + 16)];
          unitPositions[(u + 2)] = (unitPositions[(u + 0)] / cellWidth);
          unitPositions[(u + 3)] = (unitPositions[(u + 1)] / cellHeight);
          unitPositions[(u + 4)] = 0;
          unitPositions[(u + 5)] = 0;
          unitPositions[(u + 28)] = 0;
          unitPositions[(u + 25)] += 10;
        }
      }
      else if (state == 0) {
        unitPositions[(u + 25)] = 0;
      }
      if ((tile >= 0) && (tile < 64)) {
        unitStats[unitIndex][17] = tile;
      }
      unitPositions[(u + 15)] = unitPositions[(u + 0)];
      unitPositions[(u + 16)] = unitPositions[(u + 1)];
    }
    else
    {
      unitPositions[(u + 4)] = 0;
      unitPositions[(u + 5)] = 0;
      unitPositions[(u + 17)] = 0;
      unitPositions[(u + 18)] = 0;
      unitPositions[(u + 28)] = 0;
    }
  }
  
  public static int getMaxSpeed(int unitIndex)
  {
    int speed = 0;
    int leader = unitStats[unitIndex][19];
    if (unitStats[unitIndex][20] == 7)
    {
      int u = unitIndex * 29;
      if (unitPositions[(u + 21)]++ > 384) {
        unitPositions[(u + 21)] = 384;
      }
      return unitPositions[(u + 21)] >> 2;
    }
    if (leader >= 0) {
      speed = unitPositions[(leader * 29 + 21)];
    } else {
      speed = unitPositions[(unitIndex * 29 + 21)];
      if (unitIndex == 0) {
        if (inputState[1] >= 0) {
          speed = speed * 3 >> 2;
        }
      }
    }
    return speed;
  }
  
  static int[] totalForce = new int[2];
  static int[] avgVelocity = new int[2];
  static int[] stepVector = new int[2];
  static int[] prevVelocity = new int[2];
  
  public static void moveBy(int unitIndex, int[] force)
  {
    int u = unitIndex * 29;
    int length = GameData.vectorLength(force);
    int maxSpeed = getMaxSpeed(unitIndex);
    if (length > maxSpeed)
    {
      force[0] = (force[0] * maxSpeed / length);
      force[1] = (force[1] * maxSpeed / length);
    }
    avgVelocity[0] = unitPositions[(u + 4)];
    avgVelocity[1] = unitPositions[(u + 5)];
    int speed = GameData.vectorLength(avgVelocity);
    unitPositions[(u + 28)] = speed;
    unitPositions[(u + 0)] += force[0];
    unitPositions[(u + 1)] += force[1];
    if ((!isBusy(unitIndex)) && (unitStats[unitIndex][20] == 0) && (moved))
    {
      unitPositions[(u + 4)] = 0;
      unitPositions[(u + 5)] = 0;
      unitPositions[(u + 17)] = 0;
      unitPositions[(u + 18)] = 0;
    }
    else
    {
      unitPositions[(u + 4)] = ((unitPositions[(u + 17)] + unitPositions[(u + 4)] + force[0]) / 3);
      
      unitPositions[(u + 5)] = ((unitPositions[(u + 18)] + unitPositions[(u + 5)] + force[1]) / 3);
      
      unitPositions[(u + 17)] = unitPositions[(u + 4)];
      unitPositions[(u + 18)] = unitPositions[(u + 5)];
    }
    boolean turn = true;
    if (unitIndex == 0) {
      turn = !moving;
    }
    if ((turn) && (speed > 0))
    {
      avgVelocity[0] = ((avgVelocity[0] << 4) / speed);
      avgVelocity[1] = ((avgVelocity[1] << 4) / speed);
      
      boolean direct = (!isBusy(unitIndex)) && (unitStats[unitIndex][20] == 0);
      int headX;
      int headY;
      if (direct)
      {
        headX = unitPositions[(u + 4)];
        headY = unitPositions[(u + 5)];
      }
      else
      {
        headX = avgVelocity[0] + unitPositions[(u + 19)] >> 1;
        headY = avgVelocity[1] + unitPositions[(u + 20)] >> 1;
      }
      if ((headX != 0) || (headY != 0))
      {
        avgVelocity[0] = headX;
        avgVelocity[1] = headY;
      }
      length = GameData.vectorLength(avgVelocity);
      if (length > 0)
      {
        headX = ((avgVelocity[0] << 4) / length);
        headY = ((avgVelocity[1] << 4) / length);
        

        unitPositions[(u + 19)] = unitPositions[(u + 9)];
        unitPositions[(u + 20)] = unitPositions[(u + 10)];
        
        unitPositions[(u + 9)] = headX;
        unitPositions[(u + 10)] = headY;
      }
    }
  }
  
  public static int[] computeStep(int unitIndex, int targetX, int targetY, boolean arrive)
  {
    stepVector[0] = 0;
    stepVector[1] = 0;
    int u = unitIndex * 29;
    
    int posX = unitPositions[(u + 0)];
    int posY = unitPositions[(u + 1)];
    int dx = targetX - posX;
    int dy = targetY - posY;
    stepVector[0] = (dx + 8 >> 4);
    stepVector[1] = (dy + 8 >> 4);
    
    int length = GameData.vectorLength(stepVector);
    if (length > 0)
    {
      int maxSpeed = getMaxSpeed(unitIndex);
      stepVector[0] = (stepVector[0] * maxSpeed / length);
      stepVector[1] = (stepVector[1] * maxSpeed / length);
      prevVelocity[0] = unitPositions[(u + 4)];
      prevVelocity[1] = unitPositions[(u + 5)];
    }
    if ((length <= 5) && (arrive))
    {
      unitPositions[(u + 7)] = unitPositions[(u + 6)];
      
      unitPositions[(u + 8)] = unitPositions[(u + 7)];
      setGoal(unitIndex, -1, -1);
      stepVector[0] = 0;
      stepVector[1] = 0;
    }
    return stepVector;
  }
  
  public static int[] randomNudge(int unitIndex)
  {
    int u = unitIndex * 29;
    
    boolean blocked = isBlocked(unitPositions[(u + 2)], unitPositions[(u + 3)]);
    nudgeVector[0] = 0;
    nudgeVector[1] = 0;
    if (blocked) {
      return nudgeVector;
    }
    int jitterX = GameData.randomOffset(1500);
    int jitterY = GameData.randomOffset(1500);
    nudgeVector[0] = jitterX;
    nudgeVector[1] = jitterY;
    int jitterLength = GameData.vectorLength(nudgeVector);
    if (jitterLength > 8)
    {
      jitterX = jitterX * 8 / jitterLength;
      jitterY = jitterY * 8 / jitterLength;
    }
    int wanderX = unitPositions[(u + 11)];
    int wanderY = unitPositions[(u + 12)];
    int shiftedX = wanderX + jitterX;
    int shiftedY = wanderY + jitterY;
    nudgeVector[0] = (shiftedX - unitPositions[(u + 13)]);
    
    nudgeVector[1] = (shiftedY - unitPositions[(u + 14)]);
    
    int length = GameData.vectorLength(nudgeVector);
    nudgeVector[0] = (nudgeVector[0] * 64 / length);
    
    nudgeVector[1] = (nudgeVector[1] * 64 / length);
    
    unitPositions[(u + 11)] = (unitPositions[(u + 13)] + nudgeVector[0]);
    
    unitPositions[(u + 12)] = (unitPositions[(u + 14)] + nudgeVector[1]);
    
    nudgeVector[0] = (nudgeVector[0] << 4) + unitPositions[(u + 0)];
    nudgeVector[1] = (nudgeVector[1] << 4) + unitPositions[(u + 1)];
    return computeStep(unitIndex, nudgeVector[0], nudgeVector[1], false);
  }
  
  public static boolean isBlocked(int col, int row)
  {
    int left = col - 1;
    int right = col + 1;
    int top = row - 1;
    int bottom = row + 1;
    
    boolean blocked = false;
    
    int clampedLeft = GameData.clamp(left, 0, mapWidth - 1);
    int clampedRight = GameData.clamp(right, 0, mapWidth - 1);
    int clampedTop = GameData.clamp(top, 0, mapHeight - 1);
    int clampedBottom = GameData.clamp(bottom, 0, mapHeight - 1);
    blocked |= clampedLeft != left;
    blocked |= clampedRight != right;
    blocked |= clampedTop != top;
    blocked |= clampedBottom != bottom;
    if (blocked) {
      return blocked;
    }
    int rowBase = clampedTop * mapWidth;
    for (int r = clampedTop; (r <= clampedBottom) && (!blocked); r++)
    {
      for (int c = clampedLeft; (c <= clampedRight) && (!blocked); c++) {
        blocked |= terrain[(rowBase + c)] < 0;
      }
      rowBase += mapWidth;
    }
    return blocked;
  }
  
  public static int[] avoidObstacles(int unitIndex)
  {
    int u = unitIndex * 29;
    int posX = unitPositions[(u + 0)];
    int posY = unitPositions[(u + 1)];
    
    boolean blocked = isBlocked(unitPositions[(u + 2)], unitPositions[(u + 3)]);
    
    int[] neighbors = findNeighbors(unitIndex, true);
    int remaining = neighborCount;
    
    repulseVector[0] = 0;
    repulseVector[1] = 0;
    if (blocked) {
      return repulseVector;
    }
    int sumX = 0;
    int sumY = 0;
    while (remaining > 0)
    {
      remaining--;
      int other = neighbors[remaining] * 29;
      int otherX = unitPositions[(other + 0)];
      int otherY = unitPositions[(other + 1)];
      repulseVector[0] = (otherX - posX);
      
      repulseVector[1] = (otherY - posY);
      
      int length = GameData.vectorLength(repulseVector);
      int pushX = -(repulseVector[0] << 4) / length;
      int pushY = -(repulseVector[1] << 4) / length;
      
      sumX += pushX;
      sumY += pushY;
    }
    repulseVector[0] = sumX;
    repulseVector[1] = sumY;
    if ((repulseVector[0] < 0 ? -repulseVector[0] : repulseVector[0]) + (repulseVector[1] < 0 ? -repulseVector[1] : repulseVector[1]) > 5)
    {
      perceptionRange[unitIndex] -= 120;
      if (perceptionRange[unitIndex] < 8) {
        perceptionRange[unitIndex] = 8;
      }
    }
    else
    {
      perceptionRange[unitIndex] += 120;
      if (perceptionRange[unitIndex] > 600) {
        perceptionRange[unitIndex] = 600;
      }
    }
    return repulseVector;
  }
  
  public static void updateHeading(int unitIndex)
  {
    int u = unitIndex * 29;
    int dirX = unitPositions[(u + 9)];
    int dirY = unitPositions[(u + 10)];
    int speed = unitPositions[(u + 28)];
    
    int col = unitPositions[(u + 2)];
    int row = unitPositions[(u + 3)];
    byte tile = layerBack[(row * mapWidth + col)];
    int anim = unitStats[unitIndex][14];
    if ((tile == 1) || (tile == 3))
    {
      if ((anim == 0) || (anim == 7)) {
        unitStats[unitIndex][14] = 14;
      }
    }
    else if (anim == 14) {
      unitStats[unitIndex][14] = 0;
    }
    if (anim == 12)
    {
      unitPositions[(u + 26)] = 0;
      return;
    }
    int absX = dirX < 0 ? 0 - dirX : dirX;
    int absY = dirY < 0 ? 0 - dirY : dirY;
    
    int facing;
    if (absX > absY) {
      if (dirX > 0) {
        facing = 1;
      } else {
        facing = 3;
      }
    } else if (dirY > 0) {
      facing = 0;
    } else {
      facing = 2;
    }
    if (((absX > 0) || (absY > 0)) && (facing < 0)) {
      facing = unitPositions[(u + 26)];
    }
    if (facing >= 0) {
      if ((isBusy(unitIndex)) || (unitStats[unitIndex][20] != 0))
      {
        if (unitPositions[(u + 27)] == facing) {
          unitPositions[(u + 26)] = facing;
        }
        unitPositions[(u + 27)] = facing;
      }
      else
      {
        unitPositions[(u + 26)] = facing;
        unitPositions[(u + 27)] = facing;
      }
    }
    if ((speed > 3) || (anim == 16))
    {
      int step = 0;
      if (unitStats[unitIndex][20] == 0) {
        step = 2;
      } else if (speed > 5) {
        step = 2;
      }
      unitPositions[(u + 23)] += step;
      if (unitPositions[(u + 23)] > 10) {
        unitPositions[(u + 23)] = 2;
      }
    }
    else
    {
      unitPositions[(u + 23)] = 0;
    }
  }
  
  public static int[] findNeighbors(int unitIndex, boolean checkFront)
  {
    int u = unitIndex * 29;
    int posX = unitPositions[(u + 0)];
    int posY = unitPositions[(u + 1)];
    
    int other = 0;
    neighborCount = 0;
    for (int index = 0; index < slotCount; index++) {
      if (index != unitIndex)
      {
        int otherX = unitPositions[(other + 0)];
        int otherY = unitPositions[(other + 1)];
        int dx = posX - otherX >> 4;
        int dy = posY - otherY >> 4;
        if (dx * dx + dy * dy < perceptionRange[unitIndex])
        {
          boolean accept = true;
          if (checkFront)
          {
            probeBuffer[0] = otherX;
            probeBuffer[1] = otherY;
            rotatePoint(probeBuffer, unitIndex, false);
            if (probeBuffer[0] <= 0) {
              accept = false;
            }
          }
          if (accept)
          {
            neighborIds[neighborCount] = index;
            neighborCount += 1;
          }
        }
      }
      other += 29;
    }
    return neighborIds;
  }

}
