package zenrevio;

public final class SpriteFrame extends FloatingText {
	public static short[][] frames;
	public int frame;
	public boolean flipped;
	private static byte[] anchors = new byte[]{0, 0, 16, 19, 16, 0, 16, 19, 0, 0, 16, 32, 17, 0, 16, 32, 32, 0, 32, 16, 32, 16, 32, 16, 64, 0, 32, 16, 64, 16, 32, 16}; //four values per region: x, y, width, height
	private static byte[][] offsets = new byte[][]{{1, 0, 0, -1, 16, 0}, {2, 0, 0, -2, 16, 0}, {3, 0, 0, 0}, {4, 0, 0, 0}, {-3, 0, 0, 0}, {-4, 0, 0, 0}, {5, 0, 0, 0}, {6, 0, 0, 0}, {7, 0, 0, 0}, {8, 0, 0, 0}, {5, -8, 8, 6, -8, -8}, {7, -8, 8, 8, -8, -8}}; //draw data, {regionID, x offset, y offset, ...}
	private static byte[][] clipTable = new byte[][]{{1,2}, {8,8,10,10}, {7,7,9,9}, {5,5,6,6}, {3,3,4,4,}, {11,11,12,12}};
	static final byte[][] partIndices = new byte[][]{{0, 1, 2, 3, 4, 5, 6, 7, 120}, {8, 9}, {10, 11}, {12, 13}, {14, 15}, {16, 17, 18, 19, 20, 21, 22, 121}, {23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33}, {34, 35, 36}, {37, 38}, {39, 40}, {41, 42}, {43, 44}, {45, 46}, {47}, {48}, {49, 50}, {51, 52}, {53, 54}, {55, 56}, {57, 58}, {59, 60}, {61, 62, 63, 64, 65, 66, 67, 68, 69, 122}, {70, 71}, {72, 73}, {74, 75}, {76}, {77, 78}, {79, 80}, {81, 82}, {83, 84}, {85, 86}, {87, 88}, {89, 90}, {91, 92}, {93, 94}, {95, 96}, {97}, {98}, {99}, {100}, {101}, {102}, {103}, {104}, {105}, {106}, {107}, {108}, {109}, {110}, {111}, {112}, {113}, {114}, {115}, {116}, {117}, {118}, {119}};
	
	/**
	 * Set sprite frame to the given frame
	 * @param i frame id
	 */
	public final void setFrame(int i) {
	  // A frame of -1 only stores the id; position, size and flipped keep their previous values.
	  frame = i;
	  if (frame != -1) {
		   flipped = true;
		   hitX = frames[frame][0]; //indices 0 and 1 are the position
		   hitY = frames[frame][1];
		   gold = frames[frame][8]; //indices 8 and 9 are width and height
		   exp = frames[frame][9];
		   Game.loadFrame(frame);
		   int dirCase;
		   byte xOffset;
		   byte yOffset;
		   // Frames above 119 skip the shape checks and always use a fixed 32 by 19 size,
		   // clipTable[0] and frameImages[0] at the unshifted position.
		   if (frame > 119) {
			   dirCase = 0;
			   init(hitX, hitY, 32, 19, anchors, offsets, clipTable[dirCase], Game.frameImages[dirCase], 0); return;
		   }
		   // Frames outside these ranges still update position and size but never call init.
		   if ((frame > 6 && frame < 26 || frame > 32 && frame < 64 || frame >= 69) && frame != 18){ //only these frame ranges are drawn here
		       xOffset = 0; yOffset = 0; dirCase = 1; // set default params
		       // Taller-than-wide keeps case 1, and hitX then picks 4 or 3; wider-than-tall lets
		       // hitY pick 2 or 1.
		       if (gold > exp) dirCase = 3; //wider than tall
		       else if (gold == exp) dirCase = 5; //square
		       if (dirCase != 5) {
		           if (hitX > 30 && dirCase == 1) { dirCase = 4; xOffset = (byte)(-16 - (gold >> 1)); yOffset = (byte)((exp >> 1) - 16);}
		           else if (hitX <= 30 && dirCase == 1) { dirCase = 3; yOffset = (byte)((exp >> 1) - 16);}
		           else if (hitY > 20 && dirCase == 3) { dirCase = 2; xOffset = (byte)((gold >> 1) - 16); yOffset = (byte)(-16 - (exp >> 1));}
		           else { dirCase = 1; xOffset = (byte)((gold >> 1) - 16);}
		       }
		       // The offsets are bytes, so results outside -128..127 wrap; square frames (case 5)
		       // draw unshifted.
		       init(hitX + xOffset, hitY + yOffset, gold, exp, anchors, offsets, clipTable[dirCase], Game.frameImages[1], 0);
		    } 
	  }
	}
  
}
