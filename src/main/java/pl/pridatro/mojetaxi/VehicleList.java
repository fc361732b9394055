/*
 * List of vehicle types that ConfigParser rebuilds and other code queries by index or passenger
 * count. Each method holds AppConfig.stateLock, so a query sees either the old list or the fully
 * reloaded one.
 */
package pl.pridatro.mojetaxi;

import java.util.ArrayList;
import java.util.List;

public class VehicleList {
    List<Vehicle> vehicles = new ArrayList<Vehicle>();

    /**
     * An out-of-range index throws from get; getVehicle is the variant that returns null instead.
     */
    public int getMaxPassengers(int index){
        synchronized (AppConfig.stateLock){
            return vehicles.get(index).getMaxPassengers();
        }
    }
    /**
     * A new list replaces the old one rather than emptying it.
     */
    public void clearVehicles(){
        synchronized (AppConfig.stateLock){
            vehicles = new ArrayList<Vehicle>();
        }

    }
    public void addVehicle(Vehicle vehicle){
        synchronized (AppConfig.stateLock){
            vehicles.add(vehicle);
        }
    }

    public int getSize(){
        synchronized (AppConfig.stateLock){
            return vehicles.size();
        }
    }

    /**
     * Returns the first vehicle whose limit equals the value exactly, or -1 if none does.
     */
    public int indexOfMaxPassengers(int maxPassengers) {
        synchronized (AppConfig.stateLock){
            for(int i=0; i<vehicles.size(); i++){
                if(maxPassengers == vehicles.get(i).getMaxPassengers())
                    return i;
            }
            return -1;
        }
    }
    /**
     * Returns the smallest maxPassengers across the list; for limits 4, 8 and 3 it returns 3, and
     * an empty list gives 0.
     */
    public int getMinPassengers() {
        synchronized (AppConfig.stateLock){
            int minValue = vehicles.size() > 0 ? vehicles.get(0).getMaxPassengers() : 0;
            for(int i=0; i<vehicles.size(); i++){
                Vehicle v = vehicles.get(i);
                minValue = (minValue > v.getMaxPassengers() ? v.getMaxPassengers() : minValue);
            }
            return minValue;
        }
    }

    public Vehicle getVehicle(int index) {
        synchronized (AppConfig.stateLock){
            Vehicle v = null;
            // Negative and too-large indexes both give null.
            if(index < 0 || index >= vehicles.size())
                v = null;
            else
                v = vehicles.get(index);
            return v;
        }

    }
}
