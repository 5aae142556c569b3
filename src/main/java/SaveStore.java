/*
 * Keeps two game saves in the MIDP record store "wwj1". On construction it reads each slot's used
 * flag and, for used slots, the int after it into slotDays. loadState reads the record at
 * currentSlot and passes it to GameScreen.loadGame, and saveState writes the screen's state back.
 * Each of these opens the store, does its work and closes the store again, releasing the streams
 * and buffer.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Persists two save slots in the record store; record IDs 1 and 2 map to slotUsed/slotDays
 * indices 0 and 1, and a third record is created alongside them.
 */
public final class SaveStore
{
	private RecordStore store;
	boolean[] slotUsed;
	int[] slotDays;
	/**
	 * Record ID to load or save, 1 or 2; the slot arrays are indexed with currentSlot - 1.
	 */
	int currentSlot;
	private ByteArrayOutputStream byteOut;
	private DataOutputStream dataOut;
	private ByteArrayInputStream byteIn;
	private DataInputStream dataIn;
	private byte[] buffer;
	
	public SaveStore()
	{
		slotUsed=new boolean[2];
		slotDays=new int[2];
		init();
	}
	
	final void init()
	{
		openStore();
		refreshRecords();
		closeStore();
	}
	/**
	 * Creates the store if it does not exist. A failure is swallowed and leaves store null, so
	 * later calls fail inside their own catch handlers.
	 */
	private void openStore()
	{
		try
		{
			store=RecordStore.openRecordStore("wwj1", true);
		}
		catch (Exception ex)
		{
		}
	}
	
	private void refreshRecords()
	{
		try
		{
			if (store.getNumRecords()==0)
			{
				// first run: create two empty save slots plus one extra record
				byteOut=new ByteArrayOutputStream();
				dataOut=new DataOutputStream(byteOut);
				dataOut.writeBoolean(false);
				buffer=byteOut.toByteArray();
				for (int i=0;i<2;i++)
				{
					store.addRecord(buffer, 0, buffer.length);
					slotUsed[i]=false;
				}
				store.addRecord(buffer, 0, buffer.length);
				byteOut.close();
				dataOut.close();
			}
			else
			{
				// slotDays is read only when the flag is set, so an empty slot keeps its previous
				// value.
				for (int i=1;i<1+2;i++)
				{
					buffer = store.getRecord(i);
					byteIn = new ByteArrayInputStream(buffer);
					dataIn = new DataInputStream(byteIn);
					slotUsed[i-1] = dataIn.readBoolean();
					if (slotUsed[i-1])
					{
						slotDays[i-1] = dataIn.readInt();
					}
					byteIn.close();
					dataIn.close();
				}
			} 
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			System.out.println("刷新记录出错");
		}
	}

	/**
	 * Drops the store and stream references and requests garbage collection; each openStore call
	 * is paired with one call here.
	 */
	private void closeStore()
	{
		try
		{
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
		store = null;
		byteOut = null;
		dataOut = null;
		byteIn = null;
		dataIn = null;
		buffer = null;
		System.gc();
	}
	
	/**
	 * Requires currentSlot to be 1 or 2. It reads a flag, 44 stats ints, 20 by 3 slot ints and 10
	 * banked ints in that order; a shorter record makes readInt throw, so loadGame is not called.
	 */
	final void loadState(GameScreen screen)
	{
		openStore();
		try
		{
			buffer = store.getRecord(currentSlot);
		}
		catch (Exception ex1)
		{
			System.out.println("读取记录出错1");
		}
		try
		{
			// If getRecord failed, buffer is null and constructing the stream throws into the
			// second catch.
			byteIn=new ByteArrayInputStream(buffer);
			dataIn=new DataInputStream(byteIn);
			slotUsed[currentSlot-1]=dataIn.readBoolean();
			int[] stats = new int[44];
			int[][] slotData = new int[20][3];
			int[] banked = new int[10];
			for (int k = 0; k < stats.length; k++) {
				stats[k] = this.dataIn.readInt();
			}
			for (int k = 0; k < slotData.length; k++) {
				for (int m = 0; m < slotData[k].length; m++) {
					slotData[k][m] = this.dataIn.readInt();
				}
			}
			for (int k = 0; k < banked.length; k++) {
				banked[k] = this.dataIn.readInt();
			}
			screen.loadGame(stats, slotData, banked);
			dataIn.close();
			byteIn.close();
		}
		catch (Exception ex2)
		{
			System.out.println("读取记录出错2");
		}
		closeStore();
	}
	
	/**
	 * Copies stamina into stats[43] before writing, so the stats block carries it. Afterwards
	 * refreshRecords reloads slotUsed and slotDays from the store.
	 */
	final void saveState(GameScreen screen)
	{
		openStore();
		byteOut=new ByteArrayOutputStream();
		dataOut=new DataOutputStream(byteOut);
		try
		{
			screen.stats[43] = screen.stamina;
			dataOut.writeBoolean(true);
			for (int j = 0; j < screen.stats.length; j++) {
				dataOut.writeInt(screen.stats[j]);
			}
			for (int j = 0; j < GameScreen.slots.length; j++) {
				for (int k = 0; k < GameScreen.slots[j].length; k++) {
					dataOut.writeInt(GameScreen.slots[j][k]);
				}
			}
			for (int j = 0; j < screen.bankedAmounts.length; j++) {
				dataOut.writeInt(screen.bankedAmounts[j]);
			}
			buffer = byteOut.toByteArray();
			byteOut.close();
			dataOut.close();
		}
		catch (Exception ex1)
		{
			ex1.printStackTrace();
		}
		try
		{
			store.setRecord(currentSlot, buffer, 0, buffer.length);
			System.out.println("cundang"+currentSlot);
		}
		catch (Exception ex2)
		{
			ex2.printStackTrace();
		}
		refreshRecords();
		closeStore();
	}
}
