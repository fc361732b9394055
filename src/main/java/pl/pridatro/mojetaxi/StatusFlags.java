/*
 * Holds status flags and a level. The started, paused and changed flags can only be set to true
 * here, because no method resets them, while level can be read and written freely.
 */
package pl.pridatro.mojetaxi;

public class StatusFlags {
    private boolean started = false;
    private int level = 0;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    private boolean paused = false;

    private boolean statusesChanged = false;
    private String lastMessage = "";

    public void markStarted(){
        started = true;
    }
    public boolean isStarted(){
        return started;
    }
    public void markPaused(){
        paused = true;
    }
    public boolean isPaused(){
        return paused;
    }
    public void markStatusesChanged(){
        statusesChanged = true;
    }
    public boolean hasStatusesChanged(){
        return statusesChanged;
    }

}
