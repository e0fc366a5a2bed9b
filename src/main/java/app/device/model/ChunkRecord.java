/*
 * Standalone holder for a byte array with its MIME type and file name.
 */
package app.device.model;

public class ChunkRecord {

    public byte[] data;
    public String mimeType;
    public String fileName;

    public ChunkRecord() {
    }
}
