/*
 * Holds one pending container command, set directly or through the three-argument constructor: a
 * numeric id, an optional parameter string whose fields are separated by '|', and a time value.
 */
package app.knox3;

import android.text.TextUtils;

public class KnoxCommand {

    public KnoxCommand() {
    }

    public KnoxCommand(int id, String param, long time){
        this.id = id;
        this.param = param;
        this.time = time;
    }

    public int id;
    public String param;
    public long time;


    @Override
    public String toString(){
        // The parameter is left out when it is null or empty, so a bare reset command prints as
        // "id=41".
        String result = "id=" + id;
        if (!TextUtils.isEmpty(param)){
            result += ", param=" + param;
        }
        return result;
    }
}
