/*
 * Loads game resources from packed files through a shared offset index, and keeps a cache of
 * decoded images. getIndex reads three tables once: where each resource starts, the pack file
 * names, and where each pack starts. readResource maps a resource id to a pack and an offset
 * inside it, then reads the bytes. Images fill a fixed slot array either all at once or one per
 * call through a pending queue. A palette path rewrites a PNG's PLTE chunk and recomputes its CRC
 * before decoding.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Assets
{
	private static String sPathName = "/pak.idx";
	private static String sFileD = "/FILE";
	private static String sFOP = "/FILE_OFF";
	/**
	 * Pack file names read from /FILE and used as resource paths; the array index is the pack
	 * number.
	 */
	private static String[] sFIA;

	private static void getIndex()
	{
		// The null check makes loading happen once; readResource and createImage call this first.
		if (aiFOffset == null)
		{
			try
			{
				DataInputStream idxDataStream = new DataInputStream((new Object()).getClass().getResourceAsStream(sPathName));
				// Entry i is where resource i starts in one offset space that spans all packs, and
				// entry i+1 is where it ends, so 236 entries bound 235 resources.
				aiFOffset = new int[0xec];
				for (int iFIdx = 0; iFIdx <= 0xeb; iFIdx++)
				{
					aiFOffset[iFIdx] = idxDataStream.readInt();
				}
				idxDataStream.close();
				DataInputStream fileDataStream = new DataInputStream((new Object()).getClass().getResourceAsStream(sFileD));
				// /FILE holds a short count followed by that many UTF names; /FILE_OFF holds a
				// short count followed by that many int start offsets, one per pack.
				short iFC = fileDataStream.readShort();
				sFIA = new String[iFC];
				for (int i = 0; i < sFIA.length; i++)
				{
					sFIA[i] = fileDataStream.readUTF();
				}
				fileDataStream.close();
				DataInputStream fileOffsetDataStream = new DataInputStream((new Object()).getClass().getResourceAsStream(sFOP));
				iFC = fileOffsetDataStream.readShort();
				aiFOOff = new int[iFC];
				for (int i = 0; i < aiFOOff.length; i++)
				{
					aiFOOff[i] = fileOffsetDataStream.readInt();
				}
				fileOffsetDataStream.close();
			}
			catch (IOException exception)
			{
				exception.printStackTrace();
			}
			return ;
		}
		else
		{
			return ;
		}
	}

	// index of the pack file that holds the given resource
	private static int packOf(int iFi)
	{
		int iFOff = aiFOffset[iFi];
		int iF = 0;
		// Takes the last pack whose start is not past the resource offset, so aiFOOff must be
		// ascending; with starts 0, 5000 and 12000, offset 7000 gives pack 1.
		for (int i = 0; i < aiFOOff.length; i++)
		{
			if (iFOff >= aiFOOff[i])
			{
				iF = i;
			}
			else
			{
				return iF;
			}
		}
		return iF;
	}
	private static int[] aiFOffset;
	/**
	 * Start offset of each pack file, in the same space as aiFOffset.
	 */
	private static int[] aiFOOff;

	public final static byte[] readResource(int iFi)
	{
		byte[] abyFile = null;
		getIndex();
		int iOffset = aiFOffset[iFi];
		int iFileIndex = packOf(iFi);
		// Converts the global offset into one inside the pack file: 7000 minus 5000 gives a skip
		// of 2000 bytes.
		int iRealOffset = iOffset - aiFOOff[iFileIndex];
		try
		{
			abyFile = new byte[aiFOffset[iFi + 1] - aiFOffset[iFi]];
			// An empty slot returns a zero-length array without opening a pack; a failed read only
			// prints the error and returns the array as allocated.
			if (abyFile.length > 0)
			{
				DataInputStream dataStream = new DataInputStream((new Object()).getClass().getResourceAsStream(sFIA[iFileIndex]));
				dataStream.skipBytes(iRealOffset);
				dataStream.readFully(abyFile);
				dataStream.close();
			}
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
		}
		return abyFile;
	}

	public final static short[] readShortArray(int iIdx)
	{
		byte[] abyFile = readResource(iIdx);
		// Each 4-byte record yields one short from its last two bytes, read big-endian; bytes 00
		// 00 01 2C give 300, and a trailing partial record is dropped.
		short aiNum[] = new short[abyFile.length >> 2];
		for (int i = 0; i < aiNum.length; i++)
		{
			aiNum[i] = (short) ((abyFile[4 * i + 2] & 0xff) << 8 | abyFile[4 * i + 3] & 0xff);
		}
		return aiNum;
	}
	/**
	 * One slot per image resource id; a null slot means not loaded.
	 */
	private static Image[] aImages = new Image[235];

	public final static void preloadImages(int[] aiIdx, boolean bReleaseAll)
	{
		// With bReleaseAll, every slot not named in aiIdx is dropped first, and collection runs
		// before decoding so the freed memory is available.
		if (bReleaseAll)
		{
			for (int i = 0; i < aImages.length; i++)
			{
				boolean bContain = false;
				for (int j = 0; j < aiIdx.length; j++)
				{
					if (i == aiIdx[j])
					{
						bContain = true;
						j = aiIdx.length;
					}
				}
				if (!bContain)
					aImages[i] = null;
			}
		}
		System.gc();
		for (int i = 0; i < aImages.length; i++)
		{
			for (int j = 0; j < aiIdx.length; j++)
			{
				if (i == aiIdx[j])
				{
					if (aImages[i] == null)
						aImages[i] = createImage(i);
					else
					{
						j = aiIdx.length;
					}
				}
			}
		}
		System.gc();
	}

	public final static void releaseImages(int[] iaId)
	{
		for (int i = 0; i < iaId.length; i++)
		{
			aImages[iaId[i]] = null;
		}
		System.gc();
	}
	private static int[] aiPndIdx;
	private static int iCPI;

	public final static int addPendingImages(int[] aiNIL, boolean bReleaseAll)
	{
		// New ids are appended to a queue that has not finished; with no queue, the caller's array
		// itself becomes the queue.
		if (aiPndIdx != null)
		{
			int[] iaTemp = new int[aiPndIdx.length + aiNIL.length];
			int indexToFill;
			for (indexToFill = 0; indexToFill < aiPndIdx.length; indexToFill++)
				iaTemp[indexToFill] = aiPndIdx[indexToFill];
			for (int j = 0; indexToFill < iaTemp.length; j++, indexToFill++)
				iaTemp[indexToFill] = aiNIL[j];
			aiPndIdx = iaTemp;
		}
		else
			aiPndIdx = aiNIL;
		// The cursor restarts at the front, which costs nothing for loaded slots because
		// loadNextPending skips any slot already filled.
		iCPI = 0;
		for (int i = 0; i < aImages.length; i++)
		{
			boolean bContain = false;
			for (int j = 0; j < aiNIL.length; j++)
			{
				if (i == aiNIL[j])
				{
					bContain = true;
					j = aiNIL.length;
				}
			}
			// Only ids in this call's list are kept, so with bReleaseAll a slot queued by an
			// earlier call but not listed now is dropped and reloaded when the cursor reaches it.
			if (!bContain && bReleaseAll)
				aImages[i] = null;
		}
		System.gc();
		// Returns the full queue length, which is the number of loadNextPending calls that return
		// true.
		return aiPndIdx.length;
	}

	public final static boolean loadNextPending()
	{
		// Loads at most one image per call and returns true until the queue is used up; then the
		// queue is cleared, so addPendingImages must run again before the next call.
		if (iCPI < aiPndIdx.length)
		{
			if (aImages[aiPndIdx[iCPI]] == null)
				aImages[aiPndIdx[iCPI]] = createImage(aiPndIdx[iCPI]);
			iCPI++;
			return true;
		}
		else
		{
			aiPndIdx = null;
			return false;
		}
	}

	public final static Image image(int iindx)
	{
		return aImages[iindx];
	}

	/**
	 * Decodes a fresh image without storing it in the cache; returns null for an empty resource or
	 * when decoding throws.
	 */
	public final static Image createImage(int iidx)
	{
		Image img = null;
		getIndex();
		byte[] dt = readResource(iidx);
		if (dt.length == 0)
			return null;
		try
		{
			img = Image.createImage(dt, 0, dt.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return img;
	}

	public final static String[] getStringTable(int itable)
	{
		// Copies the second column of the first 197 rows of UiText.localizedStrings into a new
		// array.
		String as[] = new String[197];
		for (int i = 0; i < 197; i++)
		{
			as[i] = UiText.localizedStrings[i][1];
		}
		return as;
	}

	// replaces each "%<digit>" placeholder with the matching argument
	public final static String formatString(String s, String as[])
	{
		StringBuffer sb = (new StringBuffer()).append(s);
		for (int i = 0; i < sb.length(); i++)
		{
			if (sb.charAt(i) != '%' || i >= sb.length() - 1)
				continue;
			// The pre-increment moves onto the digit; i-- then steps back so the deletion starts
			// at the '%'.
			if (sb.charAt(++i) >= '0' && sb.charAt(i) <= '9')
			{
				int j = sb.charAt(i) - '0';
				i--;
				// Three characters are removed, the '%', the digit and the one after it, so
				// "a%1$b" with as[1] = "X" becomes "aXb"; a '%' in the last position is passed
				// over by the guard above.
				sb.delete(i, i + 3);
				sb.insert(i, as[j]);
			}
		}
		return sb.toString();
	}

	// replaces the PNG palette with a patch block and fixes the chunk CRC
	public final static Image createCompositeImage(int iResIdx, int iPatchIdx)
	{
		Image img = null;
		byte[] abyFile = null;
		// Other ids patch Vehicle.imageData in place, so the change stays in that shared array.
		if (iResIdx == 62)
			abyFile = readResource(iResIdx);
		else
			abyFile	= Vehicle.imageData;
		int iPaletteHeaderIndex = findPaletteOffset(abyFile);
		// The PLTE length is a big-endian int; a palette shorter than the patch returns null.
		int iPaletteLength = ((abyFile[iPaletteHeaderIndex] & 0xff) << 24) + ((abyFile[iPaletteHeaderIndex + 1] & 0xff) << 16) + ((abyFile[iPaletteHeaderIndex + 2] & 0xff) << 8) + (abyFile[iPaletteHeaderIndex + 3] & 0xff);
		if (iPaletteLength < Vehicle.frameData[iPatchIdx - 1].length)
			return null;
		// Skipping the 4-byte length and the 4-byte type lands on the palette data; the CRC covers
		// type and data, starting 4 bytes back, and is written right after the data.
		iPaletteHeaderIndex += 8;
		System.arraycopy(Vehicle.frameData[iPatchIdx - 1], 0, abyFile, iPaletteHeaderIndex, Vehicle.frameData[iPatchIdx - 1].length);
		writeInt(abyFile, iPaletteHeaderIndex + iPaletteLength, crc32(abyFile, iPaletteHeaderIndex - 4, iPaletteLength + 4));
		if (abyFile.length != 0)
			try
			{
				img = Image.createImage(abyFile, 0, abyFile.length);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		return img;
	}

	// offset of the length field of the "PLTE" chunk, or -1
	private static int findPaletteOffset(byte abyImg[])
	{
		int iOffset = 0;
		// With the 8-byte PNG signature and a 13-byte IHDR chunk, the PLTE type sits at 37 and its
		// length at 33; otherwise the whole array is scanned.
		if ((abyImg[37] == 80) && (abyImg[38] == 76) && (abyImg[39] == 84) && (abyImg[40] == 69))
			return 33;
		else
			do
				if ((abyImg[iOffset] == 80) && (abyImg[iOffset + 1] == 76) && (abyImg[iOffset + 2] == 84) && (abyImg[iOffset + 3] == 69))
				{
					iOffset -= 4;
					return iOffset;
				}
			while (++iOffset < abyImg.length - 3);
		return -1;
	}
	private static int[] aiCCT = null;

	/**
	 * Table-driven CRC over iLen bytes from iOffset; it starts from all ones and inverts the
	 * result, and the long return keeps the value unsigned.
	 */
	private static long crc32(byte abyValue[], int iOffset, int iLen)
	{
		int iV;
		if (aiCCT == null)
			aiCCT = buildCrcTable();
		iV = -1;
		while (--iLen >= 0)
		{
			iV = aiCCT[(iV ^ abyValue[iOffset++]) & 0xff] ^ iV >>> 8;
		}
		return ~iV & 0xffffffffL;
	}

	/**
	 * Each entry is its byte value shifted right eight times, XORed with the constant whenever a 1
	 * bit falls off.
	 */
	private static int[] buildCrcTable()
	{
		aiCCT = new int[256];
		for (int i = 0; i < 256; i++)
		{
			int j = i;
			for (int k = 8; --k >= 0; )
			{
				if ((j & 1) != 0)
				{
					j >>>= 1;
					j = -306674912 ^ j;
				}
				else
					j >>>= 1;
			}
			aiCCT[i] = j;
		}
		return aiCCT;
	}

	/**
	 * Writes the low 32 bits in big-endian order, the byte order PNG uses for chunk CRCs.
	 */
	private static void writeInt(byte abyValue[], int iOffset, long lV)
	{
		abyValue[iOffset++] = (byte) (lV >>> 24 & 0xffL);
		abyValue[iOffset++] = (byte) (lV >>> 16 & 0xffL);
		abyValue[iOffset++] = (byte) (lV >>> 8 & 0xffL);
		abyValue[iOffset] = (byte) (lV & 0xffL);
	}
}
