/*
 * Loads the item tables from the resource /ware/bag_data.txt into static arrays that other code
 * reads directly. The constructor reads the whole file and splits it on '#'. It hands sections 1
 * to 4 to four loaders, for weapons, armors, accessories and wares, and ignores the text before
 * the first '#'. Each loader skips the first line of its section as a header and parses every
 * later line as tab-separated columns: a name, a run of integer stats and a description. Until the
 * constructor runs, or if the file is missing or empty, every table stays the zero-length array
 * set in the static block.
 */
package unnamed;

public final class BagTables
{
    /**
     * One row per weapon, holding the five integers from file columns 1 to 5; row indexes line up
     * with weaponNames and weaponDescs.
     */
    public static int[][] weaponStats;
    private static String[] weaponNames;
    public static String[] weaponDescs;
    public static int[][] armorStats;
    private static String[] armorNames;
    public static String[] armorDescs;
    public static int[][] accessoryStats;
    private static String[] accessoryNames;
    public static String[] accessoryDescs;
    public static int[][] wareStats;
    private static String[] wareNames;
    public static String[] wareDescs;
    
    static {
        BagTables.weaponStats = new int[0][];
        BagTables.weaponNames = new String[0];
        BagTables.weaponDescs = new String[0];
        BagTables.armorStats = new int[0][];
        BagTables.armorNames = new String[0];
        BagTables.armorDescs = new String[0];
        BagTables.accessoryStats = new int[0][];
        BagTables.accessoryNames = new String[0];
        BagTables.accessoryDescs = new String[0];
        BagTables.wareStats = new int[0][];
        BagTables.wareNames = new String[0];
        BagTables.wareDescs = new String[0];
    }
    
    public BagTables() {
        String content;
        // A null result and an empty text both count as a missing file; the test is on the
        // untrimmed text.
        if ((content = ResourceReader.instance.readText("/ware/bag_data.txt")) != null && !content.equals("")) {
            // Section 0, the text before the first '#', is skipped; sections 1 to 4 must exist for
            // the loads below.
            final String[] sections = ResourceReader.split(content.trim(), "#");
            loadWeapons(sections[1]);
            loadArmors(sections[2]);
            loadAccessories(sections[3]);
            loadWares(sections[4]);
            return;
        }
        System.out.println("文件1配置错误,路径/ware/bag_data.txt");
    }
    
    /**
     * Builds the weapon tables from one section. The section is split on CRLF and its first line
     * is treated as a header, so a section of three lines yields two weapons, with row i coming
     * from lines[i + 1]. Column 0 is the name, columns 1 to 5 go to weaponStats[i][0..4] through j
     * - 1, and column 6 is the description. A row with fewer columns leaves its missing stats at 0
     * and its name or description null.
     */
    private static void loadWeapons(final String s) {
        final String[] lines;
        // Each call replaces the arrays outright, so a later load discards earlier rows.
        BagTables.weaponStats = new int[(lines = ResourceReader.split(s.trim(), "\r\n")).length - 1][5];
        BagTables.weaponNames = new String[lines.length - 1];
        BagTables.weaponDescs = new String[lines.length - 1];
        for (int i = 0; i < BagTables.weaponStats.length; ++i) {
            final String[] fields = ResourceReader.split(lines[i + 1].trim(), "\t");
            for (int j = 0; j < fields.length; ++j) {
                switch (j) {
                    case 0: {
                        BagTables.weaponNames[i] = fields[j];
                        break;
                    }
                    case 6: {
                        BagTables.weaponDescs[i] = fields[j];
                        break;
                    }
                    default: {
                        // A non-numeric stat column throws NumberFormatException out of the
                        // constructor.
                        BagTables.weaponStats[i][j - 1] = Integer.parseInt(fields[j]);
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Parses armors with the same layout as weapons: name, five stats in armorStats[i][0..4], and
     * the description in column 6.
     */
    private static void loadArmors(final String s) {
        final String[] lines;
        BagTables.armorStats = new int[(lines = ResourceReader.split(s.trim(), "\r\n")).length - 1][5];
        BagTables.armorNames = new String[lines.length - 1];
        BagTables.armorDescs = new String[lines.length - 1];
        for (int i = 0; i < BagTables.armorStats.length; ++i) {
            final String[] fields = ResourceReader.split(lines[i + 1].trim(), "\t");
            for (int j = 0; j < fields.length; ++j) {
                switch (j) {
                    case 0: {
                        BagTables.armorNames[i] = fields[j];
                        break;
                    }
                    case 6: {
                        BagTables.armorDescs[i] = fields[j];
                        break;
                    }
                    default: {
                        BagTables.armorStats[i][j - 1] = Integer.parseInt(fields[j]);
                        break;
                    }
                }
            }
        }
    }
    
    private static void loadAccessories(final String s) {
        final String[] lines;
        // Accessories carry one more stat: columns 1 to 6 are integers and 7 is the description.
        BagTables.accessoryStats = new int[(lines = ResourceReader.split(s.trim(), "\r\n")).length - 1][6];
        BagTables.accessoryNames = new String[lines.length - 1];
        BagTables.accessoryDescs = new String[lines.length - 1];
        for (int i = 0; i < BagTables.accessoryStats.length; ++i) {
            final String[] fields = ResourceReader.split(lines[i + 1].trim(), "\t");
            for (int j = 0; j < fields.length; ++j) {
                switch (j) {
                    case 0: {
                        BagTables.accessoryNames[i] = fields[j];
                        break;
                    }
                    // The description sits in column 7 here, one column later than for weapons and
                    // armors, to make room for the sixth stat.
                    case 7: {
                        BagTables.accessoryDescs[i] = fields[j];
                        break;
                    }
                    default: {
                        BagTables.accessoryStats[i][j - 1] = Integer.parseInt(fields[j]);
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Parses wares exactly like accessories: name, six stats in wareStats[i][0..5], and the
     * description in column 7.
     */
    private static void loadWares(final String s) {
        final String[] lines;
        // Same layout as the accessory table.
        BagTables.wareStats = new int[(lines = ResourceReader.split(s.trim(), "\r\n")).length - 1][6];
        BagTables.wareNames = new String[lines.length - 1];
        BagTables.wareDescs = new String[lines.length - 1];
        for (int i = 0; i < BagTables.wareStats.length; ++i) {
            final String[] fields = ResourceReader.split(lines[i + 1].trim(), "\t");
            for (int j = 0; j < fields.length; ++j) {
                switch (j) {
                    case 0: {
                        BagTables.wareNames[i] = fields[j];
                        break;
                    }
                    case 7: {
                        BagTables.wareDescs[i] = fields[j];
                        break;
                    }
                    default: {
                        BagTables.wareStats[i][j - 1] = Integer.parseInt(fields[j]);
                        break;
                    }
                }
            }
        }
    }
}
