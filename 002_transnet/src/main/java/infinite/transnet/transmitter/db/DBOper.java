/*
 * Holds one named database operation: its type, its command text and two index lists. The lists
 * are parsed once at construction from comma-separated strings, and the getters return them as
 * they are.
 */
package infinite.transnet.transmitter.db;

public class DBOper {
    private String name;
    private String type;
    private String command;
    private int[] msgIdParamsIdx;
    private int[] descriptionParamsIdx;

    public DBOper(String name, String type, String msgIdParamsIdx, String descriptionParamsIdx, String command) {
        this.name = name;
        this.type = type;
        // Parsing happens here, so a malformed index list makes construction throw
        // NumberFormatException rather than failing on later use.
        this.msgIdParamsIdx = this.strToIdxArr(msgIdParamsIdx);
        this.descriptionParamsIdx = this.strToIdxArr(descriptionParamsIdx);
        this.command = command;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getCommand() {
        return command;
    }

    // Parses a comma-separated list of indexes; null for null or blank input.
    private int[] strToIdxArr(String params) {
        if (params == null) {
            return null;
        }

        params = params.trim();

        if (params.trim().equals("")) {
            return null;
        }

        // Pieces are not trimmed: "1,3" gives {1,3}, but "1, 3" throws on " 3"; split drops a
        // trailing comma, while a leading comma leaves an empty piece that throws.
        String[] pars = params.split("\\,");

        int[] rv = new int[pars.length];

        for (int i = 0; i < pars.length; i++) {
            rv[i] = Integer.parseInt(pars[i], 10);
        }

        return rv;
    }

    public int[] getMsgIdParamsIdx() {
        return msgIdParamsIdx;
    }

    public int[] getDescriptionParamsIdx() {
        return descriptionParamsIdx;
    }
}
