package unnamed;

/**
 * Fills four static tables from /ware/bag_data.txt when constructed. Until then, or if the file is
 * missing or empty, the tables stay empty.
 */
public final class BagTables
{
    public static int[][] bagItemStats;
    private static String[] weaponNames;
    public static String[] bagItemDescs;
    public static int[][] bagSetStats;
    private static String[] armorNames;
    public static String[] bagSetDescs;
    public static int[][] bagGroupStats;
    private static String[] accessoryNames;
    public static String[] bagGroupDescs;
    public static int[][] bagExtraStats;
    private static String[] wareNames;
    public static String[] bagExtraDescs;
    
    static {
        BagTables.bagItemStats = new int[0][];
        BagTables.weaponNames = new String[0];
        BagTables.bagItemDescs = new String[0];
        BagTables.bagSetStats = new int[0][];
        BagTables.armorNames = new String[0];
        BagTables.bagSetDescs = new String[0];
        BagTables.bagGroupStats = new int[0][];
        BagTables.accessoryNames = new String[0];
        BagTables.bagGroupDescs = new String[0];
        BagTables.bagExtraStats = new int[0][];
        BagTables.wareNames = new String[0];
        BagTables.bagExtraDescs = new String[0];
    }
    
    public BagTables() {
        String content;
        if ((content = ResourceReader.instance.readText("/ware/bag_data.txt")) != null && !content.equals("")) {
            // Sections are separated by '#'. Text before the first '#' is ignored, and at least
            // four sections must follow it.
            final String[] sections = ResourceReader.split(content.trim(), "#");
            loadWeapons(sections[1]);
            loadArmors(sections[2]);
            loadAccessories(sections[3]);
            loadWares(sections[4]);
            return;
        }
        // Only prints a message; the tables keep whatever they held before.
        System.out.println("文件1配置错误,路径/ware/bag_data.txt");
    }
    
    private static void loadWeapons(final String s) {
        final String[] lines;
        // The first line of each section is a header and is skipped. Rows are expected to end with
        // "\r\n".
        BagTables.bagItemStats = new int[(lines = ResourceReader.split(s.trim(), "\r\n")).length - 1][5];
        BagTables.weaponNames = new String[lines.length - 1];
        BagTables.bagItemDescs = new String[lines.length - 1];
        for (int i = 0; i < BagTables.bagItemStats.length; ++i) {
            final String[] fields = ResourceReader.split(lines[i + 1].trim(), "\t");
            // Columns: 0 is the name, 1 to 5 go into stats[0..4], 6 is the description. Short rows
            // leave zeros or null; a non-numeric stat throws NumberFormatException.
            for (int j = 0; j < fields.length; ++j) {
                switch (j) {
                    case 0: {
                        BagTables.weaponNames[i] = fields[j];
                        break;
                    }
                    case 6: {
                        BagTables.bagItemDescs[i] = fields[j];
                        break;
                    }
                    default: {
                        BagTables.bagItemStats[i][j - 1] = Integer.parseInt(fields[j]);
                        break;
                    }
                }
            }
        }
    }
    
    private static void loadArmors(final String s) {
        final String[] lines;
        BagTables.bagSetStats = new int[(lines = ResourceReader.split(s.trim(), "\r\n")).length - 1][5];
        BagTables.armorNames = new String[lines.length - 1];
        BagTables.bagSetDescs = new String[lines.length - 1];
        for (int i = 0; i < BagTables.bagSetStats.length; ++i) {
            final String[] fields = ResourceReader.split(lines[i + 1].trim(), "\t");
            for (int j = 0; j < fields.length; ++j) {
                switch (j) {
                    case 0: {
                        BagTables.armorNames[i] = fields[j];
                        break;
                    }
                    case 6: {
                        BagTables.bagSetDescs[i] = fields[j];
                        break;
                    }
                    default: {
                        BagTables.bagSetStats[i][j - 1] = Integer.parseInt(fields[j]);
                        break;
                    }
                }
            }
        }
    }
    
    private static void loadAccessories(final String s) {
        final String[] lines;
        // Accessories carry one more stat: columns 1 to 6 are integers and 7 is the description.
        BagTables.bagGroupStats = new int[(lines = ResourceReader.split(s.trim(), "\r\n")).length - 1][6];
        BagTables.accessoryNames = new String[lines.length - 1];
        BagTables.bagGroupDescs = new String[lines.length - 1];
        for (int i = 0; i < BagTables.bagGroupStats.length; ++i) {
            final String[] fields = ResourceReader.split(lines[i + 1].trim(), "\t");
            for (int j = 0; j < fields.length; ++j) {
                switch (j) {
                    case 0: {
                        BagTables.accessoryNames[i] = fields[j];
                        break;
                    }
                    case 7: {
                        BagTables.bagGroupDescs[i] = fields[j];
                        break;
                    }
                    default: {
                        BagTables.bagGroupStats[i][j - 1] = Integer.parseInt(fields[j]);
                        break;
                    }
                }
            }
        }
    }
    
    private static void loadWares(final String s) {
        final String[] lines;
        // Same layout as the accessory table.
        BagTables.bagExtraStats = new int[(lines = ResourceReader.split(s.trim(), "\r\n")).length - 1][6];
        BagTables.wareNames = new String[lines.length - 1];
        BagTables.bagExtraDescs = new String[lines.length - 1];
        for (int i = 0; i < BagTables.bagExtraStats.length; ++i) {
            final String[] fields = ResourceReader.split(lines[i + 1].trim(), "\t");
            for (int j = 0; j < fields.length; ++j) {
                switch (j) {
                    case 0: {
                        BagTables.wareNames[i] = fields[j];
                        break;
                    }
                    case 7: {
                        BagTables.bagExtraDescs[i] = fields[j];
                        break;
                    }
                    default: {
                        BagTables.bagExtraStats[i][j - 1] = Integer.parseInt(fields[j]);
                        break;
                    }
                }
            }
        }
    }
}
