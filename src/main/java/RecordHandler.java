import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Reads and writes one type of record for RecordStorage. */
public interface RecordHandler
{
    /** The type written as the first byte of this handler's records. */
    int getRecordType();

    /** Reads a record whose type byte has already been read. */
    void loadRecord(DataInputStream in) throws IOException;

    /** Writes a whole record, type byte first; returns false to add no record. */
    boolean saveRecord(DataOutputStream out) throws IOException;
}
