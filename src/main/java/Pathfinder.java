// Methods for finding a path given an orientation. This is done by looking for the shortest
// distance along a square grid (map). The orientation-specific methods only check if a 
// move is valid, then use directly calculated distance to destination to choose among valid
// moves. In other words, pathfinding maps are only used in a local search for the next move.
public final class Pathfinder {

	private static int mapWidth = 26;
	static int[] mapData;
	static int[] passMap;
	static int[] heroPassMap;
	private static int[] flowMap;
	private static int[] resultValues = new int[4];
	private static int tickCount = 0;
	private static int[] distances = new int[4];
	private static int lastDirection = 0;

	// set the map used for pathfinding
	public static void setMap(int[] pathmap) {
		// The map is set once; later calls are ignored, so passMap and heroPassMap keep their
		// first copies.
		if (mapData == null) {
			mapData = pathmap;
			// create pass maps
			passMap = new int[pathmap.length];
			heroPassMap = new int[mapData.length];
			// use the loaded map
			System.arraycopy(mapData, 0, passMap,
					 0, mapData.length);
			System.arraycopy(mapData, 0, heroPassMap,
			                 0, mapData.length);
		}
	}

	// use the calculated flowfield to determine direction
	public static void setTileDirections(int[] _flowMap) {
		flowMap = _flowMap;
	}

	public static int pickDirection(int startX, int startY) {
		// chosen direction
		int p = 0;
		// create locations of nearby squares
		int leftTile = (startX - (startX % 16)) - 1;
		int rightTile = (startX + (16 - (startX % 16)));
		int upTile = (startY - (startY % 16)) - 1;
		int downTile = (startY + (16 - (startY % 16)));
		// fill array with possible values
		distances[0] = squaredDistance(startX, startY, leftTile, startY);
		distances[1] = squaredDistance(startX, startY, rightTile, startY);
		distances[2] = squaredDistance(startX, startY, startX, upTile);
		distances[3] = squaredDistance(startX, startY, startX, downTile);
		System.arraycopy(distances, 0, resultValues,
				0, 4);
		// sort values
		sort(distances);
		// loop through sorted values to find direction
		for (int i = 0; i < distances.length; i++) {
			// Ties in distance return the first matching index, so equal distances favour left,
			// right, up, then down.
			int moveDirection = search(resultValues, distances[i]);
			switch (moveDirection) {
				// The direction last stored is skipped to avoid moving back and forth; it is
				// stored only when a random int is positive, about half the time.
				case 0: if (lastDirection != 4) {
					if (canStep(4, startX, startY, passMap)) {
						p = 4;
					}
				} break; 
				case 1: if (lastDirection != 32) {
					if (canStep(32, startX, startY, passMap)) {
						p = 32;
					}
				} break;
				case 2: if (lastDirection != 2) {
					if (canStep(2, startX, startY, passMap)) {
						p = 2;
					}
				} break;
				case 3: if (lastDirection != 64) {
					if (canStep(64, startX, startY, passMap)) {
						p = 64;
					}
				} break;
				// An unmatched value tries the next candidate; if none is passable p stays 0,
				// meaning no move.
				default: continue; 
			} if (p != 0) break; 
		} if (GameView.random.nextInt() > 0) {
			lastDirection = p;
		}
		return p;
	}

	public static int pickDirectionTo(int startX, int startY, int destX, int destY) {
		// All four moves count as allowed, so direct steering ignores walls and uses the shared
		// resultValues buffer.
		for (int i = 0; i < resultValues.length; i++) {
			resultValues[i] = 1;
		}
		switch (minCostDirection(resultValues, startX, 
				startY, destX, destY)) {
			case 0: return 4;
			case 1: return 32;
			case 2: return 2;
			case 3: return 64;
			default: return 0;
		}
	}

	public static int tileDirection(int startX, int startY) {
		int tileX = startX / 16;
		int tileY = startY / 16;
		// flowMap codes 1-4 mean left, right, up, down; a blocked step falls back to a local map
		// search.
		int p = flowMap[(tileY * mapWidth) + tileX];

		switch (p) {
		case 1: // left
			if (isPassable(tileX - 1, tileY, passMap)) {
			p = 4;
			} else {
				p = pickDirectionWithMap(startX, startY, startX - 16, startY, passMap);
			} break;
		case 2: // right
			if (isPassable(tileX + 1, tileY, passMap)) {
				p = 32;
			} else {
				p = pickDirectionWithMap(startX, startY, startX + 16, startY, passMap);
			} break; 
		case 3: // up
			if (isPassable(tileX, tileY - 1, passMap)) {
				p = 2;
			} else {
				p = pickDirectionWithMap(startX, startY, startX, startY - 16, passMap);
			} break; 
		case 4: // down
			if (isPassable(tileX, tileY + 1, passMap)) {
				p = 64;
			} else {
				p = pickDirectionWithMap(startX, startY, startX, startY + 16, passMap);
			} break; 
		default: break; 
		}
		return p;
	}

	private static boolean canStep(int checkDirection, int spriteX, int spriteY, int[] passabilityFlags) {
		int tileX = spriteX / 16;
		int tileY = spriteY / 16;
		switch (checkDirection) {
			case 2: return isPassable(tileX, tileY - 1, passabilityFlags);
			case 4: return isPassable(tileX - 1, tileY, passabilityFlags);
			case 32: return isPassable(tileX + 1, tileY, passabilityFlags);
			case 64: return isPassable(tileX, tileY + 1, passabilityFlags);
			default: return false;
		}
	}

	public static int pickDirectionWithMap(int startX, int startY, int destX, int destY, int[] passabilityFlags) {
		int direction = 0;
		int tileX = startX / 16;
		int tileY = startY / 16;
		resultValues[0] = (isPassable(tileX - 1, tileY, passabilityFlags)) ? 1 : -1;
		resultValues[1] = (isPassable(tileX + 1, tileY, passabilityFlags)) ? 1 : -1;
		resultValues[2] = (isPassable(tileX, tileY - 1, passabilityFlags)) ? 1 : -1;
		resultValues[3] = (isPassable(tileX, tileY + 1, passabilityFlags)) ? 1 : -1;
		switch (minCostDirection(resultValues, startX, startY, destX, destY)) {
		case 0:
			direction = 4;
			break;
		case 1:
			direction = 32;
			break;
		case 2:
			direction = 2;
			break;
		case 3:
			direction = 64;
			break;
		default:
			break;
		}
		return direction;
	}

	private static int minCostDirection(int[] moves, int currentX, int currentY, int objectiveX, int objectiveY) {
		// Any real squared distance is below this start value, so the first allowed move wins; -1
		// means none allowed.
		int lowestCost = 5000000;
		int index = -1;
		int currentCost;
		for (int i = 0; i < moves.length; i++) {
			// Only positive entries are allowed; pickDirectionWithMap marks blocked neighbours as
			// -1.
			if (moves[i] > 0) {
				switch (i) {
				case 0:
					currentCost = squaredDistance(currentX - 1, currentY, objectiveX, objectiveY);					break;
				case 1:
					currentCost = squaredDistance(currentX + 1, currentY, objectiveX, objectiveY);
					break;
				case 2:
					currentCost = squaredDistance(currentX, currentY - 1, objectiveX, objectiveY);
					break;
				case 3:
					currentCost = squaredDistance(currentX, currentY + 1, objectiveX, objectiveY);
					break;
				default:
					currentCost = lowestCost;
					break;
				} if (currentCost < lowestCost) {
					lowestCost = currentCost;
					index = i;
				}
			} 
		}
		return index;
	}

	private static int search(int[] array, int key) {
		// return the index where the given value is located
		int result = -1;
		loop:
			for (int i = 0; i < array.length; i++) {
				if (array[i] == key) {result = i; break loop;}
			}
		return result; 
	}

	// squared distance
	private static int squaredDistance(int firstX, int firstY, int secondX, int secondY) {
		return ((firstX - secondX) * (firstX - secondX)) + ((firstY - secondY) * (firstY - secondY));
	}

	// insertion sort
	private static void sort(int[] in) {
		for (int i = 1; i < in.length; i++) {
			int value = in[i];
			int j = i;
			while ((j > 0) && (in[j - 1] > value)) {
				swap(in, j - 1, j);
				j--;
			}
		}
	}

	private static void swap(int[] in, int first, int second) {
		// check if you're not trying to swap an item with itself
        	if (first != second) {
        		int temp = in[first];
        		in[first] = in[second];
        		in[second] = temp;
        	}
	}

	public static boolean isPassable(int gridx, int gridy, int[] flags) {
		// is the x, y pair in the array bounds?
		boolean check = true;
		// Bounds use the column and the flat index on a 26x26 map (0..675).
		if (gridx < 0 || gridx >= mapWidth ||
		    ((gridy * mapWidth) + gridx) < 0 ||
		    ((gridy * mapWidth) + gridx) > 675) {
			check = false;
		}
		if (check) {
			// A zero flag marks a blocked cell; any other value is passable.
			if (flags[((gridy * mapWidth) + gridx)] == 0) {check = false;}
		}
		return check;
	}
}
