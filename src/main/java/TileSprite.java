/**
 * Tracks a sprite's top-left position plus an offset collision box on a grid of 16-pixel tiles,
 * indexed row by row with mapColumns per row. The distance, direction and tile helpers all measure
 * from the box center, and the overlap tests compare boxes with strict bounds. The four move
 * methods look up the two tiles ahead of the box's leading edge in a terrain array; when one is
 * blocked, they shorten the step to end at that tile's edge. When only one of the two is blocked
 * and it overlaps the box by at most edgeTolerance pixels, the move also shifts the sprite one
 * pixel away from it, so repeated calls slide it around corners. savePosition pairs with getDeltaX
 * and getDeltaY to report movement since the save.
 */
public class TileSprite {
    public AnimatedSprite sprite;
    private int topLeftTile;
    private int bottomLeftTile;
    private int topRightTile;
    private int bottomRightTile;
    private int upLeftTile;
    private int upRightTile;
    private int downLeftTile;
    private int downRightTile;
    /**
     * Largest overlap, in pixels, between the box and a single blocked tile ahead for which a move
     * still nudges the sprite sideways. 16 - 11 = 5 is the matching in-tile offset bound checked
     * on the other side.
     */
    private static int edgeTolerance = 11;
    /**
     * Collision box relative to posX/posY. Centers, tile lookups and the move methods use this
     * box, not the image size.
     */
    int offsetX;
    int offsetY;
    int width;
    int height;
    /**
     * Corner caches refreshed by the update helpers just before each use. Right and bottom values
     * are exclusive edges (x + width, y + height).
     */
    private int topLeftX;
    private int topLeftY;
    private int bottomLeftX;
    private int bottomLeftY;
    private int topRightX;
    private int topRightY;
    private int bottomRightX;
    private int bottomRightY;
    /**
     * Top-left of the drawn sprite; the collision box starts offsetX, offsetY from here.
     */
    public int posX;
    public int posY;
    /**
     * Snapshot taken by savePosition and compared by getDeltaX and getDeltaY.
     */
    private int savedX;
    private int savedY;
    private static int spareCounterA = 0;
    private static int spareCounterB = 0;
    /**
     * Image size copied by loadLayerSize, which intersectsBox measures with.
     */
    int layerWidth;
    int layerHeight;
    /**
     * Upper clamp for terrain indexes in the move methods. With 26 columns it is the last cell of
     * a 26-row grid (26 * 26 - 1).
     */
    public static int maxTileIndex = 675;
    private int tileSize = 16;
    /**
     * Row stride of the terrain array: index = column + row * mapColumns.
     */
    public static int mapColumns = 26;


    TileSprite() {
    }

    /**
     * True only when the box's top-left corner sits exactly on the corner of tile (n, n2). n << 4
     * is n * 16, so (2, 3) needs the box at (32, 48).
     */
    final boolean isAtTile(int n, int n2) {
        int n3 = this.posX + this.offsetX;
        int n4 = this.posY + this.offsetY;
        if (n3 == n << 4 && n4 == n2 << 4) {
            return true;
        }
        return false;
    }

    final void move(int n, int n2) {
        this.posX += n;
        this.posY += n2;
    }

    final int getCenterX() {
        return this.posX + this.offsetX + this.width / 2;
    }

    final int getCenterY() {
        return this.posY + this.offsetY + this.height / 2;
    }

    /**
     * Returns 1 when the two box centers are farther than n apart and -1 otherwise, comparing
     * squares so no root is needed. Centers 3 and 4 apart with n = 5 give 25, which is not above
     * 25, so -1.
     */
    final int compareDistance(TileSprite tileSprite, int n) {
        int n2 = 0;
        int n3 = this.posX + this.offsetX + this.width / 2;
        int n4 = this.posY + this.offsetY + this.height / 2;
        int n5 = tileSprite.posX + tileSprite.offsetX + tileSprite.width / 2;
        int n6 = tileSprite.posY + tileSprite.offsetY + tileSprite.height / 2;
        if ((n3 - n5) * (n3 - n5) + (n4 - n6) * (n4 - n6) > n * n) {
            n2 = 1;
        } else {
            n2 = -1;
        }
        return n2;
    }

    /**
     * Like compareDistance but measured against a point, with a fixed radius of 12 pixels (144 =
     * 12 * 12) and an inclusive bound: a center exactly 12 away returns 1.
     */
    final int compareToPoint(int n, int n2, int n3) {
        int n4 = 0;
        int n5 = this.posX + this.offsetX + this.width / 2;
        int n6 = this.posY + this.offsetY + this.height / 2;
        if ((n5 - n) * (n5 - n) + (n6 - n2) * (n6 - n2) >= 144) {
            n4 = 1;
        } else {
            n4 = -1;
        }
        return n4;
    }

    /**
     * Squared distance from the box center to (i, j), so compare it against a squared radius.
     */
    public final int distanceSquaredTo(int i, int j) {
        int k = posX + offsetX + width / 2;
        int l = posY + offsetY + height / 2;
        return (k - i) * (k - i) + (l - j) * (l - j);
    }

    final int getTileX() {
        return (this.posX + this.offsetX + this.width / 2) / 16;
    }

    final int getTileY() {
        return (this.posY + this.offsetY + this.height / 2) / 16;
    }

    /**
     * Tile under the box center. A center at (40, 24) is column 2, row 1, giving 2 + 1 * 26 = 28;
     * getTileValue reads that same index from terrain.
     */
    final int getTileIndex() {
        return (this.posX + this.offsetX + this.width / 2) / 16 + (this.posY + this.offsetY + this.height / 2) / 16 * mapColumns;
    }

    public final int getTileValue(int[] terrain) {
        return terrain[(this.posX + this.offsetX + this.width / 2) / 16 + (this.posY + this.offsetY + this.height / 2) / 16 * mapColumns];
    }

    /**
     * Needs sprite and its inner sprite set; the values go stale if the image changes later.
     */
    final void loadLayerSize() {
        this.layerWidth = this.sprite.sprite.getWidth();
        this.layerHeight = this.sprite.sprite.getHeight();
    }

    final void savePosition() {
        this.savedX = this.posX;
        this.savedY = this.posY;
    }

    /**
     * Positive when the sprite has moved left (or up, for getDeltaY) since savePosition: saved 40,
     * now 37, gives 3.
     */
    public final int getDeltaX() {
        return this.savedX - this.posX;
    }

    public final int getDeltaY() {
        return this.savedY - this.posY;
    }

    /**
     * Puts this box's top-left on the other sprite's box top-left, even when the two offsets
     * differ.
     */
    public final void alignTo(TileSprite tileSprite) {
        this.posX = tileSprite.posX + tileSprite.offsetX - this.offsetX;
        this.posY = tileSprite.posY + tileSprite.offsetY - this.offsetY;
    }

    /**
     * Pairs 2 with 64 and 4 with 32, the codes getDirectionTo returns; any other value, including
     * 0, maps to 0.
     */
    public static int getOppositeDirection(int n) {
        int n2 = 0;
        switch (n) {
            case 2:
                n2 = 64;
                break;
            case 4:
                n2 = 32;
                break;
            case 32:
                n2 = 4;
                break;
            case 64:
                n2 = 2;
                break;
            default:
              n2 = 0;
        }
        return n2;
    }

    /**
     * Refreshes both top-left caches first, since they may be stale from an earlier move. The
     * strict comparisons mean boxes that only touch along an edge do not intersect.
     */
    public final boolean intersects(TileSprite tileSprite) {
        this.updateTopLeftCorner();
        tileSprite.updateTopLeftCorner();
        if (this.topLeftX + this.width > tileSprite.topLeftX && this.topLeftX < tileSprite.topLeftX + tileSprite.width && this.topLeftY + this.height > tileSprite.topLeftY && this.topLeftY < tileSprite.topLeftY + tileSprite.height) {
            return true;
        }
        return false;
    }

    /**
     * boundingBox is {x, y, width, height}. This test uses the whole image from posX/posY with the
     * layer size, not the offset collision box, so loadLayerSize must have run.
     */
    public final boolean intersectsBox(int[] boundingBox) {
        if (this.posX + this.layerWidth > boundingBox[0] &&
                this.posX < boundingBox[0] + boundingBox[2] &&
                this.posY + this.layerHeight > boundingBox[1] &&
                this.posY < boundingBox[1] + boundingBox[3]) {
            return true;
        }
        return false;
    }

    /**
     * Uses the inner sprite's current drawn position plus the box offsets and a fixed 16 by 16
     * size, tested against the other sprite's full image rectangle.
     */
    final boolean overlapsLayer(AnimatedSprite animatedSprite) {
        if (this.sprite.sprite.getX() + this.offsetX + 16 > animatedSprite.sprite.getX() && this.sprite.sprite.getX() + this.offsetX < animatedSprite.sprite.getX() + animatedSprite.sprite.getWidth() && this.sprite.sprite.getY() + this.offsetY + 16 > animatedSprite.sprite.getY() && this.sprite.sprite.getY() + this.offsetY < animatedSprite.sprite.getY() + animatedSprite.sprite.getHeight()) {
            return true;
        }
        return false;
    }

    /**
     * Same {x, y, width, height} test as intersectsBox but with the collision box, so offsets and
     * width/height apply.
     */
    public final boolean overlapsBox(int[] boundingBox) {
        if (this.posX + this.offsetX + this.width > boundingBox[0] && this.posX + this.offsetX < boundingBox[0] + boundingBox[2] &&
                this.posY + this.offsetY + this.height > boundingBox[1] && this.posY + this.offsetY < boundingBox[1] + boundingBox[3]) {
            return true;
        }
        return false;
    }

    /**
     * Reports where the other center lies: 64 when it is lower, 2 when higher, 32 when to the
     * right and 4 when to the left. Vertical is checked first, so it wins ties: offsets of 5 and 5
     * with the other lower give 64. Identical centers give 0.
     */
    public final int getDirectionTo(TileSprite tileSprite) {
        int n = 0;
        int n2 = this.posX + this.offsetX + this.width / 2;
        int n3 = this.posY + this.offsetY + this.height / 2;
        int n4 = tileSprite.posX + tileSprite.offsetX + tileSprite.width / 2;
        int n5 = tileSprite.posY + tileSprite.offsetY + tileSprite.height / 2;
        if (n3 < n5 && Math.abs(n2 - n4) <= Math.abs(n3 - n5)) {
            n = 64;
        } else if (n3 > n5 && Math.abs(n2 - n4) <= Math.abs(n3 - n5)) {
            n = 2;
        } else if (n2 < n4 && Math.abs(n3 - n5) <= Math.abs(n2 - n4)) {
            n = 32;
        } else if (n2 > n4 && Math.abs(n3 - n5) <= Math.abs(n2 - n4)) {
            n = 4;
        }
        return n;
    }

    public final int getPosX() {
        return this.posX;
    }

    public final int getPosY() {
        return this.posY;
    }

    public final void setPosition(int n, int n2) {
        this.posX = n;
        this.posY = n2;
    }

    /**
     * Pixel at the center of a tile: tile 3 gives 48 + 8 = 56.
     */
    public static int tileToPixel(int n) {
        return (n << 4) + 8;
    }

    /**
     * Places the box's top-left on the corner of tile (n, n2), the position isAtTile checks for.
     */
    final void setTilePosition(int n, int n2) {
        this.posX = n * this.tileSize - this.offsetX;
        this.posY = n2 * this.tileSize - this.offsetY;
    }

    private void updateTopLeftCorner() {
        this.topLeftX = this.posX + this.offsetX;
        this.topLeftY = this.posY + this.offsetY;
    }

    private void updateBottomLeftCorner() {
        this.bottomLeftX = this.posX + this.offsetX;
        this.bottomLeftY = this.posY + this.offsetY + this.height;
    }

    private void updateTopRightCorner() {
        this.topRightX = this.posX + this.offsetX + this.width;
        this.topRightY = this.posY + this.offsetY;
    }

    private void updateBottomRightCorner() {
        this.bottomRightX = this.posX + this.offsetX + this.width;
        this.bottomRightY = this.posY + this.offsetY + this.height;
    }

    /**
     * Smallest multiple of 16 at or above n, for n of 1 or more: 20 gives 32 and 32 stays 32.
     * Applied to an exclusive right or bottom edge, the snap minus the edge is the free gap to the
     * next tile boundary.
     */
    private static int snapToTileRight(int n) {
        return ((n - 1) / 16 << 4) + 16;
    }

    /**
     * Same rounding as snapToTileRight, used for the bottom edge in moveDown.
     */
    private static int snapToTileBottom(int n) {
        return ((n - 1) / 16 << 4) + 16;
    }

    // Moves left by up to n pixels; a terrain value of 0 blocks, and a half-blocked
    // side nudges the sprite vertically around the tile corner.
    final void moveLeft(int n, int[] terrain) {
        // The two tiles checked lie one column left of the top-left and bottom-left corners. The
        // top index is floored at 0 and the bottom one capped at maxTileIndex.
        this.updateTopLeftCorner();
        this.updateBottomLeftCorner();
        int n4;
        // A top-left at (35, 20) is column 2, row 1, so 2 + 26 - 1 = 27, the tile just left of it.
        this.topLeftTile = n4 = this.topLeftX / 16 + this.topLeftY / 16 * mapColumns - 1;
        int n5;
        if (n4 < 0) {
            n5 = 0;
        } else {
            n5 = this.topLeftTile;
        }
        this.topLeftTile = n5;
        this.bottomLeftTile = this.bottomLeftX / 16 + this.bottomLeftY / 16 * mapColumns - 1;
        int n1;
        if (this.bottomLeftTile > maxTileIndex) {
            n1 = maxTileIndex;
        } else {
            n1 = this.bottomLeftTile;
        }
        this.bottomLeftTile = n1;
        if (terrain[this.topLeftTile] == 0 || terrain[this.bottomLeftTile] == 0) {
            if (terrain[this.topLeftTile] == 0) {
                if (terrain[this.bottomLeftTile] == 0) {
                    // bottomLeftX modulo 16 is the room left before the blocked column: a left
                    // edge at 33 with n = 3 moves only 1, to 32, while 35 moves the full 3.
                    if (this.bottomLeftX - (this.bottomLeftX / 16 << 4) < n) {
                        this.posX -= this.bottomLeftX - (this.bottomLeftX / 16 << 4);
                    } else {
                        this.posX -= n;
                    }
                    return;
                }
                // Only the upper tile is blocked. An in-tile y of 5 or more means the box reaches
                // into that row by at most 11 pixels, so it also moves down one pixel.
                if (this.topLeftY - (this.topLeftY / 16 << 4) >= 16 - edgeTolerance) {
                    ++this.posY;
                    if (this.bottomLeftX - (this.bottomLeftX / 16 << 4) < n) {
                        this.posX -= this.bottomLeftX - (this.bottomLeftX / 16 << 4);
                    } else {
                        this.posX -= n;
                    }
                } else if (this.topLeftY - (this.topLeftY / 16 << 4) < 16 - edgeTolerance) {
                    if (this.bottomLeftX - (this.bottomLeftX / 16 << 4) < n) {
                        this.posX -= this.bottomLeftX - (this.bottomLeftX / 16 << 4);
                    } else {
                        this.posX -= n;
                    }
                }
                return;
            } else if (terrain[this.bottomLeftTile] == 0) {
                // bottomLeftY is exclusive, so a multiple of 16 means the box ends on the row
                // boundary and the blocked tile is wholly below it; the full step is allowed.
                if (this.bottomLeftY - (this.bottomLeftY / 16 << 4) == 0) {
                    this.posX -= n;
                    return;
                }
                // The box reaches 1 to 11 pixels into the blocked lower row, so it shifts up one
                // pixel while still stopping at the column edge.
                if (this.bottomLeftY - (this.bottomLeftY / 16 << 4) <= edgeTolerance) {
                    --this.posY;
                    if (this.bottomLeftX - (this.bottomLeftX / 16 << 4) < n) {
                        this.posX -= this.bottomLeftX - (this.bottomLeftX / 16 << 4);
                    } else {
                        this.posX -= n;
                    }
                } else if (this.bottomLeftY - (this.bottomLeftY / 16 << 4) > edgeTolerance) {
                    if (this.bottomLeftX - (this.bottomLeftX / 16 << 4) < n) {
                        this.posX -= this.bottomLeftX - (this.bottomLeftX / 16 << 4);
                    } else {
                        this.posX -= n;
                    }
                }
                return;
            }
        }
        this.posX -= n;
    }

    // Moves right by up to n pixels, stopping at the next tile edge when blocked.
    final void moveRight(int n, int[] terrain) {
        this.updateTopRightCorner();
        this.updateBottomRightCorner();
        // (topRightX - 1) treats the right edge as exclusive, so a box ending at x = 48 checks
        // column 3 (48 to 63), the column it would enter.
        this.topRightTile = (this.topRightX - 1) / 16 + this.topRightY / 16 * mapColumns + 1;
        int n3;
        if (this.topRightTile < 0) {
            n3 = 0;
        } else {
            n3 = this.topRightTile;
        }
        this.topRightTile = n3;
        int n1;
        if (this.topRightTile > maxTileIndex) {
            n1 = maxTileIndex;
        } else {
            n1 = this.topRightTile;
        }
        this.topRightTile = n1;
        this.bottomRightTile = (this.bottomRightX - 1) / 16 + this.bottomRightY / 16 * mapColumns + 1;
        int n5;
        if (this.bottomRightTile > maxTileIndex) {
            n5 = maxTileIndex;
        } else {
            n5 = this.bottomRightTile;
        }
        this.bottomRightTile = n5;
        if (terrain[this.topRightTile] != 0 && terrain[this.bottomRightTile] != 0) {
            this.posX += n;
            return;
        }
        if (terrain[this.topRightTile] != 0 && terrain[this.bottomRightTile] == 0) {
            // As in moveLeft, an exclusive bottom on a row boundary means the blocked lower tile
            // is not beside the box.
            if (this.bottomRightY - (this.bottomRightY / 16 << 4) == 0) {
                this.posX += n;
                return;
            }
            // snapToTileRight(bottomRightX) - bottomRightX is the gap to the next column. A right
            // edge at 44 gives 4, so n = 3 moves 3, while n = 6 falls through to the final line
            // and moves 4.
            if (this.bottomRightY - (this.bottomRightY / 16 << 4) <= edgeTolerance) {
                --this.posY;
                if (snapToTileRight(this.bottomRightX) - this.bottomRightX >= n) {
                    if (n < this.tileSize) {
                        this.posX += n;
                        return;
                    }
                    this.posX += snapToTileRight(this.bottomRightX) - this.bottomRightX;
                    return;
                }
            } else {
                if (this.bottomRightY - (this.bottomRightY / 16 << 4) <= edgeTolerance) {
                    return;
                }
                if (snapToTileRight(this.bottomRightX) - this.bottomRightX >= n) {
                    if (n < this.tileSize) {
                        this.posX += n;
                        return;
                    }
                    this.posX += snapToTileRight(this.bottomRightX) - this.bottomRightX;
                    return;
                }
            }
        } else if (terrain[this.topRightTile] != 0 || terrain[this.bottomRightTile] == 0) {
            if (snapToTileRight(this.bottomRightX) - this.bottomRightX >= n && n < this.tileSize) {
                this.posX += n;
                return;
            }
        } else {
            // Only the upper tile is blocked. An in-tile y of 5 or more means an overlap of at
            // most 11 pixels, so the sprite is nudged down one pixel.
            if (this.topRightY - (this.topRightY / 16 << 4) >= 16 - edgeTolerance) {
                ++this.posY;
                if (snapToTileRight(this.bottomRightX) - this.bottomRightX >= n) {
                    if (n < this.tileSize) {
                        this.posX += n;
                        return;
                    }
                    this.posX += snapToTileRight(this.bottomRightX) - this.bottomRightX;
                    return;
                }
            } else {
                if (this.topRightY - (this.topRightY / 16 << 4) >= 16 - edgeTolerance) {
                    return;
                }
                if (snapToTileRight(this.bottomRightX) - this.bottomRightX >= n) {
                    if (n < this.tileSize) {
                        this.posX += n;
                        return;
                    }
                    this.posX += snapToTileRight(this.bottomRightX) - this.bottomRightX;
                    return;
                }
            }
        }
        // Fallback for blocked paths whose step does not fit: ends the box flush with the next
        // column, and a gap of 0 leaves it in place.
        this.posX += snapToTileRight(this.bottomRightX) - this.bottomRightX;
    }

    // Moves up by up to n pixels, sliding sideways around partly blocked tiles.
    final void moveUp(int n, int[] terrain) {
        this.updateTopRightCorner();
        this.updateTopLeftCorner();
        // Subtracting mapColumns picks the tile one row above each top corner; negative results
        // are clamped to index 0.
        this.upLeftTile = this.topLeftX / 16 + this.topLeftY / 16 * mapColumns - mapColumns;
        int n3;
        if (this.upLeftTile < 0) {
            n3 = 0;
        } else {
            n3 = this.upLeftTile;
        }
        this.upLeftTile = n3;
        this.upRightTile = this.topRightX / 16 + this.topRightY / 16 * mapColumns - mapColumns;
        int n1;
        if (this.upRightTile < 0) {
            n1 = 0;
        } else {
            n1 = this.upRightTile;
        }
        this.upRightTile = n1;
        if (terrain[this.upLeftTile] == 0 || terrain[this.upRightTile] == 0) {
            if (terrain[this.upLeftTile] == 0) {
                if (terrain[this.upRightTile] == 0) {
                    // topLeftY modulo 16 is the room left before the row boundary: a top at 50
                    // with n = 3 moves 2, to 48.
                    if (this.topLeftY - (this.topLeftY / 16 << 4) < n) {
                        this.posY -= this.topLeftY - (this.topLeftY / 16 << 4);
                    } else {
                        this.posY -= n;
                    }
                    return;
                }
                // Only the upper-left tile is blocked. An in-tile x of 5 or more means an overlap
                // of at most 11 pixels, so the sprite also shifts right one pixel.
                if (this.topLeftX - (this.topLeftX / 16 << 4) >= 16 - edgeTolerance) {
                    ++this.posX;
                    if (this.topLeftY - (this.topLeftY / 16 << 4) < n) {
                        this.posY -= this.topLeftY - (this.topLeftY / 16 << 4);
                    } else {
                        this.posY -= n;
                    }
                } else if (this.topLeftX - (this.topLeftX / 16 << 4) < edgeTolerance) {
                    if (this.topLeftY - (this.topLeftY / 16 << 4) < n) {
                        this.posY -= this.topLeftY - (this.topLeftY / 16 << 4);
                    } else {
                        this.posY -= n;
                    }
                }
                return;
            } else if (terrain[this.upRightTile] == 0) {
                // topRightX is exclusive. On a column boundary the blocked upper-right tile lies
                // wholly to the right, so the full step is taken.
                if (this.topRightX - (this.topRightX / 16 << 4) == 0) {
                    this.posY -= n;
                    return;
                }
                // The box overlaps the blocked upper-right tile by 1 to 11 pixels, so it shifts
                // left one pixel and stops at the row edge.
                if (this.topRightX - (this.topRightX / 16 << 4) <= edgeTolerance) {
                    --this.posX;
                    if (this.topLeftY - (this.topLeftY / 16 << 4) < n) {
                        this.posY -= this.topLeftY - (this.topLeftY / 16 << 4);
                    } else {
                        this.posY -= n;
                    }
                } else if (this.topRightX - (this.topRightX / 16 << 4) > edgeTolerance) {
                    if (this.topLeftY - (this.topLeftY / 16 << 4) < n) {
                        this.posY -= this.topLeftY - (this.topLeftY / 16 << 4);
                    } else {
                        this.posY -= n;
                    }
                }
                return;
            }
        }
        this.posY -= n;
    }

    // Moves down by up to n pixels, stopping at the next tile edge when blocked.
    final void moveDown(int n, int[] terrain) {
        this.updateBottomRightCorner();
        this.updateBottomLeftCorner();
        // (bottomLeftY - 1) makes the bottom edge exclusive before adding a row, so a box ending
        // at y = 48 checks row 3. Indexes above maxTileIndex are capped.
        this.downLeftTile = this.bottomLeftX / 16 + (this.bottomLeftY - 1) / 16 * mapColumns + mapColumns;
        int n3;
        if (this.downLeftTile > maxTileIndex) {
            n3 = maxTileIndex;
        } else {
            n3 = this.downLeftTile;
        }
        this.downLeftTile = n3;
        this.downRightTile = this.bottomRightX / 16 + (this.bottomRightY - 1) / 16 * mapColumns + mapColumns;
        int n1;
        if (this.downRightTile > maxTileIndex) {
            n1 = maxTileIndex;
        } else {
            n1 = this.downRightTile;
        }
        this.downRightTile = n1;
        if (terrain[this.downLeftTile] == 0 || terrain[this.downRightTile] == 0) {
            if (terrain[this.downLeftTile] == 0) {
                if (terrain[this.downRightTile] == 0) {
                    // Both tiles below are blocked. A gap smaller than n is closed exactly,
                    // otherwise the code falls through to the full step at the end. A bottom at 45
                    // with n = 4 moves 3.
                    if (snapToTileBottom(this.bottomLeftY) - this.bottomLeftY < n) {
                        this.posY += snapToTileBottom(this.bottomLeftY) - this.bottomLeftY;
                        return;
                    }
                } else if (this.topLeftX - snapToTileRight(this.topLeftX) != 16) {
                    // Only the lower-left tile is blocked. An in-tile x of 5 or more means at most
                    // 11 pixels of overlap, so the sprite also shifts right one pixel.
                    if (this.bottomLeftX - (this.bottomLeftX / 16 << 4) >= 16 - edgeTolerance) {
                        ++this.posX;
                        if (snapToTileBottom(this.bottomLeftY) - this.bottomLeftY < n) {
                            this.posY += snapToTileBottom(this.bottomLeftY) - this.bottomLeftY;
                            return;
                        }
                        this.posY += n;
                        return;
                    }
                    if (this.bottomLeftX - (this.bottomLeftX / 16 << 4) < edgeTolerance) {
                        if (snapToTileBottom(this.bottomLeftY) - this.bottomLeftY < n) {
                            this.posY += snapToTileBottom(this.bottomLeftY) - this.bottomLeftY;
                            return;
                        }
                        this.posY += n;
                        return;
                    }
                    return;
                }
            } else if (terrain[this.downRightTile] == 0) {
                // For an edge of 1 or more, bottomRightX equals its snap only on a column
                // boundary. There the blocked tile is not under the box, so the full step at the
                // end applies.
                if (this.bottomRightX - snapToTileRight(this.bottomRightX) != 0) {
                    // A gap to the next column of 5 or more means the box overlaps the blocked
                    // column by at most 11 pixels: a right edge at 36 gives 12, an overlap of 4,
                    // so the sprite shifts left one pixel.
                    if (snapToTileRight(this.bottomRightX) - this.bottomRightX >= 16 - edgeTolerance) {
                        --this.posX;
                        if (snapToTileBottom(this.bottomLeftY) - this.bottomLeftY < n) {
                            this.posY += snapToTileBottom(this.bottomLeftY) - this.bottomLeftY;
                        } else {
                            this.posY += n;
                        }
                    } else if (snapToTileRight(this.bottomRightX) - this.bottomRightX < 16 - edgeTolerance) {
                        if (snapToTileBottom(this.bottomLeftY) - this.bottomLeftY < n) {
                            this.posY += snapToTileBottom(this.bottomLeftY) - this.bottomLeftY;
                        } else {
                            this.posY += n;
                        }
                    }
                    return;
                }
            }
        }
        this.posY += n;
    }

}
