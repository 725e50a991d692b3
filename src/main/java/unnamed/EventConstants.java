/*
 * Static lookup tables that turn numeric codes into readable names: messageNames for event codes,
 * markerNames with two entries, and componentTypes for eleven widget kinds. messageFlags is
 * mutable and has the same 26 slots as messageNames, so a new name needs a flag at the same
 * position. WorkerThread traces code 24, which lands on WORKER.
 */
package unnamed;

public class EventConstants {


    /**
     * The index plus one is the code passed to traceEvent, for example 25 for APP_START. Order
     * matters.
     */
    public static final String messageNames[] = {
            //  0                   1               2               3               4
            "M_KEYRELEASED", "M_KEYREPEATED", "EVENTMGR_PUSHDATA", "IMG_FETCH", "PG_P",
            //  5                   6                   7               8
            "PG_P_COMPSIZES", "PG_P_PAINT", "PG_P_MENU", "PG_P_MENUHEADER",
            //9                   10              11              12             13
            "M_ADDDATA", "M_ADDDATASWAP", "M_GETBYTE", "M_GETOBJECT", "M_LOADMOBILET",
            //14                    15      16              17          18
            "M_LOADMOBILETJ2ME", "M_INIT", "M_CONNINT", "M_FINALIZE", "M_PAUSE",
            //19            20      21              22              23          24          25
            "M_REFRESH", "MENU", "VMCODE", "M_TIMEINT", "WORKER", "APP_START", "EXECPTION"
    };
    // one flag per entry of messageNames
      public static int messageFlags[] = {1,1,1,1,1,1,1,0,0,1,1,1,1,1,0,1,0,1,1,1,1,1,1,1,1,1};
    public static final String markerNames[] = {"START", "END"};

    //0             1           2           3           4
    public static final String componentTypes[] = {"COMP", "PG", "CONT", "LABEL", "MENU",
    //5             6           7           8           9           10
    "ALERT", "IMAGE", "TEXTF", "DDOWN", "GRID", "NONE"};
}
