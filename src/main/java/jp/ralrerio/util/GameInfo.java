/*
 * Keeps a fixed table of game names with integer aspect values and answers one lookup from it.
 * init() builds the table on first use, and the GameConfigurationList constructor is what fills
 * the static mGameConf array. getGameAspect calls init() before scanning that array.
 */
package jp.ralrerio.util;

public class GameInfo {
    private static GameConfigurationList mGameConfList;
    private static GameConfiguration[] mGameConf;

    private static class GameConfiguration {
        String strGameName;
        int iAspect;

        GameConfiguration(){
            strGameName = "";
            iAspect = 0;
        }

        GameConfiguration(String strName, int iAspect){
            this.strGameName = strName;
            this.iAspect = iAspect;
        };
    }


    /**
     * Static and void, so this is not a constructor; it only calls init().
     */
    private static void GameInfo(){
        init();
    }

    public static void init(){
        if(mGameConfList == null){
            mGameConfList = new GameConfigurationList();
        }
    }

    /**
     * Returns 1 unless an entry is named exactly TechnoBrainATC4Cts. The scan never breaks, so
     * with duplicates the last match wins.
     */
    public static int getGameAspect(){
        init();

        int ret = 1;
        for(int i = 0; i < mGameConf.length; i++) {
            if(mGameConf[i].strGameName.equals("TechnoBrainATC4Cts")){
                ret = mGameConf[i].iAspect;
            }
        }
        return ret;
    }

    private static class GameConfigurationList {

        GameConfigurationList() {

            // Assigns the outer static array rather than a field of this object, so constructing
            // the list is what makes mGameConf usable.
            mGameConf = new GameConfiguration[]{
                new GameConfiguration("SquareEnixFFXIII", 1),
                new GameConfiguration("SquareEnixFFXIII2", 1),
                new GameConfiguration("SquareEnixFFXIII3", 1),
                new GameConfiguration("SquareEnixLastRemnant", 1),
                new GameConfiguration("SquareEnixMurderedSoulSuspect", 1),
                new GameConfiguration("KoeiTecmoNobunagaSouzouSp", 1),
                new GameConfiguration("KoeiTecmoSangokushi12Sp", 1),
                new GameConfiguration("SegaSakuraTaisen1", 0),
                new GameConfiguration("SegaSakuraTaisen2", 0),
                new GameConfiguration("SegaSakuraTaisen3", 0),
                new GameConfiguration("SegaSakuraTaisen4", 0),
                new GameConfiguration("FalcomEd6KisekiSC", 0),
                new GameConfiguration("FalcomEd6KisekiFC", 0),
                new GameConfiguration("FalcomEd6Kiseki3rd", 0),
                new GameConfiguration("TechnoBrainATC4Hnd2", 1),
            }
            ;
        }
    }

}
