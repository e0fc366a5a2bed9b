/*
 * Record pairing a heading with a list of chunk records and an expanded flag.
 */
package app.device.model;

import java.util.List;

public class TokenRecord extends BaseRecord {

    public String heading;
    public List<ChunkRecord> chunks;
    public boolean expanded;

    public TokenRecord() {
        super();
    }
}
