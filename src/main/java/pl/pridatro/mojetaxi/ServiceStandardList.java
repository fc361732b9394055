/*
 * List of service standards shared between threads and rebuilt by ConfigParser; every method locks
 * AppConfig.stateLock so that reads do not overlap a reload.
 */
package pl.pridatro.mojetaxi;

import java.util.ArrayList;
import java.util.List;

import pl.pridatro.mojetaxi.mobitaxiszczecin.R;

public class ServiceStandardList {
    List<ServiceStandard> standards = new ArrayList<ServiceStandard>();

    /**
     * An index at or past the end returns a fixed string resource rather than failing, so callers
     * can ask for one entry more than the list holds; a negative index still goes to get.
     */
    public String getStandardName(int index){
        synchronized (AppConfig.stateLock){
            String s = "";
            if(index >= standards.size())
                s = AppConfig.appContext.getResources().getString(R.string.standard_obslugi_wyzszy);
            else
                s = standards.get(index).getName();
            return s;
        }
    }
    /**
     * A new list replaces the old one rather than emptying it.
     */
    public void clearStandards(){
        synchronized (AppConfig.stateLock){
            standards = new ArrayList<ServiceStandard>();
        }
    }
    public void addStandard(ServiceStandard serviceStandard){
        synchronized (AppConfig.stateLock){
            standards.add(serviceStandard);
        }
    }
    public int getSize(){
        synchronized (AppConfig.stateLock){
            return standards.size();
        }
    }

    /**
     * Unlike getStandardName, this has no fallback, so the index must be within the list.
     */
    public String getStandardDescription(int index) {
        synchronized (AppConfig.stateLock){
            return standards.get(index).getDescription();
        }
    }


}
