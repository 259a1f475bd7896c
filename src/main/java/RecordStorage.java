/*
 * Saves and restores game state in a MIDP record store through registered RecordHandler objects,
 * which are kept in static fields. The constructor creates the handler list, so it must run before
 * addHandler. save rebuilds the store with one record for each handler that asks for one.
 * loadRecords hands each record to the handler whose type matches its first byte. Both methods
 * close the store when done.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RecordStorage {
	private static String storeName;
	private static BlackjackTutorMIDlet midlet;
	private static RecordStore store;
	private static Vector handlers;

	public RecordStorage(BlackjackTutorMIDlet midlet, String recordStoreName) {
		RecordStorage.midlet = midlet;
		handlers = new Vector(3, 1);
		storeName = recordStoreName;
	}

	protected static void addHandler(RecordHandler handler) {
		handlers.addElement(handler);
	}

	/**
	 * Opens only when no store is held. write is passed as openRecordStore's create flag, so a
	 * read-only open of a missing store throws RecordStoreNotFoundException.
	 */
	protected static void openStore(boolean write)
		throws RecordStoreException, RecordStoreFullException, RecordStoreNotFoundException {
		if (store == null) {
			store = RecordStore.openRecordStore(storeName, write);
		}
	}

	protected static void closeStore()
		throws RecordStoreNotOpenException, RecordStoreException {
		if (store != null) {
			store.closeRecordStore();
			store = null;
		}
	}

	protected static void loadRecords() {
		byte[] buffer = new byte[100];
		DataInputStream s = new DataInputStream(new ByteArrayInputStream(buffer));
		int type = 42;
		try {
			int handlerCount = handlers.size();
			openStore(false);
			RecordEnumeration e = store.enumerateRecords(null, null, false);
			while (e.hasNextElement()) {
				int id = e.nextRecordId();
				int size = store.getRecordSize(id);
				// A record larger than the buffer gets a new buffer with 100 spare bytes. The
				// stream is rebuilt because it still wraps the old array.
				if (size > buffer.length) {
					buffer = new byte[size + 100];
					s = new DataInputStream(new ByteArrayInputStream(buffer));
				}
				store.getRecord(id, buffer, 0);
				// Rewinds to offset 0 because the buffer is reused for every record. Each handler
				// then reads starting just after the type byte.
				s.reset();
				// the first byte of each record selects the handler that reads it
				type = s.readByte();
				for (int i = 0; i < handlerCount; i++) {
					RecordHandler handler = (RecordHandler)handlers.elementAt(i);
					if (handler != null && handler.getRecordType() == type) {
						handler.loadRecord(s);
						break;
					}
				}
			}
			e.destroy();
		} catch (RecordStoreNotFoundException nf) {
		} catch (Exception ex) {
			// A missing store means nothing has been saved yet and is ignored. Other failures are
			// reported with the last record type read.
			BlackjackTutorMIDlet.reportError(
				GameText.get(GameText.ERROR_TITLE),
				ex.toString() + ":type=" + type,
				300);
		} finally {
			try {
				if (s != null) {
					s.close();
				}
				closeStore();
			} catch (Exception ex) {
				BlackjackTutorMIDlet.reportError(
					GameText.get(GameText.ERROR_TITLE),
					ex.toString(),
					310);
			}
		}
	}

	protected static void save() {
		try {
			// Deleting first leaves the store holding only the records written below, with nothing
			// left from an earlier save.
			RecordStore.deleteRecordStore(storeName);
		} catch (RecordStoreNotFoundException nf) {
			// no problem, write will create store
		} catch (RecordStoreException ex) {
			BlackjackTutorMIDlet.reportError(
				GameText.get(GameText.ERROR_TITLE),
				ex.toString(),
				404);
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream s = new DataOutputStream(baos);
		try {
			openStore(true);
			int handlerCount = handlers.size();
			for (int i = 0; i < handlerCount; i++) {
				RecordHandler handler = (RecordHandler)handlers.elementAt(i);
				if (handler != null) {
					// All handlers share one stream. saveRecord writes into it and returns whether
					// those bytes become a record.
					writeRecord(handler.saveRecord(s), s, baos);
				}
			}
		} catch (Exception ex) {
			BlackjackTutorMIDlet.reportError(
				GameText.get(GameText.ERROR_TITLE),
				ex.toString(),
				400);
		} finally {
			try {
				if (baos != null) {
					baos.close();
				}
				if (s != null) {
					s.close();
				}
				closeStore();
			} catch (Exception ex) {
				BlackjackTutorMIDlet.reportError(
					GameText.get(GameText.ERROR_TITLE),
					ex.toString(),
					410);
			}
		}
	}

	/**
	 * Flushes the stream and, when asked, adds the buffered bytes as a new record, returning its
	 * id or -1. The buffer is cleared either way, so the next handler starts empty.
	 */
	private static int writeRecord(
		boolean addRecord, DataOutputStream s, ByteArrayOutputStream baos)
		throws RecordStoreNotOpenException, RecordStoreException, IOException {
		int id = -1;
		s.flush();
		if (addRecord) {
			byte[] b = baos.toByteArray();
			id = store.addRecord(b, 0, b.length);
		}
		baos.reset();
		return id;
	}
}
